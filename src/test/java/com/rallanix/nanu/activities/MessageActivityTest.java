/*
 * Robolectric tests of the one-to-one chat screen, driven through the Phone helper against a local
 * Broker and a RestBackEnd. The other user is a plain Paho MqttClient subscribed to its own user
 * topic. setUp registers the local user, adds the contact and connects that client. It also
 * installs two counters: one bumped for every media source the app prepares, and one for each
 * local "Mqtt Event" broadcast that reports a failed publish. Tests open the chat from the inbox,
 * send through the edit field and the send/call button, then poll with phone.until on the screen
 * texts, the client's received packets, the stored messages or the counters.
 */
package com.rallanix.nanu.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallanix.nanu.R;
import com.rallanix.nanu.database.MessagingSQLiteHelper;
import com.rallanix.nanu.models.Messages;
import com.rallanix.nanu.start.Broker;
import com.rallanix.nanu.start.Phone;
import com.rallanix.nanu.stubs.RestBackEnd;
import com.rallanix.nanu.utils.mqtt.NanuMqtt;
import com.rallanix.nanu.utils.mqtt.NanuPacket;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SipServerStandIn;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {
    /**
     * Both numbers are bare digits that start with the country code; the contact is saved as "+65
     * 9876 5432", and the chat's toolbar is expected to show it as BOB.
     */
    private static final String ME = "6512345678", BOB = "6598765432";

    private Phone phone;
    private Broker broker;
    private RestBackEnd rest;
    private MqttClient bob;
    /**
     * The id phone.contacts.add returns, which stored() passes to getListOfMessagesByMessageId to
     * read this chat's saved messages.
     */
    private long bobsThread;
    /**
     * A copy-on-write list, because the Paho callback appends on the client's thread while the
     * test thread iterates it in bobGot(body).
     */
    private final List<NanuPacket> bobGot = new CopyOnWriteArrayList<>();
    /**
     * Reset to zero just before the step it measures, so it counts only that step's sounds.
     */
    private final AtomicInteger sounds = new AtomicInteger();
    private final AtomicInteger failedPublishes = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        broker = new Broker();
        rest = RestBackEnd.start(0);
        rest.useFor(phone.app);
        rest.addUser(ME, "123456", 5);
        rest.addUser(BOB, "222222", 0);
        phone.registeredUser(ME, "123456", broker.url()).commit();
        bobsThread = phone.contacts.add("Bob", "+65 9876 5432");
        // Bob subscribes during setUp, so his subscription exists before any test sends to him.
        connectBob();
        // every sound the app plays goes through a MediaPlayer
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.incrementAndGet();
            return new ShadowMediaPlayer.MediaInfo(1600, 0);
        });
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("PUBLISH".equals(intent.getStringExtra("Mqtt Type")) && "FAILED".equals(intent.getStringExtra("PUBLISH STATUS"))) {
                    failedPublishes.incrementAndGet();
                }
            }
        }, new IntentFilter("Mqtt Event"));
    }

    @After
    public void tearDown() throws Exception {
        NanuMqtt.disconnect(phone.app);
        // Paho's disconnect() throws on a client that is not connected, so it is guarded; close()
        // releases the client either way.
        if (bob.isConnected()) bob.disconnect();
        bob.close();
        broker.stop();
        rest.stop();
        SipServerStandIn.reset();
    }

    /** The other user: a plain MQTT client reading its own topic. */
    private void connectBob() throws MqttException {
        bob = new MqttClient(broker.url(), BOB, new MemoryPersistence());
        bob.connect();
        bob.subscribe(NanuPacket.userTopic(BOB), 1, (topic, m) -> bobGot.add(NanuPacket.parse(m.getPayload())));
    }

    /**
     * A CHAT packet from BOB to ME, stamped with the current time; publishing the same object
     * twice repeats its date and body exactly, which is how the first test models a duplicate
     * delivery.
     */
    private NanuPacket chatFromBob(String body) {
        NanuPacket p = new NanuPacket(NanuPacket.CHAT);
        p.from = BOB;
        p.to = ME;
        p.body = body;
        p.date = NanuPacket.now();
        return p;
    }

    private void bobSends(NanuPacket p) throws MqttException {
        bob.publish(NanuPacket.userTopic(ME), new MqttMessage(p.toBytes()));
    }

    /**
     * Returns the first packet Bob received with exactly that body, or null while none has
     * arrived, so it works as a polling condition.
     */
    private NanuPacket bobGot(String body) {
        for (NanuPacket p : bobGot) {
            if (body.equals(p.body)) return p;
        }
        return null;
    }

    private List<String> shows() {
        // Reads the top activity's whole view tree, so the same call checks the chat or the inbox,
        // whichever is showing.
        return phone.texts(phone.top().getWindow().getDecorView());
    }

    /** From the inbox's new-message picker, as a person starts a chat. */
    private void openChatWithBob() {
        phone.launch();
        phone.until(() -> phone.top() instanceof MainActivity, Duration.ofSeconds(15));
        phone.tap(phone.app.getString(R.string.menu_messaging));
        // The new-message item opens the contact picker; settle() lets it appear before "Bob" is
        // tapped, and that tap goes straight to the chat.
        shadowOf(phone.top()).clickMenuItem(R.id.new_message);
        phone.settle();
        phone.tap("Bob");
        assertTrue(phone.top() instanceof MessageActivity);
    }

    private void send(String text) {
        phone.type("edtNanuMessage", text);
        // With text in the field this button sends; with an empty field it is the call button, as
        // the offline test uses.
        phone.tap("imvMsgCallButton");
        phone.run(Duration.ofMillis(600)); // the button acts half a second after the tap
    }

    /** The status icon of the message with that body in the open chat. */
    private int status(String body) {
        return status(phone, R.id.rcvMessage, body);
    }

    /** The status icon of the message with that body in the open chat's list (one-to-one or group). */
    static int status(Phone phone, int listId, String body) {
        RecyclerView list = phone.top().findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (body.equals(((TextView) row.findViewById(R.id.txtMessageBody)).getText().toString())) {
                return shadowOf(((ImageView) row.findViewById(R.id.imvMessageStatus)).getDrawable()).getCreatedFromResId();
            }
        }
        throw new AssertionError("no message '" + body + "' shows: " + phone.screen());
    }

    private int stored(String body) {
        int n = 0;
        for (Messages m : new MessagingSQLiteHelper(phone.app).getListOfMessagesByMessageId(bobsThread)) {
            if (body.equals(m.getMessage_body())) n++;
        }
        return n;
    }

    @Test
    public void sendsToBobThenHisRepliesShowInTheChatAndWithItClosedInTheInboxAndANotification() throws Exception {
        openChatWithBob();
        Toolbar bar = phone.top().findViewById(R.id.tlbMessageBar);
        assertEquals("Bob", bar.getTitle());
        assertEquals(BOB, bar.getSubtitle());

        broker.pause(); // the broker's acknowledgement waits, so the message shows pending first
        send("Hello Bob");
        phone.until(() -> shows().contains("Hello Bob"), Duration.ofSeconds(5));
        assertEquals(R.drawable.message_status_pending, status("Hello Bob"));
        broker.resume();
        phone.until(() -> bobGot("Hello Bob") != null, Duration.ofSeconds(10));
        assertEquals(ME, bobGot("Hello Bob").from);
        phone.until(() -> status("Hello Bob") == R.drawable.message_status_sent, Duration.ofSeconds(5));

        // a reply delivered twice: shown, stored and sounded once, no notification while the chat is open
        sounds.set(0);
        NanuPacket reply = chatFromBob("Hi Alice");
        bobSends(reply);
        // The same packet twice, as a redelivery would look; the app must drop the second copy.
        bobSends(reply);
        phone.until(() -> shows().contains("Hi Alice"), Duration.ofSeconds(10));
        // Half a second more after the first copy shows gives the second copy time to arrive, so
        // the counts below cover both.
        phone.run(Duration.ofMillis(500));
        assertEquals(1, Collections.frequency(shows(), "Hi Alice"));
        assertEquals(1, stored("Hi Alice"));
        // sounds was zeroed before the two sends, so 1 means one sound for both copies.
        assertEquals(1, sounds.get());
        NotificationManager nm = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotification returns null while nothing is posted under that id; with the chat open
        // the reply must not post one.
        assertNull(shadowOf(nm).getNotification(0xDEADBEEF));

        phone.back(); // the inbox
        // With the chat closed, the next message posts a notification titled with the contact name
        // and carrying the message as its text.
        bobSends(chatFromBob("Are you there?"));
        phone.until(() -> shadowOf(nm).getNotification(0xDEADBEEF) != null, Duration.ofSeconds(10));
        assertTrue(shows().contains("Bob")); // Bob's thread in the inbox
        Notification n = shadowOf(nm).getNotification(0xDEADBEEF);
        assertEquals("Bob", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Are you there?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        phone.tap("Bob");
        assertTrue(phone.top() instanceof MessageActivity);
        assertTrue(shows().containsAll(List.of("Hello Bob", "Hi Alice", "Are you there?")));
    }

    @Test
    public void writtenWithTheBrokerDownItStaysPendingUntilTheChatReopensOnline() throws Exception {
        openChatWithBob();
        // With the broker gone the send fails; the broadcast counter, not the screen, shows when
        // the failed publish has happened.
        broker.stop();
        send("Written offline");
        phone.until(() -> failedPublishes.get() == 1, Duration.ofSeconds(10));
        assertEquals(R.drawable.message_status_pending, status("Written offline"));

        // reopened while the broker is still down: the resend fails and is not shown as sent
        phone.back();
        // The inbox row shows the last message text, so tapping it reopens the chat, which tries
        // to send the pending message again and fails a second time.
        phone.tap("Written offline");
        phone.until(() -> failedPublishes.get() == 2, Duration.ofSeconds(10));
        phone.settle();
        assertEquals(R.drawable.message_status_pending, status("Written offline"));

        broker.start();
        // A new client replaces Bob's old one, whose connection ended with the broker.
        connectBob();
        phone.back();
        // Reopening once more resends with the broker up; Bob receives the message and the icon
        // turns to sent.
        phone.tap("Written offline");
        phone.until(() -> bobGot("Written offline") != null, Duration.ofSeconds(15));
        phone.until(() -> status("Written offline") == R.drawable.message_status_sent, Duration.ofSeconds(5));
    }

    @Test
    public void spacesAreNotSentAndTheEmojiPopupInsertsAnEmoji() throws Exception {
        openChatWithBob();
        // Spaces only: this tap must send nothing, which is checked at the end by counting.
        send("   ");

        phone.type("edtNanuMessage", "");
        // The popup is a private field of the activity, read by reflection.
        EmojiconsPopup popup = ReflectionHelpers.getField(phone.top(), "emojiconsPopup");
        phone.tap("imvEmoji");
        // the soft keyboard comes up and the window shrinks above it; the popup takes its place
        View window = phone.top().findViewById(R.id.activity_message);
        // Robolectric shows no soft keyboard, so the window is made 300 px shorter than its root
        // by hand, and the short run lets that layout pass happen.
        window.getLayoutParams().height = window.getRootView().getHeight() - 300;
        window.requestLayout();
        phone.run(Duration.ofMillis(100));
        assertTrue(popup.isShowing());
        // Child 1 of the popup's content is the emoji grid; clicking position 0 must insert the
        // first emoji of Emojicon.PEOPLE into the field.
        GridView grid = (GridView) ((ViewGroup) popup.getContentView()).getChildAt(1);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        String emoji = Emojicon.PEOPLE[0].getEmoji();
        assertEquals(emoji, ((TextView) phone.find("edtNanuMessage")).getText().toString());

        phone.tap("imvMsgCallButton");
        phone.until(() -> bobGot(emoji) != null, Duration.ofSeconds(10));
        // the spaces, tapped first, went nowhere
        assertEquals(1, bobGot.size());
        assertEquals(1, new MessagingSQLiteHelper(phone.app).getListOfMessagesByMessageId(bobsThread).size());
    }

    @Test
    public void afterTheOfflineNoticeTheCallButtonTakesTapsAgain() {
        openChatWithBob();
        // Every network the ConnectivityManager lists is set to disconnected, so the app finds
        // none up.
        for (NetworkInfo network : phone.top().getSystemService(ConnectivityManager.class).getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED); // the phone goes offline
        }
        send(""); // an empty field makes it the call button
        assertTrue(phone.screen(), phone.texts(phone.dialog().getWindow().getDecorView())
                .contains(phone.app.getString(R.string.connection_offline)));
        phone.tap(phone.app.getString(R.string.ok));
        // Once the notice is dismissed the button must be enabled again, so the next tap is taken.
        assertTrue(phone.find("imvMsgCallButton").isEnabled());
    }
}
