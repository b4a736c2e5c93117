/*
 * Input of one math correction call: the credentials, either secretKey or an external signature
 * with its timestamp, the image, and the recognition switches.
 */
package com.tencent.taisdk;

import android.content.Context;

/**
 * 口算批改参数
 */
public class TAIMathCorrectionParam {
    public Context context;
    public String appId;
    public String hcmAppId;
    public String secretId;
    /**
     * May be null when signature and timestamp are set; with neither, the call fails with code 1,
     * as CloudApiTest shows.
     */
    public String secretKey;
    public String token;
    /**
     * External signature over MathCorrectionClient.getSigningString(timestamp), used with timestamp
     * instead of secretKey.
     */
    public String signature;
    /**
     * Seconds.
     */
    public long timestamp;
    public String sessionId;
    public byte[] imageData;
    public String url;
    public boolean supportHorizontalImage;
    public boolean rejectNonArithmeticImage;
    public boolean enableDispRelatedVertical;
    public boolean enableDispMidresult;
    public boolean enablePdfRecognize;
    public int pdfPageIndex;
    public int laTex;
    /**
     * Seconds.
     */
    public int timeout = 30;
    public int retryTimes;
}
