/*
 * Robolectric tests of the cloud request path: signing with TencentSigner, sending and retrying
 * through HttpClient, and math correction through LibraryExample and MathCorrectionClient, with
 * its error codes and log reports. Before each test a server is started with CloudStub.start for
 * the test credentials and HttpClient's TLS context is initialized; the server is stopped
 * afterwards. Reports are read back through ShadowLog, which captures the Log lines that Reporter
 * writes.
 */
package cloudapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import cloud.CloudStub;

import com.sun.net.httpserver.HttpsServer;
import com.tencent.taisdk.TAIError;
import com.tencent.taisdk.TAIMathCorrectionItem;
import com.tencent.taisdk.TAIMathCorrectionParam;
import com.tencent.taisdk.TAIMathCorrectionRet;

import example.LibraryExample;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CloudApiTest {
    private HttpsServer standIn;

    @Before
    public void startStandIn() throws Exception {
        standIn = CloudStub.start("AKIDtest", "secret-test");
        HttpClient.initSslContext();
    }

    @After
    public void stopStandIn() {
        standIn.stop(0);
    }

    /**
     * retCode, errMsg, tries and body of one send.
     */
    private static Object[] send(HttpRequest request) throws Exception {
        // Turns the callback into a blocking result; get fails the test if no callback comes
        // within 30 seconds.
        CompletableFuture<Object[]> answer = new CompletableFuture<>();
        HttpClient.send(request, (retCode, errMsg, statusCode, jsonInfo) -> answer.complete(new Object[] {retCode, errMsg, statusCode, jsonInfo}));
        return answer.get(30, TimeUnit.SECONDS);
    }

    /**
     * A param that passes every check, with the sheet text as the image bytes, so each test
     * changes only the field it exercises.
     */
    private static TAIMathCorrectionParam param(String sheet) {
        TAIMathCorrectionParam param = new TAIMathCorrectionParam();
        param.context = RuntimeEnvironment.getApplication();
        param.appId = "app";
        param.secretId = "AKIDtest";
        param.secretKey = "secret-test";
        param.sessionId = "session-1";
        param.imageData = sheet.getBytes();
        param.url = "";
        return param;
    }

    /**
     * The reports logged for a session, waited for as they follow the callback.
     */
    private static List<String> reports(String sessionId) throws InterruptedException {
        // Polls up to 25 times at 20 ms, about half a second, and stops at the first poll with a
        // match, so a session expected to have no report waits the full time.
        List<String> reports = new ArrayList<>();
        for (int i = 0; i < 25 && reports.isEmpty(); i++) {
            Thread.sleep(20);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TAICloud")) {
                // ReportData has no sessionId field, so the marker must sit inside one of its
                // string fields; the trailing comma keeps session-1 from matching session-10.
                if (item.msg.startsWith("report: ") && item.msg.contains("sessionId:" + sessionId + ",")) {
                    reports.add(item.msg);
                }
            }
        }
        return reports;
    }

    @Test
    public void signedRequestIsAcceptedByTheService() throws Exception {
        JSONObject body = new JSONObject().put("SessionId", "s").put("Image", "MSsxPTI=");
        // With null, 0 and a secretKey, buildRequest signs by itself; 10 and 0 sit where
        // TAIOralEvaluation passes timeout and retryTimes.
        HttpRequest request = TencentSigner.buildRequest(body, "hcm.tencentcloudapi.com", "hcm", "Evaluation",
                null, "AKIDtest", "secret-test", null, 0, 10, 0, "2018-11-06");
        assertEquals("https://hcm.tencentcloudapi.com/", request.url);
        Object[] answer = send(request);
        // retCode 0 covers only the transport; a service error would arrive inside the body, hence
        // the Error check.
        assertEquals(0, answer[0]);
        JSONObject response = new JSONObject((String) answer[3]).getJSONObject("Response");
        assertFalse(response.toString(), response.has("Error"));
        assertEquals("1+1=2", response.getJSONArray("Items").getJSONObject(0).getString("ItemString"));
    }

    @Test
    public void non200AndTimeoutsAreRetriedThenCode3() throws Exception {
        // A second server on loopback port 8443 answers every path with 503 and no body, and
        // answers /slow by closing after 1.5 s with no response.
        HttpsServer failing = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8443), 0);
        failing.setHttpsConfigurator(CloudStub.tls());
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.createContext("/slow", exchange -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        failing.start();
        try {
            // Timeout 1 and 2 retries; an empty body is enough, since this server never reads it.
            HttpRequest request = TencentSigner.buildRequest(new JSONObject(), "hcm.tencentcloudapi.com:8443", "hcm", "Evaluation",
                    null, "AKIDtest", "secret-test", null, 0, 1, 2, "2018-11-06");
            Object[] answer = send(request);
            // Code 3 after the retries, with the third value equal to the retry count and the
            // status code in the message.
            assertEquals(3, answer[0]);
            assertEquals(2, answer[2]);
            assertTrue((String) answer[1], ((String) answer[1]).contains("http error code:503"));

            // The URL ends in a slash, so this reaches /slow, whose 1.5 s delay outlasts the 1 s
            // timeout on every try; with retryTimes 1 the third value is 1.
            request.url += "slow";
            request.retryTimes = 1;
            answer = send(request);
            assertEquals(3, answer[0]);
            assertEquals(1, answer[2]);
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void correctsMathSheetAndReportsIt() throws Exception {
        TAIMathCorrectionRet ret = (TAIMathCorrectionRet) LibraryExample.correct(new MathCorrectionClient(), param("3 + 4 = 7\n12 / 4 = 2\nChecked by the teacher on Monday morning, page one of two\n"));
        assertEquals("session-1", ret.sessionId);
        assertEquals(2, ret.items.size());
        TAIMathCorrectionItem right = ret.items.get(0);
        TAIMathCorrectionItem wrong = ret.items.get(1);
        assertTrue(right.result);
        assertEquals("3 + 4 = 7", right.formula);
        assertEquals(new Rect(0, 0, 180, 40), right.rect);
        // 12 / 4 = 2 is marked wrong, and its answer carries the right result, 3.
        assertFalse(wrong.result);
        assertEquals("3", wrong.answer);
        assertEquals(new Rect(0, 40, 200, 80), wrong.rect);

        List<String> reports = reports("session-1");
        assertEquals(1, reports.size());
        assertTrue(reports.get(0), reports.get(0).contains("\"code\":0") && reports.get(0).contains("requestId:"));
    }

    @Test
    public void externalSignatureFromTheSigningStringIsAccepted() throws Exception {
        MathCorrectionClient client = new MathCorrectionClient();
        TAIMathCorrectionParam param = param("6 * 7 = 42");
        param.timestamp = System.currentTimeMillis() / 1000;
        // The signature is made with LibraryExample.sign from client.getSigningString for this
        // timestamp, then secretKey is cleared so only the external signature can authenticate.
        param.signature = LibraryExample.sign(param.secretKey, param.timestamp, "hcm", client.getSigningString(param.timestamp));
        param.secretKey = null;
        TAIMathCorrectionRet ret = (TAIMathCorrectionRet) LibraryExample.correct(client, param);
        assertTrue(ret.items.get(0).result);

        HttpRequest request = TencentSigner.buildRequest(new JSONObject(), "hcm.tencentcloudapi.com", "hcm", "Evaluation",
                "signature", "AKIDtest", null, null, 1700000000, 10, 0, "2018-11-06");
        // The credential scope carries the UTC date of timestamp 1700000000 and the service name,
        // showing that the date comes from the given timestamp and not from the clock.
        assertTrue(request.headers.get("Authorization").contains("/2023-11-14/hcm/tc3_request"));
    }

    @Test
    public void badParamsGiveCode1AndLocalFailuresCode2() throws Exception {
        MathCorrectionClient client = new MathCorrectionClient();
        TAIMathCorrectionParam param = param("1 + 1 = 2");
        param.secretId = null;
        TAIError error = (TAIError) LibraryExample.correct(client, param);
        assertEquals(1, error.code);
        assertEquals("secretId invalid", error.desc);

        param = param("1 + 1 = 2");
        // With neither a secretKey nor a signature and timestamp, the message names both ways to
        // authenticate.
        param.secretKey = null;
        error = (TAIError) LibraryExample.correct(client, param);
        assertEquals(1, error.code);
        assertEquals("signature/timestamp invalid or secretKey invalid", error.desc);

        param = param("1 + 1 = 2");
        // A null image passes validation but fails locally, which gives code 2 rather than 1.
        param.imageData = null;
        assertEquals(2, ((TAIError) LibraryExample.correct(client, param)).code);
    }

    @Test
    public void serviceErrorGivesCode4WithRequestIdAndNoReport() throws Exception {
        TAIMathCorrectionParam param = param("1 + 1 = 2");
        param.sessionId = "session-4";
        // A wrong key still signs a request, which the service rejects: code 4 with its message
        // and a 36-character request id.
        param.secretKey = "wrong";
        TAIError error = (TAIError) LibraryExample.correct(new MathCorrectionClient(), param);
        assertEquals(4, error.code);
        assertEquals("the signature does not match", error.desc);
        assertEquals(36, error.requestId.length());
        // No report is expected for a service error, so reports polls for its whole wait.
        assertEquals(0, reports("session-4").size());
    }
}
