/*
 * Tests push handling in NanuService and the background receivers. A user is set up, NanuService
 * starts and posts a device token to RestBackEnd, and GoogleCloudMessaging.deliver then hands the
 * app a bundle with an optional title and msg under that token. Checks cover the notification,
 * notices stored in recents as event type 104, the -nosave- marker, a text-free push that leads to
 * SIP registration, credit refresh and localized texts, service restarts, and the install referrer
 * reported after onboarding. setUp resets NanuService's statics, and tearDown closes screens,
 * stops the service and resets SipServerStandIn before stopping the stubs.
 */
package com.rallanix.nanu.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.rallanix.nanu.activities.LaunchActivity;
import com.rallanix.nanu.activities.MainActivity;
import com.rallanix.nanu.authenticator.OnBoardActivity1;
import com.rallanix.nanu.database.RecentsSQLiteHelper;
import com.rallanix.nanu.models.Recents2;
import com.rallanix.nanu.preferences.SettingsManager;
import com.rallanix.nanu.start.Broker;
import com.rallanix.nanu.start.Phone;
import com.rallanix.nanu.stubs.RestBackEnd;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SipServerStandIn;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Push messages (token, notices, wake-up, credits) and the background receivers (restart, install referrer). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String USER = "6581234567";
    /**
     * One timeout shared by every wait on work the app finishes later.
     */
    private static final Duration WAIT = Duration.ofSeconds(10);
    private Phone phone;
    private RestBackEnd rest;
    private Broker broker;

    @Before
    public void setUp() throws Exception {
        // A new phone is a new process: NanuService keeps its state in statics.
        NanuService.currentSipRegistrationTime = 0;
        NanuService.currentCall = null;
        NanuService.allowGCMRegistration = true;
        phone = new Phone();
        rest = RestBackEnd.start(0);
        rest.addUser(USER, "4321", 100);
        rest.useFor(phone.app);
        broker = new Broker();
        // Only the broker's address is seeded here; the user is not yet set up, so each test that
        // needs a token calls registered() first.
        phone.settings(broker.url()).commit();
    }

    @After
    public void tearDown() {
        phone.closeScreens();
        phone.app.stopService(new Intent(phone.app, NanuService.class));
        phone.settle();
        SipServerStandIn.reset();
        rest.stop();
        broker.stop();
    }

    /** An activated user; NanuService starts (as LaunchActivity starts it) and registers for push. Returns the token the back end got. */
    private String registered() {
        SettingsManager settings = new SettingsManager(phone.app);
        settings.putString("prefPhoneNumber", USER);
        settings.putString("prefPassword", "4321");
        settings.putInt("prefCurrentActivity", LaunchActivity.MAIN);
        settings.commit();
        // The token appears only after the service has registered for push and reported it to the
        // back end, hence the wait on deviceToken.
        phone.app.startService(new Intent(phone.app, NanuService.class));
        phone.until(() -> rest.user(USER).deviceToken != null, WAIT);
        return rest.user(USER).deviceToken;
    }

    /** The back end sends a push to the token. */
    private void push(String token, String title, String msg) {
        Bundle data = new Bundle();
        if (title != null) data.putString("title", title);
        if (msg != null) data.putString("msg", msg);
        // deliver must return true, showing the token matches one the app registered; settle then
        // runs the handler before any check.
        assertTrue("the token is the app's", GoogleCloudMessaging.deliver(phone.app, token, data));
        phone.settle();
    }

    private Notification notice() {
        // Notifications are read by id 1, so each push is expected to replace the previous notice
        // under that id.
        return shadowOf(phone.app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    private List<String> savedNotices() {
        List<String> out = new ArrayList<>();
        for (Recents2 r : new RecentsSQLiteHelper(phone.app).getAllRecents(100)) {
            // Stored notices are the rows of event type 104, whose text is the title, a newline
            // and the message, for example "nanu news\nfree calls this weekend".
            if (r.getEvent_type() == 104) out.add(r.getNotification_message());
        }
        return out;
    }

    @Test
    public void textPushShowsNotificationThatOpensTheMessageOnTheMainScreen() throws Exception {
        String token = registered();
        push(token, "nanu news", "free calls this weekend");

        Notification n = notice();
        assertEquals("nanu news", shadowOf(n).getContentTitle().toString());
        assertEquals("free calls this weekend", shadowOf(n).getContentText().toString());
        phone.until(() -> savedNotices().contains("nanu news\nfree calls this weekend"), WAIT);

        // Sending the content intent acts as the tap; the main screen should open and show title
        // and message in a dialog.
        n.contentIntent.send(); // the user taps it
        phone.until(() -> phone.top() instanceof MainActivity && phone.dialog() != null, WAIT);
        List<String> dialog = phone.texts(phone.dialog().getWindow().getDecorView());
        assertTrue(phone.screen(), dialog.contains("nanu news") && dialog.contains("free calls this weekend"));
    }

    @Test
    public void noSavePushIsShownButNotStored() throws Exception {
        String token = registered();
        // The marker is cut from the shown text, leaving the trailing space, and the notice is not
        // stored; the second push is stored, so exactly one saved notice shows the first was
        // skipped.
        push(token, "nanu", "your call was short -nosave-");
        assertEquals("your call was short ", shadowOf(notice()).getContentText().toString());
        notice().contentIntent.send(); // tapped: the main screen's dialog shows it without the marker too
        phone.until(() -> phone.top() instanceof MainActivity && phone.dialog() != null, WAIT);
        assertTrue(phone.screen(), phone.texts(phone.dialog().getWindow().getDecorView()).contains("your call was short"));

        push(token, "nanu", "saved one"); // stored after the first would have been
        phone.until(() -> savedNotices().contains("nanu\nsaved one"), WAIT);
        assertEquals(1, savedNotices().size());
    }

    @Test
    public void pushWithoutTextRegistersForCallsAgain() {
        String token = registered();
        // Nothing is registered at start; a push with neither title nor message is expected to
        // bring about registration.
        assertFalse(SipServerStandIn.isRegistered());
        push(token, null, null);
        // awaitIdle lets pending SIP work finish before isRegistered is read.
        phone.until(() -> SipServerStandIn.awaitIdle(1000) && SipServerStandIn.isRegistered(), WAIT);
    }

    /** Without the server setting the app registers at its fixed address, where no server answers (408). */
    @Test
    public void aRegistrarOtherThanTheConfiguredServerDoesNotAnswer() {
        String token = registered();
        // With prefSipServers removed, prefDnsTracker above zero shows a registration attempt was
        // counted, while registration itself must not succeed.
        new SettingsManager(phone.app).getEditor().remove("prefSipServers").commit();
        push(token, null, null);
        phone.until(() -> SipServerStandIn.awaitIdle(1000) && new SettingsManager(phone.app).getInt("prefDnsTracker", 0) > 0, WAIT);
        assertFalse(SipServerStandIn.isRegistered());
    }

    /** Slips mended: Italian users got the Indonesian text; a push with no title crashed; English got another text for "no v2 yet". */
    @Test
    public void creditPushRefreshesCreditsAndTextsFollowTheLanguage() {
        String token = registered();
        SettingsManager settings = new SettingsManager(phone.app);
        // Under Italian the credit message must be shown in the Italian text, and the back end's
        // new balance of 105 must be fetched into prefCredits.
        settings.putString(SettingsManager.LOCALE, "it");
        settings.commit();
        rest.setCredits(USER, 105);
        push(token, "nanu", "congratulations! you earned 5 nanu-out credit(s). happy calling.");
        assertEquals("congratulazioni! hai guadagnato 5 crediti nanu-out. buone chiamate.", shadowOf(notice()).getContentText().toString());
        phone.until(() -> "105".equals(new SettingsManager(phone.app).getString("prefCredits", "")), WAIT);

        settings = new SettingsManager(phone.app);
        settings.putString(SettingsManager.LOCALE, "en");
        settings.commit();
        // A push with no title must still be shown, and under English the message is expected
        // lowercased, with a period after it before any further text.
        push(token, null, "The person you have sent a message to does not have nanu v2 yet");
        assertTrue(String.valueOf(shadowOf(notice()).getContentText()),
                String.valueOf(shadowOf(notice()).getContentText()).startsWith("the person you have sent a message to does not have nanu v2 yet."));
    }

    @Test
    public void welcomePushBreaksItsLines() {
        String token = registered();
        // The welcome message is replaced by a longer text whose end has blank lines between its
        // sentences.
        push(token, "nanu", "thank you for downloading nanu, please enjoy 20 nanu-out credits every day.");
        assertTrue(String.valueOf(shadowOf(notice()).getContentText()),
                String.valueOf(shadowOf(notice()).getContentText()).endsWith("world. \n\n nanu to nanu calls are always free and unlimited."));
    }

    @Test
    public void stoppedServiceComesBackAndTaskRemovalStartsItAfresh() {
        registered();
        // phone.services holds the running instance per class name, so a different object after
        // the stop shows the service was started again.
        NanuService first = (NanuService) phone.services.get(NanuService.class.getName());

        phone.app.stopService(new Intent(phone.app, NanuService.class)); // killed
        phone.settle();
        NanuService second = (NanuService) phone.services.get(NanuService.class.getName());
        assertNotSame(first, second);
        assertTrue(second != null && NanuService.getContext() == second);

        // onTaskRemoved is called directly; a third instance that getContext returns shows the
        // service was started afresh.
        second.onTaskRemoved(new Intent()); // the app is swiped away
        phone.settle();
        NanuService third = (NanuService) phone.services.get(NanuService.class.getName());
        assertTrue(third != null && third != second && NanuService.getContext() == third);
    }

    @Test
    public void installReferrerIsReportedAsTrackedInstall() throws Exception {
        // The referrer extra is URL encoded; once decoded it holds utm_source and clickid, which
        // the app is expected to report after the phone-state permission is granted.
        phone.app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dpartner7%26clickid%3Dc-123"));
        phone.settle();

        // The permission is denied at first so onboarding asks for it; granting it and calling
        // onRequestPermissionsResult with the last request code acts as the person's answer.
        shadowOf(phone.app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        phone.launch();
        phone.until(() -> phone.top() instanceof OnBoardActivity1, WAIT);
        phone.tap("btnAllow");
        // the person allows it in the system's permission dialog
        shadowOf(phone.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Activity onBoard = phone.top();
        onBoard.onRequestPermissionsResult(shadowOf(onBoard).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});

        // The partner and click id from the referrer must reach track_install unchanged.
        phone.until(() -> !rest.requests("track_install").isEmpty(), WAIT);
        JSONObject install = rest.requests("track_install").get(0);
        assertEquals("partner7", install.getString("PartnerId"));
        assertEquals("c-123", install.getString("ClickId"));
    }
}
