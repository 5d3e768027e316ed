/*
 * Keeps one static Paho MqttAsyncClient to the broker, identified by the user's own number, and
 * builds sending and group requests on top of it. The public calls that take a Context first save
 * its application context. Outgoing packets go through send, which connects on demand; group
 * requests, background publishes and network-triggered reconnects queue on one single-thread
 * executor and run in order. Incoming packets go from Callback.messageArrived to onPacket. There
 * chat messages are deduplicated, stored through NanuApplication's job queue and shown as a
 * notification, group tables are updated and waiting name listeners are answered. disconnect takes
 * down the client, the connectivity receiver and MqttService.
 */
package com.rallanix.nanu.utils.mqtt;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.path.android.jobqueue.JobManager;
import com.rallanix.nanu.R;
import com.rallanix.nanu.activities.GroupMessageActivity;
import com.rallanix.nanu.activities.MessageActivity;
import com.rallanix.nanu.database.GroupMessageSQLiteHelper;
import com.rallanix.nanu.database.MQTTStatesSQLiteHelper;
import com.rallanix.nanu.database.MessagingSQLiteHelper;
import com.rallanix.nanu.interfaces.OnGroupRequestNameListener;
import com.rallanix.nanu.interfaces.OnPublishListener;
import com.rallanix.nanu.interfaces.OnPublishV2Listener;
import com.rallanix.nanu.jobs.SaveMessageJob;
import com.rallanix.nanu.jobs.SaveRecentMessageJob;
import com.rallanix.nanu.jobs.SendBroadcastJob;
import com.rallanix.nanu.models.Contacts;
import com.rallanix.nanu.models.Groups;
import com.rallanix.nanu.models.Messages;
import com.rallanix.nanu.models.Recents2;
import com.rallanix.nanu.preferences.SettingsManager;
import com.rallanix.nanu.utils.NanuApplication;
import com.rallanix.nanu.utils.Utils;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's MQTT client: one connection to the broker in prefMqttServerFinal, as the user's own
 * number, reading the user's topic (NanuPacket has the topics and payloads). Incoming messages are
 * stored through the job queue and shown as a notification; the server's group answers go out as
 * local "Mqtt Event" broadcasts.
 */
public class NanuMqtt {
    /**
     * One fixed id, so each new message notification replaces the previous one and setNumber shows
     * the running count.
     */
    private static final int NOTIFICATION_ID = 0xDEADBEEF;
    private static final String CHANNEL_ID = "messages";
    private static final int QOS = SettingsManager.MQTT_QOS_LEVEL_VALUE;
    private static final long TIMEOUT = SettingsManager.MQTT_TIMEOUT_VALUE;

    /**
     * Null until the first connect and after setClientNull; connectSync and setClientNull change
     * it under the class lock.
     */
    private static MqttAsyncClient client;
    /**
     * The last non-null context passed in. Broker callbacks and the worker use it, so a public
     * call with a Context must have run first.
     */
    private static Context appContext;
    private static BroadcastReceiver networkReceiver;
    /**
     * A single worker: queued requests and reconnects run one at a time, in the order they were
     * submitted.
     */
    private static final ExecutorService requests = Executors.newSingleThreadExecutor();
    /**
     * Listeners waiting for a group's name, per group id. Several requests for one group share one
     * list, and the first reply answers them all. Access is synchronized on the map.
     */
    private static final Map<Long, List<OnGroupRequestNameListener>> nameListeners = new HashMap<>();
    /** Messages seen lately, so a redelivery is dropped even before the first copy is stored. */
    private static final LinkedHashSet<String> seen = new LinkedHashSet<>();

    private static void setContext(Context ctx) {
        if (ctx != null) {
            // Prefers the application context, so the static field does not hold on to a passed
            // Activity; uses ctx itself when that is null.
            appContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
    }

    private static String ownNumber() {
        // Read from settings on each call, so every packet carries the number stored at that
        // moment.
        return NanuPacket.digits(new SettingsManager(appContext).getString(SettingsManager.PHONE_NUMBER, ""));
    }

    /**
     * Connects (waiting for it) and subscribes to the user's topic, unless already connected.
     * Returns the client, or null when there is no registered number to connect as.
     */
    public static MqttAsyncClient connectSync(Context ctx) {
        setContext(ctx);
        // Nothing can be done until some caller has supplied a context.
        if (appContext == null) return null;
        // the settings are read before the lock is taken: no caller waits on another's disk write
        String number = ownNumber();
        SettingsManager settingsManager = new SettingsManager(appContext);
        String server = settingsManager.getString(SettingsManager.MQTT_SERVER_FINAL, SettingsManager.MQTT_URI_PREFIX_VALUE
                + SettingsManager.MQTT_SERVER_ADDRESS_VALUE + ":" + SettingsManager.MQTT_SERVER_PORT_VALUE);
        // With no registered number, no client is built and null is returned.
        return number.length() == 0 ? null : connectSync(number, server);
    }

    /**
     * Synchronized so that only one thread connects at a time; the others wait, then find the
     * client connected and return it. server and number matter only when the client is built;
     * later changes take effect after setClientNull.
     */
    private static synchronized MqttAsyncClient connectSync(String number, String server) {
        try {
            if (client == null) {
                // In-flight QoS state is held in memory only and is lost when the process ends.
                client = new MqttAsyncClient(server, number, new MemoryPersistence());
                client.setCallback(new Callback());
            }
            if (!client.isConnected()) {
                MqttConnectOptions options = new MqttConnectOptions();
                // A kept session holds the messages that arrive while the user is offline.
                options.setCleanSession(false);
                options.setAutomaticReconnect(true);
                // The settings values are in milliseconds and Paho expects seconds; for example,
                // 60000 becomes 60.
                options.setKeepAliveInterval(SettingsManager.MQTT_KEEPALIVE_VALUE / 1000);
                options.setConnectionTimeout(SettingsManager.MQTT_TIMEOUT_VALUE / 1000);
                connect(options);
                // Subscribes after each explicit connect; reconnects made by Paho itself subscribe
                // in Callback.connectComplete.
                client.subscribe(NanuPacket.userTopic(number), QOS).waitForCompletion(TIMEOUT);
            }
        } catch (MqttException err) {
            err.printStackTrace();
        }
        // Runs even when the connect failed, so a returning network triggers another attempt. The
        // returned client may be unconnected, which send checks.
        registerNetworkReceiver();
        // Starts MqttService when it is not running; its onStartCommand calls connectSync again,
        // which finds the client connected or tries once more.
        if (MqttService.getInstance() == null) {
            try {
                appContext.startService(new Intent(appContext, MqttService.class));
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
        return client;
    }

    /** Connects; while the automatic reconnect is connecting, waits (up to 10 s) for it instead. */
    private static void connect(MqttConnectOptions options) throws MqttException {
        // Only CONNECT_IN_PROGRESS is retried, every 100 ms, and it is rethrown once tries reaches
        // 100, about 10 s in all. Any other error is rethrown at once.
        for (int tries = 0; !client.isConnected(); tries++) {
            try {
                client.connect(options).waitForCompletion(TIMEOUT);
            } catch (MqttException err) {
                if (err.getReasonCode() != MqttException.REASON_CODE_CONNECT_IN_PROGRESS || tries == 100) throw err;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    // An interrupt surfaces as an MqttException, which connectSync catches and
                    // logs.
                    throw new MqttException(interrupted);
                }
            }
        }
    }

    /** Disconnects, stops reconnecting and stops MqttService (account reset). */
    public static void disconnect(Context ctx) {
        setContext(ctx);
        // The receiver goes first; otherwise a network change could run connectSync and build a
        // new client right after this one is closed.
        unRegisterReceiver();
        setClientNull();
        // MqttService is stopped last, because its onStartCommand would connect again.
        if (appContext != null) appContext.stopService(new Intent(appContext, MqttService.class));
    }

    /** Closes the client so that the next connect builds a new one. */
    public static synchronized void setClientNull() {
        if (client != null) {
            try {
                // A connected client gets a normal DISCONNECT, waiting up to TIMEOUT.
                if (client.isConnected()) client.disconnect().waitForCompletion(TIMEOUT);
                // Stops a reconnect in progress, which close refuses. No DISCONNECT is sent: during
                // a reconnect it would wait the whole TIMEOUT.
                else client.disconnectForcibly(0, TIMEOUT, false);
                client.close();
            } catch (MqttException err) {
                err.printStackTrace();
            }
        }
        // Nulled even when closing threw, so the next connectSync builds a fresh client.
        client = null;
    }

    /** Unregisters the receiver that reconnects when the network comes back. */
    public static synchronized void unRegisterReceiver() {
        if (networkReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; that is only logged.
                appContext.unregisterReceiver(networkReceiver);
            } catch (Exception err) {
                err.printStackTrace();
            }
            networkReceiver = null;
        }
    }

    private static synchronized void registerNetworkReceiver() {
        // At most one receiver is registered.
        if (networkReceiver != null) return;
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                // Connectivity broadcasts arrive on the main thread, so the blocking reconnect
                // runs on the requests worker, and only when a network is available.
                if (Utils.isNetworkAvailable(context)) {
                    requests.execute(new Runnable() {
                        @Override
                        public void run() {
                            connectSync(context);
                        }
                    });
                }
            }
        };
        // Registered on the application context, so it outlives the screens.
        appContext.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Publishes and waits for the broker's acknowledgement; returns the message sent, or null. */
    private static MqttMessage send(String topic, NanuPacket packet) {
        // Connects on demand, so the calling thread blocks for the connect and then for the
        // publish, each up to TIMEOUT.
        MqttAsyncClient mqttClient = connectSync(appContext);
        if (mqttClient == null || !mqttClient.isConnected()) return null;
        MqttMessage message = new MqttMessage(packet.toBytes());
        message.setQos(QOS);
        try {
            mqttClient.publish(topic, message).waitForCompletion(TIMEOUT);
            return message;
        } catch (MqttException err) {
            err.printStackTrace();
            return null;
        }
    }

    private static void request(final NanuPacket packet) {
        // The sender is set on the calling thread, before the packet is queued.
        packet.from = ownNumber();
        requests.execute(new Runnable() {
            @Override
            public void run() {
                send(NanuPacket.SERVER_TOPIC, packet);
            }
        });
    }

    /**
     * Sends a stored message (a one-to-one message to recipientNumber, or a group message when its
     * category is 41), marks its row sent, and then hands the outcome to the listener on the main
     * thread with the body and date as arguments 4 and 5.
     */
    public static void publishV2(Context ctx, final int mId, final Messages obj, final String message, final String messageDate,
                                 String recipientNumber, final OnPublishV2Listener listener) {
        setContext(ctx);
        // Category 41 marks a group message, as it does for received group messages. A group
        // message goes to the server topic with the group id; a one-to-one message goes straight
        // to the recipient's topic.
        boolean group = obj != null && obj.getMessage_category() == 41;
        NanuPacket packet = new NanuPacket(group ? NanuPacket.GROUP_CHAT : NanuPacket.CHAT);
        packet.from = ownNumber();
        packet.body = message;
        packet.date = messageDate;
        if (group) {
            packet.gid = obj.getGroup_id();
        } else {
            packet.to = NanuPacket.digits(recipientNumber);
        }
        final MqttMessage sent = send(group ? NanuPacket.SERVER_TOPIC : NanuPacket.userTopic(recipientNumber), packet);
        if (sent != null) {
            // The row's status becomes 101 only after the broker acknowledged the publish; a
            // failed send leaves the row unchanged.
            new MessagingSQLiteHelper(appContext).updateMessageStatus(mId, 101);
        }
        // The PUBLISH broadcast goes out on success and on failure alike.
        broadcast(new Intent("Mqtt Event").putExtra("Mqtt Type", "PUBLISH")
                .putExtra("PUBLISH STATUS", sent != null ? MqttEventResult.PUBLISH_SUCCESS : MqttEventResult.PUBLISH_FAILED));
        if (listener != null) {
            // publishV2 itself runs and blocks on the caller's thread; only the listener is moved
            // to the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onPublishV2Completed(sent != null, mId, obj, message, messageDate, sent);
                }
            });
        }
    }

    /**
     * Sends a one-to-one message, as publishV2 does but with no stored row, on a worker thread;
     * an empty date is the time of sending. The listener gets the outcome, the topic, the client
     * id and the message sent.
     */
    public static void publish(Context ctx, String message, String messageDate, final String recipientNumber,
                               final OnPublishListener listener) {
        setContext(ctx);
        final NanuPacket packet = new NanuPacket(NanuPacket.CHAT);
        packet.from = ownNumber();
        packet.to = NanuPacket.digits(recipientNumber);
        packet.body = message;
        // The default date uses the pattern yyyy-MM-dd HH:mm:ss in the device's time zone, taken
        // when publish is called, not when the packet is sent.
        packet.date = messageDate.isEmpty() ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) : messageDate;
        requests.execute(new Runnable() {
            @Override
            public void run() {
                String topic = NanuPacket.userTopic(recipientNumber);
                MqttMessage sent = send(topic, packet);
                // Unlike publishV2, the listener is called without a null check, so it must not be
                // null; it runs on the worker thread.
                listener.onPublishCompleted(sent != null, topic, client != null ? client.getClientId() : null, sent);
            }
        });
    }

    /** Asks the server for a new group; the answer is matched by name and timestamp. */
    public static void requestGroupID(Context ctx, String groupName, long timeStamp, long[] participants) {
        setContext(ctx);
        // The pending row, keyed by GROUP_CREATE and the timestamp with the name as its data, lets
        // groupCreated tell the reply to this device's request apart from other creations.
        new MQTTStatesSQLiteHelper(appContext).addNewState(new MQTTStates(NanuPacket.GROUP_CREATE, groupName, 0, String.valueOf(timeStamp)));
        NanuPacket packet = new NanuPacket(NanuPacket.GROUP_CREATE);
        packet.gname = groupName;
        packet.ts = timeStamp;
        packet.members = join(participants);
        request(packet);
    }

    /** Asks the server for a group's name; the listener gets (group id, name) on a worker thread. */
    public static void requestGroupName(Context ctx, long groupId, OnGroupRequestNameListener listener) {
        setContext(ctx);
        synchronized (nameListeners) {
            // The listener is registered before the request is queued, so the reply cannot arrive
            // before it.
            if (!nameListeners.containsKey(groupId)) nameListeners.put(groupId, new ArrayList<OnGroupRequestNameListener>());
            nameListeners.get(groupId).add(listener);
        }
        groupRequest(NanuPacket.GROUP_NAME, groupId, null);
    }

    /** Asks for a group's name, members and admin; answered as a GROUP_INFO_REQUEST broadcast. */
    public static void requestGroupInfo(Context ctx, long groupId) {
        setContext(ctx);
        groupRequest(NanuPacket.GROUP_INFO, groupId, null);
    }

    public static void addMembers(Context ctx, long groupId, long[] numbers) {
        setContext(ctx);
        groupRequest(NanuPacket.GROUP_ADD, groupId, numbers);
    }

    public static void deleteMembers(Context ctx, long groupId, long[] numbers) {
        setContext(ctx);
        groupRequest(NanuPacket.GROUP_DELETE, groupId, numbers);
    }

    public static void leaveGroup(Context ctx, long groupId, long[] members) {
        setContext(ctx);
        groupRequest(NanuPacket.GROUP_LEAVE, groupId, members);
    }

    private static void groupRequest(int tag, long groupId, long[] numbers) {
        NanuPacket packet = new NanuPacket(tag);
        packet.gid = groupId;
        // ts is the time the request was made.
        packet.ts = System.currentTimeMillis();
        if (numbers != null) packet.who = join(numbers);
        request(packet);
    }

    private static String join(long[] numbers) {
        StringBuilder list = new StringBuilder();
        for (long number : numbers) {
            // Zeros are skipped. Example: {5551, 0, 5552} becomes "5551,5552"; an empty array
            // becomes "".
            if (number == 0) continue;
            if (list.length() > 0) list.append(",");
            list.append(number);
        }
        return list.toString();
    }

    private static void broadcast(Intent intent) {
        // Delivered only inside this app's process.
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    private static class Callback implements MqttCallbackExtended {
        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            // Only automatic reconnects subscribe here; connectSync subscribes after its own
            // connects.
            if (reconnect) {
                try {
                    client.subscribe(NanuPacket.userTopic(ownNumber()), QOS);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        }

        @Override
        public void connectionLost(Throwable cause) {
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            // Errors are caught because Paho closes the connection when messageArrived throws; one
            // bad packet is only logged.
            try {
                onPacket(NanuPacket.parse(message.getPayload()));
            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            // Reported for every completed publish; the token is not used to say which message it
            // was.
            broadcast(new Intent("Mqtt Event").putExtra("Mqtt Type", "DELIVERY").putExtra("DELIVERY STATUS", MqttEventResult.DELIVERY_SUCCESS));
        }
    }

    private static void onPacket(NanuPacket packet) {
        // Packets with any other tag are ignored.
        switch (packet.tag) {
            case NanuPacket.CHAT:
            case NanuPacket.GROUP_CHAT:
                receiveMessage(packet);
                break;
            case NanuPacket.GROUP_CREATED:
                groupCreated(packet);
                break;
            case NanuPacket.GROUP_NAME_REPLY:
                List<OnGroupRequestNameListener> listeners;
                synchronized (nameListeners) {
                    // The list is removed under the lock and called outside it, so a listener can
                    // make new requests; a later reply for the same group finds no listeners.
                    listeners = nameListeners.remove(packet.gid);
                }
                if (listeners != null) {
                    for (OnGroupRequestNameListener listener : listeners) {
                        listener.onGroupNameRequestCompleted(String.valueOf(packet.gid), packet.gname);
                    }
                }
                // The broadcast goes out even when no listener was waiting.
                broadcast(new Intent("Mqtt Event").putExtra("Mqtt Type", "GROUP_NAME_REQUEST")
                        .putExtra("GROUP ID", String.valueOf(packet.gid)).putExtra("GROUP NAME", packet.gname));
                break;
            case NanuPacket.GROUP_INFO_REPLY:
                GroupMessageSQLiteHelper groupDb = new GroupMessageSQLiteHelper(appContext);
                // The members and admin values are stored as received.
                groupDb.updateGroupParticipants(packet.gid, packet.members);
                groupDb.setGroupAdmin(packet.gid, packet.admin);
                broadcast(new Intent("Mqtt Event").putExtra("Mqtt Type", "GROUP_INFO_REQUEST")
                        .putExtra("GROUP ID", String.valueOf(packet.gid)).putExtra("GROUP NAME", packet.gname)
                        .putExtra("GROUP MEMBERS", packet.members).putExtra("GROUP ADMINS", packet.admin));
                break;
            case NanuPacket.GROUP_ADDED:
            case NanuPacket.GROUP_REMOVED:
                membershipChanged(packet);
                break;
        }
    }

    /** A one-to-one or group message from another user: stored once, then shown. */
    private static void receiveMessage(NanuPacket packet) {
        String sender = NanuPacket.digits(packet.from);
        boolean group = packet.tag == NanuPacket.GROUP_CHAT;
        synchronized (seen) {
            // The key is group id, sender, date and body, so an identical second packet returns
            // here. When a 101st key is added, the oldest one is dropped.
            if (!seen.add(packet.gid + "/" + sender + "/" + packet.date + "/" + packet.body)) return;
            if (seen.size() > 100) seen.remove(seen.iterator().next());
        }
        // The stored messages are checked too, which catches copies that arrived before a restart.
        // A packet with no body or no date is dropped, although its key was already added.
        if (packet.body == null || packet.date == null || new MessagingSQLiteHelper(appContext).isDuplicate(packet.body, packet.date)) return;

        Contacts contact = Utils.SearchContact(appContext, sender);
        String senderName = contact != null ? contact.getDisplayName() : sender;
        // The thread id is the group id for groups, the contact id for known senders, and
        // otherwise the sender's digits as a long. A sender with no digits makes parseLong throw,
        // which messageArrived catches, so the message is dropped.
        long threadId = group ? packet.gid : (contact != null ? contact.getContactID() : Long.parseLong(sender));

        Messages messages = new Messages();
        messages.setMessage_id(threadId);
        messages.setSender_id(threadId);
        messages.setSender_name(group ? sender : senderName);
        messages.setSender_number(sender);
        messages.setReceiver_number(ownNumber());
        messages.setMessage_body(packet.body);
        // Type 2 here; storeNotice uses type 3 for group event rows.
        messages.setMessage_type(2);
        messages.setMessage_date(packet.date);
        messages.setMessage_timestamp(System.currentTimeMillis());
        if (group) {
            messages.setMessage_category(41);
            messages.setGroup_id(packet.gid);
            messages.setGroup_name(packet.gname);
        }
        store(messages, new Recents2(threadId, group ? packet.gname : senderName, group ? "" : sender, group ? Recents2.EVENT_MESSAGE_GROUP : Recents2.EVENT_MESSAGE_SINGLE,
                null, packet.date, 0, 0.0, packet.body, ""));

        SettingsManager settingsManager = new SettingsManager(appContext);
        // No notification when that thread is on screen (prefGrpMsgActCurrentGroup for groups, the
        // current-user setting for one-to-one); the message has been stored either way.
        boolean open = group ? String.valueOf(packet.gid).equals(settingsManager.getString("prefGrpMsgActCurrentGroup", ""))
                : sender.equals(settingsManager.getString(SettingsManager.MESSAGEACTIVITY_CURRENTUSER, ""));
        if (open) return;

        Intent intent;
        if (group) {
            intent = new Intent(appContext, GroupMessageActivity.class);
            intent.putExtra("group_id", packet.gid);
            intent.putExtra("group_name", packet.gname);
        } else {
            intent = new Intent(appContext, MessageActivity.class);
            intent.putExtra("message_type", Recents2.EVENT_MESSAGE_SINGLE);
            intent.putExtra("messages", String.valueOf(threadId));
            intent.putExtra("recipient_id", String.valueOf(threadId));
            intent.putExtra("recipient_name", senderName);
            intent.putExtra("recipient_number", sender);
            intent.putExtra("contact_number", sender);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The unread count is kept in settings and shown on the notification.
        int count = settingsManager.getInt(SettingsManager.MESSAGE_COUNT, 0) + 1;
        settingsManager.putInt(SettingsManager.MESSAGE_COUNT, count);
        settingsManager.commit();

        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Android 8 and later require a channel; creating one that already exists changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    appContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(appContext, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(appContext);
        }
        builder.setSmallIcon(R.drawable.nanu_notif_icon_white)
                .setContentTitle(group ? packet.gname : senderName)
                .setContentText(group ? senderName + ": " + packet.body : packet.body)
                .setNumber(count)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentIntent(PendingIntent.getActivity(appContext, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /** Stores a message and its recents entry through the job queue, then tells the app. */
    private static void store(Messages messages, Recents2 recent) {
        // All three jobs share one timestamp; they are queued without waiting for them to run.
        long timeStamp = System.currentTimeMillis();
        JobManager jobManager = NanuApplication.getInstance().getJobManager();
        jobManager.addJobInBackground(new SaveMessageJob(appContext, messages));
        jobManager.addJobInBackground(new SaveRecentMessageJob(appContext, recent, timeStamp));
        jobManager.addJobInBackground(new SendBroadcastJob(appContext, timeStamp));
    }

    /** A group event row (type 3) in the group's thread, e.g. "group Friends created". */
    private static void storeNotice(NanuPacket packet) {
        Messages messages = new Messages();
        messages.setMessage_id(packet.gid);
        messages.setGroup_id(packet.gid);
        messages.setGroup_name(packet.gname);
        messages.setSender_number(NanuPacket.digits(packet.from));
        messages.setMessage_body(packet.body);
        messages.setMessage_type(3);
        messages.setMessage_category(41);
        messages.setMessage_date(packet.date);
        messages.setMessage_timestamp(System.currentTimeMillis());
        store(messages, new Recents2(packet.gid, packet.gname, "", Recents2.EVENT_MESSAGE_GROUP, null, packet.date, 0, 0.0, packet.body, ""));
    }

    private static void groupCreated(NanuPacket packet) {
        GroupMessageSQLiteHelper groupDb = new GroupMessageSQLiteHelper(appContext);
        MQTTStatesSQLiteHelper statesDb = new MQTTStatesSQLiteHelper(appContext);
        String timeStamp = String.valueOf(packet.ts);
        String groupId = String.valueOf(packet.gid);
        // If this device created the group (same name and timestamp), its local row gets the
        // server's id. Otherwise a new row is added, unless a row with that id already exists.
        if (groupDb.isGroupIdExist(packet.gname, timeStamp)) {
            groupDb.updateGroupId(groupId, packet.gname, timeStamp);
        } else if (!groupDb.isGroupIdExistByID(packet.gid)) {
            Groups groups = new Groups(packet.gname, timeStamp);
            groups.setGroup_id(groupId);
            groupDb.addNewGroup(groups);
        }
        groupDb.updateGroupParticipants(packet.gid, packet.members);
        groupDb.setGroupAdmin(packet.gid, packet.admin);
        groupDb.setSubscription(packet.gid, Groups.GROUP_SUBSCRIPTION_ACTIVE);
        storeNotice(packet);
        // Only this device's own pending request with the same timestamp and name is cleared and
        // answered with a GROUP_REQUEST broadcast carrying the new id; a group created by another
        // member is only stored.
        if (statesDb.getData(NanuPacket.GROUP_CREATE, timeStamp).equals(packet.gname)) {
            statesDb.deleteState(NanuPacket.GROUP_CREATE, timeStamp);
            broadcast(new Intent("Mqtt Event").putExtra("Mqtt Type", "GROUP_REQUEST").putExtra("GROUP REQUEST", groupId));
        }
    }

    private static void membershipChanged(NanuPacket packet) {
        GroupMessageSQLiteHelper groupDb = new GroupMessageSQLiteHelper(appContext);
        SettingsManager settingsManager = new SettingsManager(appContext);
        // Example: who "5551,5552" with own number "5552" gives true.
        boolean me = Arrays.asList(packet.who.split(",")).contains(ownNumber());
        String groupId = String.valueOf(packet.gid);
        if (packet.tag == NanuPacket.GROUP_ADDED) {
            // Only the added user creates the group locally; the other members just update theirs.
            if (me && !groupDb.isGroupIdExistByID(packet.gid)) {
                Groups groups = new Groups(packet.gname, String.valueOf(packet.ts));
                groups.setGroup_id(groupId);
                groupDb.addNewGroup(groups);
            }
            groupDb.updateGroupParticipants(packet.gid, packet.members);
            groupDb.setGroupAdmin(packet.gid, packet.admin);
            if (me) groupDb.setSubscription(packet.gid, Groups.GROUP_SUBSCRIPTION_ACTIVE);
            broadcast(new Intent("Mqtt Event").putExtra("Mqtt Type", "ADD_PARTICIPANT_STATE").putExtra("ADD PARTICIPANT", packet.who));
        } else {
            broadcast(new Intent("Mqtt Event").putExtra("Mqtt Type", "DELETE_PARTICIPANT_STATE").putExtra("DELETE PARTICIPANT", packet.who));
            // GROUP_DELETE_ID is then emptied so that a later removal is handled normally, and no
            // notice row is stored.
            if (me && groupId.equals(settingsManager.getString(SettingsManager.GROUP_DELETE_ID, ""))) {
                // The user left this group from the inbox, which already removed its thread.
                groupDb.deleteGroupByID(groupId);
                settingsManager.putString(SettingsManager.GROUP_DELETE_ID, "");
                settingsManager.commit();
                return;
            }
            groupDb.updateGroupParticipants(packet.gid, packet.members);
            groupDb.setGroupAdmin(packet.gid, packet.admin);
            if (me) {
                // A removed user's group becomes inactive, and CLOSE_STATE tells an open group
                // screen to close.
                groupDb.setSubscription(packet.gid, Groups.GROUP_SUBSCRIPTION_INACTIVE);
                broadcast(new Intent("Mqtt Event").putExtra("Mqtt Type", "CLOSE_STATE"));
            }
        }
        // A notice row goes into the thread for every addition and for every removal other than a
        // leave from the inbox.
        storeNotice(packet);
    }
}
