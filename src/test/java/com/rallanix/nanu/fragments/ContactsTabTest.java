/*
 * Drives the contacts tab end to end in Robolectric, with a Phone seeded with address-book entries
 * and a RestBackEnd that knows which numbers are registered users. Each test launches to
 * MainActivity and waits for the list to fill before it acts. The tests then check the "all" and
 * "nanu" pages, the contact card and its delete menu, and that a contact with two registered
 * numbers is listed once. They also check the share intent and the invite link it carries.
 */
package com.rallanix.nanu.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.rallanix.nanu.R;
import com.rallanix.nanu.activities.ContactDetailActivity;
import com.rallanix.nanu.activities.MainActivity;
import com.rallanix.nanu.start.Phone;
import com.rallanix.nanu.stubs.RestBackEnd;
import com.rallanix.nanu.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** The contacts tab: the phone's contacts, the ones who use the app, a contact's card, the invite. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {
    /**
     * The signed-in user's own number, added to the back end in setUp before the app is pointed at
     * it.
     */
    private static final String ME = "6591110001";

    private RestBackEnd rest;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        // The user is added before useFor points the app at the stub, so the account exists by the
        // time the app first calls the back end.
        rest = RestBackEnd.start(0);
        rest.addUser(ME, "123456", 5);
        rest.useFor(phone.app);
        // a user who has registered, as OnBoardActivity3 leaves the settings
        phone.registeredUser(ME, "123456", "tcp://127.0.0.1:1").commit(); // no chat here: no broker on this machine
    }

    @After
    public void tearDown() {
        rest.stop();
    }

    /**
     * Collects every text on the top activity's window, so checks see whatever page or dialog is
     * showing at that moment.
     */
    private List<String> shows() {
        return phone.texts(phone.top().getWindow().getDecorView());
    }

    private void openContactsTab() {
        phone.launch();
        // Waiting for a known name, not just the activity, means the contact load has finished
        // before the first tap.
        phone.until(() -> phone.top() instanceof MainActivity && shows().contains("Bob Tan"), Duration.ofSeconds(10));
    }

    private int contactsOnPhone() {
        // Counts rows straight from the contacts provider, apart from what the list shows, so a
        // delete is checked where it is stored; try-with-resources closes the cursor.
        try (Cursor c = phone.app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void listsContactsAndAppUsersOpensAContactAndDeletesIt() {
        // Only Ann's number is registered; the contact holds "9123 4567" without the country
        // prefix, and the test expects the app to match it to "6591234567" anyway.
        rest.addUser("6591234567", "111111", 0);
        phone.contacts.add("Ann Lee", "9123 4567");
        phone.contacts.add("Bob Tan", "+65 8765 4321", "6123 4567");

        openContactsTab();
        assertTrue(phone.screen(), shows().contains("Ann Lee"));

        // The nanu page should list Ann alone, since none of Bob's numbers is registered with the
        // back end.
        phone.tap("nanu"); // the app users' page
        phone.until(() -> shows().contains("Ann Lee"), Duration.ofSeconds(10));
        assertFalse(phone.screen(), shows().contains("Bob Tan"));

        phone.tap("all");
        phone.tap("Bob Tan");
        assertTrue(phone.top() instanceof ContactDetailActivity);
        assertTrue(phone.screen(), shows().containsAll(List.of("Bob Tan", "+65 8765 4321", "6123 4567")));

        // The shadow fires the menu item directly, without opening the overflow menu; the next tap
        // answers the confirmation dialog.
        shadowOf(phone.top()).clickMenuItem(R.id.action_delete_contact);
        phone.tap("delete");
        assertTrue(phone.top() instanceof MainActivity);
        // Two contacts were added, so one left in the provider shows Bob's row was removed; the
        // list refresh is waited on separately because it may come later.
        assertEquals(1, contactsOnPhone());
        phone.until(() -> !shows().contains("Bob Tan"), Duration.ofSeconds(5));
    }

    @Test
    public void aContactWithTwoRegisteredNumbersIsOneAppUser() {
        rest.addUser("6591234567", "111111", 0);
        rest.addUser("6598765432", "222222", 0);
        phone.contacts.add("Ann Lee", "9123 4567", "9876 5432");
        phone.contacts.add("Bob Tan", "8765 4321");

        openContactsTab();
        phone.tap("nanu");
        phone.until(() -> shows().contains("Ann Lee"), Duration.ofSeconds(10));
        // Both registered numbers belong to Ann, so a list built per number would show her twice;
        // the extra second lets any late second row arrive before the names are counted.
        phone.run(Duration.ofSeconds(1));
        assertEquals(phone.screen(), 1, Collections.frequency(shows(), "Ann Lee"));
    }

    @Test
    public void shareBuildsAnInviteWithItsLink() {
        phone.launch();
        phone.until(() -> phone.top() instanceof MainActivity, Duration.ofSeconds(10));

        // the invite button of the call screens hands over the application context
        Utils.shareNanu(phone.app, "6587654321");
        // The share goes out as an intent to another app, which Phone records in outside; it is
        // expected only after a delay, so the test waits for the first one.
        phone.until(() -> !phone.outside.isEmpty(), Duration.ofSeconds(5));

        Intent chooser = phone.outside.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Exactly one link request is expected, carrying the shared number as its clickid. The
        // sent text is share_im_message with its (LINK) placeholder replaced by the link the stub
        // returned.
        assertEquals(1, phone.links.links().size());
        assertEquals("6587654321", phone.links.links().get(0).optJSONObject("data").optString("clickid"));
        assertEquals(phone.app.getString(R.string.share_im_message).replace("(LINK)", "https://invite.link.example/1"),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
