/*
 * Stores an incoming message through MessagingSQLiteHelper.regNewMessageAsyncV3. When the helper
 * calls back, local receivers get an "Mqtt Event" broadcast of type MESSAGE carrying the sender,
 * body and date. The database helper and the broadcast manager are static: the first constructor
 * given a non-null context creates them, and all later jobs reuse them. It runs at high priority
 * in the "save-message" group that it shares with ResendPendingMessagesJob.
 */
package com.rallanix.nanu.jobs;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.rallanix.nanu.database.MessagingSQLiteHelper;
import com.rallanix.nanu.interfaces.OnSaveCompletedListenerV2;
import com.rallanix.nanu.models.Messages;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;

import java.util.concurrent.atomic.AtomicInteger;

public class SaveMessageJob extends Job {
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private static MessagingSQLiteHelper messageDb;
    private static LocalBroadcastManager localBroadcastManager;

    private final int id;
    private Messages messages;

    public SaveMessageJob(Context ctx, Messages messages) {
        super(new Params(Priority.HIGH).groupBy("save-message"));
        this.id = jobCounter.incrementAndGet();
        this.messages = messages;
        // A null context leaves the shared helpers as they were; if no earlier job set them, onRun
        // does nothing.
        if (ctx != null) {
            if (messageDb == null) {
                messageDb = new MessagingSQLiteHelper(ctx);
            }

            if (localBroadcastManager == null) {
                localBroadcastManager = LocalBroadcastManager.getInstance(ctx);
            }
        }
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        if (messageDb != null) {
            OnSaveCompletedListenerV2 callBack = new OnSaveCompletedListenerV2() {
                @Override
                public void onSaveCompletedV2(boolean result, Messages message) {
                    // The broadcast is sent whatever the result flag reports.
                    Intent intent = new Intent("Mqtt Event");
                    intent.putExtra("Mqtt Type", "MESSAGE");

                    //Check if it is a group message
                    if ((message.getMessage_category() == 41)) {
                        // Category 41 marks a group message, so a sender "A" in group "G7" is sent
                        // as "A/G7".
                        String sender = message.getSender_number() + "/" + message.getGroup_id();
                        intent.putExtra("MESSAGE SENDER", sender);
                    } else {
                        intent.putExtra("MESSAGE SENDER", message.getSender_number());
                    }
                    intent.putExtra("MESSAGE CONTENT", message.getMessage_body());
                    intent.putExtra("MESSAGE TIMESTAMP", message.getMessage_date());

                    if (localBroadcastManager != null)
                        localBroadcastManager.sendBroadcast(intent);
                }
            };

            // onRun's only work is this call; the broadcast happens whenever the helper invokes
            // the callback.
            messageDb.regNewMessageAsyncV3(this.messages, callBack);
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
