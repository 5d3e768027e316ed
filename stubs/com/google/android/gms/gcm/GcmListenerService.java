/*
 * Stand-in for Google Cloud Messaging's listener service base class (com.google.android.gms.gcm,
 * not served here). Like the library, it takes com.google.android.c2dm.intent.RECEIVE intents in
 * onStartCommand and calls onMessageReceived(from, data) on a worker thread. dispatch() does what
 * the platform does for GoogleCloudMessaging.deliver(): it starts the declared listener service
 * when it is not running and hands it the intent.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public abstract class GcmListenerService extends Service {

    private static final Map<String, GcmListenerService> running = new HashMap<String, GcmListenerService>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "GcmListenerService");
            t.setDaemon(true);
            return t;
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (running) {
            running.put(getClass().getName(), this);
        }
    }

    @Override
    public void onDestroy() {
        synchronized (running) {
            running.remove(getClass().getName());
        }
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        handle(intent);
        return START_NOT_STICKY;
    }

    private Future<?> handle(final Intent intent) {
        return worker.submit(new Runnable() {
            @Override
            public void run() {
                if (intent == null || !GoogleCloudMessaging.ACTION_RECEIVE.equals(intent.getAction())) {
                    return;
                }
                String type = intent.getStringExtra("message_type");
                // Only plain messages reach a callback here, and other message types are dropped;
                // the library's GcmListenerService also calls onDeletedMessages, onMessageSent and
                // onSendError for those types.
                if (type == null || GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(type)) {
                    Bundle data = intent.getExtras() != null ? intent.getExtras() : new Bundle();
                    String from = data.getString("from");
                    data.remove("from");
                    onMessageReceived(from, data);
                }
            }
        });
    }

    /** Called on a worker thread for each push message. */
    public void onMessageReceived(String from, Bundle data) {
    }

    static boolean dispatch(Context context, String className, Intent intent) {
        GcmListenerService service;
        synchronized (running) {
            service = running.get(className);
        }
        try {
            if (service == null || service.getApplicationContext() != context.getApplicationContext()) {
                service = (GcmListenerService) Class.forName(className, true, context.getClassLoader()).newInstance();
                service.attachBaseContext(context.getApplicationContext());
                service.onCreate();
            }
            service.handle(intent).get(60, TimeUnit.SECONDS);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
