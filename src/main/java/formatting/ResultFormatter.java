/*
 * Serializes any result object to JSON text through one reused Gson instance.
 */
package formatting;

import com.google.gson.Gson;

/**
 * Turns the SDK's results into JSON text for the Flutter side.
 */
public class ResultFormatter {
    /**
     * Gson instances are thread-safe, so one serves every call.
     */
    private final Gson gson = new Gson();

    /**
     * JSON text of a TAIError or a TAIOralEvaluationRet; null gives "null".
     */
    public String format(Object result) {
        return gson.toJson(result);
    }
}
