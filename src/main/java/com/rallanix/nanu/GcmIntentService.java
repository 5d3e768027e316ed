/*
 * Handles a push handed over by the wakeful receiver. A regular message with a non-empty msg extra
 * becomes a system notification that opens MainActivity, and it is also saved as a row in the
 * notification database. One credit message in English is rewritten into text from the string
 * resources before it is shown. onHandleIntent finishes by releasing the receiver's wake lock,
 * while sendNotification takes a 30-second wake lock of its own.
 */
package com.rallanix.nanu;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.rallanix.nanu.activities.MainActivity;
import com.rallanix.nanu.preferences.OldSettingsManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * IntentService runs onHandleIntent on a worker thread, one intent at a time.
 */
public class GcmIntentService extends IntentService {
    public static final String TAG = "nanu";
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    /**
     * These static fields are rewritten on every push, so they hold the values read for the most
     * recent message.
     */
    private static Context context;
    private static ConnectivityManager cm;
    private static String prefPassword;
    private static String prefPhoneNumber;
    NotificationCompat.Builder builder;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * handle push generated from the server
     * @param intent intent with data payload to be processed
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // Classifies the push as a send error, a deleted notice or a regular message; only a
        // regular message produces a notification.
        String messageType = gcm.getMessageType(intent);
        context = getApplicationContext();
        OldSettingsManager settingsManager = OldSettingsManager.getInstance();
        // The settings manager is given the application context before its static getString reads
        // are used.
        settingsManager.setMainContext(context);
        prefPhoneNumber = OldSettingsManager.getString("prefPhoneNumber", "");
        prefPassword = OldSettingsManager.getString("prefPassword", "");
        cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
          /*
           * Only regular GCM messages are shown; send errors and deleted messages are ignored.
           */

            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                String notificationMessage = extras.getString("msg");
                String notificationTitle = extras.getString("title");
                // A null or empty msg still calls sendNotification with empty strings, which shows
                // nothing and only takes the wake lock.
                if(notificationMessage!=null){
                    if(notificationMessage.length()>0){
                        sendNotification(notificationMessage, notificationTitle);
                    }else{
                        sendNotification("", "");
                    }
                }else{
                    sendNotification("", "");
                }

            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }


    /**
     * to display notification on Notification center
     * @param msg message to display
     * @param title title of the push message
     */

    private void sendNotification(String msg, String title) {
        Log.i("com.rallanix.nanu", ">>>>>>>>>>>>>>> push message: "+msg);
        Log.i("com.rallanix.nanu", ">>>>>>>>>>>>>>> push title: "+title);
        String pushMessage = msg;
        // Both phrases must appear. Stripping the fixed prefix and suffix leaves the credit value;
        // for example, a message made of the prefix, "30" and the suffix yields "30", which
        // replaces every "X" in the resource text.
        if(pushMessage.contains("Yay! You earned") && pushMessage.contains("Your top-up will reflect within 24 hours. Happy calling!")){
            String creditValue = pushMessage.replace("Yay! You earned ","");
            creditValue = creditValue.replace(" non-nanu minutes so far. Your top-up will reflect within 24 hours. Happy calling!","");
            msg = this.getResources().getText(R.string.notification_credit_update_message).toString();
            msg = msg.replace("X", creditValue);
            Log.v("com.rallanix.nanu", ">>>>>>>>>>>>>>> translated: "+msg);
        }

        if(msg.length()>0){

            NotificationManager mNotificationManager = (NotificationManager)
                    this.getSystemService(Context.NOTIFICATION_SERVICE);
            // Clears all earlier notifications from this app, so at most one push notification is
            // shown at a time.
            mNotificationManager.cancelAll();

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.nanu_notification_icon)
                            .setContentTitle("nanu")
                            .setContentText(msg);

            Intent resultIntent = new Intent(this, MainActivity.class);
            // The text and title travel to MainActivity as the "message" and "title" extras.
            resultIntent.putExtra("message", msg);
            resultIntent.putExtra("title", title);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
            // extras with those of the newest push.
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            mBuilder.setContentIntent(resultPendingIntent);

            mBuilder.setTicker(msg);
            mBuilder.setAutoCancel(true);
            mBuilder.setDefaults(Notification.DEFAULT_SOUND |
                    Notification.DEFAULT_VIBRATE |
                    Notification.DEFAULT_LIGHTS);

            // The id comes from the text's hash, so the same text always reuses the same
            // notification slot.
            mNotificationManager.notify(msg.hashCode(), mBuilder.build());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Stores the shown text, title and a local timestamp with "false" as its last field,
            // so the push also appears wherever the notification table is read.
            NotificationSQLiteHelper db = new NotificationSQLiteHelper(this);
            db.addMessage(
                    new NotificationDBModel(
                            "notification"
                            , "notification"
                            , title
                            , msg
                            , "notification"
                            , sdf.format(new Date())
                            , "false"
                    )
            );

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP |
                    PowerManager.FULL_WAKE_LOCK, "bbbb");
            // The timeout releases the lock by itself after 30 s, since no release call is made.
            wl.acquire(30000);
        }else{
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP |
                    PowerManager.FULL_WAKE_LOCK, "bbbb");
            wl.acquire(30000);
        }
    }
}
