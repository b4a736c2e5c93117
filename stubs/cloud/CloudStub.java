// Stand-in for the cloud API at hcm.tencentcloudapi.com and soe.tencentcloudapi.com: an HTTPS server
// on 127.0.0.1:443 with stub.p12. It checks the TC3-HMAC-SHA256 signature against one secretId and
// secretKey, and answers HTTP 200 with {"Response":{...,"RequestId"}} or an "Error" in it.
// Evaluation cannot read handwriting: it reads Image as UTF-8 text, one "a op b = c" a line, and
// downloads no Url. TransmitOralProcessWithInit cannot judge speech: its words are RefText's and its
// scores plain figures from the audio bytes that the session sent against those words.
package cloud;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class CloudStub implements HttpHandler {
    private static final char[] PASSWORD = "stubcloud".toCharArray();
    private static final Pattern AUTHORIZATION = Pattern.compile(
            "TC3-HMAC-SHA256 Credential=([^/]*)/([^/]+)/([^/]+)/tc3_request, SignedHeaders=([a-z0-9;-]+), Signature=([0-9a-f]+)");
    private static final Pattern SUM = Pattern.compile("(-?\\d+)\\s*([-+*/])\\s*(-?\\d+)\\s*=\\s*(-?\\d+)");

    private final String secretId;
    private final String secretKey;
    /**
     * Per speech session: the last SeqId and the audio bytes received so far.
     */
    private final Map<String, long[]> sessions = new HashMap<>();

    private CloudStub(String secretId, String secretKey) {
        this.secretId = secretId;
        this.secretKey = secretKey;
    }

    /**
     * The server side of stub.p12, whose certificate names both hosts.
     */
    public static HttpsConfigurator tls() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/cloud/stub.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return new HttpsConfigurator(ctx);
    }

    public static HttpsServer start(String secretId, String secretKey) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(tls());
        server.createContext("/", new CloudStub(secretId, secretKey));
        server.start();
        return server;
    }

    /**
     * Arguments: secretId secretKey. Runs until stopped.
     */
    public static void main(String[] args) throws Exception {
        start(args[0], args[1]);
        System.out.println("cloud stand-in listening on https://127.0.0.1:443/ for secretId " + args[0]);
    }

    private static final class Failure extends Exception {
        final String code;

        Failure(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Headers headers = exchange.getRequestHeaders();
        Map<String, Object> response;
        try {
            String service = checkAuthorization(headers, body);
            JsonObject request = JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject();
            switch (service + " " + headers.getFirst("X-TC-Action") + " " + headers.getFirst("X-TC-Version")) {
                case "hcm Evaluation 2018-11-06":
                    response = evaluation(request);
                    break;
                case "soe TransmitOralProcessWithInit 2018-07-24":
                    response = transmitOral(request);
                    break;
                default:
                    throw new Failure("InvalidAction", "no such action or version for " + service);
            }
        } catch (Failure failure) {
            response = error(failure.code, failure.getMessage());
        } catch (Exception ex) {
            response = error("InvalidParameter", String.valueOf(ex.getMessage()));
        }
        response.put("RequestId", UUID.randomUUID().toString());
        byte[] out = new Gson().toJson(Map.of("Response", response)).getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static Map<String, Object> error(String code, String message) {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("Error", Map.of("Code", code, "Message", message));
        return response;
    }

    /**
     * Checks the TC3-HMAC-SHA256 signature as the cloud API does and returns the signed service.
     */
    private String checkAuthorization(Headers headers, byte[] body) throws Exception {
        String authorization = headers.getFirst("Authorization");
        Matcher auth = AUTHORIZATION.matcher(authorization == null ? "" : authorization);
        if (!auth.matches()) {
            throw new Failure("AuthFailure.InvalidAuthorization", "Authorization is malformed");
        }
        if (!auth.group(1).equals(secretId)) {
            throw new Failure("AuthFailure.SecretIdNotFound", "secretId " + auth.group(1) + " is unknown");
        }
        String service = auth.group(3);
        if (!(service + ".tencentcloudapi.com").equals(headers.getFirst("Host"))) {
            throw new Failure("AuthFailure.SignatureFailure", "service " + service + " does not match the host");
        }
        long timestamp = Long.parseLong(headers.getFirst("X-TC-Timestamp"));
        if (Math.abs(System.currentTimeMillis() / 1000 - timestamp) > 300) {
            throw new Failure("AuthFailure.SignatureExpire", "timestamp is more than 5 minutes off");
        }
        StringBuilder canonicalHeaders = new StringBuilder();
        for (String name : auth.group(4).split(";")) {
            String value = headers.getFirst(name);
            canonicalHeaders.append(name).append(':').append(value == null ? "" : value.trim().toLowerCase()).append('\n');
        }
        String payload = "UNSIGNED-PAYLOAD".equals(headers.getFirst("X-TC-Content-SHA256")) ? "UNSIGNED-PAYLOAD" : new String(body, UTF_8);
        // The canonical request is always built as a POST to "/" with an empty query string. A
        // request signed as a GET with a query string therefore fails here, although the cloud
        // API's TC3 signing also covers GET requests.
        String canonicalRequest = "POST\n/\n\n" + canonicalHeaders + "\n" + auth.group(4) + "\n" + sha256Hex(payload);
        String scope = auth.group(2) + "/" + service + "/tc3_request";
        String stringToSign = "TC3-HMAC-SHA256\n" + timestamp + "\n" + scope + "\n" + sha256Hex(canonicalRequest);
        byte[] key = hmac(("TC3" + secretKey).getBytes(UTF_8), auth.group(2));
        key = hmac(hmac(key, service), "tc3_request");
        if (!HexFormat.of().formatHex(hmac(key, stringToSign)).equals(auth.group(5))) {
            throw new Failure("AuthFailure.SignatureFailure", "the signature does not match");
        }
        return service;
    }

    private Map<String, Object> evaluation(JsonObject request) throws Failure {
        String sessionId = text(request, "SessionId");
        if (!request.has("Image")) {
            throw request.has("Url") ? new Failure("FailedOperation.DownloadError", "the stand-in downloads no Url")
                    : new Failure("MissingParameter", "Image or Url is missing");
        }
        String[] lines = new String(Base64.getDecoder().decode(request.get("Image").getAsString()), UTF_8).split("\n");
        List<Map<String, Object>> items = new ArrayList<>();
        for (int index = 0; index < lines.length; index++) {
            String line = lines[index].trim();
            Matcher sum = SUM.matcher(line);
            if (!sum.matches()) {
                continue;
            }
            BigDecimal a = new BigDecimal(sum.group(1));
            BigDecimal b = new BigDecimal(sum.group(3));
            BigDecimal answer;
            switch (sum.group(2)) {
                case "+": answer = a.add(b); break;
                case "-": answer = a.subtract(b); break;
                case "*": answer = a.multiply(b); break;
                default: answer = a.divide(b, MathContext.DECIMAL64);
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("Item", answer.compareTo(new BigDecimal(sum.group(4))) == 0 ? "YES" : "NO");
            item.put("ItemString", line);
            item.put("Answer", answer.stripTrailingZeros().toPlainString());
            item.put("ItemCoord", Map.of("X", 0, "Y", 40 * index, "Width", 20 * line.length(), "Height", 40));
            items.add(item);
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("SessionId", sessionId);
        response.put("Items", items);
        return response;
    }

    private Map<String, Object> transmitOral(JsonObject request) throws Failure {
        String sessionId = text(request, "SessionId");
        int seqId = request.get("SeqId").getAsInt();
        long[] session = sessions.getOrDefault(sessionId, new long[2]);
        if (seqId != session[0] + 1) {
            throw new Failure("InvalidParameterValue", "SeqId " + seqId + " where " + (session[0] + 1) + " is due");
        }
        byte[] audio = Base64.getDecoder().decode(text(request, "UserVoiceData"));
        boolean mp3 = request.get("VoiceFileType").getAsInt() == 3;
        boolean frameSync = audio.length > 2 && (audio[0] & 0xff) == 0xff && (audio[1] & 0xe0) == 0xe0;
        if (mp3 && !frameSync && !new String(audio, 0, Math.min(3, audio.length), UTF_8).equals("ID3")) {
            throw new Failure("InvalidParameterValue", "UserVoiceData is not MP3");
        }
        session[0] = seqId;
        session[1] += audio.length;
        sessions.put(sessionId, session);
        boolean end = request.get("IsEnd").getAsInt() == 1;
        if (end) {
            sessions.remove(sessionId);
        }

        JsonElement refText = request.get("RefText");
        String[] refWords = refText == null ? new String[0] : refText.getAsString().trim().split("\\s+");
        // About 0.4 s of speech a word: 32 kbit/s MP3 or 16 kHz 16-bit PCM.
        long bytesPerWord = mp3 ? 1600 : 12800;
        double completion = Math.min(1, session[1] / (double) (Math.max(1, refWords.length) * bytesPerWord));
        double score = Math.round(completion * 1000) / 10.0;
        List<Map<String, Object>> words = new ArrayList<>();
        for (int index = 0; index < refWords.length; index++) {
            // 0: matched, 2: not said yet
            words.add(Map.of("Word", refWords[index], "PronAccuracy", score, "PronFluency", completion,
                    "MatchTag", index < Math.round(completion * refWords.length) ? 0 : 2));
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("SessionId", sessionId);
        response.put("PronAccuracy", score);
        response.put("PronFluency", completion);
        response.put("PronCompletion", completion);
        response.put("SuggestedScore", score);
        response.put("AudioUrl", "");
        response.put("Words", words);
        response.put("Status", end ? "Finished" : "Evaluating");
        return response;
    }

    private static String text(JsonObject request, String name) throws Failure {
        if (!request.has(name)) {
            throw new Failure("MissingParameter", name + " is missing");
        }
        return request.get(name).getAsString();
    }

    private static String sha256Hex(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF_8)));
    }

    private static byte[] hmac(byte[] key, String message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(message.getBytes(UTF_8));
    }
}
