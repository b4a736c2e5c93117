/*
 * Serializes each ReportData with a new Gson into one info log line prefixed "report: ", the
 * prefix CloudApiTest searches for.
 */
package cloudapi;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

/**
 * 数据上报. No report server is known to the SDK, so each report is written to the log as one JSON
 * line under the tag "TAICloud".
 */
public class Reporter {
    public static void report(Context context, ReportData data) {
        Log.i("TAICloud", "report: " + new Gson().toJson(data));
    }
}
