/*
 * Stand-in for Google Cloud Messaging's client class (com.google.android.gms.gcm, not served here).
 * It hands out a registration token computed from the package, the sender ids and an install id,
 * and keeps it until unregister(). deliver() plays the GCM connection: a push sent to the kept
 * token is handed, as a Bundle, to the app's own listener service (see GcmListenerService).
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static GoogleCloudMessaging instance;
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
    }

    /** Returns the kept token for these senders, or computes and keeps a new one. */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        String senders = String.join(",", senderIds);
        SharedPreferences store = store(context);
        if (senders.equals(store.getString("senders", null)) && store.getString("token", null) != null) {
            return store.getString("token", null);
        }
        String installId = store.getString("installId", null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
        }
        String token;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (context.getPackageName() + "|" + senders + "|" + installId).getBytes("UTF-8"));
            token = "APA91b" + Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IOException("SERVICE_NOT_AVAILABLE", e);
        }
        store.edit().putString("installId", installId).putString("senders", senders).putString("token", token).commit();
        return token;
    }

    /** Drops the token (and the install id, so a later register() gets a new one). */
    public synchronized void unregister() throws IOException {
        store(context).edit().clear().commit();
    }

    public String getMessageType(Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    /**
     * Sends a push to the registration token {@code to}, as the back end does: when the token is
     * the one this app holds, the app's listener service (the service declared for
     * com.google.android.c2dm.intent.RECEIVE) gets {@code data} in onMessageReceived(from, data),
     * with from = the sender id. Returns false when the token is not registered ("NotRegistered")
     * or no listener is declared. Call it on the main thread; it returns once the message is
     * handled (then let the main looper run for the broadcasts it sent).
     */
    public static boolean deliver(Context context, String to, Bundle data) {
        SharedPreferences store = store(context);
        String token = store.getString("token", null);
        if (token == null || !token.equals(to)) {
            return false;
        }
        Intent intent = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName());
        if (data != null) {
            intent.putExtras(data);
        }
        intent.putExtra("from", store.getString("senders", "").split(",")[0]);
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            return false;
        }
        return GcmListenerService.dispatch(context, services.get(0).serviceInfo.name, intent);
    }
}
