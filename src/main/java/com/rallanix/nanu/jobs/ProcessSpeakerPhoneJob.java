/*
 * Routes call audio to the loudspeaker or the earpiece through SipManager, as a low-priority job
 * in the "process_speaker" group. Each constructor takes a new id from a class-wide counter, and
 * onRun acts only if no job was built after it, so rapid toggles settle on the last requested
 * route.
 */
package com.rallanix.nanu.jobs;

import android.content.Context;

import com.rallanix.nanu.utils.SipManager;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;

import java.util.concurrent.atomic.AtomicInteger;

public class ProcessSpeakerPhoneJob extends Job {
    private static final AtomicInteger jobCounter = new AtomicInteger(0);

    private static long previousTimestamp = 0;
    private boolean enableLoudSpeaker;
    private final int id;
    private Context ctx;
    private long timeStamp;

    public ProcessSpeakerPhoneJob(Context ctx, boolean enableLoudSpeaker) {
        super(new Params(Priority.LOW).groupBy("process_speaker"));
        this.id = jobCounter.incrementAndGet();
        this.ctx = ctx;
        this.timeStamp = System.currentTimeMillis();
        this.enableLoudSpeaker = enableLoudSpeaker;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // With ids 1, 2 and 3 queued, jobs 1 and 2 find the counter at 3 and do nothing; only job
        // 3 switches the route.
        if (this.id == jobCounter.get()) {
            if (this.enableLoudSpeaker) {
                SipManager.getInstance().enableSpeakerPhone();
            } else {
                SipManager.getInstance().enableEarpiece();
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
