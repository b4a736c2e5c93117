/*
 * Computes a raw 32-byte HMAC-SHA256 of a string's UTF-8 bytes under a byte key; TencentSigner
 * chains these calls to derive and apply its signing key.
 */
package cloudapi;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSha256 {
    public static byte[] hmacSha256(byte[] key, String msg) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {

        Mac mac = Mac.getInstance("HmacSHA256");
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, mac.getAlgorithm());
        mac.init(secretKeySpec);
        return mac.doFinal(msg.getBytes("UTF-8"));
    }
}
