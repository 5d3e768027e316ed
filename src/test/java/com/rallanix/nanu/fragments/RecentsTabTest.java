/*
 * Tests the recents tab against the RecentsSQLiteHelper database, written directly by the test,
 * with Phone driving the UI, RestBackEnd holding accounts and SipServerStandIn answering calls.
 * setUp leaves an activated user, so launch goes straight to MainActivity. Each test seeds rows,
 * opens the tab and then checks newest-first order, deletion from both list and database, calling
 * back from a row, or renaming after the DBUpdates broadcast. tearDown stops the back end and
 * resets the SIP server's static state so the next test starts clean.
 */
package com.rallanix.nanu.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.rallanix.nanu.R;
import com.rallanix.nanu.activities.CallActivityNew;
import com.rallanix.nanu.activities.MainActivity;
import com.rallanix.nanu.database.RecentsSQLiteHelper;
import com.rallanix.nanu.models.Recents2;
import com.rallanix.nanu.preferences.SettingsManager;
import com.rallanix.nanu.start.Phone;
import com.rallanix.nanu.stubs.RestBackEnd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SipServerStandIn;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecentsTabTest {
    private static final String ME = "6591110001";
    private static final String ANN = "6591234567";
    private static final String BOB = "6598765432";
    private static final String CAROL = "6587654321";

    private Phone phone;
    private RestBackEnd rest;
    private RecentsSQLiteHelper db;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        rest = RestBackEnd.start(0);
        rest.addUser(ME, "123456", 50);
        rest.useFor(phone.app);
        // as onboarding leaves an activated user
        SettingsManager s = phone.registeredUser(ME, "123456", "tcp://127.0.0.1:1"); // no chat here: no broker on this machine
        s.putString("prefRegPhoneNumber", ME);
        s.putString("prefCountry", "Singapore");
        s.putBoolean("prefActivated", true);
        s.commit();
        // Opened after the settings commit, on the same application, so rows written here are the
        // ones the tab reads without any real call taking place.
        db = new RecentsSQLiteHelper(phone.app);
    }

    @After
    public void tearDown() {
        rest.stop();
        SipServerStandIn.reset();
    }

    /**
     * Builds a call row with a fixed event type 101, time text and 60.0, and no message parts;
     * only callType (201, 202 or 203) and the contact fields vary between tests.
     */
    private static Recents2 call(long contactId, String name, String number, String date, int callType) {
        return new Recents2(contactId, name, number, 101, "10:00 AM", date, callType, 60.0, null, null);
    }

    /** Starts the app from the launcher and opens the recents tab. */
    private void openRecents() {
        phone.launch();
        phone.until(() -> phone.top() instanceof MainActivity, Duration.ofSeconds(10));
        phone.tap("recent");
    }

    /** The names the recents list shows, top to bottom. */
    private List<String> names() {
        // Reads only the rows the RecyclerView has laid out, which covers the short lists used
        // here; names come back in the order of the attached children.
        RecyclerView list = (RecyclerView) phone.top().findViewById(R.id.rvcRecents);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.txtName)).getText().toString());
        }
        return names;
    }

    private void longPress(String text) {
        View v = phone.find(text);
        // The found view is the text label, while long-clickability sits on an enclosing row, so
        // the loop walks up parents until it reaches one.
        while (!v.isLongClickable()) {
            v = (View) v.getParent();
        }
        v.performLongClick();
        // settle lets the menu or dialog opened by the long click appear before the next tap.
        phone.settle();
    }

    private List<String> storedNames() {
        List<String> names = new ArrayList<>();
        // Reads up to 50 rows back from the database, so deletions and renames are checked apart
        // from what the screen shows.
        for (Recents2 r : db.getAllRecents(50)) {
            names.add(r.getContact_name());
        }
        return names;
    }

    @Test
    public void activatedUserLandsOnMainScreenWhereRecentsShowNewestFirst() {
        long ann = phone.contacts.add("Ann Lee", ANN);
        db.regNewRecent(call(ann, "Ann Lee", ANN, "2024-05-01 10:00:00", 203));
        // Bob's row is a message row (event type 102) whose name is the bare number, so the list
        // is expected to show that number; it is dated later than Ann's call.
        db.regNewRecent(new Recents2(Long.parseLong(BOB), BOB, BOB, 102, null, "2024-05-01 11:00:00", 0, 0.0, "see you", ""));

        phone.launch();
        phone.until(() -> phone.top() instanceof MainActivity, Duration.ofSeconds(10));
        // The four tab labels show that the main screen, and not onboarding, was reached for an
        // activated user.
        assertEquals(Arrays.asList("contacts", "recent", "messages", "settings"), phone.texts(phone.find("tabMain")));

        phone.tap("recent");
        // Bob's row is newer, so it comes above Ann Lee; call type 203 is expected to read "missed
        // call" and Bob's message text to appear as its preview.
        assertEquals(Arrays.asList(BOB, "Ann Lee"), names());
        List<String> shown = phone.texts(phone.find("rvcRecents"));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("missed call", "see you")));

        // a new message, written as a received message is, comes to the top of the open tab
        db.regNewRecentAsyncV2(new Recents2(Long.parseLong(CAROL), CAROL, CAROL, 102, null, "2024-05-01 13:00:00", 0, 0.0, "on my way", ""));
        // The write completes later, so the test polls until the open list shows Carol's newest
        // row on top of the other two.
        phone.until(() -> names().equals(Arrays.asList(CAROL, BOB, "Ann Lee")), Duration.ofSeconds(5));
        assertTrue(phone.texts(phone.find("rvcRecents")).contains("on my way"));
    }

    @Test
    public void deletingAnEntryRemovesItFromListAndDatabase() {
        db.regNewRecent(call(phone.contacts.add("Ann Lee", ANN), "Ann Lee", ANN, "2024-05-01 10:00:00", 202));
        db.regNewRecent(call(phone.contacts.add("Bob Tan", BOB), "Bob Tan", BOB, "2024-05-01 11:00:00", 202));
        openRecents();

        // Only Ann's row should go, and the list, the stored rows and the toast are each checked.
        longPress("Ann Lee");
        phone.tap("delete");

        assertEquals(Collections.singletonList("Bob Tan"), names());
        assertEquals(Collections.singletonList("Bob Tan"), storedNames());
        assertEquals("entry deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingACallEntryCallsTheNumberBack() {
        rest.addUser(ANN, "654321", 0);
        // The contact holds the number in international format with spaces; the call screen is
        // expected to receive only its digits, as ANN.
        db.regNewRecent(call(phone.contacts.add("Ann Lee", "+65 9123 4567"), "Ann Lee", "+65 9123 4567", "2024-05-01 10:00:00", 203));
        openRecents();

        phone.tap("Ann Lee");

        assertTrue(phone.screen(), phone.top() instanceof CallActivityNew);
        assertEquals(ANN, phone.top().getIntent().getStringExtra("PHONENUMBER"));
        // lastCallId is checked to be non-negative first because remoteUri is then read for that
        // id; the remote URI must contain Ann's digits.
        phone.until(() -> SipServerStandIn.lastCallId() >= 0
                && SipServerStandIn.remoteUri(SipServerStandIn.lastCallId()).contains(ANN), Duration.ofSeconds(10));
        // Opening the call screen is expected to record MainActivity as paused in the settings.
        assertTrue(new SettingsManager(phone.app).getBoolean("prefIsMainActivityPaused", false));
    }

    @Test
    public void recentsUpdateBroadcastRefreshesNamesFromThePhonesContacts() {
        long ann = phone.contacts.add("Ann Lee", "+65 9123 4567");
        // The row holds the short name "Ann" but the contact id of "Ann Lee", so the new name can
        // only come from looking up that id.
        db.regNewRecent(call(ann, "Ann", "+65 9123 4567", "2024-05-01 10:00:00", 201));
        openRecents();
        assertEquals(Collections.singletonList("Ann"), names());

        // as the app sends it once a received chat message is stored
        phone.app.sendBroadcast(new Intent("com.rallanix.nanu.DBUpdates"));
        // settle runs the receiver and any reload it starts before the names are read.
        phone.settle();

        assertEquals(Collections.singletonList("Ann Lee"), names());
        // the stored row is renamed by its contact id, though its number was stored in another format
        assertEquals(Collections.singletonList("Ann Lee"), storedNames());
    }
}
