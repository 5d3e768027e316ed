/*
 * Holds a static handle to the single Application object and builds the job queue when the app
 * starts, so that code without a Context, such as NanuMqtt.store, can reach both.
 */
package com.rallanix.nanu.utils;

import android.app.Application;

import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.config.Configuration;

/**
 * The application: owns the job queue that runs the app's background jobs (jobs/*).
 */
public class NanuApplication extends Application {

    private static NanuApplication instance;
    private JobManager jobManager;

    public NanuApplication() {
        instance = this;
    }

    public static NanuApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        getJobManager();
    }

    /**
     * Synchronized so that two first callers cannot each build a queue.
     */
    public synchronized JobManager getJobManager() {
        if (jobManager == null) {
            // One to three consumer threads run the jobs; the load factor and keep-alive decide
            // when extra consumers start and stop.
            jobManager = new JobManager(this, new Configuration.Builder(this).minConsumerCount(1)
                    .maxConsumerCount(3).loadFactor(3).consumerKeepAlive(120).build());
        }
        return jobManager;
    }
}
