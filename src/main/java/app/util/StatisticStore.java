/*
 * Appends one line per save and never rewrites earlier lines. The method is synchronized on the
 * class, so saves made on the caller's thread and on the background thread cannot interleave
 * within the file.
 */
package app.util;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

// Keeps statistics in the app's private file "statistics", a JSON object with record and data a line.
public final class StatisticStore {
    public static synchronized void save(Context context, String record, String dataJson) throws IOException, JSONException {
        // JSONObject escapes the newlines inside record, so each entry stays on one physical line:
        // "pay\nbiz=checkout" is written with an escaped \n. dataJson is stored as a string, not
        // parsed.
        String line = new JSONObject().put("record", record).put("data", dataJson) + "\n";
        // MODE_APPEND keeps earlier lines and creates the file when it is absent.
        try (OutputStream output = context.openFileOutput("statistics", Context.MODE_APPEND)) {
            output.write(line.getBytes(StandardCharsets.UTF_8));
        }
    }
}
