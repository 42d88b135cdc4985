/*
 * Writes the encoded record and its data, separated by a newline, as one info entry under the tag
 * StatisticReporter.
 */
package app.util;

import android.content.Context;

import common.Logger;

// Hands a record and its data on at once; the code names no endpoint, so they go to the device log.
public final class StatisticReporter {
    public static void report(Context context, TagWrapper tags, String biz, String dataJson) {
        Logger.info("StatisticReporter", tags.encode(biz) + "\n" + dataJson);
    }
}
