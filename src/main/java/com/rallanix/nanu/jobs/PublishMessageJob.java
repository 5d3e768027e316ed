/*
 * Hands one outgoing chat message to NanuMqtt.publishV2 together with the caller's listener, which
 * receives the publish outcome. The job runs at the highest level Priority defines, waits for
 * network, and shares the "publish-message" group, so queued publishes run one at a time. Unlike
 * the speaker and recents jobs, every constructed job publishes, and none is skipped for a newer
 * one.
 */
package com.rallanix.nanu.jobs;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import com.rallanix.nanu.adapters.MessagesAdapter;
import com.rallanix.nanu.database.MessagingSQLiteHelper;
import com.rallanix.nanu.interfaces.OnPublishV2Listener;
import com.rallanix.nanu.models.Messages;
import com.rallanix.nanu.utils.mqtt.NanuMqtt;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class PublishMessageJob extends Job {
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int id;
    private Context ctx;
    private Messages messageObj;
    private String message;
    private String messageDate;
    private String recipientNumber;
    private OnPublishV2Listener mListener;
    private MessagingSQLiteHelper db, messageDb;
    private List<Messages> mMessageItemList = new ArrayList<>();
    private MessagesAdapter mAdapter;
    private static LocalBroadcastManager localBroadcastManager;

    private Messages messages;
    private int mId;

    public PublishMessageJob(Context ctx, int mId, Messages messageObj, String message, String messageDate,
                             String recipientNumber, MessagingSQLiteHelper db, List<Messages> mMessageItemList,
                             MessagesAdapter mAdapter, OnPublishV2Listener mListener) {
        // requireNetwork makes the queue hold the job until it detects a connection, so jobs added
        // while offline run once the queue sees the network again.
        super(new Params(Priority.VERY_HIGH).requireNetwork().groupBy("publish-message"));
        this.id = jobCounter.incrementAndGet();
        this.ctx = ctx;
        this.messageObj = messageObj;
        this.message = message;
        this.messageDate = messageDate;
        this.recipientNumber = recipientNumber;
        this.mListener = mListener;
        this.db = db;
        this.mMessageItemList = mMessageItemList;
        this.mAdapter = mAdapter;
        this.mId = mId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // The outcome reaches the caller only through mListener; an exception thrown here makes
        // the queue ask shouldReRunOnThrowable, which always retries.
        NanuMqtt.publishV2(this.ctx, this.mId, this.messageObj, this.message, this.messageDate, this.recipientNumber,
                this.mListener);
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return RetryConstraint.RETRY;
    }
}
