/*
 * Manages one pjsua2 SIP endpoint for the app: it loads the native libraries, builds and starts
 * the endpoint with a TLS transport, creates the SIP account from stored settings, and decides
 * whether a registration may start. It also routes and boosts call audio, plays the incoming
 * ringtone, counts missed calls and shows a notification for them. Most state is static and is
 * shared with NanuService, which holds the current call, account and transport id: the endpoint
 * (ep), the transport id and the registration listener. init must have created and started ep
 * before createAccount, sipRegister or any audio call can act. The SipObserver callbacks update
 * preferences and report results through "Sip Event" local broadcasts and the registration
 * listener.
 */
package com.rallanix.nanu.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.brarolor.bdIMADpj;
import com.rallanix.nanu.R;
import com.rallanix.nanu.activities.MainActivity;
import com.rallanix.nanu.interfaces.OnSipRegistrationCompletedListener;
import com.rallanix.nanu.interfaces.RetroApi;
import com.rallanix.nanu.interfaces.SipObserver;
import com.rallanix.nanu.models.RetroConnectionStat;
import com.rallanix.nanu.models.RetroResponse;
import com.rallanix.nanu.preferences.SettingsManager;
import com.rallanix.nanu.utils.mqtt.MqttService;
import com.rallanix.nanu.utils.sip.SipAccount;
import com.rallanix.nanu.utils.sip.SipAccountConfig;
import com.rallanix.nanu.utils.sip.SipBuddy;
import com.rallanix.nanu.utils.sip.SipCall;
import com.rallanix.nanu.utils.sip.SipConnectionState;
import com.rallanix.nanu.utils.sip.SipEndpoint;
import com.rallanix.nanu.utils.sip.SipLogWriter;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.ContainerNode;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.JsonDocument;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnInstantMessageStatusParam;
import org.pjsip.pjsua2.OnTypingIndicationParam;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.UaConfig;
import org.pjsip.pjsua2.pj_log_decoration;
import org.pjsip.pjsua2.pjmedia_aud_dev_route;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsip_transport_type_e;
import org.pjsip.pjsua2.pjsua_call_media_status;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The constructor is private and the only instance is reached through getInstance, so the instance
 * fields below exist once per process. The static fields are also read directly by the static
 * methods, so they are available without the instance.
 */
public class SipManager implements SipObserver
{
    /**
     * Filled by loadConfig from the "accounts" array of the JSON file; it is cleared before each
     * read, so loading the file twice does not double the entries.
     */
    private ArrayList<SipAccountConfig> accCfgs = new ArrayList<SipAccountConfig>();
    /**
     * Read from the JSON file when it exists; init then sets log, media and UA values after that
     * read, so those values always win over any stored in the file.
     */
    private EpConfig epConfig = new EpConfig();
    /**
     * Read from the "SipTransport" node of the JSON file, or given port 0 when there is no file;
     * in pjsip, port 0 lets the system pick a free local port.
     */
    private TransportConfig sipTpConfig = new TransportConfig();
    /**
     * Resolved against the app's files directory in init, so the full path is
     * <filesDir>/pjsua2.json.
     */
    private final String configName = "pjsua2.json";
    /**
     * Used for both the pjsip log level and the console log level.
     */
    private final int LOG_LEVEL = 1;
    private SipLogWriter logWriter;
    private String appDir;

    static {
        try {
            // A failure here is swallowed without even a stack trace, unlike the three loads
            // below.
            System.loadLibrary("bdIMADpj");
        } catch (UnsatisfiedLinkError err)
        {
        }
        try {
            System.load("/data/data/com.rallanix.nanu/files/libcrypto.so.1.0.1");
        } catch (UnsatisfiedLinkError err)
        {
            err.printStackTrace();
        } catch (Exception err)
        {
            err.printStackTrace();
        }
        try {
            System.load("/data/data/com.rallanix.nanu/files/libssl.so.1.0.1");
        } catch (UnsatisfiedLinkError err)
        {
            err.printStackTrace();
        } catch (Exception err)
        {
            err.printStackTrace();
        }
        try {
            System.loadLibrary("pjsua2");
        } catch (UnsatisfiedLinkError err)
        {
            err.printStackTrace();
        } catch (Exception err)
        {
            err.printStackTrace();
        }
    }

    private static bdIMADpj bdIMADpj_Cl;
    /**
     * Null means that no endpoint exists. init creates it, and destroyEndpoint and deinit clear
     * it. Almost every method here checks it for null before use, or lets the resulting exception
     * fall into its catch block.
     */
    public static SipEndpoint ep = null;
    public static SipAccount account = null;
    public static SipAccount second_account = null;
    public static SipCall currentCall;
    /**
     * Stays -1 until init or reCreateTransport creates a TLS transport. Each successful create
     * copies the value into NanuService.transportID, which is the id that stopEndpoint closes.
     */
    public static int transportID = -1;
    /**
     * Holds accounts created through addAcc; createAccount replaces it with a new empty list.
     */
    private static ArrayList<SipAccount> accList = new ArrayList<SipAccount>();
    private LocalBroadcastManager mSipBroadcastManager;
    /**
     * Static, so it outlives any one caller. sipRegister and sipGCMRegister set it just before a
     * registration starts, and notifyRegState reports "Reg Success", "Reg Unauthorized", "Reg Not
     * Available" or "Reg Timeout" to it.
     */
    private static OnSipRegistrationCompletedListener mOnSipRegistrationCompletedListener;
    /**
     * The context is first read through this reference and then held in the static context field.
     * The lookup tries the given context, then NanuService, then MqttService.
     */
    private WeakReference contextWeakReference;
    private static Context context;
    private ConnectivityManager connectivityManager;
    /**
     * Set false on each incoming call and true when a call reaches CONFIRMED. On DISCONNECTED it
     * is reloaded from the persisted "prefIsCallAnswered" value.
     */
    private static boolean isCallAnswered = false;
    /**
     * Owned by this class. Any existing player is stopped and released before a new one is made,
     * and it is also released when a call is confirmed or disconnected and in stopEndpoint, so at
     * most one ringtone plays at a time.
     */
    private MediaPlayer mRingtoneSip;
    private static long storedRegistrationTimestamp = 0L;
    private static boolean allowRegistration = true;
    private static long previousRegisterTimestamp = 0L;
    private static long currentRegisterTimestamp = 0L;
    private static long previousConnectCallTimestamp = 0L;
    private static long currentConnectCallTimestamp = 0L;
    /**
     * Counts registration failures other than 401, 503 and 408. It grows only while it is 20 or
     * less, so it stops at 21, and a 200 OK resets it to 0.
     */
    private static long registrationRetries = 0L;

    private SipManager() {

    }

    /**
     * Repeats the static block's loads at call time, in the same order. Loading a library that the
     * same class loader has already loaded is ignored by the JVM, so calling this after class load
     * has no further effect.
     */
    public void loadJNILibraries()
    {
        try {
            System.loadLibrary("bdIMADpj");
        } catch (UnsatisfiedLinkError err)
        {
        }
        try {
            System.load("/data/data/com.rallanix.nanu/files/libcrypto.so.1.0.1");
        } catch (UnsatisfiedLinkError err)
        {
            err.printStackTrace();
        } catch (Exception err)
        {
            err.printStackTrace();
        }
        try {
            System.load("/data/data/com.rallanix.nanu/files/libssl.so.1.0.1");
        } catch (UnsatisfiedLinkError err)
        {
            err.printStackTrace();
        } catch (Exception err)
        {
            err.printStackTrace();
        }
        try {
            System.loadLibrary("pjsua2");
        } catch (UnsatisfiedLinkError err)
        {
            err.printStackTrace();
        } catch (Exception err)
        {
            err.printStackTrace();
        }
    }

    /**
     * The Holder class is only initialised on the first call, and the JVM runs class
     * initialisation once, so every caller gets the same instance.
     */
    public static SipManager getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        private static final SipManager INSTANCE = new SipManager();
    }

    /**
     * Has two paths. When ep is null it builds the whole stack in this order: create, load config,
     * tune, libInit, TLS transport, libStart, register threads, audio setup and a success
     * broadcast. Each native step needs the one before it, which is why libCreate or libInit
     * failures return at once. When ep already exists, it only tries to recreate the TLS
     * transport.
     */
    public void init(Context ctx) {
        if (ep == null) {
            try {
                // If the constructor throws, ep stays null; the later ep.libCreate call then
                // throws NullPointerException, which its catch turns into an early return.
                ep = new SipEndpoint();
            } catch (Exception e) {
                e.printStackTrace();
            }
            appDir = "";
            // The first context found is kept in the static field, so later calls ignore their ctx
            // argument. Fallback order: ctx, then NanuService's context, then the running
            // MqttService.
            if (context == null) {
                contextWeakReference = new WeakReference(ctx);
                context = (Context) contextWeakReference.get();
                if (context == null) {
                    contextWeakReference = new WeakReference(NanuService.getContext());
                    context = (Context) contextWeakReference.get();
                    if (context == null) {
                        if (MqttService.getInstance() != null) {
                            contextWeakReference = new WeakReference(MqttService.getInstance());
                            context = (Context) contextWeakReference.get();
                        }
                    }
                }
            }
            // Without any context, the endpoint object exists but is never created or started, and
            // because ep is no longer null, the next init call takes the transport-only branch.
            if (context != null) {
                mSipBroadcastManager = LocalBroadcastManager.getInstance(context);
                SettingsManager settingsManager = new SettingsManager(context);

                appDir = context.getFilesDir().getAbsolutePath();
                try {
                    // Returning here leaves ep non-null, so the same transport-only branch applies
                    // on the next call.
                    ep.libCreate();
                } catch (Exception e) {
                    return;
                }

                    // Example: with filesDir /data/user/0/app/files, the file looked up is
                    // /data/user/0/app/files/pjsua2.json.
                    String configPath = appDir + "/" + configName;
                    File f = new File(configPath);
                    if (f.exists()) {
                        loadConfig(configPath);
                    } else {
                        sipTpConfig.setPort(0);
                    }

                    // These values are set after loadConfig, so they replace anything read from
                    // the file. In pjsua the jitter-buffer values are in milliseconds: 80 initial,
                    // 40 to 1000 prefetch, 1500 maximum. Clock rate is 16000 Hz, quality 10 is the
                    // top of pjsua's 1–10 range, and an echo tail length of 0 turns echo
                    // cancellation off. Voice activity detection is turned off.
                    epConfig.getLogConfig().setLevel(LOG_LEVEL);
                    epConfig.getLogConfig().setConsoleLevel(LOG_LEVEL);
                    epConfig.getMedConfig().setQuality(10);
                    epConfig.getMedConfig().setThreadCnt(1);
                    epConfig.getUaConfig().setThreadCnt(1);
                    epConfig.getMedConfig().setPtime(0);
                    epConfig.getMedConfig().setEcOptions(0);
                    epConfig.getMedConfig().setEcTailLen(0);
                    epConfig.getMedConfig().setNoVad(true);
                    epConfig.getMedConfig().setHasIoqueue(true);
                    epConfig.getMedConfig().setClockRate(16000);
                    epConfig.getMedConfig().setSndPlayLatency(0);
                    epConfig.getMedConfig().setSndRecLatency(0);
                    epConfig.getMedConfig().setJbInit(80);
                    epConfig.getMedConfig().setJbMinPre(40);
                    epConfig.getMedConfig().setJbMaxPre(1000);
                    epConfig.getMedConfig().setJbMax(1500);

                    // The decor mask clears only the CR and newline bits and keeps all the other
                    // decoration flags; for example, a decor value with both bits plus a time flag
                    // keeps only the time flag. The newline is dropped from each entry before it
                    // reaches SipLogWriter.
                    LogConfig log_cfg = epConfig.getLogConfig();
                    logWriter = new SipLogWriter();
                    log_cfg.setWriter(logWriter);
                    log_cfg.setDecor(log_cfg.getDecor() &
                            ~(pj_log_decoration.PJ_LOG_HAS_CR.swigValue() |
                                    pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()));

                    UaConfig ua_cfg = epConfig.getUaConfig();
                    // With main-thread-only off, pjsip does not need a main thread polling its
                    // events, and callbacks can arrive on pjsip's own worker threads.
                    ua_cfg.setMainThreadOnly(false);

                    // Defaults to "SG" when no country has been stored.
                    String countryCode = settingsManager.getString("prefCountryISO", "SG");
                    String appVersion = "";
                    String networkName = "";
                    // Both lookups fall back to an empty string on failure, so the user agent is
                    // still built.
                    try {
                        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        appVersion = pInfo.versionName;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                        networkName = manager.getNetworkOperatorName().toUpperCase();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Example: with versionName 2.0, operator name "x" (uppercased to "X") and the
                    // default country, the string ends in "-2.0-Android@X@SG".
                    ua_cfg.setUserAgent("nanu-"+appVersion+"-Android"+"@"+networkName+"@"+countryCode);
                    try {
                        // A libInit failure returns before any transport is created or the library
                        // is started.
                        ep.libInit(epConfig);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        return;
                    }
                try {
                    // If this throws, libStart still runs, and transportID keeps its previous
                    // value (-1 on first start), without being copied to NanuService.
                    transportID = ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS, sipTpConfig);
                    NanuService.transportID = transportID;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    ep.libStart();
                } catch (Exception e)
                {
                    e.printStackTrace();
                    return;
                }
                try {
                    // Each call registers the calling thread with pjsip under the given name.
                    // Other threads register themselves on demand through registerThread, as the
                    // codec and media methods below do.
                    ep.libRegisterThread("main");
                    ep.libRegisterThread("AsyncTask #1");
                    ep.libRegisterThread("AsyncTask #2");
                    ep.libRegisterThread("AsyncTask #3");
                    ep.libRegisterThread("AsyncTask #4");
                    ep.libRegisterThread("AsyncTask #5");
                    ep.libRegisterThread("AsyncTask #6");
                    ep.libRegisterThread("AsyncTask #7");
                    ep.libRegisterThread("AsyncTask #8");
                    ep.libRegisterThread("AsyncTask #9");
                    ep.libRegisterThread("AsyncTask #10");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                SipConnectionState connectionState = new SipConnectionState(context, ep);

                try {
                    // The true flag asks pjsua2 to keep the setting for later uses of the sound
                    // device. Calls therefore start on the earpiece with zero input and output
                    // latency.
                    ep.audDevManager().setInputLatency(0, true);
                    ep.audDevManager().setOutputLatency(0, true);
                    ep.audDevManager().setOutputRoute(pjmedia_aud_dev_route.PJMEDIA_AUD_DEV_ROUTE_EARPIECE, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    ep.codecEnum();
                    for (int i = 0; i < ep.codecEnum().size(); i++) {
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Every broadcast in this class uses the action "Sip Event"; receivers tell them
                // apart by the "Sip Type" extra: PJSIP STATE, REGISTRATION, INCOMING CALL or CALL
                // STATE.
                Intent intent = new Intent("Sip Event");
                intent.putExtra("Sip Type", "PJSIP STATE");
                intent.putExtra("PJSIP STATUS", "SUCCESS");
                mSipBroadcastManager.sendBroadcast(intent);
            }
        } else {
            // Only taken when ep already exists and NanuService.transportID is 95 or less. Each
            // failed create escalates: close the current transport and retry, then destroy the
            // endpoint and retry. With ep now null, that retry throws NullPointerException, the
            // innermost catch runs, and ep stays null, so the next init rebuilds everything.
            if (NanuService.transportID <= 95) {
                try {
                    transportID = ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS, sipTpConfig);
                } catch (Exception e) {
                    try {
                        ep.transportClose(transportID);
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                    try {
                        transportID = ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS, sipTpConfig);
                    } catch (Exception err) {
                        getInstance().destroyEndpoint();
                        try {
                            transportID = ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS, sipTpConfig);
                        } catch (Exception erz) {
                            try {
                                if (ep != null) {
                                    ep.transportClose(NanuService.transportID);
                                }
                            } catch (Exception erx) {
                            }
                            getInstance().destroyEndpoint();
                        }
                    }
                }
                // Runs whether or not a create succeeded; after a full failure it copies whatever
                // transportID last held.
                NanuService.transportID = transportID;
            }
        }
    }

    /**
     * Creates one more TLS transport without closing the old one. The two ids are updated only
     * when the create succeeds, and a null ep ends in the printed exception.
     */
    public void reCreateTransport()
    {
        try {
            transportID = ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS, sipTpConfig);
            NanuService.transportID = transportID;
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Shuts down the pjsip library before deleting the native endpoint wrapper, ignoring errors
     * from either step. It sets ep to null so the next init starts from scratch; transportID and
     * the static context keep their values.
     */
    public void destroyEndpoint() {
        if (ep != null) {
            try {
                if (ep != null) {
                    ep.libDestroy();
                }
            } catch (Exception err) {
            }
            try {
                if (ep != null) {
                    ep.deleteOwnEndpoint();
                }
            } catch (Exception err) {
            }
            ep = null;
        }
    }

    /**
     * Releases the ringtone first, then closes the transport whose id NanuService holds. The
     * endpoint is destroyed only when that id is 95 or more. Note that init's recreate branch uses
     * 95 or less, so at exactly 95 both branches apply.
     */
    public void stopEndpoint() {
        try {
            if (mRingtoneSip != null) {
                if (mRingtoneSip.isPlaying()) {
                    mRingtoneSip.stop();
                }
                mRingtoneSip.release();
                mRingtoneSip = null;
            }
        } catch (Exception err) {
            err.printStackTrace();
        }

        try {
            if (ep != null) {
                try {
                    ep.transportClose(NanuService.transportID);
                } catch (Exception err) {
                }
                if (NanuService.transportID >= 95) {
                    destroyEndpoint();
                }
            }
        } catch (Exception err) {
        }
    }


    /**
     * Reads the parameters of one fixed codec id; the value returned is not kept.
     */
    public void get_codec_params() {
        SipManager.getInstance();
        // pjsip refuses calls from threads it does not know, so the current thread registers
        // itself under its own name first. The getInstance calls only make sure the class is
        // initialised.
        if (!SipManager.isThreadRegistered()) {
            SipManager.getInstance();
            SipManager.registerThread(Thread.currentThread().getName());
        }

        try {
            if (ep != null) {
                ep.codecGetParam("opus2g/8000/1");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When ep is null, the NullPointerException from the call below is caught and printed.
     */
    public void modify_codecHIGH() {
        SipManager.getInstance();
        if (!SipManager.isThreadRegistered()) {
            SipManager.getInstance();
            SipManager.registerThread(Thread.currentThread().getName());
        }

        try {
                ep.codecModifyHigh("", null);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public void modify_codecLOW() {
        SipManager.getInstance();
        if (!SipManager.isThreadRegistered()) {
            SipManager.getInstance();
            SipManager.registerThread(Thread.currentThread().getName());
        }

        try {
            CallOpParam prm = new CallOpParam(true);
            ep.codecModifyLow("", null);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public void modify_codecMED() {
        SipManager.getInstance();
        if (!SipManager.isThreadRegistered()) {
            SipManager.getInstance();
            SipManager.registerThread(Thread.currentThread().getName());
        }

        try {
            CallOpParam prm = new CallOpParam(true);
            ep.codecModifyMed("", null);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * This and the two methods after it apply a high, medium or low setting to the same fixed
     * codec id. Each one first registers the current thread and does nothing when ep is null.
     */
    public void modify_codec_high() {
        SipManager.getInstance();
        if (!SipManager.isThreadRegistered()) {
            SipManager.getInstance();
            SipManager.registerThread(Thread.currentThread().getName());
        }

        try {
            if (ep != null) {
                ep.codecModifyHigh("opus2g/8000/1", null);
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public void modify_codec_med() {
        SipManager.getInstance();
        if (!SipManager.isThreadRegistered()) {
            SipManager.getInstance();
            SipManager.registerThread(Thread.currentThread().getName());
        }

        try {
            if (ep != null) {
                ep.codecModifyMed("opus2g/8000/1", null);
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public void modify_codec_low() {
        SipManager.getInstance();
        if (!SipManager.isThreadRegistered()) {
            SipManager.getInstance();
            SipManager.registerThread(Thread.currentThread().getName());
        }

        try {
            if (ep != null) {
                ep.codecModifyLow("opus2g/8000/1", null);
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Does nothing when there is no endpoint, so a thread can only be registered after init has
     * created ep.
     */
    public static void registerThread(String threadName) {
        try {
            if (ep != null) {
                ep.libRegisterThread(threadName);
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Reports false both when ep is null and when the native query throws, so a caller's
     * registerThread follow-up then also does nothing.
     */
    public static boolean isThreadRegistered() {
        boolean result = false;
        try {
            if (ep != null) {
                result = ep.libIsThreadRegistered();
            }
        } catch (Exception err) {
            result = false;
            err.printStackTrace();
        }
        return result;
    }

    /**
     * account is set to null only after delete returns normally; if delete throws, the field keeps
     * its old reference.
     */
    public static void deleteAccount() {
        try {
            if (account != null) {
                account.delete();
            }
            account = null;
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Same as deleteAccount, but for second_account.
     */
    public static void deleteSecondAccount() {
        try {
            if (second_account != null) {
                second_account.delete();
            }
            second_account = null;
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Returns null and adds nothing to accList when the native create fails; on success the
     * account is both returned and listed.
     */
    public static SipAccount addAcc(AccountConfig cfg) {
        SipAccount acc = new SipAccount(cfg);
        try {
            acc.create(cfg);
        } catch (Exception e) {
            return null;
        }
        accList.add(acc);
        return acc;
    }

    /**
     * Only removes the account from accList; no native object is deleted or unregistered here.
     */
    public static void delAcc(SipAccount acc) {
        accList.remove(acc);
    }


    /**
     * Reads, in order, the endpoint settings, the "SipTransport" node and every entry of the
     * "accounts" array. An exception stops the reading where it happened but keeps what was
     * already read; for example, a missing "accounts" array still leaves epConfig and sipTpConfig
     * filled.
     */
    private void loadConfig(String filename) {
        JsonDocument json = new JsonDocument();

        try {
            json.loadFile(filename);
            ContainerNode root = json.getRootContainer();
            epConfig.readObject(root);

            ContainerNode tp_node = root.readContainer("SipTransport");
            sipTpConfig.readObject(tp_node);

            accCfgs.clear();
            ContainerNode accs_node = root.readArray("accounts");
            while (accs_node.hasUnread()) {
                SipAccountConfig acc_cfg = new SipAccountConfig();
                acc_cfg.readObject(accs_node);
                accCfgs.add(acc_cfg);
            }
        } catch (Exception e) {
            System.out.println(e);
        }

        // Sits after the try block, so the native JSON document is freed even when parsing failed.
        json.delete();
    }

    /**
     * Only drops the reference. Unlike destroyEndpoint, it calls nothing on the endpoint, and a
     * following init creates a new SipEndpoint.
     */
    public static void deinit()
    {
        ep = null;
    }

    public SipCall getCurrentCall()
    {
        return currentCall;
    }

    /**
     * Both branches store the argument, so passing null simply clears the current call.
     */
    public void setCurrentCall(SipCall call)
    {
        if(call == null)
        {
            currentCall = null;
        } else
        {
            currentCall = call;
        }
    }

    /**
     * Uses keep = true, so the earpiece route persists; enableSpeakerPhone passes false, so the
     * loudspeaker route is not kept.
     */
    public void enableEarpiece()
    {
        if(ep != null)
        {
            try {
                ep.audDevManager().setOutputRoute(pjmedia_aud_dev_route.PJMEDIA_AUD_DEV_ROUTE_EARPIECE, true);
            } catch (Exception err)
            {
                err.printStackTrace();
            }
        }
    }

    /**
     * Returns the shared static endpoint, or null before init or after destroyEndpoint.
     */
    public static Endpoint getEndpoint()
    {
        return ep;
    }

    public void enableSpeakerPhone()
    {
        if(ep != null)
        {
            try {
                ep.audDevManager().setOutputRoute(pjmedia_aud_dev_route.PJMEDIA_AUD_DEV_ROUTE_LOUDSPEAKER, false);
            } catch (Exception err)
            {
                err.printStackTrace();
            }
        }
    }

    /**
     * Removes the current account from accList only; the static account field and the native
     * account are left unchanged.
     */
    public void unRegister()
    {
        try {
            if(account != null) { delAcc(account); }
        } catch (Exception err)
        {
            err.printStackTrace();
        }
    }

    /**
     * Sends the digits on NanuService.currentCall, which notifyIncomingCall sets, not on this
     * class's currentCall.
     */
    public void dialDTMF(String dtmf)
    {
        if(NanuService.currentCall != null)
        {
            try {
                NanuService.currentCall.dialDtmf(dtmf);
            } catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Builds the missed-call notification under id 2. Cancelling id 2 first and then notifying id
     * 2 means only one such notification is ever shown, carrying the latest count. The context
     * falls back to NanuService's when the static field is null.
     */
    public void makeMissedCallsNotification(int missedCalls) {
        if (context == null) {
            if (NanuService.getContext() != null) {
                contextWeakReference = new WeakReference(NanuService.getContext());
                context = (Context) contextWeakReference.get();
            } else {
                context = null;
            }
        }

        String pushMissedCallMessage = "";

        // Example: 3 gives "3 " plus the plural text; 1, and also 0, give the singular text.
        if (missedCalls > 1) {
            pushMissedCallMessage = missedCalls + " " + context.getResources().getText(R.string.notification_missedcalls);
        } else {
            pushMissedCallMessage = missedCalls + " " + context.getResources().getText(R.string.notification_missedcall);
        }

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(2);
        Bitmap iconLarge = BitmapFactory.decodeResource(context.getResources(), R.drawable.nanu_notif_icon);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(getNotificationIcon()).setLargeIcon(iconLarge).setContentTitle("nanu")
                .setContentText(pushMissedCallMessage);
        // The extras let MainActivity show the message and count. CLEAR_TOP with SINGLE_TOP reuses
        // an activity that is already on top instead of stacking a new one.
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtra("message", pushMissedCallMessage);
        resultIntent.putExtra("title", "nanu");
        resultIntent.putExtra("missedCalls", missedCalls);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // nextInt(100) returns 0 to 99, so the request code is 1 to 100. FLAG_UPDATE_CURRENT
        // replaces the extras of any pending intent that already has the same code.
        int randInt = new Random().nextInt(100) + 1;
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, randInt, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setTicker(pushMissedCallMessage);
        mBuilder.setAutoCancel(true);
        mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
        mNotificationManager.notify(2, mBuilder.build());
    }

    /**
     * Cancels the same id 2 that makeMissedCallsNotification uses. It does nothing when no context
     * can be found.
     */
    public void cancelMissedNotification()
    {
        if(context == null)
        {
            if(NanuService.getContext() != null)
            {
                contextWeakReference = new WeakReference(NanuService.getContext());
                context = (Context) contextWeakReference.get();
            } else
            {
                context = null;
            }
        }

        if(context != null) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(2);
        }
    }

    /**
     * From Lollipop on, the small icon is the white variant.
     */
    private int getNotificationIcon()
    {
        boolean whiteIcon = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
        return whiteIcon ? R.drawable.nanu_notif_icon_white : R.drawable.nanu_notif_icon;
    }

    /**
     * Routes the call audio to the loudspeaker or to the earpiece.
     */
    public void setSpeakerphoneOn(boolean value) {
        // A local copy of the static field, so the null check and both route calls work on the
        // same reference even if ep is cleared meanwhile.
        SipEndpoint ep = SipManager.ep;
        try
        {
            if(ep != null)
            {
                if(value == true)
                {
                        ep.audDevManager().setOutputRoute(pjmedia_aud_dev_route.PJMEDIA_AUD_DEV_ROUTE_LOUDSPEAKER);

                } else
                {
                    ep.audDevManager().setOutputRoute(pjmedia_aud_dev_route.PJMEDIA_AUD_DEV_ROUTE_EARPIECE);
                }
            }
        } catch (Exception err)
        {
            err.printStackTrace();
        }
    }

    /**
     * Decides whether a registration may start, and starts it through NanuService.sipRegistration.
     * It is blocked when the last success was under 5 seconds ago (either direction, since the
     * difference is made positive) or while "prefIsSipRegistering" is set. A flag older than 500
     * seconds since the last success is cleared first. Examples: 3 s since success → blocked; 600
     * s with the flag still set → flag cleared, registration runs. The number, password and
     * enabled arguments are not read here.
     */
    public static void sipRegister(final String sipPhoneNumber, final String sipPassword, final boolean isRegistrationEnabled, final OnSipRegistrationCompletedListener sipListener)
    {
        SettingsManager settingsManager = null;
        long currentTimeStampRegistered = 0L;
        long diffTimestamp = 0L;
        long currentTimestamp = 0L;
        boolean allowRegistrationV2 = true;
        boolean isRegistering = false;

        if(NanuService.getContext() != null) {
            settingsManager = new SettingsManager(NanuService.getContext());
        }
        if(settingsManager == null) { return; }

        if(settingsManager != null)
        {
            currentTimeStampRegistered = settingsManager.getLong("prefLastTimestampRegistered", 0);
        }
        isRegistering = settingsManager.getBoolean("prefIsSipRegistering", false);

        currentTimestamp = System.currentTimeMillis();
        if(currentTimeStampRegistered != 0L)
        {
            diffTimestamp = Utils.getDiffTimeSecs(currentTimeStampRegistered, currentTimestamp);
            if(diffTimestamp < 0L)
            {
                diffTimestamp *= -1L;
            }
            if(diffTimestamp < 5L)
            {
                allowRegistrationV2 = false;
            } else if(diffTimestamp > 500L)
            {
                settingsManager.putBoolean("prefIsSipRegistering", false);
                settingsManager.commit();
            }
        }
        // Read again because the branch above may have just cleared the flag.
        isRegistering = settingsManager.getBoolean("prefIsSipRegistering", false);
        if(isRegistering == true) { allowRegistrationV2 = false; }
        if(allowRegistrationV2) {
            // The listener is replaced only when a registration actually starts; a blocked call
            // leaves the previous listener in place.
            mOnSipRegistrationCompletedListener = sipListener;
            SipManager.processConnectionState(NanuService.getContext());
            NanuService.sipRegistration(NanuService.getContext());
        }
    }

    /**
     * Same rules as sipRegister, but uses the caller's context for preferences, the connection
     * state and the registration.
     */
    public static void sipGCMRegister(Context ctx, final String sipPhoneNumber, final String sipPassword, final boolean isRegistrationEnabled, final OnSipRegistrationCompletedListener sipListener)
    {
        SettingsManager settingsManager = null;
        long currentTimeStampRegistered = 0L;
        long diffTimestamp = 0L;
        long currentTimestamp = 0L;
        boolean allowRegistrationV2 = true;
        boolean isRegistering = false;

        if(ctx != null) {
            settingsManager = new SettingsManager(ctx);
        }
        if(settingsManager == null) { return; }

        if(settingsManager != null)
        {
            currentTimeStampRegistered = settingsManager.getLong("prefLastTimestampRegistered", 0);
        }
        isRegistering = settingsManager.getBoolean("prefIsSipRegistering", false);

        currentTimestamp = System.currentTimeMillis();
        if(currentTimeStampRegistered != 0L)
        {
            diffTimestamp = Utils.getDiffTimeSecs(currentTimeStampRegistered, currentTimestamp);
            if(diffTimestamp < 0L)
            {
                diffTimestamp *= -1L;
            }
            if(diffTimestamp < 5L)
            {
                allowRegistrationV2 = false;
            } else if(diffTimestamp > 500L)
            {
                settingsManager.putBoolean("prefIsSipRegistering", false);
                settingsManager.commit();
            }
        }
        isRegistering = settingsManager.getBoolean("prefIsSipRegistering", false);
        if(isRegistering == true) { allowRegistrationV2 = false; }
        if(allowRegistrationV2) {
            mOnSipRegistrationCompletedListener = sipListener;
            SipManager.processConnectionState(ctx);
            NanuService.sipRegistration(ctx);
        }
    }

    /**
     * Builds and creates the SIP account. "prefIsSipRegistering" is set before anything else, so
     * sipRegister refuses new attempts until notifyRegState clears it or 500 seconds pass after
     * the last success. Any previous NanuService account is deleted first. The method always ends
     * with processConnectionState.
     */
    public static void createAccount(String sipPhoneNumber, String sipPassword, boolean isRegistrationEnabled)
    {
        SettingsManager settingsManager = new SettingsManager(NanuService.getContext());
        settingsManager.putBoolean("prefIsSipRegistering", true);
        settingsManager.putBoolean("prefIsCallOutgoing", true);
        settingsManager.commit();

        if (NanuService.currentAccount != null) {
            NanuService.currentAccount.deleteOwnAccount();
            NanuService.currentAccount = null;
        }

        try {
            accList = new ArrayList();
            String serverIP = "203.0.113.10";
            // The server is picked from the stored set by the "prefDnsTracker" index, which
            // notifyRegState raises on 503 and 408. Example: with three servers and tracker 3, the
            // index is out of range, so the first server is used and the tracker goes back to 0. A
            // set's iteration order is not specified, so the index-to-server mapping is only as
            // stable as that order. A null or empty set keeps the built-in default address.
            Set<String> sipServerSet = settingsManager.getStringSet("prefSipServers", null);
            if (sipServerSet == null) {
                serverIP = "203.0.113.10";
            } else {
                List<String> sipServers = new ArrayList(sipServerSet);
                if (sipServers.size() >= 1) {
                    int dnsTracker = settingsManager.getInt("prefDnsTracker", 0);
                    if (dnsTracker < sipServers.size()) {
                        serverIP = sipServers.get(dnsTracker);
                    } else {
                        serverIP = sipServers.get(0);
                        settingsManager.putInt("prefDnsTracker", 0);
                        settingsManager.commit();
                    }
                }
            }
            String SIP_PORT = "443";
            AccountConfig accCfg = new AccountConfig();
            // Retry interval 1800 s, registration expiry 3600 s and a UDP keep-alive every 50 s.
            // With register-on-add off, creating the account sends no REGISTER; the registration
            // has to be started separately.
            accCfg.getRegConfig().setRetryIntervalSec(1800L);
            accCfg.getMediaConfig().setStreamKaEnabled(false);
            accCfg.getNatConfig().setUdpKaIntervalSec(50L);
            accCfg.getRegConfig().setTimeoutSec(3600L);
            accCfg.getRegConfig().setRegisterOnAdd(false);
            // Example: number 12345 with server S gives identity sip:12345@S and registrar
            // sip:S:443;transport=tls.
            accCfg.setIdUri("sip:" + sipPhoneNumber + "@" + serverIP);
            accCfg.getRegConfig().setRegistrarUri("sip:" + serverIP + ":" + SIP_PORT + ";transport=tls");
            AuthCredInfoVector authCreds = accCfg.getSipConfig().getAuthCreds();
            AuthCredInfo authCredInfo = new AuthCredInfo();
            authCreds.clear();
            // The "*" realm lets pjsip answer a digest challenge from any realm with this user
            // name and plaintext password (data type 0).
            authCreds.add(new AuthCredInfo("Digest", "*", sipPhoneNumber, 0, sipPassword));
            accCfg.getNatConfig().setTurnEnabled(false);
            accCfg.getNatConfig().setIceEnabled(false);
            account = new SipAccount(accCfg);
            try {
                account.create(accCfg);
            } catch (Exception createError) {
                createError.printStackTrace();
                account = null;
            }
            // On a failed create, account is null and NanuService.currentAccount stays null,
            // because the previous account was already cleared above.
            if (isRegistrationEnabled && account != null) {
                NanuService.currentAccount = account;
            }
        } catch (Exception err) {
            try {
                err.printStackTrace();
            } catch (Exception x) {
                x.printStackTrace();
            }
        }

        SipManager.processConnectionState(NanuService.getContext());
    }
    /**
     * Posts the work to the main looper, so the hang-up happens later on the main thread and this
     * method returns at once. Errors inside the runnable are handled there; the outer catch covers
     * only creating and posting it.
     */
    public void hangupAllCurrentCalls()
    {
        try {
            Handler uihandler = new Handler(Looper.getMainLooper());
            uihandler.post(new Runnable() {
                @Override
                public void run() {
                    if(ep != null)
                    {
                        try
                        {
                            ep.hangupAllCalls();
                        } catch (Exception err)
                        {
                            err.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception err)
        {
            err.printStackTrace();
        }
    }

    /**
     * On the main thread, declines NanuService.currentCall with 603 Decline. If that throws, or
     * there is no current call, every call on the endpoint is hung up instead.
     */
    public void hangupAllCalls() {
        try {
            Handler uihandler = new Handler(Looper.getMainLooper());
            uihandler.post(new Runnable() {
                @Override
                public void run() {
                    if (NanuService.currentCall != null) {
                        CallOpParam prm = new CallOpParam();
                        prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);

                        try {
                            NanuService.currentCall.hangup(prm);
                        } catch (Exception err) {
                            err.printStackTrace();
                            if(ep != null) {
                                try {
                                    ep.hangupAllCalls();
                                } catch (Exception errx) {
                                    errx.printStackTrace();
                                }
                            }
                        }
                    } else {
                        if(ep != null)
                        {
                            try
                            {
                                ep.hangupAllCalls();
                            } catch (Exception err)
                            {
                                err.printStackTrace();
                            }
                        }
                    }
                }
            });

        } catch (Exception err)
        {
            err.printStackTrace();
        }
    }

    /**
     * Builds a SipConnectionState for the endpoint only when both the endpoint and ctx exist; the
     * object is not stored.
     */
    public static void processConnectionState(Context ctx)
    {
        try {
            if(ep != null) {
                if(ctx != null) {
                    SipConnectionState connectionState = new SipConnectionState(ctx, ep);
                }
            }
        } catch (Exception err)
        {
            err.printStackTrace();
        }
    }

    /**
     * Multiplies the received playback level by 8; in pjsua2, 1.0 leaves the level unchanged. One
     * specific model and manufacturer pair also gets the stronger increaseLGVolume levels.
     * NoClassDefFoundError is caught separately because it is an Error, which catch Exception
     * would not stop.
     */
    public void enhanceSpeakerVolume()
    {
        try {
            if (ep != null) {
                ep.audDevManager().getPlaybackDevMedia().adjustRxLevel(8.0F);
                String deviceName = Build.MODEL;
                String deviceMan = Build.MANUFACTURER;
                if (deviceName.equals("LG-D802") && deviceMan.equals("LGE")) {
                    try {
                        increaseLGVolume();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }
        } catch (NoClassDefFoundError err)
        {
            err.printStackTrace();
        } catch (Exception err)
        {
            err.printStackTrace();
        }
    }

    /**
     * Sets the playback level back to 1.0, the unchanged level.
     */
    public void restoreSpeakerVolume()
    {
        try {
            if (ep != null) {
                ep.audDevManager().getPlaybackDevMedia().adjustRxLevel(1.0f);
            }
        } catch (NoClassDefFoundError err) {
            err.printStackTrace();
        } catch (Exception err)
        {
            err.printStackTrace();
        }
    }

    /**
     * Raises the stored boost level by one, up to 10, and applies it directly as the playback
     * factor. Example: 0 → 1 gives factor 1.0 (no change), 1 → 2 gives 2.0, 10 stays 10. The
     * preference is saved before the endpoint is touched, so it changes even when ep is null and
     * the call throws.
     */
    public void increaseSignalVolumeBoost()
    {
        SettingsManager settingManager = new SettingsManager(NanuService.getContext());
        try
        {
            int nanuVolumeBoostLevel = settingManager.getInt("prefVolumeBoostLevel", 0);
            if(nanuVolumeBoostLevel <= 9)
            {
                nanuVolumeBoostLevel++;
            } else
            {
                nanuVolumeBoostLevel = 10;
            }
            settingManager.putInt("prefVolumeBoostLevel", nanuVolumeBoostLevel);
            settingManager.commit();
            ep.audDevManager().getPlaybackDevMedia().adjustRxLevel(nanuVolumeBoostLevel);
        } catch (Exception err)
        {
            err.printStackTrace();
        }
    }

    /**
     * Lowers the level by one, down to 0. Level 0 is applied as 1.0 rather than 0, which in pjsua2
     * would mute. Example: 3 → 2 gives factor 2.0, 1 → 0 gives 1.0.
     */
    public void decreaseSignalVolumeBoost()
    {
        SettingsManager settingManager = new SettingsManager(NanuService.getContext());
        try
        {
            int nanuVolumeBoostLevel = settingManager.getInt("prefVolumeBoostLevel", 0);
            if(nanuVolumeBoostLevel >= 1)
            {
                nanuVolumeBoostLevel--;
            } else
            {
                nanuVolumeBoostLevel = 0;
            }
            settingManager.putInt("prefVolumeBoostLevel", nanuVolumeBoostLevel);
            settingManager.commit();
            if(nanuVolumeBoostLevel == 0)
            {
                ep.audDevManager().getPlaybackDevMedia().adjustRxLevel(1.0F);
            } else
            {
                ep.audDevManager().getPlaybackDevMedia().adjustRxLevel(nanuVolumeBoostLevel);
            }
        } catch (Exception err)
        {
            err.printStackTrace();
        }
    }

    /**
     * Sets the factor to 1.0 but leaves "prefVolumeBoostLevel" unchanged, so the next increase or
     * decrease continues from the stored level.
     */
    public void resetSignalVolumeBoost()
    {
        try {
            ep.audDevManager().getPlaybackDevMedia().adjustRxLevel(1.0F);
        } catch (Exception err)
        {
            err.printStackTrace();
        }
    }

    /**
     * Sets playback levels to 30 and capture levels to 20. resetLGVolume restores only the two
     * playback levels.
     */
    public void increaseLGVolume()
    {
        try {
            ep.audDevManager().getPlaybackDevMedia().adjustRxLevel(30.0F);
            ep.audDevManager().getPlaybackDevMedia().adjustTxLevel(30.0F);
            ep.audDevManager().getCaptureDevMedia().adjustTxLevel(20.0F);
            ep.audDevManager().getCaptureDevMedia().adjustRxLevel(20.0F);
        } catch (Exception err)
        {
            err.printStackTrace();
        }
    }

    public void resetLGVolume()
    {
        try {
            ep.audDevManager().getPlaybackDevMedia().adjustRxLevel(1.0F);
            ep.audDevManager().getPlaybackDevMedia().adjustTxLevel(1.0F);
        } catch (Exception err)
        {
            err.printStackTrace();
        }
    }
    /**
     * Answers NanuService.currentCall with 200 OK; it does nothing when there is no current call.
     */
    public void answerCall() {
        CallOpParam prm = new CallOpParam();
        prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);

        try {
            if(NanuService.currentCall != null) {
                NanuService.currentCall.answer(prm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the registering flag and the re-register marker before anything else, so sipRegister
     * can run again whatever the result. On 200 OK it stores the success time used by
     * sipRegister's 5-second and 500-second checks and resets the loss count and the retries. On
     * 503 or 408 it moves the DNS tracker on, so the next createAccount picks the next server.
     * Only success and the generic failure branch send a REGISTRATION broadcast; 401, 503 and 408
     * report only to the listener.
     */
    @Override
    public void notifyRegState(final pjsip_status_code code, String reason, int expiration) {
        SettingsManager settingsManager = new SettingsManager(NanuService.getContext());
        settingsManager.putBoolean("prefIsSipRegistering", false);
        settingsManager.commit();

        NanuService.isReregisterRunning = false;

                if (code.equals(pjsip_status_code.PJSIP_SC_OK)) {
                    settingsManager.putLong("prefLastTimestampRegistered", System.currentTimeMillis());
                    settingsManager.putInt("prefConnectionLostCount", 0);
                    settingsManager.commit();
                    // A live call after a successful registration switches NanuService from
                    // re-register to re-invite and asks it to check that call.
                    if (NanuService.currentCall != null) {
                        NanuService.allowReregister = false;
                        NanuService.allowReinvite = true;
                        NanuService.checkCallReinvite(NanuService.getContext(), NanuService.currentCall);
                    }
                    registrationRetries = 0L;
                    if (mOnSipRegistrationCompletedListener != null) {
                        mOnSipRegistrationCompletedListener.onRegistrationCompleted("Reg Success");
                    }
                    Intent intent = new Intent("Sip Event");
                    intent.putExtra("Sip Type", "REGISTRATION");
                    intent.putExtra("REGISTRATION STATUS", "SUCCESS");
                    mSipBroadcastManager.sendBroadcast(intent);
                } else {
                    // After any failure re-registering is allowed, and re-inviting only while a
                    // call exists.
                    NanuService.allowReinvite = false;
                    NanuService.allowReregister = true;
                    if (NanuService.currentCall != null) {
                        NanuService.allowReinvite = true;
                    }
                    if (code.equals(pjsip_status_code.PJSIP_SC_UNAUTHORIZED)) {
                        if (mOnSipRegistrationCompletedListener != null) {
                            mOnSipRegistrationCompletedListener.onRegistrationCompleted("Reg Unauthorized");
                        }
                    } else if (code.equals(pjsip_status_code.PJSIP_SC_SERVICE_UNAVAILABLE)) {
                        int dnsTracker = settingsManager.getInt("prefDnsTracker", 0);
                        dnsTracker++;
                        settingsManager.putInt("prefDnsTracker", dnsTracker);
                        settingsManager.commit();
                        if (mOnSipRegistrationCompletedListener != null) {
                            mOnSipRegistrationCompletedListener.onRegistrationCompleted("Reg Not Available");
                        }
                    } else if (code.equals(pjsip_status_code.PJSIP_SC_REQUEST_TIMEOUT)) {
                        int dnsTracker = settingsManager.getInt("prefDnsTracker", 0);
                        dnsTracker++;
                        settingsManager.putInt("prefDnsTracker", dnsTracker);
                        settingsManager.commit();
                        if (mOnSipRegistrationCompletedListener != null) {
                            mOnSipRegistrationCompletedListener.onRegistrationCompleted("Reg Timeout");
                        }
                    } else {
                        if (registrationRetries <= 20L) {
                            registrationRetries += 1L;
                        }
                        Intent intent = new Intent("Sip Event");
                        intent.putExtra("Sip Type", "REGISTRATION");
                        intent.putExtra("REGISTRATION STATUS", "FAILED");
                        mSipBroadcastManager.sendBroadcast(intent);
                    }
                }
    }

    /**
     * Marks the call as incoming ("prefIsCallOutgoing" false), so a later DISCONNECTED without
     * CONFIRMED counts as missed. It then starts the looping ringtone on the ring stream and
     * replaces NanuService.currentCall, deleting the previous call object. "prefSipCallState"
     * starts as "Missed Call".
     */
    @Override
    public void notifyIncomingCall(SipCall call) {
        SettingsManager settingsManager = new SettingsManager(NanuService.getContext());
        isCallAnswered = false;
        settingsManager.putBoolean("prefIsCallOutgoing", false);
        settingsManager.commit();
        try {
            Uri myUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.ringer);
            if (mRingtoneSip != null) {
                if (mRingtoneSip.isPlaying()) {
                    mRingtoneSip.stop();
                }
                mRingtoneSip.release();
                mRingtoneSip = null;
            }
            mRingtoneSip = new MediaPlayer();
            mRingtoneSip.setAudioStreamType(AudioManager.STREAM_RING);
            mRingtoneSip.setDataSource(context, myUri);
            mRingtoneSip.setLooping(true);
            mRingtoneSip.prepare();
            mRingtoneSip.start();

        } catch (IOException e) {
            e.printStackTrace();
            if (mRingtoneSip != null) {
                mRingtoneSip.release();
                mRingtoneSip = null;
            }
        }

        String incomingCallNumber = "";

        try {
            // Example: remote URI "\"A\" <sip:12345@host>" becomes "\"A\" ;sip:12345@host;",
            // element 1 is "sip:12345@host", and the result is "12345". A URI without angle
            // brackets has no element 1; that throws here and leaves the number empty.
            incomingCallNumber = call.getInfo().getRemoteUri().replace("<", ";").replace(">", ";").split(";")[1].split("@")[0].replace("sip:", "");
        } catch (Exception err) {
            err.printStackTrace();
        }

        if(NanuService.currentCall != null) {
            NanuService.currentCall.deleteOwnCall();
            NanuService.currentCall = null;
        }

        NanuService.currentCall = call;

        NanuService.processIncomingCall(NanuService.getContext(), call);
        Intent intent = new Intent("Sip Event");
        intent.putExtra("Sip Type", "INCOMING CALL");
        intent.putExtra("INCOMING CALL NUMBER", incomingCallNumber);
        intent.putExtra("INCOMING_CALL", call);
        settingsManager.putString("prefSipCallState", "Missed Call");
        settingsManager.commit();
        // The broadcast manager is only set in init when a context was found, so it is built here
        // from NanuService's context if needed. The broadcast is skipped when neither exists.
        if(mSipBroadcastManager == null) {
            if(NanuService.getContext() != null) {
                mSipBroadcastManager = LocalBroadcastManager.getInstance(NanuService.getContext());
            }
        }
        if(mSipBroadcastManager != null) { mSipBroadcastManager.sendBroadcast(intent); }
    }

    /**
     * Connects the microphone to the call's audio and the call's audio to the speaker, the same
     * wiring onCallMediaState uses. Errors, including a null ep inside the try, are dropped.
     */
    public static void processReinvite(Media media) {
        AudioMedia am = AudioMedia.typecastFromMedia(media);
        try {
            ep.audDevManager().getCaptureDevMedia().startTransmit(am);
            am.startTransmit(ep.audDevManager().getPlaybackDevMedia());
        } catch (Exception e) {
        }
    }

    /**
     * Static version of answerCall. Renaming the thread means a later registerThread from this
     * thread registers it as "AnswerCall".
     */
    public static void answerCallForce()
    {
        Thread.currentThread().setName("AnswerCall");
        CallOpParam prmB = new CallOpParam();
        prmB.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
        try {
            if (NanuService.currentCall != null) {
                NanuService.currentCall.answer(prmB);
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception errx)
            {
                errx.printStackTrace();
            }
        }
    }

    /**
     * Acts only when the endpoint and NanuService's context both exist. On DISCONNECTED it stops
     * the ringtone, queues a connection-statistics upload, clears "prefIsCallActivityProcessing"
     * and may record a missed call. On CONFIRMED it persists the answered flag and stops the
     * ringtone. A CALL STATE broadcast follows for every call; its CALL_ID stays -1 and its text
     * empty if reading the call info failed.
     */
    @Override
    public void notifyCallState(SipCall call) {
        if(ep != null) {
            if(NanuService.getContext() != null) {
                 SettingsManager settingsManager = new SettingsManager(NanuService.getContext());
                Thread.currentThread().setName("NotifyState");
                String ciStateText = "";
                int callID = -1;
                if (call != null) {
                    try {
                        final CallInfo ci = call.getInfo();
                        ciStateText = ci.getStateText();
                        final pjsip_inv_state callState = ci.getState();
                        callID = call.getId();

                        if (callState == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                            try {
                                if (mRingtoneSip != null) {
                                    if (mRingtoneSip.isPlaying()) {
                                        mRingtoneSip.stop();
                                    }
                                    mRingtoneSip.release();
                                    mRingtoneSip = null;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            try {
                                if(context == null) {
                                    try {
                                        context = NanuService.getContext();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if(context == null) {
                                        try {
                                            context = MqttService.getInstance();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // Missing or failing data leaves the type as "Outgoing" and the
                                // dump and caller empty, so the upload still goes out.
                                Boolean callTypeBoolean = false;
                                try
                                {
                                    callTypeBoolean = call.isIncoming;
                                } catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                                String callType;
                                if (callTypeBoolean) {
                                    callType = "Incoming";
                                } else {
                                    callType = "Outgoing";
                                }
                                String callDump = "";
                                String caller = "";
                                if(call != null) {
                                    try {
                                        callDump = call.dump(true, "\n");
                                        caller = call.caller;
                                    } catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                                if(context != null) {
                                    String BASE_URL = "https://api.voip-service.example";
                                    String networkType = settingsManager.getString("prefNetworkType", "null");
                                    SettingsManager sSettingsManager = new SettingsManager(context);
                                    String userName = sSettingsManager.getString("prefPhoneNumber", "");
                                    String userPassword = sSettingsManager.getString("prefPassword", "");
                                    String appVersion = "2.1.6";
                                    String accessCode = "";
                                    // The access code is the MD5 of the stored password, as
                                    // computed by Utils.md5, or empty when the MD5 algorithm is
                                    // unavailable.
                                    try {
                                        accessCode = Utils.md5(userPassword);
                                    } catch (NoSuchAlgorithmException err) {
                                        accessCode = "";
                                    }

                                    Retrofit retrofit = new Retrofit.Builder().baseUrl(com.rallanix.nanu.restservice.Config.getBaseUrl(context)).addConverterFactory(GsonConverterFactory.create()).build();
                                    RetroApi retroApi = retrofit.create(RetroApi.class);
                                    // Seconds since the epoch as text; for example, 12345 ms gives
                                    // "12".
                                    String timestamp = Long.toString(System.currentTimeMillis() / 1000);
                                    RetroConnectionStat user = new RetroConnectionStat(userName, accessCode, caller, callType, callDump, networkType, timestamp, appVersion);
                                    Call<RetroResponse> rCall = retroApi.sendConnectionStat(user);
                                    // enqueue runs the request on Retrofit's own thread and
                                    // returns at once, so this callback thread does not wait on
                                    // the network.
                                    rCall.enqueue(new Callback<RetroResponse>() {

                                        @Override
                                        public void onResponse(Call<RetroResponse> call, Response<RetroResponse> response) {
                                            try {
                                                if (response != null) {
                                                    RetroResponse retroResponse = response.body();
                                                    String httpResponseCode = "";
                                                    // A missing body is mapped to the local code "600",
                                                    // the same code onFailure builds from the exception
                                                    // message.
                                                    if (retroResponse == null) {
                                                        httpResponseCode = "600";
                                                    } else {
                                                        httpResponseCode = retroResponse.getResponseCode();
                                                    }
                                                    switch (httpResponseCode) {
                                                        case "200":
                                                        case "502":
                                                        default:
                                                            break;
                                                    }
                                                }
                                            } catch (Exception err) {
                                                err.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<RetroResponse> call, Throwable t) {
                                            RetroResponse retroResponse = new RetroResponse("600", t.getMessage());
                                            if (retroResponse != null) {
                                                retroResponse.getResponseCode();
                                            }
                                        }
                                    });
                                }
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                            // Both flags come from preferences: "prefIsCallOutgoing" defaults to
                            // true, so without a stored value no missed call is counted.
                            isCallAnswered = settingsManager.getBoolean("prefIsCallAnswered", false);
                            boolean isCallOutgoing = settingsManager.getBoolean("prefIsCallOutgoing", true);
                            settingsManager.putBoolean("prefIsCallActivityProcessing", false);
                            settingsManager.commit();

                            // A missed call is counted only for an incoming call that was never
                            // confirmed, and only when a phone number is stored. Example: count 2
                            // becomes 3, is saved, and the notification then shows "3 " with the
                            // plural text.
                            if (isCallOutgoing == false) {
                                if (isCallAnswered == false) {
                                    String userPhoneNumber = "";
                                    if(settingsManager != null) {
                                        userPhoneNumber = settingsManager.getString("prefPhoneNumber", "");
                                    }
                                    if(userPhoneNumber.length() > 0) {
                                        int missedCalls = settingsManager.getInt("prefMissedCalls", 0);
                                        missedCalls++;
                                        settingsManager.putInt("prefMissedCalls", missedCalls);
                                        settingsManager.commit();
                                        makeMissedCallsNotification(missedCalls);
                                    }
                                }
                            }
                        } else if (callState == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {

                            // Persisted so the DISCONNECTED branch, which reads the preference,
                            // sees that this call was answered.
                            isCallAnswered = true;
                            settingsManager.putBoolean("prefIsCallAnswered", isCallAnswered);
                            settingsManager.commit();

                            try {
                                if (mRingtoneSip != null) {
                                    if (mRingtoneSip.isPlaying()) {
                                        mRingtoneSip.stop();
                                    }
                                    mRingtoneSip.release();
                                    mRingtoneSip = null;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        Intent intent = new Intent("Sip Event");
                        intent.putExtra("Sip Type", "CALL STATE");
                        intent.putExtra("CALL STATUS", ciStateText);
                        intent.putExtra("CALL_ID", callID);
                        mSipBroadcastManager.sendBroadcast(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Registers the callback thread with pjsip first, because the audio calls below are refused on
     * a thread pjsip does not know. For each audio entry that is active or on remote hold, it
     * connects the microphone to the given media and the media to the speaker; other statuses
     * leave the ports unconnected.
     */
    @Override
    public void onCallMediaState(CallInfo ci, Media media) {
        if (!SipManager.isThreadRegistered()) {
            SipManager.registerThread(Thread.currentThread().getName());
        }

        CallMediaInfoVector cmiv = ci.getMedia();
        for (int i = 0; i < cmiv.size(); i++) {
            CallMediaInfo cmi = cmiv.get(i);

            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
                    (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
                            cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD))
            {
                AudioMedia am = AudioMedia.typecastFromMedia(media);
                try {
                    // connect ports
                    ep.audDevManager().getCaptureDevMedia().startTransmit(am);
                    am.startTransmit(ep.audDevManager().getPlaybackDevMedia());
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The SipObserver buddy-presence, instant-message and typing callbacks are left empty and
     * ignore their events.
     */
    @Override
    public void notifyBuddyState(SipBuddy buddy) {

    }

    @Override
    public void onInstantMessage(OnInstantMessageParam prm) {

    }

    @Override
    public void onInstantMessageStatus(OnInstantMessageStatusParam prm) {

    }

    @Override
    public void onTypingIndication(OnTypingIndicationParam prm) {

    }
}
