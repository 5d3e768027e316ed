/*
 * Re-sends a message already held in a Messages object. onRun reads its id, body, date and
 * receiver number, passes them to NanuMqtt.publishV2, and on a successful publish announces it
 * with a local "Mqtt Event" broadcast of type RESEND_UPDATE. It runs at low priority in the
 * "save-message" group, which SaveMessageJob also uses, so resends and saves run one at a time.
 * Every constructed job publishes; there is no newest-job check.
 */
package com.rallanix.nanu.jobs;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.rallanix.nanu.database.MessagingSQLiteHelper;
import com.rallanix.nanu.interfaces.OnPublishV2Listener;
import com.rallanix.nanu.models.Messages;
import com.rallanix.nanu.utils.mqtt.NanuMqtt;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class ResendPendingMessagesJob extends Job {
    private static final AtomicInteger jobCounter = new AtomicInteger(0);

    private static long previousTimestamp = 0;
    private final int id;
    private Context ctx;
    private long timeStamp;
    private MessagingSQLiteHelper messageDb;
    private LocalBroadcastManager mMqttBroadcastManager;
    private Messages messages;

    public ResendPendingMessagesJob(Context ctx, Messages messages) {
        super(new Params(Priority.LOW).groupBy("save-message"));
        this.id = jobCounter.incrementAndGet();
        this.ctx = ctx;
        this.messages = messages;
        this.messageDb = new MessagingSQLiteHelper(ctx);
        if (this.mMqttBroadcastManager == null) {
            this.mMqttBroadcastManager = LocalBroadcastManager.getInstance(ctx);
        }
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // All publish arguments come from the stored message, so the job needs only the context
        // and the Messages object.
        int mId = this.messages.getId();
        String messageContent = this.messages.getMessage_body();
        String messageDate = this.messages.getMessage_date();
        String mContactNumber = this.messages.getReceiver_number();

        // The broadcast is sent only when the message went out, so receivers show it as sent.
        NanuMqtt.publishV2(this.ctx, mId, this.messages, messageContent, messageDate, mContactNumber, new OnPublishV2Listener() {
            @Override
            public void onPublishV2Completed(boolean publishresult, int mId, Messages messageObj, String message, String messageDate, MqttMessage mqttmessage) {
                if (!publishresult) return;
                Intent intent = new Intent("Mqtt Event");
                intent.putExtra("Mqtt Type", "RESEND_UPDATE");
                // For resends the "MESSAGE SENDER" extra carries the receiver number, whereas
                // SaveMessageJob fills the same key with the sender.
                intent.putExtra("MESSAGE SENDER", messageObj.getReceiver_number());
                intent.putExtra("MESSAGE CONTENT", messageObj.getMessage_body());
                intent.putExtra("MESSAGE TIMESTAMP", messageObj.getMessage_date());

                // A broadcast failure is printed and swallowed inside the callback, so it never
                // propagates out of the listener.
                try {
                    mMqttBroadcastManager.sendBroadcast(intent);
                } catch (Exception err) {
                    err.printStackTrace();
                }

            }
        });

    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Any throwable, on any run count, leads to another attempt.
        return RetryConstraint.RETRY;
    }
}
