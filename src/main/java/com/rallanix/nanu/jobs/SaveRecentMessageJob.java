/*
 * Writes one Recents2 entry through a RecentsSQLiteHelper that is static and created by the first
 * constructor given a non-null context. Only the most recently constructed job writes; older ones
 * queued in the "save-recent-message" group find a newer id on the counter and skip.
 */
package com.rallanix.nanu.jobs;

import android.content.Context;

import com.rallanix.nanu.database.RecentsSQLiteHelper;
import com.rallanix.nanu.models.Recents2;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;

import java.util.concurrent.atomic.AtomicInteger;

public class SaveRecentMessageJob extends Job {
    private static final AtomicInteger jobCounter = new AtomicInteger(0);

    private static RecentsSQLiteHelper recentDb;

    private final int id;
    private Recents2 messages;
    private long timestamp;

    public SaveRecentMessageJob(Context ctx, Recents2 messages, long timestamp) {
        // Jobs do not wait for network since they only write locally.
        super(new Params(Priority.HIGH).groupBy("save-recent-message"));
        this.id = jobCounter.incrementAndGet();
        this.messages = messages;
        this.timestamp = timestamp;
        if (ctx != null) {
            if (recentDb == null) {
                recentDb = new RecentsSQLiteHelper(ctx);
            }
        }
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // If three jobs are built before any runs, only the third saves its entry; the first two
        // entries are dropped, not merged.
        if (this.id == jobCounter.get()) {
            if (recentDb != null) {
                recentDb.regNewRecentAsyncV2(this.messages);
            }
        }
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return RetryConstraint.RETRY;
    }
}
