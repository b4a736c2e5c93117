/*
 * Mutable settings for one HttpClient call; timeout is in seconds, and retryTimes counts extra
 * attempts.
 */
package cloudapi;

import java.util.Map;

public class HttpRequest {
    public String url = "";
    public String method = "";
    public byte[] body;
    public int timeout = 0;
    public int retryTimes = 0;
    public Map<String, String> headers;
}
