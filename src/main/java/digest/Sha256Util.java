/*
 * Computes the raw 32-byte SHA-256 digest of a string, and fails unchecked if the algorithm is
 * missing.
 */
package digest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha256Util {
    /**
     * SHA-256 of the message's UTF-8 bytes.
     */
    public static byte[] digest(String msg) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(msg.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is not expected and is
            // rethrown unchecked rather than declared.
            throw new IllegalStateException(e);
        }
    }
}
