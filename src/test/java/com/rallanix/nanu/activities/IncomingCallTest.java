package com.rallanix.nanu.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.ToneGenerator;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.rallanix.nanu.R;
import com.rallanix.nanu.preferences.SettingsManager;
import com.rallanix.nanu.start.Broker;
import com.rallanix.nanu.start.Phone;
import com.rallanix.nanu.stubs.RestBackEnd;
import com.rallanix.nanu.utils.NanuService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SipServerStandIn;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;
import java.util.List;

/** Incoming calls: ringing, answering, declining, missed calls, and a regular call during an app call. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    private static final String USER = "6581234567", CALLER = "6598765432";
    private static final Duration WAIT = Duration.ofSeconds(10);
    private Phone phone;
    private RestBackEnd rest;
    private Broker broker;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        rest = RestBackEnd.start(0);
        rest.addUser(USER, "4321", 100);
        rest.useFor(phone.app);
        broker = new Broker();
        SettingsManager s = phone.settings(broker.url());
        s.putString("prefPhoneNumber", USER);
        s.putString("prefPassword", "4321");
        s.putInt("prefCurrentActivity", LaunchActivity.MAIN);
        s.commit();
        phone.app.startService(new Intent(phone.app, NanuService.class)); // as LaunchActivity does
        phone.settle();
    }

    @After
    public void tearDown() {
        phone.closeScreens();
        for (Service s : phone.services.values()) s.onDestroy(); // the restart NanuService asks for is not run
        SipServerStandIn.reset();
        rest.stop();
        broker.stop();
    }

    /**
     * A push without text wakes the app ("Sip Event"/"WAKE UP STATE", as NanuGcmListenerService
     * sends it); NanuService registers; then the caller rings. Returns the call id.
     */
    private int ring() {
        Intent wake = new Intent("Sip Event").putExtra("Sip Type", "WAKE UP STATE");
        LocalBroadcastManager.getInstance(phone.app).sendBroadcast(wake);
        phone.settle();
        assertTrue(SipServerStandIn.awaitIdle(5000));
        assertTrue("registered after the wake-up", SipServerStandIn.isRegistered());
        int id = SipServerStandIn.ring(CALLER);
        assertTrue(SipServerStandIn.awaitIdle(5000));
        phone.until(() -> phone.top() instanceof CallActivityNew, WAIT);
        return id;
    }

    private boolean state(int id, String state) {
        SipServerStandIn.awaitIdle(1000);
        return state.equals(SipServerStandIn.state(id));
    }

    private void answered(int id) {
        phone.tap("lytAnswerIncomingCall");
        phone.until(() -> state(id, "CONFIRMED"), WAIT);
    }

    @Test
    public void ringOpensIncomingCallScreenAndAnsweringConnects() {
        int id = ring();
        assertEquals("INCOMING", phone.top().getIntent().getStringExtra("TYPE"));
        List<String> texts = phone.texts(phone.top().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(CALLER) && texts.contains(phone.app.getString(R.string.incoming_call)));
        phone.until(() -> state(id, "EARLY"), WAIT); // the caller hears it ring (180)

        answered(id);
        phone.until(() -> phone.screen().contains("00:01"), WAIT); // the call timer runs
    }

    @Test
    public void declinedRingEndsWithoutConnecting() {
        int id = ring();
        phone.tap("lytEndIncomingCall");
        phone.until(() -> state(id, "DISCONNCTD"), WAIT);
        assertEquals(603, SipServerStandIn.lastCode(id));
        phone.until(() -> !(phone.top() instanceof CallActivityNew), WAIT);
    }

    @Test
    public void unansweredRingLeavesMissedCallNotificationThatOpensRecents() throws Exception {
        rest.addUser(CALLER, "1234", 0).lastSeen = System.currentTimeMillis(); // an online app user calls
        int id = ring();
        phone.run(Duration.ofSeconds(22)); // past the call screen's check that the other side is online
        assertNull(phone.screen(), phone.dialog()); // no "you have no credits" for a ring
        SipServerStandIn.hangup(id); // the caller gives up
        phone.until(() -> !(phone.top() instanceof CallActivityNew), WAIT);

        Notification missed = shadowOf(phone.app.getSystemService(NotificationManager.class)).getNotification(2);
        assertEquals("1 " + phone.app.getString(R.string.notification_missedcall), shadowOf(missed).getContentText());
        missed.contentIntent.send(); // the user taps it
        phone.until(() -> phone.top() instanceof MainActivity, WAIT);
        List<String> texts = phone.texts(phone.top().getWindow().getDecorView());
        assertTrue(phone.screen(), texts.contains(CALLER) && texts.contains(phone.app.getString(R.string.missed_call)));
    }

    /**
     * A regular call ringing in plays an alert and leaves the app call up; answering it ends the app
     * call and closes the call screen, whose timer stops with it.
     */
    @Test
    public void regularCallAnsweredDuringAppCallHangsItUp() {
        int id = ring();
        answered(id);

        ShadowTelephonyManager gsm = shadowOf(phone.top().getSystemService(TelephonyManager.class));
        gsm.setCallState(TelephonyManager.CALL_STATE_RINGING, "6590000000");
        phone.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        phone.settle();
        assertEquals(ToneGenerator.TONE_CDMA_PIP, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertTrue(state(id, "CONFIRMED"));

        gsm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "6590000000");
        phone.until(() -> state(id, "DISCONNCTD"), WAIT);
        phone.until(() -> !(phone.top() instanceof CallActivityNew), WAIT);
        phone.run(Duration.ofSeconds(3)); // a timer tick left behind would fail on the closed screen
    }
}
