/*
 * Validates a math-correction parameter set, builds a signed JSON POST through TencentSigner,
 * sends it with HttpClient and turns the JSON reply into TAIMathCorrectionItem results with
 * rectangles. Validation and pre-send failures reach the callback synchronously. Transport and
 * reply outcomes arrive later on a worker thread. Each outcome that comes back from HttpClient is
 * then sent to Reporter with timing and retry counts, except a reply carrying an API error.
 */
package cloudapi;

import android.graphics.Rect;
import android.util.Base64;

import com.tencent.taisdk.TAIError;
import com.tencent.taisdk.TAIManager;
import com.tencent.taisdk.TAIMathCorrectionCallback;
import com.tencent.taisdk.TAIMathCorrectionItem;
import com.tencent.taisdk.TAIMathCorrectionParam;
import com.tencent.taisdk.TAIMathCorrectionRet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MathCorrectionClient {
    /**
     * Checks the required fields in a fixed order and returns code 1 naming the first missing one,
     * or code 0 when all of them pass.
     */
    private TAIError validateParam(TAIMathCorrectionParam param) {
        if (param.context == null) {
            return TAIError.error(1, "context invalid", null);
        }

        if (param.appId == null) {
            return TAIError.error(1, "appId invalid", null);
        }

        if (param.secretId == null) {
            return TAIError.error(1, "secretId invalid", null);
        }

        // Rejected unless signature plus timestamp, or secretKey, is set.
        if ((param.signature == null || param.timestamp == 0) && param.secretKey == null) {
            return TAIError.error(1, "signature/timestamp invalid or secretKey invalid", null);
        }

        if (param.sessionId == null) {
            return TAIError.error(1, "sessionId invalid", null);
        }

        return TAIError.error(0, null, null);
    }

    /**
     * Builds the same string that buildRequest signs for this endpoint and service, so a signature
     * made over it elsewhere can come back as param.signature together with this same timestamp.
     */
    public String getSigningString(long timestamp) {
        return TencentSigner.buildStringToSign("hcm.tencentcloudapi.com", "hcm", timestamp);
    }

    public void correctMath(final TAIMathCorrectionParam param, final TAIMathCorrectionCallback callback) {
        TAIError err = validateParam(param);
        // Invalid input is reported synchronously on the caller's thread, and nothing is sent or
        // reported.
        if (err.code != 0) {
            callback.onError(err);
            return;
        }

        try {
            final String imagePayload = Base64.encodeToString(param.imageData, Base64.NO_WRAP);
            JSONObject httpParam = new JSONObject();
            httpParam.put("HcmAppid", param.hcmAppId);
            httpParam.put("SessionId", param.sessionId);

            // An empty imageData encodes to an empty string, so Image is left out in that case.
            if (imagePayload.length() != 0) {
                httpParam.put("Image", imagePayload);
            }

            // url must be non-null; a null url throws here and ends as code 2 through the outer
            // catch.
            if (param.url.length() != 0) {
                httpParam.put("Url", param.url);
            }

            httpParam.put("SupportHorizontalImage", param.supportHorizontalImage);

            httpParam.put("RejectNonArithmeticImage", param.rejectNonArithmeticImage);

            httpParam.put("EnableDispRelatedVertical", param.enableDispRelatedVertical);

            httpParam.put("EnableDispMidresult", param.enableDispMidresult);

            httpParam.put("EnablePdfRecognize", param.enablePdfRecognize);

            httpParam.put("PdfPageIndex", param.pdfPageIndex);

            httpParam.put("LaTex", param.laTex);

            // If buildRequest fails it returns null, and that surfaces later as code 3 when the
            // pooled task reads the request.
            HttpRequest request = TencentSigner.buildRequest(httpParam, "hcm.tencentcloudapi.com", "hcm",
                    "Evaluation", param.signature, param.secretId, param.secretKey, param.token, param.timestamp, param.timeout,
                    param.retryTimes, "2018-11-06");

            // Cost time runs from here to the callback, so it includes every retry and each
            // one-second pause.
            final long startTime = System.currentTimeMillis();

            HttpClient.send(request, new HttpCallback() {
                @Override
                public void onResult(int retCode, String errMsg, int retryTimes, String jsonInfo) {
                    String requestId = "";
                    // Transport failure: the HttpClient code and message pass through, and the
                    // report below still runs.
                    if (retCode != 0) {
                        callback.onError(TAIError.error(retCode, errMsg, ""));
                    } else {
                        try {
                            JSONObject root = new JSONObject(jsonInfo);
                            JSONObject rootResp = root.getJSONObject("Response");
                            requestId = rootResp.getString("RequestId");
                            // An API error in the body becomes code 4 with the request ID.
                            if (rootResp.has("Error")) {
                                JSONObject errInfo = rootResp.getJSONObject("Error");
                                String errString = errInfo.getString("Message");
                                callback.onError(TAIError.error(4, errString, requestId));
                                // 接口返回错误时不上报
                                return;
                            } else {
                                String sessionId = rootResp.getString("SessionId");

                                List<TAIMathCorrectionItem> itemList = new ArrayList<>();
                                JSONArray itemArray = rootResp.getJSONArray("Items");
                                for (int index = 0; index < itemArray.length(); index++) {
                                    JSONObject item = itemArray.getJSONObject(index);
                                    TAIMathCorrectionItem correctItem = new TAIMathCorrectionItem();
                                    // Only the exact string YES marks an item correct; any other
                                    // value counts as wrong.
                                    correctItem.result = item.getString("Item").equals("YES");
                                    correctItem.formula = item.getString("ItemString");
                                    correctItem.answer = item.getString("Answer");
                                    // ExpressionType and ItemConf are optional: a missing or
                                    // mistyped value becomes an empty string or 0 instead of
                                    // failing the whole reply.
                                    try {
                                        correctItem.expressionType = item.getString("ExpressionType");
                                    } catch (Exception exception) {
                                        correctItem.expressionType = "";
                                    }

                                    try {
                                        correctItem.itemConf = (float) item.getDouble("ItemConf");
                                    } catch (Exception exception) {
                                        correctItem.itemConf = 0;
                                    }

                                    // ItemCoord and its four integers are required; a missing one
                                    // throws and turns the whole result into code 2.
                                    JSONObject itemCoord = item.getJSONObject("ItemCoord");

                                    int x = itemCoord.getInt("X");
                                    int y = itemCoord.getInt("Y");
                                    // Rect takes the right and bottom edges.
                                    // Example: X=10, Width=30 gives right = 40.
                                    int right = itemCoord.getInt("Width") + x;
                                    int bottom = itemCoord.getInt("Height") + y;
                                    correctItem.rect = new Rect(x, y, right, bottom);
                                    itemList.add(correctItem);
                                }

                                TAIMathCorrectionRet correctionRet = new TAIMathCorrectionRet();
                                correctionRet.sessionId = sessionId;
                                correctionRet.items = itemList;
                                callback.onSuccess(correctionRet);
                            }
                        } catch (Exception ex) {
                            // Any parse failure, including a missing Response or RequestId, gives
                            // code 2; the report still records the HTTP-level retCode.
                            callback.onError(TAIError.error(2, ex.getMessage(), null));
                        }
                    }

                    // These fields come from the HTTP layer: code and message are the ones passed
                    // to this callback, and hasTryTimes is the index of the final attempt.
                    ReportData reportData = new ReportData();
                    reportData.appId = param.appId;
                    reportData.code = retCode;
                    reportData.message = errMsg;
                    reportData.type = 2;
                    reportData.costTime = System.currentTimeMillis() - startTime;
                    reportData.sdkVersion = TAIManager.getVersion();
                    reportData.secretId = param.secretId;
                    reportData.extra = String.format("requestId:%s,sessionId:%s,timeout:%d,retryTimes:%d,hasTryTimes:%d", requestId, param.sessionId, param.timeout, param.retryTimes, retryTimes);
                    Reporter.report(param.context, reportData);
                }
            });
        } catch (Exception ex) {
            // Catches JSON-building or encoding failures before sending and reports them
            // synchronously as code 2.
            callback.onError(TAIError.error(2, ex.getMessage(), null));
        }
    }
}
