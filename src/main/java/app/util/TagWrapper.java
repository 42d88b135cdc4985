/*
 * Keeps tags in insertion order and log lines in arrival order; encode joins them into one
 * newline-separated record. A repeated tag key keeps its first position but takes the new value.
 * Every mutator and encode hold the instance lock, so a record never sees an update half applied.
 */
package app.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Collects the tags and log lines that the statistics loggers record.
public final class TagWrapper {
    private final Map<String, String> tags = new LinkedHashMap<>();
    private final List<String> logs = new ArrayList<>();

    public synchronized void put(String key, String value) {
        tags.put(key, value);
    }

    public synchronized void log(String kind, String key, String value) {
        // Fields are joined with plain commas, e.g. log("net", "timeout", "E1") adds the line
        // net,timeout,E1.
        logs.add(kind + "," + key + "," + value);
    }

    // The record for biz: its name, then a line for each tag as key=value, then each log line.
    public synchronized String encode(String biz) {
        StringBuilder record = new StringBuilder(biz);
        // Tags always come before log lines, whatever order they were added in: biz r with tag a=1
        // and log x,y,z gives "r\na=1\nx,y,z".
        tags.forEach((key, value) -> record.append('\n').append(key).append('=').append(value));
        logs.forEach(line -> record.append('\n').append(line));
        return record.toString();
    }

    public static String stackOf(Throwable thrown) {
        return Log.getStackTraceString(thrown);
    }
}
