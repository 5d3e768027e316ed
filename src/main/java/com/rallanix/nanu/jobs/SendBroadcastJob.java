package com.rallanix.nanu.jobs;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.rallanix.nanu.utils.NanuService;
import com.rallanix.nanu.utils.Utils;
import com.rallanix.nanu.utils.mqtt.MqttService;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends a "com.rallanix.nanu.DBUpdates" broadcast. It is throttled per process and only the
 * latest constructed job fires.
 */
public class SendBroadcastJob extends Job {
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private static long previousTimestamp = 0;
    private final int id;
    private Context ctx;
    private long timeStamp;

    public SendBroadcastJob(Context ctx, long timestamp) {
        super(new Params(Priority.LOW).groupBy("send_broadcast"));
        this.id = jobCounter.incrementAndGet();
        this.ctx = ctx;
        // The time is taken at construction, not at run; the timestamp argument is not stored.
        timeStamp = System.currentTimeMillis();
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        if (this.id == jobCounter.get()) {
            //Only broadcast if at least 3 seconds passed since the last broadcast
            long diffTime = Utils.getDiffTimeSecs(previousTimestamp, timeStamp);
            // Use the absolute gap, so a clock moving backwards still throttles.
            if (diffTime < 0) {
                diffTime = diffTime * -1;
            }

            // For example, a gap of 2 is checked again one second later and a gap of 3 is sent.
            // The wait runs on the main looper, so the job threads stay free for other jobs; a job
            // built meanwhile is the latest then, and this one sends nothing.
            if ((previousTimestamp != 0) && (diffTime < 3)) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        timeStamp = System.currentTimeMillis();
                        try {
                            onRun();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }, (3 - diffTime) * 1000);
            }
            if ((previousTimestamp == 0) || (diffTime >= 3)) {
                previousTimestamp = timeStamp;
                if (this.id == jobCounter.get()) {
                    Intent i = new Intent("com.rallanix.nanu.DBUpdates");

                    // When no context was given, fall back to NanuService, then to MqttService. If
                    // both fail, the broadcast is silently dropped and the job still succeeds.
                    if (this.ctx == null) {
                        try {
                            this.ctx = NanuService.getContext();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (this.ctx == null) {
                            try {
                                this.ctx = MqttService.getInstance();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    if (this.ctx != null) this.ctx.sendBroadcast(i);

                }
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
