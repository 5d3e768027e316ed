/*
 * Runs as a sticky background service whose static state (current SIP call and account,
 * registration and reconnect flags) is shared by the call screen, receivers and SipManager.
 * onCreate initialises SipManager, listens for local "Sip Event" broadcasts and starts
 * MqttService, then connects MQTT and registers the push token on a worker thread. The static
 * methods place, answer and hang up calls, re-register and re-INVITE after a lost connection, and
 * watch received bytes for a dead line. They also send credit, install and event requests through
 * NetworkService. Most of them take their own Context, so they work while the service is not
 * started.
 */
package com.rallanix.nanu.utils;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.rallanix.nanu.R;
import com.rallanix.nanu.activities.CallActivityNew;
import com.rallanix.nanu.interfaces.OnRequestCompletedListener;
import com.rallanix.nanu.interfaces.OnSipRegistrationCompletedListener;
import com.rallanix.nanu.preferences.SettingsManager;
import com.rallanix.nanu.restservice.NetworkService;
import com.rallanix.nanu.restservice.NetworkTask;
import com.rallanix.nanu.utils.mqtt.MqttService;
import com.rallanix.nanu.utils.mqtt.NanuMqtt;
import com.rallanix.nanu.utils.sip.SipAccount;
import com.rallanix.nanu.utils.sip.SipCall;
import com.rallanix.nanu.utils.sip.SipEventReceiver;

import java.util.HashMap;

import org.json.JSONObject;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.pjsua_call_flag;

/**
 * The background service. Its static members hold the SIP call state and do the call control,
 * the SIP (re-)registration after a push wake-up, the credit lookup, install tracking and the
 * device token registration, for screens and receivers that may run while it is not started.
 */
public class NanuService extends Service {

    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * connectCall sets this before dialing and clears it only if makeCall fails while it still
     * points at that call; deleteCurrentAccount moves an active call to endingCall.
     */
    public static SipCall currentCall;
    public static SipAccount currentAccount;
    public static int transportID = -1;
    /**
     * Set by sipRegistration to the wall-clock time a registration attempt started.
     */
    public static long currentSipRegistrationTime = 0L;
    public static boolean allowGCMRegistration = true;
    /**
     * checkNetworkDump raises allowReregister when a check sees no new bytes. isReregisterRunning
     * keeps checkCallReinvite from starting a second re-registration. resetConnectionTriggers
     * clears all three flags.
     */
    public static boolean allowReregister = false;
    public static boolean allowReinvite = false;
    public static boolean isReregisterRunning = false;

    /**
     * Set in onCreate and cleared in onDestroy, so getContext returns null whenever no service
     * instance is alive; CallStateListener falls back to it.
     */
    private static Context context;
    private static NetworkTask creditsTask;
    /**
     * checkNetworkDump works only while allowCallDump is true; hangupCall clears it through
     * stopCheckNetworkDump and resetConnectionTriggers sets it again. The -1 start value means no
     * reading yet: readings equal to TrafficStats.UNSUPPORTED (-1) return early, so the first real
     * reading never matches.
     */
    private static boolean allowCallDump = true;
    private static long lastCallDumpRxBytes = -1L;
    /** A call its closing screen left up: hung up, and let go once its end is reported. */
    private static SipCall endingCall;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private SipEventReceiver mSipEventReceiver;

    public static Context getContext() {
        return context;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it kills it.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first, so getContext serves the rest of onCreate and CallStateListener for as
        // long as the service lives.
        context = this;

        SipManager.getInstance().init(this);

        // A push without text broadcasts a wake-up: register again so the incoming call can arrive.
        mSipEventReceiver = new SipEventReceiver() {
            @Override
            public void onRegWakeup() {
                SettingsManager settingsManager = new SettingsManager(NanuService.this);
                // Uses the stored credentials (empty strings when none are stored) and passes no
                // listener, so the outcome is not reported back here.
                SipManager.sipGCMRegister(NanuService.this, settingsManager.getString("prefPhoneNumber", ""),
                        settingsManager.getString("prefPassword", ""), true, null);
            }

            @Override
            public void onCallState(String callState, int callID) {
                // Every call-state event checks the waiting call. Once it is no longer active, its
                // end has been reported and its native object is freed; later events find
                // endingCall null and do nothing.
                if (endingCall != null && !endingCall.isActive()) {
                    endingCall.deleteOwnCall();
                    endingCall = null;
                }
            }
        };
        // The action string must match the local broadcasts that SipEventReceiver handles.
        LocalBroadcastManager.getInstance(this).registerReceiver(mSipEventReceiver, new IntentFilter("Sip Event"));

        try {
            // startService throws IllegalStateException when the platform forbids starting a
            // service from the background; the failure is only logged.
            startService(new Intent(this, MqttService.class));
        } catch (Exception err) {
            err.printStackTrace();
        }

        // Kept off the main thread because the MQTT connect waits and GCM registration blocks. The
        // token is registered even when the connect failed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    NanuMqtt.connectSync(NanuService.this);
                } catch (Exception err) {
                    err.printStackTrace();
                }
                registerDeviceToken(NanuService.this);
            }
        }, "NanuServiceStart").start();
    }

    @Override
    public void onDestroy() {
        try {
            // A failure here must not stop the rest of the teardown.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mSipEventReceiver);
        } catch (Exception err) {
            err.printStackTrace();
        }
        // Cleared so that callers of getContext stop using a destroyed service.
        context = null;
        // Brought back when it is gone (RestartNanuServiceReceiver starts it unless a call runs)
        sendBroadcast(new Intent(this, RestartNanuServiceReceiver.class));
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The app's task was swiped away: start afresh (RestartNanuServiceExitReceiver)
        sendBroadcast(new Intent(this, RestartNanuServiceExitReceiver.class));
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Gets a push token and sends it to the back end (blocking; run off the main thread).
     */
    private static void registerDeviceToken(final Context ctx) {
        final SettingsManager settingsManager = new SettingsManager(ctx);
        // With no stored phone number the user has not signed up, so there is no account to attach
        // a token to.
        if (settingsManager.getString("prefPhoneNumber", "").length() == 0) {
            return;
        }
        // The empty defaults decide the outcome on failure. If GCM registration throws, the token
        // stays empty and the method returns. If only the package lookup fails, version stays
        // empty and the token is still sent.
        String token = "";
        String version = "";
        try {
            // GoogleCloudMessaging.register performs network I/O and blocks until it has a token.
            token = GoogleCloudMessaging.getInstance(ctx).register(SENDER_ID);
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception err) {
            err.printStackTrace();
        }
        if (token == null || token.length() == 0) {
            return;
        }
        NetworkService.getInstance().registerDeviceToken(ctx, new OnRequestCompletedListener() {
            @Override
            public void onRequestCompleted(NetworkService service, HashMap<String, Object> response, Exception exception) {
                // After a successful token upload, a unique id is registered as well, unless
                // prefUniqueID already holds a value.
                if (response != null && "200".equals(response.get("ResponseCode"))
                        && settingsManager.getString("prefUniqueID", "").length() == 0) {
                    NetworkService.getInstance().registerUniqueID(ctx, null);
                }
            }
        }, token, version);
    }

    /**
     * pjsua requires every thread that calls into it to be registered with the library; this
     * registers the current thread, under its name, at most once.
     */
    private static void registerPjsuaThread() {
        if (!SipManager.isThreadRegistered()) {
            SipManager.registerThread(Thread.currentThread().getName());
        }
    }

    /**
     * Registers the stored account now; SipManager's sipRegister/sipGCMRegister gate the calls.
     */
    public static void sipRegistration(Context ctx) {
        if (ctx == null) {
            return;
        }
        SettingsManager settingsManager = new SettingsManager(ctx);
        // Initialised here as well, because this can run while the service's onCreate has not.
        SipManager.getInstance().init(ctx);
        registerPjsuaThread();
        currentSipRegistrationTime = System.currentTimeMillis();
        // currentAccount is read right after this; setRegistration(true) sends a fresh REGISTER
        // for it.
        SipManager.createAccount(settingsManager.getString("prefPhoneNumber", ""),
                settingsManager.getString("prefPassword", ""), true);
        try {
            if (currentAccount != null) {
                currentAccount.setRegistration(true);
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /** SipManager.sipGCMRegister with the context last. */
    public static void sipRegister(String phoneNumber, String password, boolean isRegistrationEnabled,
                                   OnSipRegistrationCompletedListener listener, Context ctx) {
        // Only reorders the arguments.
        SipManager.sipGCMRegister(ctx, phoneNumber, password, isRegistrationEnabled, listener);
    }

    /**
     * Places a SIP call; a number starting with "+" is a NanuConnect call to a phone number.
     */
    public static void connectCall(String number, Context ctx) {
        registerPjsuaThread();
        // Builds an account from the stored credentials when none exists. If there is still none
        // afterwards, no call is placed and currentCall is left as it was.
        if (currentAccount == null) {
            SettingsManager settingsManager = new SettingsManager(ctx);
            SipManager.createAccount(settingsManager.getString("prefPhoneNumber", ""),
                    settingsManager.getString("prefPassword", ""), true);
        }
        if (currentAccount == null) {
            return;
        }
        // The registrar URI is "sip:host:port;transport=tls", the server the account was built for.
        String server = currentAccount.cfg.getRegConfig().getRegistrarUri().replace("sip:", "");
        SipCall call = new SipCall(currentAccount, -1, false);
        call.caller = number;
        CallOpParam prm = new CallOpParam(true);
        // Audio only: one audio stream and no video.
        prm.getOpt().setAudioCount(1);
        prm.getOpt().setVideoCount(0);
        // Published before dialing. On failure it is cleared only if nothing has replaced it in
        // the meantime, and the native call is freed either way.
        currentCall = call;
        try {
            call.makeCall("sip:" + number + "@" + server, prm);
        } catch (Exception err) {
            err.printStackTrace();
            if (currentCall == call) {
                currentCall = null;
            }
            call.deleteOwnCall();
        }
    }

    /**
     * Opens the call screen for a ringing call and tells the caller it rings (180).
     */
    public static void processIncomingCall(Context ctx, SipCall call) {
        if (ctx == null || call == null) {
            return;
        }
        String number = "";
        try {
            // Trace: "\"Caller\" <sip:12345@host>" becomes "\"Caller\" ;sip:12345@host;"; part 1
            // is "sip:12345@host", which gives "12345". A URI without angle brackets has no part
            // 1, so the index throws, the error is caught and the number stays "".
            number = call.getInfo().getRemoteUri().replace("<", ";").replace(">", ";").split(";")[1].split("@")[0].replace("sip:", "");
        } catch (Exception err) {
            err.printStackTrace();
        }
        call.caller = number;
        SettingsManager settingsManager = new SettingsManager(ctx);
        // Persisted under prefCurrentCallNumber and committed before the call screen is started.
        settingsManager.putString("prefCurrentCallNumber", number);
        settingsManager.commit();

        new CallActivityNew.PrepareCallTask(call, ctx).execute();

        Intent intent = new Intent(ctx, CallActivityNew.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Extras for CallActivityNew: an incoming app call, with contact id 0 and the number shown
        // as the name, because no contact lookup is done here.
        intent.putExtra("TYPE", "INCOMING");
        intent.putExtra("NANUTYPE", "NANU");
        intent.putExtra("PHONENUMBER", number);
        intent.putExtra("CALLCONTACT_ID", 0L);
        intent.putExtra("CALLCONTACT_NAME", number);
        ctx.startActivity(intent);
    }

    public static void answerIncomingCall(Context ctx) {
        // Does nothing when there is no current call.
        if (currentCall != null) {
            new CallActivityNew.AnswerCallTask(currentCall, ctx).execute();
        }
    }

    public static void hangupCall(Context ctx) {
        // Stops the data check first, so no later check marks the line as lost while the calls are
        // ending.
        stopCheckNetworkDump();
        SipManager.getInstance().hangupAllCalls();
    }

    /**
     * The call screen calls this as it closes, before it lets its call go (CallActivityNew.deinit).
     * Letting a call go that is still up ends it unreported (no DISCONNECTED, so no connection
     * statistics from SipManager.notifyCallState): such a call is hung up here instead, and let go
     * once its end is reported (the receiver set up in onCreate).
     */
    public static void deleteCurrentAccount() {
        // Only a call that is still up moves to endingCall. Clearing currentCall keeps other code
        // from using it while it ends.
        if (currentCall != null && currentCall.isActive()) {
            endingCall = currentCall;
            currentCall = null;
            try {
                endingCall.hangup(new CallOpParam());
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
        if (currentAccount != null) {
            try {
                currentAccount.deleteOwnAccount();
            } catch (Exception err) {
                err.printStackTrace();
            }
            // Cleared even when deleting the account threw.
            currentAccount = null;
        }
    }

    /**
     * During an answered call: registers again after the transport was lost, then re-INVITEs the
     * call once the registration succeeded (SipManager.notifyRegState sets allowReinvite).
     */
    public static void checkCallReinvite(Context ctx, SipCall call) {
        if (ctx == null || call == null) {
            return;
        }
        // Two phases. While allowReregister is raised, the transport is rebuilt and the account
        // re-registered once, guarded by isReregisterRunning. Later, with allowReregister cleared
        // and allowReinvite raised, the call is re-INVITEd. This method never clears
        // allowReregister.
        if (allowReregister && !isReregisterRunning) {
            isReregisterRunning = true;
            registerPjsuaThread();
            SipManager.getInstance().reCreateTransport();
            try {
                if (currentAccount != null) {
                    currentAccount.setRegistration(true);
                } else {
                    // With no account, the guard is released so that a later check can try again.
                    isReregisterRunning = false;
                }
            } catch (Exception err) {
                isReregisterRunning = false;
                err.printStackTrace();
            }
        } else if (allowReinvite && !allowReregister) {
            // Cleared before sending, so the re-INVITE goes out once even when it throws.
            allowReinvite = false;
            registerPjsuaThread();
            try {
                CallOpParam prm = new CallOpParam(true);
                // The PJSUA_CALL_UNHOLD flag makes the re-INVITE also release the call from hold.
                prm.getOpt().setFlag(pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue());
                call.reinvite(prm);
                SettingsManager settingsManager = new SettingsManager(ctx);
                // Recorded only when reinvite returned without throwing.
                settingsManager.putBoolean("prefIsCallReconnected", true);
                settingsManager.commit();
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * Run between calls so that a new call starts with no pending re-registration or re-INVITE,
     * the data check enabled and no previous byte reading.
     */
    public static void resetConnectionTriggers() {
        allowReinvite = false;
        allowReregister = false;
        isReregisterRunning = false;
        allowCallDump = true;
        lastCallDumpRxBytes = -1L;
    }

    /**
     * Checks that the call still receives data; when nothing arrived since the last check the
     * connection counts as lost: the screen says so and a re-registration is triggered.
     */
    public static void checkNetworkDump(Context ctx, int uid, AlertDialog dialog, final TextView callState, final TextView nanuCallState) {
        if (ctx == null || currentCall == null || !allowCallDump) {
            return;
        }
        // Counts every byte the uid has received since boot, not only the call's audio.
        long rxBytes = TrafficStats.getUidRxBytes(uid);
        // UNSUPPORTED means the device cannot count bytes; nothing is marked as lost.
        if (rxBytes == TrafficStats.UNSUPPORTED) {
            return;
        }
        SettingsManager settingsManager = new SettingsManager(ctx);
        int lostCount = settingsManager.getInt("prefConnectionLostCount", 0);
        // Example: readings 5000, 5000, 7000. The second check is lost (count 1, allowReregister
        // raised); the third resets the count to 0 but leaves allowReregister raised.
        final boolean isLost = rxBytes == lastCallDumpRxBytes;
        lastCallDumpRxBytes = rxBytes;
        if (isLost) {
            lostCount++;
            allowReregister = true;
        } else {
            lostCount = 0;
        }
        settingsManager.putInt("prefConnectionLostCount", lostCount);
        settingsManager.commit();

        final String lostText = ctx.getString(R.string.call_connectionlost) + System.getProperty("line.separator")
                + ctx.getString(R.string.call_connectionlost_hold);
        // Views may only be changed on the main thread, so the text update is posted to its
        // looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isLost) {
                    if (callState != null) callState.setText(lostText);
                    if (nanuCallState != null) nanuCallState.setText(lostText);
                } else if (nanuCallState != null) {
                    // On recovery only the Nanu state line is emptied; callState keeps whatever
                    // text it has.
                    nanuCallState.setText("");
                }
            }
        });
    }

    public static void stopCheckNetworkDump() {
        allowCallDump = false;
    }

    public static void getCredits(Context ctx) {
        // Only the latest task is kept; an earlier task is not cancelled here.
        creditsTask = NetworkService.getInstance().creditsLookup(ctx, null);
    }

    public static void cancelGetCredits(Context ctx) {
        if (creditsTask != null) {
            // Nulled so that a second cancel does nothing.
            creditsTask.cancel(true);
            creditsTask = null;
        }
    }

    /**
     * The pending messages are republished by ResendPendingMessagesJob; this makes sure the chat
     * connection is up for them.
     */
    public static void resendPendingMessages(final Context ctx) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only brings the connection up; the messages themselves are sent by the job.
                    NanuMqtt.connectSync(ctx);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        }, "ResendPendingMessages").start();
    }

    public static void sendInstallationTrackInstall(Context ctx) {
        final SettingsManager settingsManager = new SettingsManager(ctx);
        // The flag is set only after a 200 response, so a failed attempt is retried on the next
        // call.
        if (settingsManager.getBoolean("prefIsInstallationTrackInstallSent", false)) {
            return;
        }
        NetworkService.getInstance().registerInstallation(ctx, new OnRequestCompletedListener() {
            @Override
            public void onRequestCompleted(NetworkService service, HashMap<String, Object> response, Exception exception) {
                if (response != null && "200".equals(response.get("ResponseCode"))) {
                    settingsManager.putBoolean("prefIsInstallationTrackInstallSent", true);
                    settingsManager.commit();
                }
            }
        }, settingsManager.getString("clickId", ""), settingsManager.getString("installSource", ""),
                settingsManager.getString("prefCountryISO", ""));
    }

    public static void sendInstallationTrackEvent(Context ctx) {
        final SettingsManager settingsManager = new SettingsManager(ctx);
        // Works like the install flag above: the event is sent until one request returns 200.
        if (settingsManager.getBoolean("prefIsInstallationTrackEventSent", false)) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("InstallSource", settingsManager.getString("installSource", ""));
            params.put("ClickId", settingsManager.getString("clickId", ""));
        } catch (Exception err) {
            err.printStackTrace();
        }
        NetworkService.getInstance().sendEvent(ctx, new OnRequestCompletedListener() {
            @Override
            public void onRequestCompleted(NetworkService service, HashMap<String, Object> response, Exception exception) {
                if (response != null && "200".equals(response.get("ResponseCode"))) {
                    settingsManager.putBoolean("prefIsInstallationTrackEventSent", true);
                    settingsManager.commit();
                }
            }
        }, "install", params);
    }
}
