/*
 * Robolectric tests of outgoing calls placed from the main screen's dial pad. RestBackEnd serves
 * the accounts, and SipServerStandIn plays the SIP side through static methods that report the
 * last call id and each call's state, remote URI, DTMF digits, audio route and final code. dial()
 * launches the app, opens the pad and enters the number by key taps or by typing. It returns the
 * call screen once a new call has reached that server. Tests then answer or end the call and check
 * the screen, the audio manager, the recents database, the REST requests and the settings.
 */
package com.rallanix.nanu.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.rallanix.nanu.R;
import com.rallanix.nanu.database.RecentsSQLiteHelper;
import com.rallanix.nanu.models.Recents2;
import com.rallanix.nanu.preferences.SettingsManager;
import com.rallanix.nanu.start.Broker;
import com.rallanix.nanu.start.Phone;
import com.rallanix.nanu.stubs.RestBackEnd;
import com.rallanix.nanu.utils.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SipServerStandIn;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Outgoing calls: the dial pad, the number lookup, the SIP call, in-call controls, credit. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {
    /**
     * ME and FRIEND are both REST users; LANDLINE is neither, so calls to it take the paid path
     * that needs credit.
     */
    private static final String ME = "6591110001", FRIEND = "6591110002", LANDLINE = "60312345678";

    private Phone phone;
    private RestBackEnd rest;
    private Broker broker;
    /**
     * Kept from setUp so tests can change the credit and later read the stored rate.
     */
    private SettingsManager settings;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        rest = RestBackEnd.start(0);
        rest.addUser(ME, "123456", 0);
        rest.addUser(FRIEND, "654321", 0);
        rest.useFor(phone.app);
        broker = new Broker();
        settings = phone.registeredUser(ME, "123456", broker.url());
        settings.commit();
    }

    @After
    public void tearDown() {
        for (Service s : phone.services.values()) s.onDestroy(); // the restart NanuService asks for is not run
        SipServerStandIn.reset();
        rest.stop();
        broker.stop();
    }

    /** Opens the app, the dial pad from the main screen, enters the number and taps call. */
    private CallActivityNew dial(String number, boolean onKeys) {
        phone.launch();
        phone.until(() -> phone.top() instanceof MainActivity, Duration.ofSeconds(10));
        phone.tap("fabDialPad");
        if (onKeys) {
            for (char c : number.toCharArray()) phone.tap(String.valueOf(c));
        } else {
            phone.type("edtDialPadNumber", number);
        }
        // Read before the call tap, so the wait needs a call id newer than any before it; the call
        // screen opening is not enough on its own.
        int before = SipServerStandIn.lastCallId();
        phone.tap("crcBtnDialPadCall");
        phone.until(() -> phone.top() instanceof CallActivityNew && SipServerStandIn.lastCallId() > before, Duration.ofSeconds(10));
        return (CallActivityNew) phone.top();
    }

    private static String text(CallActivityNew screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * State names are the server's own, spelled as it reports them, such as "EARLY" and
     * "DISCONNCTD".
     */
    private static boolean in(int callId, String state) {
        return state.equals(SipServerStandIn.state(callId));
    }

    @Test
    public void callsAnAppUserWhoAnswersMutesSendsADigitHangsUpAndKeepsTheCall() throws Exception {
        // Without auto-answer the call stays in EARLY until the test calls answer(id).
        SipServerStandIn.setAutoAnswer(false);
        // Eight digits with no country code reach FRIEND, 6591110002, so the app adds 65 in front.
        CallActivityNew screen = dial("91110002", true);
        int id = SipServerStandIn.lastCallId();
        phone.until(() -> in(id, "EARLY"), Duration.ofSeconds(5));
        assertTrue(SipServerStandIn.remoteUri(id), SipServerStandIn.remoteUri(id).startsWith("<sip:" + FRIEND + "@127.0.0.1"));
        assertEquals("Calling…", text(screen, R.id.txtCallState));

        SipServerStandIn.answer(id);
        // Waiting for 00:02 gives two answered seconds, which the recents check below relies on.
        phone.until(() -> "00:02".equals(text(screen, R.id.txtCallTimer)), Duration.ofSeconds(10));

        phone.tap("imgOutgoingCallMute");
        assertTrue(phone.app.getSystemService(AudioManager.class).isMicrophoneMute());
        phone.tap("imgOutgoingCallVolume");
        assertEquals("PJMEDIA_AUD_DEV_ROUTE_LOUDSPEAKER", SipServerStandIn.outputRoute());
        // The in-call pad sends its keys as DTMF; back closes the pad before hanging up.
        phone.tap("imgOutgoingCallDialPad");
        phone.tap("5");
        assertEquals("5", SipServerStandIn.dtmf(id));
        phone.back();

        phone.tap("lytEndOutgoingCall");
        // Both must hold: the screen has gone and the server has seen the call end.
        phone.until(() -> !(phone.top() instanceof CallActivityNew) && in(id, "DISCONNCTD"), Duration.ofSeconds(15));

        RecentsSQLiteHelper recents = new RecentsSQLiteHelper(phone.app);
        phone.until(() -> !recents.getAllRecents(10).isEmpty(), Duration.ofSeconds(5));
        Recents2 call = recents.getAllRecents(10).get(0);
        assertEquals(FRIEND, call.getContact_number());
        assertEquals(202, call.getCall_type());
        // At least 2, because the timer showed 00:02 before the hang-up.
        assertTrue("duration " + call.getCall_duration(), call.getCall_duration() >= 2);

        // After the call the app reports it to the connectionStat endpoint with the recipient, the
        // direction and a non-empty call dump.
        phone.until(() -> !rest.requests("connectionStat").isEmpty(), Duration.ofSeconds(5));
        JSONObject stat = rest.requests("connectionStat").get(0);
        assertEquals(FRIEND, stat.getString("Recipient"));
        assertEquals("Outgoing", stat.getString("CallType"));
        assertFalse(stat.getString("CallDump").isEmpty());
    }

    @Test
    public void aBluetoothDeviceConnectingAfterTheCallLeavesTheAudioModeNormal() {
        SipServerStandIn.setAutoAnswer(false);
        dial("91110002", true);
        int id = SipServerStandIn.lastCallId();
        phone.until(() -> in(id, "EARLY"), Duration.ofSeconds(5));
        phone.tap("lytEndOutgoingCall");
        phone.until(() -> !(phone.top() instanceof CallActivityNew) && in(id, "DISCONNCTD"), Duration.ofSeconds(15));

        AudioManager audio = phone.app.getSystemService(AudioManager.class);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        phone.app.sendBroadcast(new Intent("android.bluetooth.device.action.ACL_CONNECTED"));
        // settle() lets any receiver for the broadcast run before the mode is read again.
        phone.settle();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void aNumberThatIsNoAppUserIsCalledPaidAtTheServersRateOnceTheCallerHasCredit() {
        // Credit is set on both sides: 7 at the server and "7" in the app's settings.
        rest.setCredits(ME, 7);
        settings.putString("prefCredits", "7");
        settings.commit();
        SipServerStandIn.setAutoAnswer(false);
        CallActivityNew screen = dial("+" + LANDLINE, false);
        phone.until(() -> phone.dialog() != null, Duration.ofSeconds(5));
        // 7 credits at the server's rate of 2 a minute for Malaysia
        assertTrue(phone.screen(), phone.texts(phone.dialog().getWindow().getDecorView())
                .contains("This number is not on nanu yet. We will connect you to the phone number with your credits."
                        + System.lineSeparator() + System.lineSeparator() + "Your 7 credits give you 3 minutes to this number."));
        // The rate the server quoted is saved as a string.
        assertEquals("2", settings.getString("prefCurrentCallRate", ""));

        int id = SipServerStandIn.lastCallId();
        // A number that belongs to no user keeps its '+' in the SIP URI.
        assertTrue(SipServerStandIn.remoteUri(id).startsWith("<sip:+" + LANDLINE + "@127.0.0.1"));
        phone.until(() -> in(id, "EARLY"), Duration.ofSeconds(5));
        SipServerStandIn.answer(id);
        phone.until(() -> "00:01".equals(text(screen, R.id.txtCallTimer)), Duration.ofSeconds(5));
        assertEquals(null, phone.dialog());
    }

    /** The server refuses the paid call (402) while the app shows its no-credit dialog, which then ends the screen. */
    @Test
    public void withNoCreditThePaidCallIsRefusedAndEndsWithTheScreen() {
        // The stored credit "0" makes the app show the no-credit dialog while the call still goes
        // out to the server.
        settings.putString("prefCredits", "0");
        settings.commit();
        dial("+" + LANDLINE, false);
        phone.until(() -> phone.dialog() != null, Duration.ofSeconds(5));
        assertTrue(phone.screen(), phone.texts(phone.dialog().getWindow().getDecorView()).contains(
                "This number is not on nanu and you have no credits left. Invite your friend to nanu to call for free."));
        int id = SipServerStandIn.lastCallId();
        phone.until(() -> in(id, "DISCONNCTD"), Duration.ofSeconds(5));
        assertEquals(402, SipServerStandIn.lastCode(id));
        phone.settle();
        assertTrue(phone.screen(), phone.top() instanceof CallActivityNew && phone.dialog() != null);
        phone.until(() -> !(phone.top() instanceof CallActivityNew), Duration.ofSeconds(35));
    }

    @Test
    public void aNumberTypedWithPlusAndSpacesCallsItsDigits() {
        SipServerStandIn.setAutoAnswer(false);
        // Typed with '+' and spaces, the number still resolves to FRIEND and is called by its bare
        // digits, unlike the landline's '+' form.
        dial("+65 9111 0002", false);
        int id = SipServerStandIn.lastCallId();
        assertTrue(SipServerStandIn.remoteUri(id), SipServerStandIn.remoteUri(id).startsWith("<sip:" + FRIEND + "@127.0.0.1"));
    }

    @Test
    public void theCreditIsFetchedAndKept() {
        phone.launch();
        // The push token reaches the back end after launch; the push is then addressed to that
        // token.
        phone.until(() -> rest.user(ME).deviceToken != null, Duration.ofSeconds(10));
        rest.setCredits(ME, 12);
        Bundle push = new Bundle();
        push.putString("title", "nanu");
        // The message speaks of 5 credits, but the value stored is the server's 12, so the app
        // fetches the credit rather than reading it from the push.
        push.putString("msg", "congratulations! you earned 5 nanu-out credit(s). happy calling.");
        assertTrue(GoogleCloudMessaging.deliver(phone.app, rest.user(ME).deviceToken, push));
        phone.until(() -> "12".equals(settings.getString("prefCredits", "")), Duration.ofSeconds(5));
    }

    @Test
    public void theCreditBuysWholeMinutesAtTheRate() {
        // getAdjustedCredit(credit, rate) gives whole minutes: 7 at 2 a minute is 3, 1 at 2 is 0,
        // an empty credit is 0, and a rate of 0 returns the credit unchanged.
        assertEquals("3", Utils.getAdjustedCredit("7", "2"));
        assertEquals("0", Utils.getAdjustedCredit("1", "2"));
        assertEquals("0", Utils.getAdjustedCredit("", "2"));
        assertEquals("7", Utils.getAdjustedCredit("7", "0"));
    }
}
