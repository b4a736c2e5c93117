/*
 * Signs JSON POST requests with the TC3-HMAC-SHA256 scheme. buildStringToSign hashes a fixed
 * canonical request and wraps it with the timestamp and a UTC-date credential scope. buildRequest
 * either signs that string with a key derived from the secret key or takes a caller-supplied
 * signature and timestamp. It then packs the headers and body into an HttpRequest.
 */
package cloudapi;

import android.util.Log;

import hex.HexUtil;
import digest.Sha256Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * 签名生成类
 */
public class TencentSigner {
    /**
     * 生成待签名字符串
     * @return 待签名字符串
     */
    public static String buildStringToSign(String endPoint, String service, long timestamp) {
        String signedHeaders = "content-type;host";
        //canonical header
        String canonicalHeaders = String.format("%s:%s\n%s:%s\n", "content-type", "application/json", "host", endPoint);
        // The payload hash is taken over the literal marker, matching the X-TC-Content-SHA256
        // header, so the JSON body itself never enters the signature.
        String hashedRequestPayload = new String(HexUtil.encode(Sha256Util.digest("UNSIGNED-PAYLOAD")));
        // The canonical request lines are: method, path, empty query string, headers (which end in
        // their own newline), signed header list and payload hash.
        String canonicalRequestString = String.format(Locale.getDefault(), "%s\n%s\n%s\n%s\n%s\n%s",
                "POST", "/", "", canonicalHeaders, signedHeaders, hashedRequestPayload);

        String credentialScope, algorithm = "TC3-HMAC-SHA256";

        DateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // timestamp is in seconds; the scope date is its UTC calendar day, so 86400 gives
        // 1970-01-02.
        String paramDate = utcDateFormat.format(new Date(timestamp * 1000));
        credentialScope = String.format("%s/%s/%s", paramDate, service, "tc3_request");
        String hashedCanonicalRequest = new String(HexUtil.encode(Sha256Util.digest(canonicalRequestString)));
        return String.format(Locale.getDefault(),"%s\n%d\n%s\n%s", algorithm, timestamp, credentialScope, hashedCanonicalRequest);
    }

    /**
     * 构造带签名的请求
     * @param json 请求参数
     * @param endPoint 域名
     * @param service 服务名
     * @param actionName 接口名
     * @param externalSignature 外部签名
     * @param externalSecretId 外部SecretId
     * @param externalSecretKey 外部SecretKey
     * @param externalToken 外部Token
     * @param externalTimestamp 时间戳
     * @param timeOut 超时时间
     * @return 请求，失败时为null
     */
    public static HttpRequest buildRequest(JSONObject json, String endPoint, String service, String actionName,
                                           String externalSignature, String externalSecretId, String externalSecretKey, String externalToken,
                                           long externalTimestamp, int timeOut, int retryTimes, String version) {
        try {
            String requestUrl = String.format("https://%s/", endPoint);
            DateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            String signature;
            String paramDate;
            long timestamp;
            //使用外部签名
            if (externalSignature != null && externalSecretId != null) {
                // Taken only when both signature and secretId are given; the else branch signs
                // with externalSecretKey at the current time and ignores externalTimestamp.
                signature = externalSignature;
                timestamp = externalTimestamp;
                paramDate = utcDateFormat.format(new Date(timestamp * 1000));
            } else {
                timestamp = System.currentTimeMillis() / 1000;
                paramDate = utcDateFormat.format(new Date(timestamp * 1000));

                String stringToSign = buildStringToSign(endPoint, service, timestamp);

                // Key derivation: an HMAC of the UTC date under TC3 plus the secret key, then an
                // HMAC of the service, then of tc3_request; the last key signs the string.
                byte[] secretDate = HmacSha256.hmacSha256(String.format("%s%s", "TC3", externalSecretKey).getBytes("UTF-8"), paramDate);
                byte[] secretService = HmacSha256.hmacSha256(secretDate, service);
                byte[] secretSigning = HmacSha256.hmacSha256(secretService, "tc3_request");
                // The HexUtil output is lower-cased, so the signature is lowercase hex whatever
                // case the encoder emits.
                signature = new String(HexUtil.encode(HmacSha256.hmacSha256(secretSigning, stringToSign))).toLowerCase();
            }

            // Rebuilt from the same paramDate and service, so it matches the scope inside the signed
            // string.
            String credentialScope = String.format("%s/%s/%s", paramDate, service, "tc3_request");
            String signedHeaders = "content-type;host";
            // The Credential part carries externalSecretId on both paths, followed by the same
            // scope the signature covered.
            String authorization = String.format("%s Credential=%s/%s, SignedHeaders=%s, Signature=%s",
                    "TC3-HMAC-SHA256", externalSecretId, credentialScope, signedHeaders, signature);
            Map<String, String> httpHeaders = new HashMap<>();
            httpHeaders.put("Authorization", authorization);
            httpHeaders.put("Content-Type", "application/json");
            httpHeaders.put("Host", endPoint);
            httpHeaders.put("X-TC-Action", actionName);
            httpHeaders.put("X-TC-Version", version);
            // The header carries the same seconds value used in the signed string and the scope.
            httpHeaders.put("X-TC-Timestamp", String.format(Locale.getDefault(), "%d", timestamp));
            httpHeaders.put("X-TC-Content-SHA256", "UNSIGNED-PAYLOAD");
            httpHeaders.put("X-TC-Region", "");

            // A token is sent only when given, and it is not among the signed headers.
            if (externalToken != null) {
                httpHeaders.put("X-TC-Token", externalToken);
            }

            Log.w("TAICloud", "httpParam: " + json.toString());

            HttpRequest httpReq = new HttpRequest();
            httpReq.url = requestUrl;
            httpReq.method = "POST";
            // The body is encoded with the platform default charset.
            httpReq.body = json.toString().getBytes();
            httpReq.headers = httpHeaders;
            httpReq.timeout = timeOut;
            httpReq.retryTimes = retryTimes;
            return httpReq;
        } catch (Exception ignored) {

        }
        // Any exception, such as an unavailable algorithm, makes the method return null instead of
        // throwing.
        return null;
    }
}
