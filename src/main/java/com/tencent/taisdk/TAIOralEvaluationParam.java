/*
 * Session settings for TAIOralEvaluation: the credentials and the session id, which must not be
 * null, and the fields copied into each fragment's request body.
 */
package com.tencent.taisdk;

import android.content.Context;

/**
 * 口语评测参数
 */
public class TAIOralEvaluationParam {
    public Context context;
    public String appId;
    public String soeAppId;
    public String secretId;
    public String secretKey;
    public String token;
    public String sessionId;
    /**
     * Sent as RefText; when it is null the key is left out of the body.
     */
    public String refText;
    /**
     * 0 sends fragments while recording, 1 sends all audio at stop.
     */
    public int workMode;
    public int evalMode;
    public int storageMode;
    /**
     * 3 is MP3, anything else raw PCM.
     */
    public int fileType = 3;
    public int serverType;
    public int textMode;
    public double scoreCoeff = 1.0;
    /**
     * Seconds.
     */
    public int timeout = 30;
    public int retryTimes;
}
