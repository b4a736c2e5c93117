/*
 * Runs both libraries end to end from system properties. An image file is read with ImageIO,
 * turned into ARGB pixels and decoded by DataMatrixReader. Any failure there is printed rather
 * than thrown, so the cloud part still runs. Then one TAIMathCorrectionParam goes through
 * MathCorrectionClient twice: first with secretKey set, then with secretKey cleared and a
 * signature that sign computed over the client's signing string for a chosen timestamp. correct
 * turns the callback into a blocking wait, and print shows either the error or every item of the
 * result.
 */
package example;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.tencent.taisdk.TAIError;
import com.tencent.taisdk.TAIMathCorrectionCallback;
import com.tencent.taisdk.TAIMathCorrectionItem;
import com.tencent.taisdk.TAIMathCorrectionParam;
import com.tencent.taisdk.TAIMathCorrectionRet;

import cloudapi.HmacSha256;
import cloudapi.MathCorrectionClient;
import datamatrix.DataMatrixReader;
import hex.HexUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example: decodes a Data Matrix image (-Dimage), then has a math text file (-Dmath)
 * corrected by the cloud API, once signed with the secret key and once with a signature made
 * outside the SDK (-DsecretId, -DsecretKey, -DappId).
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void run() throws Exception {
        // Without -Dimage, getProperty gives null and new File throws NullPointerException before
        // any decoding.
        BufferedImage image = ImageIO.read(new File(System.getProperty("image")));
        int width = image.getWidth();
        int height = image.getHeight();
        // With the scan size equal to width, getRGB fills the array row by row, one ARGB int a
        // pixel. RGBLuminanceSource takes that layout.
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        try {
            Result result = new DataMatrixReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
            System.out.println("Data Matrix text: " + result.getText() + "; raw bytes: " + result.getRawBytes().length
                    + "; metadata: " + result.getResultMetadata());
            for (ResultPoint point : result.getResultPoints()) {
                System.out.println("  point " + point);
            }
        } catch (Exception ex) {
            // Catching Exception covers NotFoundException and any other reader failure, so a bad
            // or empty image only prints a line.
            System.out.println("Data Matrix: " + ex);
        }

        MathCorrectionClient client = new MathCorrectionClient();
        TAIMathCorrectionParam param = new TAIMathCorrectionParam();
        // Robolectric's application serves as the Android Context.
        param.context = RuntimeEnvironment.getApplication();
        param.appId = System.getProperty("appId", "example");
        param.secretId = System.getProperty("secretId");
        param.secretKey = System.getProperty("secretKey");
        param.sessionId = UUID.randomUUID().toString();
        param.imageData = Files.readAllBytes(new File(System.getProperty("math")).toPath());
        param.url = "";
        System.out.println("with secretKey:");
        print(correct(client, param));

        // Seconds, the unit that both sign and getSigningString take.
        long timestamp = System.currentTimeMillis() / 1000;
        // Order matters. sign still needs secretKey, which is cleared only afterwards. One
        // timestamp goes into the signing string, the signature and param, so all three agree.
        param.signature = sign(param.secretKey, timestamp, "hcm", client.getSigningString(timestamp));
        param.timestamp = timestamp;
        // The second call is made with no secretKey, leaving param.signature and param.timestamp
        // as the credentials prepared for it.
        param.secretKey = null;
        System.out.println("with an external signature:");
        print(correct(client, param));
    }

    /**
     * What a caller's own server does with the signing string: TC3-HMAC-SHA256 with the secret key.
     */
    public static String sign(String secretKey, long timestamp, String service, String stringToSign) throws Exception {
        // Derives the TC3 key in three HMAC-SHA256 steps: first the UTC date of the timestamp,
        // keyed by "TC3" plus the secret key; then the service; then "tc3_request". The last key
        // signs stringToSign, and HexUtil turns the result into text.
        SimpleDateFormat utcDate = new SimpleDateFormat("yyyy-MM-dd");
        // The date has to be the UTC day, as the server derives its key from the date in the
        // Credential. In a local zone, a time near UTC midnight could format as the day before or
        // after.
        utcDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Date takes milliseconds, hence timestamp * 1000.
        byte[] key = HmacSha256.hmacSha256(("TC3" + secretKey).getBytes("UTF-8"), utcDate.format(new Date(timestamp * 1000)));
        key = HmacSha256.hmacSha256(HmacSha256.hmacSha256(key, service), "tc3_request");
        return new String(HexUtil.encode(HmacSha256.hmacSha256(key, stringToSign)));
    }

    /**
     * The TAIMathCorrectionRet or TAIError that correctMath calls back with.
     */
    public static Object correct(MathCorrectionClient client, TAIMathCorrectionParam param) throws Exception {
        // Whichever callback comes first completes the future. A later one is ignored, because
        // complete does nothing once the future is done. get waits up to 60 s and throws
        // TimeoutException if neither callback comes.
        CompletableFuture<Object> answer = new CompletableFuture<>();
        client.correctMath(param, new TAIMathCorrectionCallback() {
            @Override
            public void onSuccess(TAIMathCorrectionRet result) {
                answer.complete(result);
            }

            @Override
            public void onError(TAIError error) {
                answer.complete(error);
            }
        });
        return answer.get(60, TimeUnit.SECONDS);
    }

    private static void print(Object answer) {
        if (answer instanceof TAIError) {
            TAIError error = (TAIError) answer;
            System.out.println("  error " + error.code + ": " + error.desc + " (requestId " + error.requestId + ")");
            return;
        }
        // Anything that is not a TAIError is taken for a TAIMathCorrectionRet, so any other type
        // throws ClassCastException.
        TAIMathCorrectionRet ret = (TAIMathCorrectionRet) answer;
        System.out.println("  session " + ret.sessionId);
        for (TAIMathCorrectionItem item : ret.items) {
            System.out.println("  " + (item.result ? "correct  " : "incorrect") + " " + item.formula + "  answer "
                    + item.answer + "  at " + item.rect.toShortString());
        }
    }
}
