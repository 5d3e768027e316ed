/*
 * Exercises the settings tab and the feedback form of an activated user whose setup is complete.
 * Phone drives the screens, RestBackEnd records requests, and a local Broker's address goes into
 * the settings so messaging can connect. Tests cover the display name and its length limit, a
 * saved profile photo, switching language, and sending, refusing or failing feedback. They also
 * cover deactivation, which must clear settings, recents, the contact group and the messaging
 * service. tearDown stops the back end and the broker and resets SipServerStandIn.
 */
package com.rallanix.nanu.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.rallanix.nanu.R;
import com.rallanix.nanu.activities.LanguageActivity;
import com.rallanix.nanu.activities.LaunchActivity;
import com.rallanix.nanu.activities.MainActivity;
import com.rallanix.nanu.authenticator.OnBoardActivity1;
import com.rallanix.nanu.database.RecentsSQLiteHelper;
import com.rallanix.nanu.models.Recents2;
import com.rallanix.nanu.preferences.SettingsManager;
import com.rallanix.nanu.start.Broker;
import com.rallanix.nanu.start.Phone;
import com.rallanix.nanu.stubs.RestBackEnd;
import com.rallanix.nanu.utils.mqtt.MqttService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SipServerStandIn;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/** The settings tab of an activated user's main screen, and the feedback form of its menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {
    /**
     * The user's number, which the settings tab is expected to show until a name is set.
     */
    private static final String ME = "6591110006";

    private Phone phone;
    private RestBackEnd rest;
    private Broker broker;
    /**
     * Used both to seed values before launch and to read back what the app stored, such as the
     * locale and the cleared credentials.
     */
    private SettingsManager settings;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        rest = RestBackEnd.start(0);
        broker = new Broker();
        rest.addUser(ME, "123456", 5);
        rest.useFor(phone.app);
        // registeredUser seeds number and password with the broker's url as chat address; the two
        // flags then mark the account activated with setup complete, so launch lands on
        // MainActivity.
        settings = phone.registeredUser(ME, "123456", broker.url());
        settings.putBoolean("prefActivated", true);
        settings.putBoolean("prefSetupIsComplete", true);
        settings.commit();
    }

    @After
    public void tearDown() {
        rest.stop();
        broker.stop();
        SipServerStandIn.reset();
    }

    /** Starts the app as the home screen does and opens the settings tab. */
    private void openSettings() {
        phone.launch();
        phone.until(() -> phone.top() instanceof MainActivity, Duration.ofSeconds(10));
        // The tab is found by its menu_settings text, read from resources so the label matches the
        // current language.
        phone.tap(phone.app.getString(R.string.menu_settings));
    }

    private void openFeedback() {
        openSettings();
        // The feedback form sits in the activity's options menu; the shadow fires the item
        // directly and settle lets the form open.
        shadowOf(phone.top()).clickMenuItem(R.id.action_feedback);
        phone.settle();
    }

    private List<String> shows() {
        return phone.texts(phone.top().getWindow().getDecorView());
    }

    private String text(int id) {
        return phone.app.getString(id);
    }

    @Test
    public void nameIsEditedWithinFiftyCharactersAndKept() {
        openSettings();
        assertTrue(shows().contains(ME));
        phone.tap("txtContactName");
        // OK starts disabled on an empty name; 51 characters, one over the fifty in the test's
        // name, must leave it disabled, while "Ann Lee" enables it.
        View ok = ((MaterialDialog) phone.dialog()).getActionButton(DialogAction.POSITIVE);
        assertFalse(ok.isEnabled());
        phone.type("input", "n".repeat(51));
        assertFalse(ok.isEnabled());
        phone.type("input", "Ann Lee");
        assertTrue(ok.isEnabled());
        // Tapping ok should save and show the name at once; leaving and reopening the tab then
        // checks it was kept.
        phone.tap("ok");
        assertTrue(shows().contains("Ann Lee"));

        // closed and started again
        phone.back();
        openSettings();
        assertTrue(shows().contains("Ann Lee"));
    }

    @Test
    public void savedPhotoShows() throws Exception {
        File dir = phone.app.getFilesDir();
        // Writes a 30 by 20 JPEG named profile.jpg into the files directory; userProfPic is given
        // the directory only, so the app is expected to add the file name itself.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "profile.jpg"))) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        settings.putString("userProfPic", dir.getPath());
        settings.commit();
        openSettings();
        ImageView avatar = (ImageView) phone.find("imvContactDetailAvatar");
        // The avatar may be set after the tab opens, so the test waits for a BitmapDrawable whose
        // width is 30, the width written above.
        phone.until(() -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 30, Duration.ofSeconds(5));
    }

    @Test
    public void pickedLanguageShowsOnTheScreens() {
        openSettings();
        phone.tap(text(R.string.more_language));
        assertTrue(phone.top() instanceof LanguageActivity);
        ListView list = (ListView) phone.find("list");
        // performItemClick runs the list's item-click listener with the row's position, as
        // choosing an entry would.
        View row = phone.find("deutsch");
        list.performItemClick(row, list.getPositionForView(row), 0);
        phone.settle();

        assertTrue(phone.top() instanceof MainActivity);
        // Choosing German should store "de", return to MainActivity and relabel the tabs; the
        // settings tab is then reached by its German label and the language row shows the code.
        assertEquals("de", settings.getString("locale", ""));
        assertTrue(shows().contains("einstellungen"));
        phone.tap("einstellungen");
        assertTrue(shows().containsAll(List.of("sprache", "de")));
    }

    @Test
    public void feedbackReachesTheBackEndWithTheSender() throws Exception {
        openFeedback();
        phone.type("txtName", "Ann Lee");
        phone.type("txtEmail", "ann.lee@example.com");
        phone.type("txtFeedback", "calls drop after a minute");
        phone.tap(text(R.string.feedback_submit));
        phone.until(() -> text(R.string.feedback_submitted).equals(ShadowToast.getTextOfLatestToast()),
                Duration.ofSeconds(10));

        // The stub keeps each request body it got on the user_feedback path as JSON; exactly one
        // means the form was sent once, with the user's number as Username.
        List<JSONObject> got = rest.requests("user_feedback");
        assertEquals(1, got.size());
        assertEquals(ME, got.get(0).getString("Username"));
        assertEquals("ann.lee@example.com", got.get(0).getString("Email"));
        assertEquals("calls drop after a minute", got.get(0).getString("Text"));
        assertTrue(shows().contains("[" + text(R.string.feedback_text) + "]")); // the form is cleared
    }

    @Test
    public void feedbackFromAnAddressWithALongEndingIsSent() throws Exception {
        openFeedback();
        // The part after the last dot here has seven letters, and the address must still pass the
        // app's email check and be sent.
        phone.type("txtEmail", "ann.lee@mail.example");
        phone.type("txtFeedback", "calls drop");
        phone.tap(text(R.string.feedback_submit));
        phone.until(() -> text(R.string.feedback_submitted).equals(ShadowToast.getTextOfLatestToast()),
                Duration.ofSeconds(10));
        assertEquals("ann.lee@mail.example", rest.requests("user_feedback").get(0).getString("Email"));
    }

    @Test
    public void feedbackWithoutTextOrValidEmailIsRefused() {
        openFeedback();
        // Empty feedback, feedback of only spaces and a newline, and an empty email must each
        // raise the same warning dialog; each is closed with ok before the next try.
        String warning = text(R.string.feedback_warning_dialog);
        phone.type("txtEmail", "ann.lee@example.com");
        phone.tap(text(R.string.feedback_submit));
        assertTrue(phone.texts(phone.dialog().getWindow().getDecorView()).contains(warning));
        phone.tap("ok");

        phone.type("txtFeedback", "  \n ");
        phone.tap(text(R.string.feedback_submit));
        assertTrue(phone.texts(phone.dialog().getWindow().getDecorView()).contains(warning));
        phone.tap("ok");

        phone.type("txtFeedback", "calls drop");
        phone.type("txtEmail", "");
        phone.tap(text(R.string.feedback_submit));
        assertTrue(phone.texts(phone.dialog().getWindow().getDecorView()).contains(warning));
        phone.tap("ok");
        // No dialog may remain after ok, so the next submit is judged on its own.
        assertNull(phone.dialog());

        // An address without a dot after the @ is refused by a toast instead of the dialog; the
        // half-second run gives any stray request time to reach the stub before checking none
        // came.
        phone.type("txtEmail", "ann.lee@example");
        phone.tap(text(R.string.feedback_submit));
        assertEquals(text(R.string.feedback_invalidemail), ShadowToast.getTextOfLatestToast());
        phone.run(Duration.ofMillis(500));
        assertTrue(rest.requests("user_feedback").isEmpty());
    }

    @Test
    public void feedbackTheBackEndDidNotTakeKeepsTheText() {
        openFeedback();
        rest.addUser(ME, "654321", 5); // the back end no longer knows this phone's access code
        phone.type("txtEmail", "ann.lee@example.com");
        phone.type("txtFeedback", "calls drop");
        phone.tap(text(R.string.feedback_submit));
        // The failure toast must appear and the typed feedback must stay in the form so it can be
        // sent again.
        phone.until(() -> text(R.string.more_failed).equals(ShadowToast.getTextOfLatestToast()), Duration.ofSeconds(10));
        assertTrue(shows().contains("[calls drop]"));
    }

    @Test
    public void deactivationClearsTheAccountAndReturnsToOnboarding() {
        RecentsSQLiteHelper recents = new RecentsSQLiteHelper(phone.app);
        // One recents row is seeded so that deactivation's clearing of stored calls can be
        // checked.
        recents.regNewRecent(new Recents2(6598765432L, "Bob Tan", "6598765432", 101, "10:00 AM",
                "2026-12-01 10:00:00", 201, 60, null, null));
        assertEquals(1, recents.getAllRecents(50).size());
        openSettings();
        assertTrue(settings.getInt("contactGroup", 0) != 0); // the contacts tab made the app's group

        phone.tap(text(R.string.more_deactivateaccount));
        // Cancelling the dialog must leave the user on the main screen with the number still
        // stored.
        phone.tap(text(R.string.cancel));
        assertTrue(phone.top() instanceof MainActivity);
        assertEquals(ME, settings.getString("prefPhoneNumber", ""));

        // The messaging service must be running first, so its absence afterwards shows
        // deactivation stopped it and not that it never started.
        phone.until(() -> phone.services.containsKey(MqttService.class.getName()), Duration.ofSeconds(10));
        phone.tap(text(R.string.more_deactivateaccount));
        phone.tap(text(R.string.settings_deactivate));
        assertTrue(phone.screen(), phone.top() instanceof OnBoardActivity1);
        assertEquals("", settings.getString("prefPhoneNumber", "x"));
        assertEquals("", settings.getString("prefPassword", "x"));
        assertFalse(settings.getBoolean("prefSetupIsComplete", true));
        assertFalse(phone.services.containsKey(MqttService.class.getName())); // messaging is disconnected
        assertTrue(recents.getAllRecents(50).isEmpty());
        // Only groups not marked deleted are counted, since the contacts provider can keep deleted
        // rows flagged with DELETED=1.
        try (Cursor c = phone.app.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, null,
                ContactsContract.Groups.DELETED + "=0", null, null)) {
            assertEquals(0, c.getCount());
        }

        // the next start begins with onboarding
        phone.back();
        // back leaves onboarding; the relaunch passes through LaunchActivity, which is waited past
        // before checking that it routes to onboarding again.
        phone.launch();
        phone.until(() -> !(phone.top() instanceof LaunchActivity), Duration.ofSeconds(10));
        assertTrue(phone.screen(), phone.top() instanceof OnBoardActivity1);
    }
}
