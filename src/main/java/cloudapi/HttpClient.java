/*
 * Runs an HttpRequest over HTTPS on a ThreadPool task and reports the result through HttpCallback:
 * code 0 with the body text, or code 3 with a message. Non-200 replies, timeouts and unknown hosts
 * are retried after a one-second pause on a fresh thread, and each retry resubmits to the pool
 * with the index raised by one. Other exceptions end the request at once. initSslContext only
 * replaces the process-wide default socket factory.
 */
package cloudapi;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.conn.ConnectTimeoutException;

public class HttpClient {

    /**
     * 初始化SSL
     */
    public static void initSslContext() {
        // Null arguments select the default key managers, trust managers and randomness; a failure
        // only prints the stack trace.
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts at retry index 0 and returns immediately; the callback runs later on a worker thread.
     */
    public static void send(HttpRequest request, HttpCallback callback) {
        executeRequest(request, 0, callback);
    }

    private static void retryRequest(final HttpRequest request, final int retryIndex, int respCode, String respMsg, final HttpCallback callback) {
        // retryTimes counts extra attempts, so the total is retryTimes + 1. With retryTimes 2,
        // attempts use indexes 0, 1 and 2, and a failure at index 2 reports code 3 with retryTimes
        // 2.
        if (retryIndex < request.retryTimes) {
            Thread retryThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The pause runs on its own thread, not on a pool worker; an interrupt
                        // just shortens it.
                        Thread.sleep(1000);
                    } catch (Exception ignored) {
                    }
                    executeRequest(request, retryIndex + 1, callback);
                }
            });
            retryThread.start();
        } else {
            // Retries are exhausted: respCode is the HTTP status, or 3 for timeout and host
            // errors, and it is folded into the message.
            callback.onResult(3, String.format("http error code:%d, msg:%s", respCode, respMsg), retryIndex, null);
        }
    }

    private static void executeRequest(final HttpRequest request, final int retryIndex, final HttpCallback callback) {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                HttpsURLConnection urlConn = null;
                try {
                    URL url = new URL(request.url);
                    // A plain http URL fails this cast and ends in the general catch without a
                    // retry.
                    urlConn = (HttpsURLConnection) url.openConnection();
                    urlConn.setRequestMethod(request.method);
                    urlConn.setReadTimeout(request.timeout * 1000);
                    urlConn.setConnectTimeout(request.timeout * 1000);
                    for (String key : request.headers.keySet()) {
                        urlConn.setRequestProperty(key, request.headers.get(key));
                    }
                    urlConn.setDoInput(true);
                    urlConn.setDoOutput(true);
                    urlConn.setUseCaches(false);
                    urlConn.connect();
                    OutputStream out = urlConn.getOutputStream();
                    out.write(request.body);
                    out.flush();
                    out.close();
                    int respCode = urlConn.getResponseCode();
                    String respMsg = urlConn.getResponseMessage();
                    // Any status but 200, other 2xx codes included, is retried instead of read.
                    if (respCode != HttpURLConnection.HTTP_OK) {
                        retryRequest(request, retryIndex, respCode, respMsg, callback);
                    } else {
                        InputStream in = urlConn.getInputStream();
                        BufferedReader responseReader = new BufferedReader(new InputStreamReader(in));
                        StringBuilder responseBuilder = new StringBuilder();
                        String responseLine;
                        while ((responseLine = responseReader.readLine()) != null) {
                            // Every line, the last one included, gets a trailing CRLF; the reader
                            // decodes with the platform default charset.
                            responseBuilder.append(responseLine).append("\r\n");
                        }
                        responseReader.close();
                        callback.onResult(0, null, retryIndex, responseBuilder.toString());
                    }
                } catch (ConnectTimeoutException ctEx) {
                    retryRequest(request, retryIndex, 3, ctEx.getMessage(), callback);
                } catch (SocketTimeoutException stEx) {
                    retryRequest(request, retryIndex, 3, stEx.getMessage(), callback);
                } catch (UnknownHostException uhEx) {
                    retryRequest(request, retryIndex, 3, uhEx.getMessage(), callback);
                } catch (Exception ex) {
                    // Anything else, such as a malformed URL or null headers, fails without a
                    // retry and keeps the current retry index.
                    callback.onResult(3, ex.getMessage(), retryIndex, null);
                } finally {
                    if (urlConn != null) {
                        urlConn.disconnect();
                    }
                }
            }
        });
    }
}
