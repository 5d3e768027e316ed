/*
 * Robolectric tests of start-up and sign-up against RestBackEnd. They cover the launcher, the
 * language choice, the number and SMS code screens, the four survey screens, and the routes that
 * skip or resume that flow. Most tests first seed SettingsManager, often prefCurrentActivity, to
 * pick where LaunchActivity sends the app; they then launch and wait with reach(), which polls up
 * to 30 s for a given screen on top. post() calls the back end's /v3 endpoints over HTTP directly,
 * putting it into a state such as a pending code or too many attempts before the app acts. Only
 * one test creates a broker, so tearDown stops it only when set.
 */
package com.rallanix.nanu.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Spinner;

import com.rallanix.nanu.R;
import com.rallanix.nanu.activities.LaunchActivity;
import com.rallanix.nanu.activities.MainActivity;
import com.rallanix.nanu.preferences.OldSettingsManager;
import com.rallanix.nanu.preferences.SettingsManager;
import com.rallanix.nanu.restservice.NetworkTask;
import com.rallanix.nanu.start.Broker;
import com.rallanix.nanu.start.Phone;
import com.rallanix.nanu.stubs.RestBackEnd;
import com.rallanix.nanu.utils.NanuService;
import com.rallanix.nanu.utils.mqtt.MqttService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Start and onboarding, against the REST back end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    /**
     * The 65 country code followed by the 91234567 typed on the number screen.
     */
    private static final String NUMBER = "6591234567";

    private RestBackEnd rest;
    private Broker broker;
    private Phone phone;

    @Before
    public void setUp() throws IOException {
        rest = RestBackEnd.start(0);
        phone = new Phone();
        rest.useFor(phone.app);
    }

    @After
    public void tearDown() {
        rest.stop();
        if (broker != null) {
            broker.stop();
        }
    }

    @Test
    public void newUserGoesFromLauncherThroughNumberSmsCodeAndSurveyToMainScreen() throws Exception {
        SettingsManager s = settings();
        s.putString(SettingsManager.MQTT_SERVER_FINAL, "tcp://127.0.0.1:1"); // no chat here: no broker on this machine
        s.commit();
        phone.launch();
        reach(OnBoardActivity1.class);
        ((Spinner) phone.find("spnLanguage")).setSelection(1);
        // Selecting index 1 of the language list is what moves on, and it stores "en" as the
        // locale.
        reach(OnBoardActivity2.class);
        assertEquals("en", settings().getString("locale", ""));

        // Typed without the country code; the back end must then hold a pending code for the full
        // NUMBER.
        phone.type("edtNumber", "91234567");
        phone.tap("cbxTerms");
        phone.tap("btnVerify");
        reach(OnBoardActivity3.class);
        assertNotNull(rest.pendingPin(NUMBER));

        // the code comes as an SMS, and SmsListener fills it in and sends it
        assertTrue(rest.deliverSms(phone.app, NUMBER));
        reach(UserInfoGender.class);
        // The code activates the account on both sides: at the back end and in prefActivated.
        assertTrue(rest.user(NUMBER).activated);
        assertTrue(settings().getBoolean("prefActivated", false));

        // Each survey tap maps to a profile value checked below: btn_man to Gender 1, lytBachelor
        // to Education 5, lytEmployed to Employment 0, and btnStartCalling with no birthday picked
        // to the year 18 years back.
        phone.tap("btn_man");
        reach(UserInfoEducation.class);
        phone.tap("lytBachelor");
        reach(UserInfoEmployment.class);
        phone.tap("lytEmployed");
        reach(UserInfoBirthday2.class);
        phone.tap("btnStartCalling");
        reach(MainActivity.class);

        // the main screen sends the survey answers to /v3/userProfile
        phone.until(() -> settings().getBoolean(SettingsManager.SETUP_IS_NEWUSERPROFILE_SUBMITTED, false), Duration.ofSeconds(30));
        Map<String, String> profile = rest.user(NUMBER).profile;
        assertEquals("1", profile.get("Gender"));
        assertEquals("5", profile.get("Education"));
        assertEquals("0", profile.get("Employment"));
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 18), profile.get("BirthYear"));
        assertEquals("65 (SG)", profile.get("CountryCode"));
        // and starts the services, which give the back end the push token that calls and pushes reach
        phone.until(() -> rest.user(NUMBER).deviceToken != null, Duration.ofSeconds(30));
        assertTrue(phone.services.containsKey(MqttService.class.getName()));
    }

    @Test
    public void wrongCodeShowsTheWrongCodeMessageAndKeepsTheUserOnTheCodeScreen() throws Exception {
        // Starts on the code screen, with the real pending code from the back end.
        String pin = atCodeScreen();
        typeWrongPin(pin);
        phone.settle();
        assertTrue(phone.top() instanceof OnBoardActivity3);
        assertFalse(settings().getBoolean("prefActivated", false));
        // A wrong code creates no user at the back end and leaves prefActivated false.
        assertNull(rest.user(NUMBER));

        // typing the right code then goes on
        typePin(pin);
        reach(UserInfoGender.class);
        assertTrue(rest.user(NUMBER).activated);
    }

    @Test
    public void aWrongCodeIsNotSentAgainWhenTheAppStartsAgain() throws Exception {
        String pin = atCodeScreen();
        typeWrongPin(pin);
        // All screens are closed, and the next launch returns to the code screen; 3 s later
        // reg_comp still has only the one wrong attempt, so the wrong code is not sent again.
        phone.closeScreens();

        phone.launch();
        reach(OnBoardActivity3.class);
        phone.run(Duration.ofSeconds(3));
        assertEquals(1, rest.requests("reg_comp").size());
    }

    @Test
    public void resendingTheCodeSendsANewSmsWithoutActivatingTheAccount() throws Exception {
        atCodeScreen();
        phone.tap("btnResend");
        phone.tap(phone.app.getString(R.string.verification_yes));
        // Two SMS: the one from atCodeScreen's reg_init and the resent one; the dialog has closed
        // as well.
        phone.until(() -> rest.sentSms().size() == 2 && phone.dialog() == null, Duration.ofSeconds(30));
        assertTrue(phone.top() instanceof OnBoardActivity3);
        assertFalse(settings().getBoolean("prefActivated", false));
        assertFalse(phone.find("btnResend").isEnabled());
    }

    @Test
    public void numberScreenAnswersEachRegistrationRefusal() throws Exception {
        SettingsManager s = settings();
        // Starts straight on the number screen; the terms box is ticked once, and each case then
        // types a number and taps verify.
        s.putInt("prefCurrentActivity", LaunchActivity.ONBOARD_2);
        s.commit();
        phone.launch();
        reach(OnBoardActivity2.class);
        phone.tap("cbxTerms");

        // 402: the back end takes no such number
        register("123");
        phone.until(() -> phone.app.getString(R.string.verification_failedincorrectnumber).equals(ShadowToast.getTextOfLatestToast()),
                Duration.ofSeconds(30));

        // 461: the number has had too many wrong codes
        post("reg_init", "{\"Username\":\"6591234568\"}");
        // Spends the number's whole allowance of wrong codes before the app registers it.
        for (int i = 0; i < RestBackEnd.MAX_WRONG_PINS; i++) {
            post("reg_comp", "{\"Username\":\"6591234568\",\"Pin\":\"x\",\"AccessCode\":\"" + NetworkTask.md5("x") + "\"}");
        }
        register("91234568");
        phone.until(() -> phone.app.getString(R.string.verification_failedmaximumwrongpin).equals(ShadowToast.getTextOfLatestToast()),
                Duration.ofSeconds(30));

        // 411: too many codes asked for the number
        for (int i = 0; i < RestBackEnd.MAX_PIN_REQUESTS; i++) {
            post("reg_init", "{\"Username\":\"6591234569\"}");
        }
        register("91234569");
        phone.until(() -> phone.dialog() != null
                && phone.texts(phone.dialog().getWindow().getDecorView()).contains(phone.app.getString(R.string.preventabuse)),
                Duration.ofSeconds(30));
        // After the abuse dialog the app stays on the number screen.
        assertTrue(phone.top() instanceof OnBoardActivity2);
    }

    @Test
    public void activatedUserSkipsOnboardingOnTheNextStart() throws Exception {
        broker = new Broker();
        rest.addUser(NUMBER, "123456", 15);
        // A registered, activated user whose profile is already sent, with prefCurrentActivity at
        // MAIN.
        SettingsManager s = phone.settings(broker.url());
        s.putString("prefPhoneNumber", NUMBER);
        s.putString("prefPassword", "123456");
        s.putBoolean("prefActivated", true);
        s.putBoolean(SettingsManager.SETUP_IS_NEWUSERPROFILE_SUBMITTED, true);
        s.putInt("prefCurrentActivity", LaunchActivity.MAIN);
        s.commit();

        // Every activity seen on top while waiting is recorded, so an onboarding screen that shows
        // only briefly is still caught.
        Set<Class<?>> seen = new HashSet<>();
        phone.launch();
        phone.until(() -> {
            if (phone.top() != null) {
                seen.add(phone.top().getClass());
            }
            return phone.top() instanceof MainActivity;
        }, Duration.ofSeconds(30));
        // on Android 7 and later through the permission screen, which goes on by itself when all is granted
        for (Class<?> c : seen) {
            assertFalse(c.getName(), c.getPackage().getName().endsWith(".authenticator"));
        }
        phone.until(() -> phone.services.containsKey(NanuService.class.getName()), Duration.ofSeconds(10));
    }

    @Test
    public void anUpdateCopiesTheCredentialsOfTheOlderAppsStoreAndGoesOnToTheSurvey() throws Exception {
        OldSettingsManager.getInstance().setMainContext(phone.app); // the older app's settings.dat
        OldSettingsManager.putString("prefPhoneNumber", NUMBER);
        OldSettingsManager.putString("prefPassword", "123456");
        OldSettingsManager.putString("prefCountryISO", "SG");
        phone.run(Duration.ofSeconds(4)); // the store writes settings.dat 3 s after a change

        phone.launch();
        // The copied credentials take the user straight to the survey's first screen.
        phone.until(() -> phone.top() instanceof UserInfoGender, Duration.ofSeconds(30));
        assertEquals(NUMBER, settings().getString("prefPhoneNumber", ""));
        assertEquals("123456", settings().getString("prefPassword", ""));
        // Afterwards the older store's number is empty.
        assertEquals("", OldSettingsManager.getString("prefPhoneNumber", ""));
    }

    @Test
    public void grantedPermissionsAreRecordedUnderTheirKeysAndTheInstallIsTracked() throws Exception {
        // Both permissions start denied, so the screens ask for them.
        shadowOf(phone.app).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS);
        phone.launch();
        reach(OnBoardActivity1.class);
        phone.tap("btnAllow");
        // Answers the request that btnAllow raised, granting all of it.
        grantLastRequest();
        // the first screen goes on to the language list and reports the install with its device id
        phone.until(() -> rest.requests("track_install").size() == 1, Duration.ofSeconds(30));
        String deviceId = settings().getString("deviceId", "");
        assertFalse(deviceId.isEmpty());
        // The install is reported with the md5 of the stored device id, not the id itself.
        assertEquals(NetworkTask.md5(deviceId), rest.requests("track_install").get(0).getString("DeviceId"));
        assertTrue(phone.find("spnLanguage").isShown());

        ((Spinner) phone.find("spnLanguage")).setSelection(1);
        reach(OnBoardActivity2.class);
        grantLastRequest();
        assertTrue(settings().getBoolean(SettingsManager.PERMISSION_REQUEST_READ_SMS, false));
        // Checked with contains() on the NanuPref4 file, since a getBoolean with a false default
        // could not tell an absent key from one saved as false.
        assertFalse(phone.app.getSharedPreferences("NanuPref4", 0).contains(SettingsManager.PERMISSION_REQUEST_RECORD_AUDIO));
    }

    /** A user whose number the back end has taken starts the app again: the code screen shows. */
    private String atCodeScreen() throws Exception {
        // Posts reg_init directly so the back end holds a code for NUMBER, then stores what the
        // number screen would have saved, with prefCurrentActivity set so the launch opens the
        // code screen.
        post("reg_init", "{\"Username\":\"" + NUMBER + "\"}");
        SettingsManager s = settings();
        s.putString("prefRegPhoneNumber", NUMBER);
        s.putString("prefCountry", "Singapore");
        s.putString("prefCountryISO", "SG");
        s.putString("prefCountryCode", "65");
        s.putInt("prefCurrentActivity", LaunchActivity.ONBOARD_3);
        s.commit();
        phone.launch();
        reach(OnBoardActivity3.class);
        return rest.pendingPin(NUMBER);
    }

    private void typePin(String pin) {
        // One character per box, edtPin1 to edtPin6, so the pin must have at least six characters.
        for (int i = 0; i < 6; i++) {
            phone.type("edtPin" + (i + 1), pin.substring(i, i + 1));
        }
        phone.tap("btnVerifyPin");
    }

    /** Types a code that differs from the pin in its first digit, and waits for the wrong-code message. */
    private void typeWrongPin(String pin) {
        // Only the first digit changes: "123456" becomes "223456", and any pin not starting with 1
        // gets a 1 in front of its other five digits, such as "654321" to "154321".
        typePin(pin.startsWith("1") ? "2" + pin.substring(1) : "1" + pin.substring(1));
        phone.until(() -> phone.app.getString(R.string.verification_failedincorrectpin).equals(ShadowToast.getTextOfLatestToast()),
                Duration.ofSeconds(30));
    }

    private void register(String number) {
        phone.type("edtNumber", number);
        // The toast record is cleared before the tap, so a toast left from an earlier case cannot
        // satisfy the next wait.
        ShadowToast.reset();
        phone.tap("btnVerify");
    }

    /** The system's answer to the last permission request: all granted. */
    private void grantLastRequest() {
        Activity a = phone.top();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        // Grants in the shadow application first, so later permission checks agree with the
        // result, then hands the activity PERMISSION_GRANTED for each requested permission.
        shadowOf(phone.app).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        phone.settle();
    }

    private SettingsManager settings() {
        return new SettingsManager(phone.app);
    }

    private void reach(Class<? extends Activity> screen) {
        phone.until(() -> screen.isInstance(phone.top()), Duration.ofSeconds(30));
    }

    private void post(String endpoint, String json) throws IOException {
        // setDoOutput(true) with a written body makes this a POST; reading the response sends it
        // and throws IOException on an error status, which fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(rest.getBaseUrl() + "/v3/" + endpoint).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        c.getInputStream().readAllBytes();
        c.disconnect();
    }
}
