/*
 * Drives group chat end to end on a Robolectric phone, against a local MQTT broker, a chat server
 * attached to that broker and a REST back end. Ann and Ben are plain MQTT clients that publish to
 * the server topic and collect whatever reaches their own topics, so each test can act through the
 * app's screens and check what the other members received. Because replies arrive on other
 * threads, checks poll with phone.until against screen text, the members' packet lists or the
 * app's databases. setUp has to start the broker before the chat server and the members, and
 * tearDown stops the server only when a test has not already stopped it and set the field to null.
 */
package com.rallanix.nanu.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.rallanix.nanu.R;
import com.rallanix.nanu.database.GroupMessageSQLiteHelper;
import com.rallanix.nanu.database.MessagingSQLiteHelper;
import com.rallanix.nanu.database.RecentsSQLiteHelper;
import com.rallanix.nanu.preferences.SettingsManager;
import com.rallanix.nanu.start.Broker;
import com.rallanix.nanu.start.Phone;
import com.rallanix.nanu.stubs.ChatServer;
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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {
    /**
     * The user's own number, then Ann's and Ben's; Ann and Ben are also added as phone contacts in
     * setUp.
     */
    private static final String ME = "6581110001", ANN = "6581110002", BEN = "6581110003";

    private Phone phone;
    private Broker broker;
    /**
     * Null once a test stops the server itself, which tells tearDown to skip it.
     */
    private ChatServer server;
    private RestBackEnd rest;
    private Member ann, ben;

    /** Another user of the app: a plain MQTT client reading its own topic. */
    private class Member {
        final String number;
        final MqttClient client;
        /**
         * Filled on the MQTT callback thread while the test thread iterates it in got(int,
         * String); a copy-on-write list lets both run without a ConcurrentModificationException.
         */
        final List<NanuPacket> got = new CopyOnWriteArrayList<>();

        Member(String number) throws MqttException {
            this.number = number;
            // The client id is the member's number, and in-flight QoS state is kept in memory
            // only.
            client = new MqttClient(broker.url(), number, new MemoryPersistence());
            connect();
        }

        /**
         * Also called again after the broker restarts: the new connection has to subscribe again
         * before the member's topic delivers anything.
         */
        void connect() throws MqttException {
            client.connect();
            // Every payload on the member's topic is parsed and appended, so got keeps everything
            // in arrival order.
            client.subscribe(NanuPacket.userTopic(number), 1, (topic, m) -> got.add(NanuPacket.parse(m.getPayload())));
        }

        /**
         * Overwrites the sender and date on every packet, so callers build packets without them.
         * Packets go to the server topic and reach others only through the chat server.
         */
        void send(NanuPacket p) throws MqttException {
            p.from = number;
            p.date = NanuPacket.now();
            client.publish(NanuPacket.SERVER_TOPIC, new MqttMessage(p.toBytes()));
        }

        /**
         * Returns the first packet with this tag, matching the body as well unless body is null,
         * or null when none has arrived yet; tests poll it as a condition.
         */
        NanuPacket got(int tag, String body) {
            for (NanuPacket p : got) {
                if (p.tag == tag && (body == null || body.equals(p.body))) return p;
            }
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        broker = new Broker();
        // Needs the broker's URL, so the broker must already be running.
        server = ChatServer.start(broker.url());
        rest = RestBackEnd.start(0);
        // Points the app at this REST back end before the user is registered and the app first
        // contacts it.
        rest.useFor(phone.app);
        rest.addUser(ME, "123456", 5);
        rest.addUser(ANN, "222222", 0);
        rest.addUser(BEN, "333333", 0);
        phone.registeredUser(ME, "123456", broker.url()).commit();
        // Ann is stored in international form and Ben without a country code; start() waits until
        // the app has put both of them among its users.
        phone.contacts.add("Ann", "+65 8111 0002");
        phone.contacts.add("Ben", "8111 0003");
        ann = new Member(ANN);
        ben = new Member(BEN);
    }

    @After
    public void tearDown() throws Exception {
        // Disconnects the app's MQTT client first and then destroys any services still running,
        // before the broker it talks to goes away.
        NanuMqtt.disconnect(phone.app);
        for (Service s : phone.services.values()) s.onDestroy();
        for (Member m : new Member[]{ann, ben}) {
            if (m.client.isConnected()) m.client.disconnect();
            m.client.close();
        }
        // Null when the test stopped the server itself.
        if (server != null) server.stop();
        broker.stop();
        rest.stop();
        SipServerStandIn.reset();
    }

    private List<String> shows() {
        // Reads every text in the window of the screen on top.
        return phone.texts(phone.top().getWindow().getDecorView());
    }

    private String text(int id, String who) {
        // Puts the member's number in place of each "xx" in the string resource, giving the exact
        // text the test expects to see.
        return phone.app.getString(id).replace("xx", who);
    }

    /**
     * Climbs from the view showing the text to its first long-clickable ancestor, because that
     * ancestor rather than the text view itself handles the long press.
     */
    private void longPress(String text) {
        View v = phone.find(text);
        while (!v.isLongClickable()) v = (View) v.getParent();
        v.performLongClick();
        phone.settle();
    }

    /** Starts the app at its main screen once the contacts tab has put Ann and Ben among the app's users. */
    private void start() {
        phone.launch();
        // appUsers() counts group-membership rows, so a result of 2 means the contacts tab has
        // marked Ann and Ben.
        phone.until(() -> phone.top() instanceof MainActivity && appUsers() >= 2, Duration.ofSeconds(15));
        NanuMqtt.connectSync(phone.app); // online, as the app's service gets it
        // The messaging tab holds the inbox that the group tests read.
        phone.tap(phone.app.getString(R.string.menu_messaging));
    }

    private int appUsers() {
        // Counts every Data row of the group-membership type, in any group; with Ann and Ben as
        // the only app users this reaches 2.
        try (Cursor c = phone.app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.MIMETYPE + "=?", new String[]{GroupMembership.CONTENT_ITEM_TYPE}, null)) {
            return c.getCount();
        }
    }

    /** From the inbox menu: names the group and picks the contacts, up to the member list's Next. */
    private void newGroup(String name, String... contacts) {
        shadowOf(phone.top()).clickMenuItem(R.id.new_group_message);
        phone.settle();
        phone.type("edtGroupName", name);
        phone.tap("btnNext");
        pick(contacts);
    }

    /**
     * Must be called on the member list screen. It opens the contact picker, taps each contact by
     * the name it shows, then taps Next.
     */
    private void pick(String... contacts) {
        assertTrue(phone.top() instanceof GroupMemberListActivity);
        phone.tap("btnAddMembers");
        for (String contact : contacts) phone.tap(contact);
        phone.tap("btnNext");
    }

    /** Ann makes a group with the user; it shows in the inbox. */
    private long groupFromAnn(String name) throws MqttException {
        start();
        NanuPacket create = new NanuPacket(NanuPacket.GROUP_CREATE);
        create.gname = name;
        create.ts = System.currentTimeMillis();
        create.members = ME;
        ann.send(create);
        // the server's answer reaches the phone and Ann each on its own connection, in either order
        phone.until(() -> shows().contains(name) && ann.got(NanuPacket.GROUP_CREATED, null) != null, Duration.ofSeconds(10));
        return ann.got(NanuPacket.GROUP_CREATED, null).gid;
    }

    @Test
    public void createsGroupTalksInItSeesMemberLeaveAndLeaves() throws Exception {
        start();
        newGroup("Friends", "Ann", "Ben");
        // Pressing Next a second time sends the group to the server; the test then waits to be
        // back in the inbox with "Friends" listed.
        phone.tap("btnNext");
        phone.until(() -> phone.top() instanceof MainActivity && shows().contains("Friends"), Duration.ofSeconds(10));
        NanuPacket created = ann.got(NanuPacket.GROUP_CREATED, null);
        assertEquals("Friends", created.gname);
        assertEquals("Friends", ben.got(NanuPacket.GROUP_CREATED, null).gname);
        long gid = created.gid;
        // The server's member set holds the creator as well as both picked contacts.
        assertEquals(new HashSet<>(Arrays.asList(ANN, BEN, ME)), server.group(gid).members);

        phone.tap("Friends");
        assertTrue(phone.top() instanceof GroupMessageActivity);
        phone.type("edtGroupMessage", "Hi all");
        phone.tap("imvGroupSend");
        phone.until(() -> ann.got(NanuPacket.GROUP_CHAT, "Hi all") != null && ben.got(NanuPacket.GROUP_CHAT, "Hi all") != null,
                Duration.ofSeconds(10));
        assertEquals(ME, ann.got(NanuPacket.GROUP_CHAT, "Hi all").from);

        ann.send(chat(gid, "Hello from Ann"));
        phone.until(() -> shows().contains("Hello from Ann"), Duration.ofSeconds(10));
        ben.send(leave(gid, BEN));
        // Ben leaves through the server, and the open chat shows the leave notice with Ben's
        // number.
        phone.until(() -> shows().contains(text(R.string.left_group, BEN)), Duration.ofSeconds(10));

        phone.back();
        // Long-pressing the group in the inbox asks to leave; the confirm button takes the user
        // out of the group.
        longPress("Friends");
        phone.tap(phone.app.getString(R.string.call_terminateyes));
        assertFalse(shows().contains("Friends"));
        // The server tells the remaining member, in a body naming the user's number, that the user
        // left.
        phone.until(() -> ann.got(NanuPacket.GROUP_REMOVED, ME + " left the group") != null, Duration.ofSeconds(10));
        assertEquals(Collections.singleton(ANN), server.group(gid).members);
        // The local group row goes away on its own schedule, so this check polls instead of
        // asserting once.
        phone.until(() -> !new GroupMessageSQLiteHelper(phone.app).isGroupIdExistByID(gid), Duration.ofSeconds(5));
    }

    @Test
    public void aMessageWrittenWithTheBrokerDownReachesTheMembersWhenTheChatReopensOnline() throws Exception {
        long gid = groupFromAnn("Lunch");
        phone.tap("Lunch");
        // Counts publish failures that the app reports on the "Mqtt Event" local broadcast.
        AtomicInteger failed = new AtomicInteger();
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("FAILED".equals(intent.getStringExtra("PUBLISH STATUS"))) failed.incrementAndGet();
            }
        }, new IntentFilter("Mqtt Event"));
        // The broker stops while the chat is open, so the send that follows cannot be published.
        broker.stop();
        phone.type("edtGroupMessage", "Written offline");
        phone.tap("imvGroupSend");
        // Exactly one failed publish, and the message stays marked pending.
        phone.until(() -> failed.get() == 1, Duration.ofSeconds(20));
        assertEquals(R.drawable.message_status_pending, status("Written offline"));

        broker.start();
        // The broker restart dropped Ann's subscription, so Ann connects again.
        ann.connect();
        NanuPacket info = new NanuPacket(NanuPacket.GROUP_INFO);
        info.gid = gid;
        // Up to 100 tries, 300 ms apart (about 30 s), stopping as soon as a reply shows the chat
        // server has reconnected.
        for (int i = 0; i < 100 && ann.got(NanuPacket.GROUP_INFO_REPLY, null) == null; i++) { // the chat server is back
            ann.send(info);
            Thread.sleep(300);
        }
        phone.back();
        // Reopening the chat while online is what sends the pending message; the test waits for
        // Ann to get it and for its icon to turn to sent.
        phone.tap("Lunch");
        phone.until(() -> ann.got(NanuPacket.GROUP_CHAT, "Written offline") != null, Duration.ofSeconds(15));
        phone.until(() -> status("Written offline") == R.drawable.message_status_sent, Duration.ofSeconds(5));
    }

    /** The status icon of the message with that body in the open group chat. */
    private int status(String body) {
        return MessageActivityTest.status(phone, R.id.rcvGroupMessage, body);
    }

    @Test
    public void groupNameOfSpacesOrNothingIsRefused() {
        // Started from the application context, which Android only allows with
        // FLAG_ACTIVITY_NEW_TASK.
        phone.app.startActivity(new Intent(phone.app, CreateGroupActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        phone.settle();
        // A name of blanks and an empty name each get their own toast, and neither one leaves the
        // name screen.
        phone.type("edtGroupName", "   ");
        phone.tap("btnNext");
        assertEquals(phone.app.getString(R.string.group_name_empty_spaces), ShadowToast.getTextOfLatestToast());
        phone.type("edtGroupName", "");
        phone.tap("btnNext");
        assertEquals(phone.app.getString(R.string.group_name_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(phone.top() instanceof CreateGroupActivity);
    }

    @Test
    public void participantsAreListedAndOneIsAdded() throws Exception {
        long gid = groupFromAnn("Lunch");
        phone.tap("Lunch");
        shadowOf(phone.top()).clickMenuItem(R.id.menu_participants);
        phone.settle();
        assertTrue(phone.top() instanceof ParticipantsActivity);
        // The user is listed by number, Ann by her contact name, and Ben is not yet a member.
        assertTrue(shows().containsAll(Arrays.asList("Ann", ME)));
        assertFalse(shows().contains("Ben"));
        phone.back();

        shadowOf(phone.top()).clickMenuItem(R.id.menu_add_participants);
        phone.settle();
        // The add-participants menu opens the same member list screen that pick() expects.
        pick("Ben");
        phone.tap(phone.app.getString(R.string.add_participants));
        phone.until(() -> shows().contains(text(R.string.added_to_group, BEN)), Duration.ofSeconds(10));
        assertTrue(server.group(gid).members.contains(BEN));
        // Ben, newly added, is told so by the server on his own topic.
        assertTrue(ben.got(NanuPacket.GROUP_ADDED, "you are added to the group") != null);
        shadowOf(phone.top()).clickMenuItem(R.id.menu_participants);
        phone.settle();
        assertTrue(shows().containsAll(Arrays.asList("Ann", "Ben", ME)));
    }

    @Test
    public void aContactsChangeKeepsTheGroupsNameInTheInbox() throws Exception {
        groupFromAnn("Lunch");
        // From here on no one answers a request for the group's name.
        server.stop();
        server = null;
        // A new contact makes the app re-read its contacts; with the server stopped no answer
        // supplies the group's name, yet the inbox keeps "Lunch".
        phone.contacts.add("Cat", "8111 0004");
        phone.run(Duration.ofSeconds(1));
        assertTrue(shows().contains("Lunch"));
    }

    @Test
    public void aMessageSayingTheGroupWasCreatedShowsAsWrittenInTheInboxAndRecents() throws Exception {
        long gid = groupFromAnn("Lunch");
        ann.send(chat(gid, "The group was created"));
        // Waits until the newest inbox row and the newest recents row both hold Ann's message as
        // its text.
        phone.until(() -> "The group was created".equals(new MessagingSQLiteHelper(phone.app).getNanuInboxList().get(0).getmMessage())
                && "The group was created".equals(new RecentsSQLiteHelper(phone.app).getAllRecents(1).get(0).getText_message()),
                Duration.ofSeconds(10));
        phone.closeScreens();
        start(); // the inbox, as it opens
        assertTrue(shows().contains("The group was created"));
        // The recents tab shows the same message as the inbox.
        phone.tap("recent");
        assertTrue(shows().contains("The group was created"));
    }

    @Test
    public void aSecondNextSendsTheNumbersOnce() throws Exception {
        server.stop(); // no group id comes back, so the member list stays
        server = null;
        start();
        newGroup("Friends", "Ann", "Ben");
        // Only ct_lookup requests made after this point count.
        int before = rest.requests("ct_lookup").size();
        phone.tap("btnNext");
        // The first Next sends one lookup; with no server to return a group id, the member list
        // stays open.
        phone.until(() -> rest.requests("ct_lookup").size() == before + 1, Duration.ofSeconds(5));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)); // the wait gives up
        phone.settle();
        // Once the wait has given up, Next can be pressed again and sends a second lookup.
        phone.tap("btnNext");
        phone.until(() -> rest.requests("ct_lookup").size() == before + 2, Duration.ofSeconds(5));
        // Both lookups list each number once, comma-separated in pick order, with no number
        // repeated from the earlier request.
        assertEquals(ANN + "," + BEN, rest.requests("ct_lookup").get(before).getString("Contacts"));
        assertEquals(ANN + "," + BEN, rest.requests("ct_lookup").get(before + 1).getString("Contacts"));
    }

    @Test
    public void withTheServerOutOfReachNextSaysSoAndTakesItsSpinnerDown() {
        start();
        newGroup("Friends", "Ann", "Ben");
        SettingsManager settings = new SettingsManager(phone.app);
        settings.putString(SettingsManager.API_SERVER_ADDRESS, "http://127.0.0.1:1"); // nothing answers there
        settings.commit();
        phone.tap("btnNext");
        String offline = phone.app.getString(R.string.connection_offline);
        phone.until(() -> offline.equals(ShadowToast.getTextOfLatestToast()), Duration.ofSeconds(10));
        // No dialog is left showing, so the progress spinner was dismissed along with the offline
        // toast.
        assertEquals(null, phone.dialog());
        assertTrue(phone.top() instanceof GroupMemberListActivity);
    }

    /**
     * The sender and date are filled in by Member.send.
     */
    private static NanuPacket chat(long gid, String body) {
        NanuPacket p = new NanuPacket(NanuPacket.GROUP_CHAT);
        p.gid = gid;
        p.body = body;
        return p;
    }

    /**
     * Names the number leaving the group, which need not be the sender's.
     */
    private static NanuPacket leave(long gid, String who) {
        NanuPacket p = new NanuPacket(NanuPacket.GROUP_LEAVE);
        p.gid = gid;
        p.who = who;
        return p;
    }
}
