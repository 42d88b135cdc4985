/*
 * Builds the record from the StatContext's tags once, in the constructor, and appends it with the
 * data through StatisticStore when run. Tags added after construction never reach this record. Any
 * failure, IO or JSON, is logged, so nothing escapes run to the thread running it.
 */
package app.util;

import android.content.Context;

import common.Logger;

import stats.StatContext;

// The save of AppUtils.stashStatistic as a task; the record holds the tags as they were when it was made.
public final class StashTask implements Runnable {
    private final Context context;
    private final String record;
    private final String dataJson;

    public StashTask(Context context, String biz, String dataJson, StatContext statContext) {
        this.context = context;
        this.record = statContext.tags.encode(biz);
        this.dataJson = dataJson;
    }

    @Override
    public void run() {
        try {
            StatisticStore.save(context, record, dataJson);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }
}
