/*
 * Runs the screen for one SIP call, incoming or outgoing. It reads the call type, number and
 * contact from the launch intent, sets up audio, the proximity sensor, a wake lock and an ongoing
 * notification, and then shows either answer/decline controls or the dialing layout. Call progress
 * arrives as local "Sip Event" broadcasts; the receiver swaps layouts, starts the on-screen timer,
 * and decides whether a disconnect closes the screen or starts a redirected credit-based call. For
 * outgoing calls, a contact-lookup request and a 22-second status countdown choose between a
 * direct SIP call and that redirect. Static flags such as allowCall, allowNanuOut and
 * allowDisconnect let each step fire once, and onDestroy saves the recents entry, resets shared
 * preferences and tears everything down through deinit().
 */
package com.rallanix.nanu.activities;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brarolor.bdIMADpj;
import com.rallanix.nanu.R;
import com.rallanix.nanu.database.RecentsSQLiteHelper;
import com.rallanix.nanu.fragments.OutgoingDialPadFragment;
import com.rallanix.nanu.interfaces.OnRequestCompletedListener;
import com.rallanix.nanu.interfaces.RetroApi;
import com.rallanix.nanu.models.Contacts;
import com.rallanix.nanu.models.Recents2;
import com.rallanix.nanu.models.RetroCallContactLookup;
import com.rallanix.nanu.models.RetroCheckUserStatus;
import com.rallanix.nanu.models.RetroResponse;
import com.rallanix.nanu.preferences.SettingsManager;
import com.rallanix.nanu.restservice.Config;
import com.rallanix.nanu.restservice.NetworkService;
import com.rallanix.nanu.utils.CallServiceReceiver;
import com.rallanix.nanu.utils.CallStateListener;
import com.rallanix.nanu.utils.NanuApplication;
import com.rallanix.nanu.utils.NanuService;
import com.rallanix.nanu.utils.SipManager;
import com.rallanix.nanu.utils.SlideButton;
import com.rallanix.nanu.utils.Utils;
import com.rallanix.nanu.utils.mqtt.MqttService;
import com.rallanix.nanu.utils.mqtt.NanuMqtt;
import com.rallanix.nanu.utils.sip.SipCall;
import com.rallanix.nanu.utils.sip.SipEventReceiver;
import com.path.android.jobqueue.JobManager;
import com.squareup.okhttp.Request;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.pjmedia_aud_dev_route;
import org.pjsip.pjsua2.pjsip_status_code;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implements SensorEventListener so proximity readings can switch between a screen-off wake lock
 * and a screen-bright wake lock. Most call state lives in fields, many of them static. Those
 * static fields outlive this instance, so initComponents resets them on every creation.
 */
public class CallActivityNew extends AppCompatActivity implements SensorEventListener,Serializable {

    /**
     * Answers a SIP call with a final 200 status on a background thread, so the blocking pjsua2
     * answer does not stall the UI.
     */
    public static class AnswerCallTask extends AsyncTask<String, String, String> {

        private String mPhoneNumber;
        private Context context;
        private SipCall call;

        /**
         * Holds the call and context for doInBackground. The call may be null, in which case the
         * task does nothing.
         */
        public AnswerCallTask(SipCall call, Context context) {
            this.call = call;
            this.context = context;
        }

        @Override
        protected String doInBackground(String... uri) {

            // A task cancelled before it starts running skips the answer entirely.
            if (!isCancelled()) {

                // Names the worker thread so it can be told apart in thread dumps while the answer
                // is in progress.
                Thread.currentThread().setName("AnswerCallTask");

                if (call != null) {

                    // PJSIP_SC_OK makes this a final answer that connects the call, unlike
                    // PrepareCallTask, which sends a provisional status.
                    CallOpParam prm = new CallOpParam();
                    prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);

                    try {
                        // Any exception from the SIP stack is printed and swallowed, so the task
                        // always completes and returns null. The call's later state arrives
                        // through the SipEventReceiver, not through this return value.
                        call.answer(prm);
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }

            }

            // The result carries no information; callers rely on SIP events instead.
            return null;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

        }

    }

    /**
     * Sends a provisional 180 Ringing answer for a SIP call on a background thread. This tells the
     * caller that the phone is ringing without connecting the call. onDestroy cancels this task
     * when the screen closes.
     */
    public static class PrepareCallTask extends AsyncTask<String, String, String> {

        private String mPhoneNumber;
        private Context context;
        private SipCall call;

        /**
         * Same inputs as AnswerCallTask; a null call makes the task a no-op.
         */
        public PrepareCallTask(SipCall call, Context context) {
            this.call = call;
            this.context = context;
        }

        @Override
        protected String doInBackground(String... uri) {

            // A cancelled task skips the answer, so onDestroy's cancel(true) prevents a late
            // ringing reply.
            if (!isCancelled()) {

                if (call != null) {

                    CallOpParam prm = new CallOpParam();
                    // PJSIP_SC_RINGING is provisional; a later final answer such as
                    // AnswerCallTask's 200 is still needed to connect.
                    prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);

                    try {
                        call.answer(prm);
                    } catch (Exception err) {
                        err.printStackTrace();
                    }

                }

            }

            return null;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

        }

    }

    //Set Loudspeaker
    protected class ProcessLoudSpeakerTask extends AsyncTask<String, String, String> {

        Context context;
        String response;
        String urlAds;
        Endpoint ep;
        boolean enableLoudSpeaker;

        /**
         * The endpoint is read once, when the task is created. A later endpoint change is not seen
         * by this task, and a null endpoint makes onPostExecute do nothing.
         */
        public ProcessLoudSpeakerTask(Context context,boolean enableLoudSpeaker) {
            this.context = context;
            this.enableLoudSpeaker=enableLoudSpeaker;
            ep = SipManager.getEndpoint();
        }

        /**
         * No background work is needed; the audio route change happens in onPostExecute on the UI
         * thread.
         */
        @Override
        protected String doInBackground(String... uri) {
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // Chooses the output route. true selects the loudspeaker and false selects the
            // earpiece; the second argument to setOutputRoute is false for the loudspeaker and
            // true for the earpiece.
            if(enableLoudSpeaker){

                if (ep != null) {

                    try {
                        // Route errors from the audio device manager are printed and ignored, so
                        // the previous route stays active.
                        ep.audDevManager().setOutputRoute(pjmedia_aud_dev_route.PJMEDIA_AUD_DEV_ROUTE_LOUDSPEAKER, false);
                    } catch (Exception err) {
                        err.printStackTrace();
                    }

                }
            }
            else{

                if (ep != null) {

                    try {
                        ep.audDevManager().setOutputRoute(pjmedia_aud_dev_route.PJMEDIA_AUD_DEV_ROUTE_EARPIECE, true);
                    } catch (Exception err) {
                        err.printStackTrace();
                    }

                }

            }

            super.onPostExecute(result);
        }

    }

    //Process Ads
    protected class GetAdsTask extends AsyncTask<String, String, String> {

        Context context;
        String response;
        String urlAds;

        /**
         * urlAds is the full ad URL built by processAds; the task fetches it once.
         */
        public GetAdsTask(Context context,String url) {
            this.context = context;
            this.urlAds=url;
        }

        /**
         * Runs GetAdsClient on a pool thread. GetAdsClient returns an empty string when the
         * request fails, and an IOException while reading leaves response null, which
         * onPostExecute skips.
         */
        @Override
        protected String doInBackground(String... uri) {

            GetAdsClient getAdsClient = new GetAdsClient();
            try {
                response = getAdsClient.run(urlAds);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {

            // A null result loads nothing. An empty result still passes and loads empty HTML; the
            // touch handler then treats the empty mWebAdsLink as having no link.
            if (result != null) {

                String updatedResult = result;

                // Keeps the raw HTML so the touch handler can later pull the click target out of
                // its first anchor.
                mWebAdsLink = result;

                // Wi-Fi is checked first. Only non-Wi-Fi connections are examined for a slow
                // mobile subtype.
                NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                if (!wifi.isConnectedOrConnecting()) {

                    NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                    // With no mobile NetworkInfo the type becomes NETWORK_TYPE_UNKNOWN, which
                    // matches no case, so full-quality images stay.
                    int networkTypeID = mobile != null ? mobile.getSubtype() : TelephonyManager.NETWORK_TYPE_UNKNOWN;

                    // These five subtypes are slow second-generation networks. Only for them is
                    // the HTML rewritten to point at low-quality image variants.
                    switch (networkTypeID) {

                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:

                            // Both extensions are rewritten throughout the HTML, for example
                            // "banner.png" becomes "banner-lq.png" and "top.jpg" becomes
                            // "top-lq.jpg". mWebAdsLink keeps the unmodified HTML.
                            updatedResult = result.replace(".png", "-lq.png").replace(".jpg", "-lq.jpg");

                            break;

                    }
                }

                // mWebAds is null after deinit, so a task that finishes after teardown loads
                // nothing.
                if (mWebAds != null) {

                    String phoneManufacturer = null;
                    String model = null;

                    try {
                        phoneManufacturer = Build.MANUFACTURER;
                        model = Build.MODEL;
                    } catch (Exception err) {
                        err.printStackTrace();
                    }

                    // For a short list of manufacturer and model strings, the ad view is resized
                    // before loading. The manufacturer is lower-cased before matching; the model
                    // strings are matched as written.
                    if ((phoneManufacturer.toLowerCase().contains("sony") && model.contains("D2533")) ||
                            phoneManufacturer.toLowerCase().contains("motorola") ||
                            model.contains("Nexus 6")) {

                        ViewGroup.LayoutParams vc = mWebAds.getLayoutParams();
                        // 120 dp is converted to pixels using the screen density; at a density of
                        // 2.0 this gives 240 px.
                        vc.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics());
                        mWebAds.setLayoutParams(vc);

                    }

                    try {
                        // Loads the possibly rewritten HTML as inline data rather than from a URL,
                        // so the page has no base address of its own.
                        mWebAds.loadData(updatedResult, "text/html", "UTF-8");
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }

            super.onPostExecute(result);
        }

    }

    //OkHttp
    protected static class GetAdsClient {

        /**
         * Each GetAdsTask creates its own GetAdsClient, so each ad fetch gets a fresh client with
         * its own settings.
         */
        final com.squareup.okhttp.OkHttpClient client = new com.squareup.okhttp.OkHttpClient();

        /**
         * Blocks until the response arrives or fails, so it must run off the main thread, as
         * GetAdsTask.doInBackground does. The timeouts are set again on every call before the
         * request is built.
         */
        String run(String url) throws IOException {

            if (client != null) {
                // Each of the connect, read and write phases can take up to 30 seconds, so a
                // stalled ad server delays only this worker thread.
                client.setConnectTimeout(30, TimeUnit.SECONDS);
                client.setReadTimeout(30, TimeUnit.SECONDS);
                client.setWriteTimeout(30, TimeUnit.SECONDS);
            }

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            com.squareup.okhttp.Response response = null;

            try {

                if (client != null) {
                    // A timeout or any other failure is printed and leaves response null, which
                    // turns into an empty string below rather than an exception.
                    response = client.newCall(request).execute();
                }

            } catch (SocketTimeoutException err) {

                err.printStackTrace();

            } catch (Exception err) {

                err.printStackTrace();

            }

            // An empty string stands for "no ad". Callers that need to spot a failure should check
            // for an empty result, because a thrown exception can come only from reading the body.
            return response == null ? "" : response.body().string();

        }

    }

    /**
     * Static, so it is shared across instances of this screen; it is replaced in onCreate and
     * nulled in onDestroy and deinit. The SIP CONFIRMED handler and the status response cancel it,
     * so the status check does not run once the call has progressed.
     */
    private static CountDownTimer redirectCountDownTimer;

    /**
     * Assigned in createCallNotification. onDestroy uses it to cancel notification 0;
     * cancelCallNotification fetches the service itself instead.
     */
    private NotificationManager mNotificationManager;

    /**
     * Receives the recents entry written in onDestroy. It is nulled in deinit, after that write.
     */
    private RecentsSQLiteHelper db_recents;

    /**
     * Created by setCreditsDialog; its onFinish may finish the screen or dial the redirected call.
     * It is cancelled when the call is confirmed and in onDestroy.
     */
    private CreditTimer creditTimer;

    private static int currentRingerMode = 0;

    /**
     * allowCall gates NanuService.connectCall so a redirected call is dialed once, and
     * allowNanuOut gates the redirect step in the disconnect handler and processSipCall.
     * allowCheckUserStatus makes the status request run once, and allowDisconnect decides whether
     * a DISCONNCTD event is acted on. initComponents and onDestroy reset these static flags.
     */
    private static boolean allowCall = true;
    private static boolean allowNanuOut = true;
    private static boolean allowCheckUserStatus = true;
    private static boolean allowEndCall = true;
    private static boolean allowDisconnect = false;

    /**
     * Passed to NanuService.checkNetworkDump by the scheduler and nulled in deinit.
     */
    private static AlertDialog callDumpAlert;
    private static boolean allowCallDump = true;

    /**
     * When true, onDestroy hangs up all SIP calls. Paths that have already hung up set it to false
     * so onDestroy does not hang up again.
     */
    private static boolean shouldHangupCallAfterFinish = true;
    /**
     * Ensures callEndRunnable is posted only once, whichever end path (button, back key,
     * disconnect, credit dialog) reaches it first.
     */
    private static boolean allowCallEndRunnable = true;

    /**
     * Created in onCreate from the first available context and released when the call ends or the
     * screen is destroyed.
     */
    private bdIMADpj bdIMADpj_Cl;

    private int notificationId = 0;
    protected MaterialDialog ratingDialog, feedbackDialog;
    private CallServiceReceiver callServiceReceiver;
    private CallStateListener callStateListener;
    /**
     * These static call-record values are read in onDestroy to build the recents entry. The
     * disconnect handler fills callDate and callTime, and callDuration is set at most once unless
     * it is still null.
     */
    protected static String callDate;
    protected static int callStateValue;
    protected static Double callDuration;
    protected static String callTime;
    protected RatingBar ratingBar;
    protected Button btnLater;
    protected Button btnRate;
    protected Button btnFeedback;
    protected Button btnNotNow;
    protected Button btnCreditLater;
    protected Button btnInvite;
    protected ImageButton btnEcho;
    protected ImageButton btnNoise;
    protected ImageButton btnCantHear;
    protected ImageButton btnCallDrop;
    protected ImageButton btnNetwork;
    protected ImageButton btnDelay;
    protected String httpUrl;

    private SensorManager mSensorManager;
    private Sensor mProximity;

    /**
     * Static and replaced at run time: the proximity runnables release the current lock and create
     * a new one of a different type. Both become null in deinit.
     */
    private static PowerManager mPowerManager;
    private static PowerManager.WakeLock mWakeLock;

    protected MaterialDialog creditDialog;

    private JobManager jobManager;

    public Context callActContext;
    private SipEventReceiver mSipEventReceiver;
    private GetAdsTask getAdsTask;
    private ProcessLoudSpeakerTask processLoudSpeakerTask;
    private SettingsManager mSettingsManager;
    private ConnectivityManager connectivityManager;

    /**
     * Compared with the TYPE intent extra to choose the incoming or outgoing flow in onCreate and
     * in the SIP event handler.
     */
    private static final String mTypeOutgoing = "OUTGOING";
    private static final String mTypeIncoming = "INCOMING";
    private String mCallName;
    private String mCallType;
    private String mCallRate;
    private String mNanuCallType;
    private String mPhoneNumber;
    private String mPassword;
    /**
     * Static number of the remote party. Many places refill it from the prefCurrentCallNumber
     * preference when it is null, and initComponents stores it there for that purpose.
     */
    private static String mCallPhoneNumber;
    /**
     * Starts as the ad HTML from GetAdsTask. The first ACTION_DOWN on the ad replaces it with the
     * extracted click URL.
     */
    private String mWebAdsLink;

    /**
     * Set only when the SIP call reaches CONFIRMED. It decides whether duration is measured,
     * whether a disconnect counts as ended or missed, and whether a rating can be shown.
     */
    private boolean mIsCallAnswered = false;
    /**
     * callTimerRunnable reschedules itself only while this is true, so setting it false stops the
     * on-screen timer at its next tick.
     */
    private boolean callTimerStarted = false;
    private boolean isSpeakerPhoneEnabled = false;
    private boolean isMicEnabled = true;
    private boolean isAdsLaunched = false;
    private boolean isAdsClicked = false;
    /**
     * isNanuCallRedirect marks that the current attempt is a credit-based redirect.
     * isNanuCallRedirectFinished tells the first disconnect of a redirect, which dials it, from
     * the second, which ends the screen.
     */
    private boolean isNanuCallRedirect = false;
    private boolean isNanuCallRedirectFinished = false;
    private boolean isCallOutgoing = false;

    private AudioManager mAudioManager;

    /**
     * 0 means no contact is known. onDestroy then parses the cleaned phone number into this field
     * before writing the recents entry.
     */
    private long mContactID = 0;

    private Toast mToast;
    private Uri contactUri;

    /**
     * Extras of the launching intent. They may be null, in which case the call type defaults to
     * outgoing.
     */
    private Bundle intentExtra;

    /**
     * Single-thread scheduler for periodic network-dump and reinvite checks. Every end path shuts
     * it down, and shutdown does not interrupt a run already in progress.
     */
    private ScheduledExecutorService scheduler;

    private LinearLayout mLytOutgoingCallTextViews;
    private LinearLayout mLytOutgoingCallOptions;
    private LinearLayout mLytOutgoingCallButtons;
    private LinearLayout mLytIncomingCallTextViews;
    private LinearLayout mLytWbAds;
    private LinearLayout mLytDialingCallTxt;
    private LinearLayout mLytIncomingCallOptions;
    private LinearLayout mLytIncomingCallButtons;

    private WebView mWebAds;

    public TextView txtNanuCallState;
    public TextView txtIncomingCallState;

    private CircleImageView mCrcContactImage;
    private ImageView mImgMicButton;
    private ImageView mImgSpeakerPhoneButton;
    private ImageView mImgOutgoingDialPad;
    public TextView mTxtCallName;
    public TextView mTxtCallTimer;
    public TextView mTxtCallState;
    private FloatingActionButton mFabBtnOutgoingEndCall;
    private RecentsSQLiteHelper recentsDb;

    private SlideButton mSlbIncomingCallAccept;

    private ImageView imvIncmngAnswerCall;
    private ImageView imvIncmngEndCall;
    private ImageView imvOutgngEndCall;

    private LinearLayout lytAnswerIncomingCall;
    private LinearLayout lytEndIncomingCall;
    private LinearLayout lytEndOutgoingCall;

    /**
     * Shared by the rating and feedback countdowns. With 1-second ticks the label shows
     * millisUntilFinished / 1000, so about 8999 ms left reads "(8)".
     */
    private static final long startTime = 9000; //9 seconds

    /**
     * Runs the timer, ad-loading, end-of-call and wake-lock runnables on the main thread.
     * onDestroy removes their pending posts and deinit nulls it.
     */
    private Handler callHandler;
    /**
     * Set from uptimeMillis when the call is confirmed. For example, 65 400 ms later the duration
     * becomes (65 400) / 1000.0 = 65.4 seconds.
     */
    private long startCallTime = 0;

    private boolean isPhoneLowMemory = false;

    /**
     * Held so onDestroy can cancel a running task; deinit clears both references.
     */
    private AnswerCallTask answerCallTask;
    private PrepareCallTask prepareCallTask;

    private final String BASE_URL = "https://api.voiceapp.example";

    private Retrofit retrofit;
    private RetroApi retroApi;
    /**
     * The pending lookup request is kept so deinit can cancel it. The lookup's onFailure returns
     * early for cancelled calls, so teardown does not trigger its toast and finish.
     */
    private Call<RetroResponse> call;

    /**
     * Content root captured in onCreate; unbindDrawables clears it.
     */
    private View rootView;

    /**
     * Must run after setContentView, because it looks up every view. It reads the intent extras,
     * sets up system services and audio, resets the static flags left by an earlier call screen,
     * and registers the PHONE_STATE receiver that onDestroy unregisters.
     */
    private void initComponents() {

        Intent intent = getIntent();
        // Extras may be null. getCallType and the extra-reading block below both handle that by
        // keeping their defaults.
        intentExtra = intent.getExtras();

        // Keeps a context reference for other code; deinit clears it.
        callActContext = this;

        // The proximity screen-off lock is only created here, not acquired. Acquisition happens in
        // the sensor-driven runnables, which also replace this lock.
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                "com.rallanix.nanu");

        Intent i = getIntent();

        mSettingsManager = new SettingsManager(this);

        String applicationLocale = mSettingsManager.getString("locale", "en");

        // Applies the stored language to this activity's resources, so later getString calls in
        // this screen resolve in that language.
        setLocale(applicationLocale);

        mLytOutgoingCallTextViews = (LinearLayout) findViewById(R.id.lytOutgoingCallTextViews);
        mLytOutgoingCallOptions = (LinearLayout) findViewById(R.id.lytOutgoingCallOptions);
        mLytOutgoingCallButtons = (LinearLayout) findViewById(R.id.lytOutgoingCallButtons);

        mLytIncomingCallTextViews = (LinearLayout) findViewById(R.id.lytIncomingCallTxt);
        mLytIncomingCallOptions = (LinearLayout) findViewById(R.id.lytIncomingCallOptions);
        mLytIncomingCallButtons = (LinearLayout) findViewById(R.id.lytIncomingCallButtons);

        mLytWbAds = (LinearLayout) findViewById(R.id.lytWbAds);
        mWebAds = (WebView) findViewById(R.id.wbAds);
        mLytDialingCallTxt = (LinearLayout) findViewById(R.id.lytDialingCallTxt);
        mTxtCallName = (TextView) findViewById(R.id.txtCallName);
        mTxtCallTimer = (TextView) findViewById(R.id.txtCallTimer);
        mTxtCallState = (TextView) findViewById(R.id.txtCallState);
        txtIncomingCallState = (TextView) findViewById(R.id.txtIncomingCallState);

        mImgOutgoingDialPad = (ImageView) findViewById(R.id.imgOutgoingCallDialPad);

        lytEndOutgoingCall = (LinearLayout) findViewById(R.id.lytEndOutgoingCall);
        lytAnswerIncomingCall = (LinearLayout) findViewById(R.id.lytAnswerIncomingCall);
        lytEndIncomingCall = (LinearLayout) findViewById(R.id.lytEndIncomingCall);

        imvIncmngAnswerCall = (ImageView) findViewById(R.id.imvIncmngAnswerCall);
        imvIncmngEndCall = (ImageView) findViewById(R.id.imvIncmngEndCall);
        imvOutgngEndCall = (ImageView) findViewById(R.id.imvOutgngEndCall);

        txtNanuCallState = (TextView) findViewById(R.id.txtNanuCallState);

        // Two helpers are opened on the same recents database: db_recents writes the call record
        // in onDestroy, and recentsDb is only cleared in deinit.
        db_recents = new RecentsSQLiteHelper(this);

        callHandler = new Handler();

        mImgMicButton = (ImageView) findViewById(R.id.imgOutgoingCallMute);
        mImgSpeakerPhoneButton = (ImageView) findViewById(R.id.imgOutgoingCallVolume);

        mCrcContactImage = (CircleImageView) findViewById(R.id.iv_contactImage);

        recentsDb = new RecentsSQLiteHelper(this);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Starts every call unmuted with the speaker off, matching the initial values of
        // isMicEnabled (true) and isSpeakerPhoneEnabled (false) so the toggles begin in step.
        mAudioManager.setMicrophoneMute(false);
        mAudioManager.setSpeakerphoneOn(false);

        // A local copy of the ringer mode is saved to preferences; the static field of the same
        // name is not changed here.
        int currentRingerMode = mAudioManager.getRingerMode();

        // prefIsCallReconnected is cleared here and read in onDestroy to decide whether to
        // reconnect MQTT.
        mSettingsManager.putBoolean("prefIsCallReconnected", false);
        mSettingsManager.putInt("prefCurrentRingMode", currentRingerMode);
        mSettingsManager.commit();

        // One device model is switched to communication mode at the start of the call; other
        // models keep their current audio mode.
        if (Build.MODEL.equals("GT-S7582")) {
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }

        try {
            // A failure leaves connectivityManager null, and GetAdsTask.onPostExecute dereferences
            // it without a check.
            connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception err) {
            err.printStackTrace();
        }

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // May be null on devices without a proximity sensor; registerListener in onResume then has
        // nothing to listen to.
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // Own account credentials. They are used to register the SIP account in processSipCall
        // and, hashed with md5, as the access code in the lookup and status requests.
        mPhoneNumber = mSettingsManager.getString("prefPhoneNumber", "");
        mPassword = mSettingsManager.getString("prefPassword", "");

        httpUrl = Config.getApiUrl(this, "https://acs.voiceapp.example/ACS/GetWeb.php?caller=" + mPhoneNumber);

        // One Toast is reused so a new message replaces the text on screen instead of stacking
        // another toast.
        if (mToast == null) {
            mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        mCallRate = "1";

        // Falls back to "1" when the stored rate cannot be read; that failure also clears the
        // running flag in preferences.
        try {

            mCallRate = mSettingsManager.getString("prefCurrentCallRate", "1");

        } catch (Exception err) {

            mCallRate = "1";

            mSettingsManager.putBoolean("prefIsCallActivityRunning", false);
            mSettingsManager.commit();

            err.printStackTrace();
        }

        // Obtained from the application object; deinit drops the reference.
        jobManager = NanuApplication.getInstance().getJobManager();

        // Returns the TYPE extra, or OUTGOING when the intent has no extras at all.
        mCallType = getCallType(intentExtra);

        mContactID = 0;

        mIsCallAnswered = false;
        isSpeakerPhoneEnabled = false;
        isMicEnabled = true;
        isNanuCallRedirect = false;

        // Clearing callDate and callDuration lets the disconnect handler and onDestroy fill them
        // afresh for this call instead of reusing the previous call's values.
        callDate = null;
        callDuration = null;

        allowNanuOut = true;
        allowCall = true;
        allowCheckUserStatus = true;
        // These NanuService static switches are turned off for the duration of the call; onDestroy
        // turns GCM registration back on.
        NanuService.allowReinvite = false;
        NanuService.allowReregister = false;
        NanuService.isReregisterRunning = false;
        callDumpCounter = 0;

        shouldHangupCallAfterFinish = true;
        allowCallEndRunnable = true;
        allowDisconnect = false;
        allowCallDump = true;
        NanuService.allowGCMRegistration = false;

        try {

            // The app's own uid is handed to checkNetworkDump by the scheduler. If the lookup
            // fails, it stays 0.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo("com.rallanix.nanu", 0);
            nanuUid = appInfo.uid;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception err) {
            err.printStackTrace();
        }

        // Watches the regular telephony call state. When a cellular call goes off-hook, this
        // screen closes and the SIP call is hung up, with allowDisconnect set so the resulting
        // disconnect is processed.
        this.callStateListener = new CallStateListener() {

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);

                switch (state) {

                    // Only OFFHOOK is handled; RINGING and IDLE leave the SIP call untouched.
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        finish();
                        allowDisconnect = true;
                        NanuService.hangupCall(CallActivityNew.this);
                        break;

                }

            }

        };

        // Each PHONE_STATE broadcast re-registers callStateListener with the TelephonyManager. The
        // reference is kept in telephony so onDestroy can stop listening.
        callServiceReceiver = new CallServiceReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);

                // telephony stays null until the first PHONE_STATE broadcast, and onDestroy checks
                // for null before calling listen.
                CallActivityNew.this.telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                CallActivityNew.this.telephony.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

            }

        };

        // Paired with unregisterReceiver in onDestroy; that call would fail if this registration
        // were skipped.
        registerReceiver(this.callServiceReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));

        // Each extra is read in its own try block, so one bad value leaves the others intact.
        if (intentExtra != null) {

            try {

                mCallPhoneNumber = intentExtra.getString("PHONENUMBER");

            } catch (Exception err) {
                err.printStackTrace();
            }

            try {
                mContactID = intentExtra.getLong("CALLCONTACT_ID");
            } catch (Exception err) {
                err.printStackTrace();
            }


            try {
                mNanuCallType = intentExtra.getString("NANUTYPE");
            } catch (Exception err) {
                err.printStackTrace();
            }

            // Defaults to "NANU". The status check's redirect branches run only when the type is
            // exactly "NANU", and once a redirect starts they set it to "NANUCONNECT".
            if (mNanuCallType == null) {
                mNanuCallType = "NANU";
            }

            // Persisting the number lets later code recover it from prefCurrentCallNumber whenever
            // the static field is null.
            if (mCallPhoneNumber != null) {

                mSettingsManager.putString("prefCurrentCallNumber", mCallPhoneNumber);
                mSettingsManager.commit();

            }

        }

    }

    //Start Call
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: setContentView, then initComponents, which needs the views, then
        // processListeners, which attaches handlers to them, and only then the dialing or ringing
        // flow.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_callv2);

        rootView = findViewById(android.R.id.content);

        // Lets the call screen appear over the lock screen, turns the display on and keeps it on
        // while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // The previous handler is saved so the crash handler can pass the exception on to it, and
        // so deinit can restore it.
        androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this.handler);

        initComponents();

        // Retrofit uses the configured base URL and Gson conversion; retroApi serves both the
        // contact lookup and the user-status request.
        retrofit = new Retrofit.Builder()
                .baseUrl(com.rallanix.nanu.restservice.Config.getBaseUrl(this))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        retroApi = retrofit.create(RetroApi.class);

        // Staged in preferences and committed with the next commit call below.
        mSettingsManager.putBoolean("prefSetupIsCreditsUpdated", false);

        try {

            // Uses the first available context: the running NanuService, then the MqttService
            // instance, then this activity. A failure leaves bdIMADpj_Cl null, and every release
            // is guarded by a null check.
            if (NanuService.getContext() != null) {
                bdIMADpj_Cl = bdIMADpj.create(NanuService.getContext());
            } else if (MqttService.getInstance() != null) {
                bdIMADpj_Cl = bdIMADpj.create(MqttService.getInstance());
            } else {
                bdIMADpj_Cl = bdIMADpj.create(this);
            }

        } catch (Exception err) {
            err.printStackTrace();
        }

        // Clears any leftover call notification before createCallNotification posts a new one with
        // the same id 0.
        cancelCallNotification();
        // Stops the background credit refresh so it does not overlap the call.
        NanuService.cancelGetCredits(this);//cancel get credits job if running

        // Only outgoing calls load the JNI libraries and initialize the SIP stack on this screen.
        if (mCallType.equals(mTypeOutgoing)) {

            SipManager.getInstance();
            SipManager.getInstance().loadJNILibraries();
            SipManager.getInstance().init(this);

        }

        // Must run before onStart, which registers mSipEventReceiver; the receiver does not exist
        // until this call.
        this.processListeners();

        try {

            // Falls back to the persisted number when the intent carried none.
            if (mCallPhoneNumber == null) {

                if (mSettingsManager == null) {
                    try {
                        mSettingsManager = new SettingsManager(this);
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }

                if (mSettingsManager != null)
                    mCallPhoneNumber = mSettingsManager.getString("prefCurrentCallNumber", "");

            }

            // Sets the displayed name and photo before createCallNotification, which copies the
            // name text into the notification title. Any exception here leaves the name view
            // empty.
            processContacts(intentExtra, mCallPhoneNumber, mContactID);

        } catch (Exception err) {
            err.printStackTrace();
        }

        //Begin CountDownTimer
        redirectCountDownTimer = new CheckUserOnlineCountDownTimer(22000, 1000);
        // Counts 22 seconds with 1-second ticks; onTick fires the user-status request once less
        // than 3500 ms remain, so about 19 seconds after the call starts.
        redirectCountDownTimer.start();

        // Clears connection-loss counters so reconnect logic starts fresh for this call.
        NanuService.resetConnectionTriggers();
        mSettingsManager.putInt("prefConnectionLostCount", 0);
        mSettingsManager.commit();

        // After 1 s, runs every 500 ms on its own thread, not on the UI thread. Shutting it down
        // in any end path stops further runs.
        scheduler = Executors.newSingleThreadScheduledExecutor();

        scheduler.scheduleAtFixedRate(new Runnable() {
            public void run() {

                // With 500 ms periods, the counter reaches 25 every 25 × 500 = 12 500 ms, which
                // triggers one network-dump check and restarts the count.
                callDumpCounter++;

                if (callDumpCounter == 25) {

                    callDumpCounter = 0;

                    NanuService.checkNetworkDump(CallActivityNew.this, nanuUid, callDumpAlert, mTxtCallState, txtNanuCallState);

                }

                // While the call is answered, the reinvite check runs on every 500 ms tick.
                if (mIsCallAnswered) {

                    NanuService.checkCallReinvite(CallActivityNew.this, NanuService.currentCall);

                }

            }
        }, 1000, 500, TimeUnit.MILLISECONDS);

        // The notification title is read from mTxtCallName, so this must come after
        // processContacts.
        createCallNotification();

        // Allows DISCONNCTD handling right away. The delayed post sets the flag again 2 s later,
        // which re-enables it if an event for a different call id cleared it in the meantime.
        allowDisconnect = true;

        // Runs on callHandler, so onDestroy's cleanup does not remove it; it only sets a static
        // flag.
        callHandler.postDelayed(new Runnable() {
            public void run() {

                allowDisconnect = true;

            }
        }, 2000);

        // Any TYPE value other than INCOMING or OUTGOING leaves the screen in the layout's default
        // state.
        switch (mCallType) {

            case mTypeIncoming:

                if (mCallPhoneNumber == null) {

                    if (mSettingsManager == null) {
                        try {
                            mSettingsManager = new SettingsManager(this);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }

                    if (mSettingsManager != null)
                        mCallPhoneNumber = mSettingsManager.getString("prefCurrentCallNumber", "");

                }

                // Recorded so other components know the direction of the active call; onDestroy
                // sets it back to true.
                mSettingsManager.putBoolean("prefIsCallOutgoing", false);
                mSettingsManager.commit();

                processCallIncoming(mCallPhoneNumber);

                break;

            case mTypeOutgoing:

                if (mCallPhoneNumber == null) {

                    if (mSettingsManager == null) {
                        try {
                            mSettingsManager = new SettingsManager(this);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }

                    if (mSettingsManager != null)
                        mCallPhoneNumber = mSettingsManager.getString("prefCurrentCallNumber", "");

                }

                mSettingsManager.putBoolean("prefIsCallOutgoing", true);
                mSettingsManager.commit();

                // processCallOutgoing only prepares the dialing layout. processCallRatesOutgoing
                // sends the lookup whose response places the direct call or starts the redirect.
                processCallOutgoing(mCallPhoneNumber);
                processCallRatesOutgoing();

                break;

        }

    }

    /**
     * Builds the SIP event receiver, which onStart registers, and the click and touch handlers for
     * the call controls and the ad view. It must run after initComponents has looked up the views.
     */
    private void processListeners() {

        // Events arrive through LocalBroadcastManager on the main thread, so the handler can
        // change views directly.
        mSipEventReceiver = new SipEventReceiver() {

            @Override
            public void onCallState(String callState, int callID) {

                if (mLytOutgoingCallTextViews == null) {
                    return; // sent before onDestroy unregistered it, delivered after deinit()
                }

                // Only "EARLY", "CONFIRMED" and "DISCONNCTD" are handled; any other state string
                // is ignored.
                switch (callState) {

                    // Every EARLY event posts loadAdsRunnable, and each post starts a new ad
                    // fetch.
                    case "EARLY":

                        try {

                            if (callHandler != null) {
                                callHandler.post(loadAdsRunnable);
                            }

                        } catch (Exception err) {
                            err.printStackTrace();
                        }

                        break;

                    // On connect, the credit timer and status countdown are cancelled and the
                    // one-time flags are closed. This keeps a late redirect from replacing a call
                    // that is already connected.
                    case "CONFIRMED":

                        // With both flags false, no redirect dialing through allowCall and no
                        // user-status request can start from here on.
                        allowCall = false;
                        allowCheckUserStatus = false;

                        try {

                            // A credit timer left running would dial a redirect or finish the
                            // screen on an answered call.
                            if (creditTimer != null) {
                                creditTimer.cancel();
                                creditTimer = null;
                            }

                        } catch (Exception err) {
                            err.printStackTrace();
                        }

                        if (redirectCountDownTimer != null) {

                            try {
                                redirectCountDownTimer.cancel();
                            } catch (Exception err) {
                                err.printStackTrace();
                            }

                        }

                        // Reached when a redirected call is answered: the credit dialog is hidden
                        // and the answered state is persisted for other components.
                        if (isNanuCallRedirect) {

                            try {

                                if (creditDialog != null) {
                                    if (creditDialog.isShowing()) {
                                        creditDialog.hide();
                                    }
                                }

                            } catch (Exception err) {
                                err.printStackTrace();
                            }

                            isNanuCallRedirect = false;

                            mSettingsManager.putBoolean("prefIsCallAnswered", true);
                            mSettingsManager.commit();

                        }

                        // A successful connection resets the lost-connection counter.
                        mSettingsManager.putInt("prefConnectionLostCount", 0);
                        mSettingsManager.commit();

                        // callTimerStarted must be true before callTimerRunnable is posted;
                        // otherwise its first run would stop immediately.
                        mIsCallAnswered = true;
                        callTimerStarted = true;

                        // Switches to the in-call layout, hiding both the dialing text and every
                        // incoming-call section.
                        mLytOutgoingCallTextViews.setVisibility(View.VISIBLE);
                        mLytOutgoingCallOptions.setVisibility(View.VISIBLE);
                        mLytOutgoingCallButtons.setVisibility(View.VISIBLE);
                        mLytDialingCallTxt.setVisibility(View.GONE);
                        mLytIncomingCallTextViews.setVisibility(View.GONE);
                        mLytIncomingCallOptions.setVisibility(View.GONE);
                        mLytIncomingCallButtons.setVisibility(View.GONE);

                        // Zero delay still goes through the handler, so the first "00:00" appears
                        // on the next loop pass, and the timer then updates every second.
                        startCallTime = SystemClock.uptimeMillis();
                        callHandler.postDelayed(callTimerRunnable, 0);

                        break;

                    // Decides whether this disconnect belongs to the active call, then records the
                    // end time and chooses the next step: end the screen, show the rating, or dial
                    // a redirect.
                    case "DISCONNCTD":

                        // When a current call exists, the id comparison below overrides this. For
                        // example, with current call id 3 and an event for id 2, allowDisconnect
                        // becomes false and the event is ignored.
                        if (mIsCallAnswered) {
                            allowDisconnect = true;
                        }

                        if (NanuService.currentCall != null) {

                            if (NanuService.currentCall.getId() == callID) {

                                allowDisconnect = true;

                            } else {

                                allowDisconnect = false;

                            }

                        }

                        // Clearing the flag first means repeated DISCONNCTD events for the same
                        // call are handled only once.
                        if (allowDisconnect) {

                            allowDisconnect = false;

                            mLytOutgoingCallTextViews.setVisibility(View.GONE);

                            mLytDialingCallTxt.setVisibility(View.VISIBLE);

                            // callDate uses a sortable 24-hour pattern and callTime a 12-hour
                            // pattern with AM/PM; both go into the recents entry in onDestroy.
                            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a");

                            callDate = sdfDate.format(new Date());
                            callTime = sdfTime.format(new Date());

                            // Duration is fixed at the first disconnect, so later end paths and
                            // onDestroy keep this value.
                            if (mIsCallAnswered && callDuration == null) {
                                callDuration = (SystemClock.uptimeMillis() - startCallTime) / 1000.0;
                            }

                            // For incoming calls, an answered call shows "ended" and stops the
                            // timer, while an unanswered one shows "missed" in the incoming area.
                            if (mCallType.equals(mTypeIncoming)) {

                                if (mIsCallAnswered) {
                                    callTimerStarted = false;
                                    mTxtCallState.setText(getString(R.string.call_ended));
                                } else {
                                    mLytDialingCallTxt.setVisibility(View.GONE);
                                    txtIncomingCallState.setText(getString(R.string.call_missed));
                                }

                                if (scheduler != null) {

                                    try {
                                        scheduler.shutdown();
                                    } catch (Exception err) {
                                        err.printStackTrace();
                                    }

                                }

                            } else if (mCallType.equals(mTypeOutgoing)) {

                                // During a redirect the status keeps saying "dialing", because the
                                // disconnect is the expected hang-up before the redirected call is
                                // placed.
                                if (isNanuCallRedirect) {
                                    mTxtCallState.setText(getString(R.string.call_dial));
                                } else {

                                    mTxtCallState.setText(getString(R.string.call_ended));

                                    if (scheduler != null) {

                                        try {
                                            scheduler.shutdown();
                                        } catch (Exception err) {
                                            err.printStackTrace();
                                        }

                                    }

                                }

                                // Stops the timer for answered outgoing calls; unanswered ones
                                // never started it.
                                if (mIsCallAnswered) {
                                    callTimerStarted = false;
                                }

                            }

                            // A null handler means teardown has started; the else branch then just
                            // closes the screen without a rating.
                            if (callHandler != null) {

                                if (isNanuCallRedirect) {//If Nanu Call restart call

                                    // The second disconnect of a redirect ends the screen with the
                                    // rating flow after 2 s. The first only marks the redirect
                                    // finished and dials it.
                                    if (isNanuCallRedirectFinished) {

                                        if (bdIMADpj_Cl != null) {
                                            try {
                                                bdIMADpj_Cl.release();
                                            } catch (Exception err) {
                                                err.printStackTrace();
                                            }
                                        }

                                        callTimerStarted = false;
                                        callHandler.postDelayed(callEndRunnable, 2000);

                                    } else {

                                        // Marking this first means the next disconnect takes the
                                        // branch above and ends the screen.
                                        isNanuCallRedirectFinished = true;

                                        mTxtCallState.setText(getString(R.string.call_dial));

                                        // Cleared here so a redirect is dialed from this handler
                                        // at most once per screen. allowCall still has to be true
                                        // when the posted runnable runs.
                                        if (allowNanuOut) {

                                            allowNanuOut = false;

                                            if (mCallPhoneNumber == null) {

                                                if (mSettingsManager == null) {
                                                    try {
                                                        mSettingsManager = new SettingsManager(CallActivityNew.this);
                                                    } catch (Exception err) {
                                                        err.printStackTrace();
                                                    }
                                                }

                                                if (mSettingsManager != null)
                                                    mCallPhoneNumber = mSettingsManager.getString("prefCurrentCallNumber", "");

                                            }

                                            // Only outgoing calls are redirected; incoming calls
                                            // stop after marking the redirect finished.
                                            if (mCallType.equals(mTypeOutgoing)) {

                                                try {
                                                    // Posting to the main looper runs the dial after the
                                                    // current broadcast has finished.
                                                    Handler uihandler = new Handler(Looper.getMainLooper());
                                                    uihandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {

                                                            Thread.currentThread().setName("ConnectCall");

                                                            if (mCallPhoneNumber == null) {

                                                                if (mSettingsManager == null) {
                                                                    try {
                                                                        mSettingsManager = new SettingsManager(CallActivityNew.this);
                                                                    } catch (Exception err) {
                                                                        err.printStackTrace();
                                                                    }
                                                                }

                                                                if (mSettingsManager != null)
                                                                    mCallPhoneNumber = mSettingsManager.getString("prefCurrentCallNumber", "");

                                                            }

                                                            // The number gets a leading "+", for example
                                                            // "123456" becomes "+123456".
                                                            String formattedNumber = "+" + mCallPhoneNumber;

                                                            // allowCall may already be false because the call
                                                            // was confirmed, credits were zero, or CreditTimer
                                                            // dialed first; then nothing is dialed.
                                                            if (allowCall) {

                                                                allowCall = false;

                                                                if (redirectCountDownTimer != null) {

                                                                    try {
                                                                        redirectCountDownTimer.cancel();
                                                                    } catch (Exception err) {
                                                                        err.printStackTrace();
                                                                    }

                                                                }

                                                                // Placing the redirected call will later produce new
                                                                // EARLY, CONFIRMED or DISCONNCTD events for this
                                                                // same receiver.
                                                                NanuService.connectCall(formattedNumber, CallActivityNew.this);

                                                            }

                                                        }
                                                    });

                                                } catch (Exception err) {
                                                    err.printStackTrace();
                                                }


                                            }

                                        }

                                    }

                                } else {//If Not Nanu Call

                                    // Normal end without a redirect: close the credit dialog, show
                                    // "ended", stop the scheduler, release bdIMADpj_Cl and post
                                    // the rating flow once.
                                    if (creditDialog != null) {

                                        try {
                                            creditDialog.dismiss();
                                        } catch (Exception err) {
                                            err.printStackTrace();
                                        }

                                    }

                                    if (mTxtCallState != null) {

                                        try {
                                            mTxtCallState.setText(getString(R.string.call_ended));
                                        } catch (Exception err) {
                                            err.printStackTrace();
                                        }

                                        if (scheduler != null) {

                                            try {
                                                scheduler.shutdown();
                                            } catch (Exception err) {
                                                err.printStackTrace();
                                            }

                                        }

                                    }

                                    // Released before the rating flow so it does not stay held
                                    // while the dialogs are shown.
                                    if (bdIMADpj_Cl != null) {
                                        try {
                                            bdIMADpj_Cl.release();
                                        } catch (Exception err) {
                                            err.printStackTrace();
                                        }
                                    }

                                    callTimerStarted = false;

                                    // Shares the one-time guard with the end buttons, the back key
                                    // and the credit dialog, so only one of them posts
                                    // callEndRunnable.
                                    if (allowCallEndRunnable) {

                                        allowCallEndRunnable = false;
                                        callHandler.postDelayed(callEndRunnable, 2000);

                                    }

                                }

                            } else {

                                // Teardown path: the SIP call has already ended, so onDestroy is
                                // told not to hang up again and the screen closes at once.
                                if (mTxtCallState != null) {

                                    try {
                                        mTxtCallState.setText(getString(R.string.call_ended));
                                    } catch (Exception err) {
                                        err.printStackTrace();
                                    }

                                    if (scheduler != null) {

                                        try {
                                            scheduler.shutdown();
                                        } catch (Exception err) {
                                            err.printStackTrace();
                                        }

                                    }

                                }

                                callTimerStarted = false;
                                // Set before finish so onDestroy skips its hangupAllCalls.
                                shouldHangupCallAfterFinish = false;
                                allowDisconnect = false;
                                finish();

                            }

                        }

                        break;

                }

            }

        };

        // The end button for the dialing or connected state. It does not hang up directly:
        // callEndRunnable's rating path or onDestroy, through shouldHangupCallAfterFinish, ends
        // the SIP call. It also records the call category that onDestroy saves.
        lytEndOutgoingCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Flips between the pressed (white icon, strong red) and normal (light red) looks
                // on each tap.
                if (isOutCallEndPressed) {

                    imvOutgngEndCall.setImageResource(R.drawable.call_end);

                    lytEndOutgoingCall.setBackgroundColor(
                            getResources().getColor(R.color.trans_light_red));

                } else {

                    imvOutgngEndCall.setImageResource(R.drawable.call_end_white);

                    lytEndOutgoingCall.setBackgroundColor(
                            getResources().getColor(R.color.trans_red));


                }

                // The pressed flag is only visual; repeat taps are limited by allowCallEndRunnable
                // below.
                isOutCallEndPressed = !isOutCallEndPressed;

                // Disabling the ad view and clearing the redirect flag stops a tap on the ad, or a
                // pending redirect, from starting a new action while the call ends.
                mWebAds.setEnabled(false);
                isNanuCallRedirect = false;

                mTxtCallState.setText(getString(R.string.call_ended));

                if (scheduler != null) {

                    try {
                        scheduler.shutdown();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }

                }

                // 3 s of delay leaves the "ended" text visible before the rating flow or finish.
                if (allowCallEndRunnable) {

                    allowCallEndRunnable = false;
                    callHandler.postDelayed(callEndRunnable, 3000);

                }

                // For an answered call, the duration is fixed now and the category is outgoing or
                // incoming. An unanswered call is recorded as cancelled.
                if (mIsCallAnswered) {

                    cancelCallNotification();

                    if (callDuration == null) {
                        callDuration = (SystemClock.uptimeMillis() - startCallTime) / 1000.0;
                    }

                    // onDestroy maps these strings to record codes: "Incoming Call" 201, "Outgoing
                    // Call" 202, "Cancelled Call" 204.
                    if (isCallOutgoing) {

                        mSettingsManager.putString("prefSipCallState", "Outgoing Call");
                        mSettingsManager.commit();

                    } else {

                        mSettingsManager.putString("prefSipCallState", "Incoming Call");
                        mSettingsManager.commit();

                    }

                } else {

                    // Ending before the other side answers is stored as a cancelled call.
                    mSettingsManager.putString("prefSipCallState", "Cancelled Call");
                    mSettingsManager.commit();

                }


            }
        });

        // The answer button: records the call as incoming, changes its look, and asks NanuService
        // to answer only on the first tap.
        lytAnswerIncomingCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Recorded before the answer so onDestroy stores the call as incoming even if the
                // connection never completes.
                mSettingsManager.putString("prefSipCallState", "Incoming Call");
                mSettingsManager.commit();

                // The first tap shows the white icon on strong green. A second tap restores the
                // light look and disables the button.
                if (isCallAnswerPressed) {

                    imvIncmngAnswerCall.setImageResource(R.drawable.call_answer);

                    lytAnswerIncomingCall.setBackgroundColor(
                            getResources().getColor(R.color.trans_light_green));

                    lytAnswerIncomingCall.setEnabled(false);

                } else {

                    imvIncmngAnswerCall.setImageResource(R.drawable.call_answer_white);

                    lytAnswerIncomingCall.setBackgroundColor(
                            getResources().getColor(R.color.trans_green));

                }

                isCallAnswerPressed = !isCallAnswerPressed;

                // isAnswerStarted is never reset, so answerIncomingCall runs at most once per
                // screen.
                if (!isAnswerStarted) {

                    try {

                        isAnswerStarted = true;

                        // The answer result arrives later as a CONFIRMED event, which switches to
                        // the in-call layout.
                        NanuService.answerIncomingCall(CallActivityNew.this);

                    } catch (Exception err) {
                        err.printStackTrace();
                    }


                }


            }
        });

        // The decline or end button for incoming calls. It hangs up through NanuService and then
        // closes the screen after 2 s, without a rating.
        lytEndIncomingCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isInCallEndPressed) {

                    imvIncmngEndCall.setImageResource(R.drawable.call_end);

                    lytEndIncomingCall.setBackgroundColor(
                            getResources().getColor(R.color.trans_light_red));

                } else {

                    imvIncmngEndCall.setImageResource(R.drawable.call_end_white);

                    lytEndIncomingCall.setBackgroundColor(
                            getResources().getColor(R.color.trans_red));


                }

                isInCallEndPressed = !isInCallEndPressed;

                // Stops ad taps and redirect logic before ending, in the same way as the outgoing
                // end button.
                mWebAds.setEnabled(false);
                isNanuCallRedirect = false;

                mTxtCallState.setText(getString(R.string.call_ended));

                if (scheduler != null) {

                    try {
                        scheduler.shutdown();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }

                }

                // The hangup is posted to the main looper, so it runs after this click handler
                // returns.
                Handler uihandler = new Handler(Looper.getMainLooper());
                uihandler.post(new Runnable() {
                    @Override
                    public void run() {

                        Thread.currentThread().setName("HangupAllCalls");

                        try {

                            if (scheduler != null) {
                                scheduler.shutdown();
                            }

                        } catch (Exception err) {
                            err.printStackTrace();
                        }

                        try {

                            // The dump check is stopped before hanging up, so it does not report
                            // on a call that is being ended.
                            allowCallDump = false;

                            NanuService.stopCheckNetworkDump();

                            // Set so the DISCONNCTD that this hangup causes is processed by the
                            // event handler.
                            allowDisconnect = true;

                            NanuService.hangupCall(CallActivityNew.this);

                        } catch (Exception err) {
                            err.printStackTrace();
                        }

                    }
                });

                // The notification is cancelled right away only for answered calls; onDestroy
                // cancels it in every case.
                if (mIsCallAnswered) {
                    cancelCallNotification();
                }

                // Shares endRunnableCalled with callEndRunnable, so a rating flow that already
                // started is not cut short by this finish.
                callHandler.postDelayed(callEndWithoutRatingRunnable, 2000);


            }
        });

        // Opens the in-call dial pad dialog fragment.
        mImgOutgoingDialPad.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                FragmentManager fm = getFragmentManager();
                OutgoingDialPadFragment dialFragment = OutgoingDialPadFragment.newInstance("outgoing_dialpad");
                dialFragment.show(fm, "fragment_outgoing_dialpad");

            }

        });

        // Toggles the speaker both in AudioManager and in the SIP audio route. Both must change
        // together, or the icon and the actual output drift apart.
        mImgSpeakerPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isSpeakerPhoneEnabled) {

                    mImgSpeakerPhoneButton.setBackgroundResource(R.drawable.ic_volume_off_white_24dp);
                    mAudioManager.setSpeakerphoneOn(false);
                    isSpeakerPhoneEnabled = false;

                    // The SIP manager moves audio back to the earpiece to match the
                    // speakerphone-off setting above.
                    SipManager.getInstance().enableEarpiece();

                } else {

                    mImgSpeakerPhoneButton.setBackgroundResource(R.drawable.ic_volume_up_white_24dp);
                    mAudioManager.setSpeakerphoneOn(true);
                    isSpeakerPhoneEnabled = true;

                    SipManager.getInstance().enableSpeakerPhone();

                }

            }
        });

        // Mutes or unmutes both the microphone and the voice-call stream. isMicEnabled holds the
        // current state.
        mImgMicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // On one model the audio mode is also switched, to in-call mode while muted and
                // back to normal when unmuted.
                if (Build.MODEL.equals("H600")) {

                    if (isMicEnabled) {

                        mAudioManager.setMode(AudioManager.MODE_IN_CALL);

                        mAudioManager.setMicrophoneMute(true);
                        mAudioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, true);
                        mImgMicButton.setBackgroundResource(R.drawable.ic_mic_off_white_24dp);
                        isMicEnabled = false;

                    } else {

                        mAudioManager.setMode(AudioManager.MODE_NORMAL);

                        mAudioManager.setMicrophoneMute(false);
                        mAudioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, false);
                        mImgMicButton.setBackgroundResource(R.drawable.ic_mic_white_24dp);
                        isMicEnabled = true;

                    }

                } else {

                    // All other models change only the mute flags and keep the current audio mode.
                    if (isMicEnabled) {

                        mAudioManager.setMicrophoneMute(true);
                        mAudioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, true);
                        mImgMicButton.setBackgroundResource(R.drawable.ic_mic_off_white_24dp);
                        isMicEnabled = false;

                    } else {

                        mAudioManager.setMicrophoneMute(false);
                        mAudioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, false);
                        mImgMicButton.setBackgroundResource(R.drawable.ic_mic_white_24dp);
                        isMicEnabled = true;

                    }

                }

            }
        });

        // The first touch on a loaded ad ends the call and, if that touch is an ACTION_DOWN with a
        // link, opens the link. It always returns false, so the WebView also receives the touch.
        mWebAds.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {

                // With no ad content (null or empty), the touch is passed through untouched.
                if (mWebAdsLink != null) {

                    if (mWebAdsLink.isEmpty()) {
                        return false;
                    }

                } else {

                    return false;
                }

                // isAdsLaunched is set below before the action switch, so only the very first
                // touch event triggers teardown, whatever its action.
                if (isAdsLaunched || mWebAdsLink.length() <= 0) {
                    return false;
                }

                // The call is torn down before the link opens: scheduler stopped, all SIP calls
                // hung up, and the screen closed without a rating.
                mWebAds.setEnabled(false);

                try {

                    if (scheduler != null) {
                        scheduler.shutdown();
                    }

                } catch (Exception err) {
                    err.printStackTrace();
                }

                try {

                    allowCallDump = false;
                    NanuService.stopCheckNetworkDump();
                    SipManager.getInstance().hangupAllCalls();

                } catch (Exception err) {
                    err.printStackTrace();
                }

                try {

                    if (callHandler != null) {
                        callTimerStarted = false;
                        // Posted rather than run directly, so the browser intent below starts
                        // before the finish runs.
                        callHandler.post(callEndWithoutRatingRunnable);
                    }

                } catch (Exception err) {
                    err.printStackTrace();
                }

                // After this, later touches return early; if the first event was not ACTION_DOWN,
                // no link is ever opened.
                isAdsLaunched = true;

                // Only ACTION_DOWN opens a link; the other actions do nothing.
                switch (arg1.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        String reponse = mWebAdsLink;

                        // Parses the stored ad HTML with jsoup to find the click target.
                        Document document = Jsoup.parse(reponse);

                        // Only the first anchor is used; any later anchors in the ad are ignored.
                        Element link = document.select("a").first();

                        if (reponse != null) {

                            if (reponse.length() > 0) {

                                if (link != null) {

                                    // jsoup returns an empty string for a missing attribute, so an
                                    // anchor without onclick leads to the empty-link exit below.
                                    String getClickLink = link.attr("onclick");

                                    if (getClickLink != null) {

                                        // Strips the window.open wrapper; for example,
                                        // window.open("host/page","_blank") becomes host/page.
                                        getClickLink = getClickLink.replace("window.open(\"", "").replace("\",\"_blank\")", "");

                                    } else {
                                        getClickLink = "";
                                    }

                                    mWebAdsLink = getClickLink;

                                    if (mWebAdsLink != null) {

                                        // An empty link stops here: the call is already torn down,
                                        // but nothing is opened.
                                        if (mWebAdsLink.length() <= 0) {
                                            break;
                                        }

                                        if (!mWebAdsLink.startsWith("https://") && !mWebAdsLink.startsWith("http://")) {

                                            mWebAdsLink = "http://" + mWebAdsLink;

                                        }

                                        isAdsClicked = true;

                                        // Links to the app's own share page start the share flow
                                        // instead of a browser.
                                        if (!mWebAdsLink.contains("http://www.voiceapp.example/share") &&
                                                !mWebAdsLink.contains("https://www.voiceapp.example/share")) {

                                            Uri uri = Uri.parse(mWebAdsLink);

                                            Intent intent = null;

                                            try {
                                                intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setData(uri);
                                            } catch (Exception err) {
                                                err.printStackTrace();
                                            }

                                            if (intent != null) {

                                                try {

                                                    startActivity(intent);

                                                } catch (Exception err) {

                                                    err.printStackTrace();

                                                }

                                            }

                                        } else {

                                            // Starts sharing with an empty number, unlike the
                                            // invite button in the credit dialog, which passes the
                                            // callee's number.
                                            Utils.shareNanu(CallActivityNew.this, "");

                                        }

                                    }


                                }


                            }


                        }


                        break;
                    case MotionEvent.ACTION_MOVE:

                        break;
                    case MotionEvent.ACTION_UP:

                        break;
                    case MotionEvent.ACTION_CANCEL:

                        break;

                    default:
                        break;
                }

                // false lets the WebView handle the touch as well.
                return false;

            }

        });

    }

    /**
     * Registers the SIP account and, if the screen is marked as running, posts the dial on the
     * main looper. isNanuOut marks a redirect: it closes allowNanuOut so no second redirect
     * starts, adds "+" to the dialed number and clears allowCall.
     */
    private void processSipCall(boolean isNanuOut) {

        //Register Account
        SipManager.getInstance();
        // Registers this device's SIP account with the stored credentials before any dialing.
        SipManager.createAccount(mPhoneNumber, mPassword, true);

        if (mCallPhoneNumber == null) {

            if (mSettingsManager == null) {
                try {
                    mSettingsManager = new SettingsManager(this);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }

            if (mSettingsManager != null)
                mCallPhoneNumber = mSettingsManager.getString("prefCurrentCallNumber", "");

        }

        // Spaces and "+" are removed, for example "+12 345" becomes "12345", and a redirect then
        // adds a single "+" back.
        String formattedPhoneNumber = mCallPhoneNumber;

        if (formattedPhoneNumber != null) {
            formattedPhoneNumber = formattedPhoneNumber.replaceAll("\\s+", "").replace("+", "");
        }

        if (isNanuOut) {
            formattedPhoneNumber = "+" + formattedPhoneNumber;
        }

        // Sets the "dialing" text on the UI thread, since this method can run from a Retrofit
        // callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    mTxtCallState.setText(getString(R.string.call_dial));
                } catch (Exception err) {
                    err.printStackTrace();
                }

            }
        });

        // The running flag is read through NanuService's context. If that context is null the flag
        // stays false and no call is dialed.
        boolean isCallActivityRunning = false;

        if (NanuService.getContext() != null) {
            isCallActivityRunning = new SettingsManager(NanuService.getContext()).getBoolean("prefIsCallActivityRunning", false);
        }

        // onStart sets prefIsCallActivityRunning, and onDestroy and the crash handler clear it, so
        // dialing happens only while this screen is alive.
        if (isCallActivityRunning) {

            if (allowNanuOut) {

                // A redirect closes allowNanuOut here, so the disconnect handler cannot dial a
                // second redirect.
                if (isNanuOut) {
                    allowNanuOut = false;
                }

                if (mCallType.equals(mTypeOutgoing)) {

                    try {
                        // Dialing is posted to the main looper and so runs after the current
                        // callback returns.
                        Handler uihandler = new Handler(Looper.getMainLooper());

                        final boolean finalIsNanuOut = isNanuOut;

                        uihandler.post(new Runnable() {
                            @Override
                            public void run() {

                                Thread.currentThread().setName("ConnectCall");

                                if (mCallPhoneNumber == null) {

                                    if (mSettingsManager == null) {

                                        try {
                                            mSettingsManager = new SettingsManager(CallActivityNew.this);
                                        } catch (Exception err) {
                                            err.printStackTrace();
                                        }
                                    }

                                    if (mSettingsManager != null)
                                        mCallPhoneNumber = mSettingsManager.getString("prefCurrentCallNumber", "");

                                }

                                // The posted runnable builds the dialed number from
                                // mCallPhoneNumber itself, adding only a "+" for redirects.
                                String formattedNumber = mCallPhoneNumber;

                                if (finalIsNanuOut) {

                                    formattedNumber = "+" + formattedNumber;
                                }

                                // allowCall is cleared for redirects, so CreditTimer and the
                                // disconnect handler will not dial again.
                                if (finalIsNanuOut) {

                                    allowCall = false;

                                }

                                // The call's progress comes back as SIP events to
                                // mSipEventReceiver.
                                NanuService.connectCall(formattedNumber, CallActivityNew.this);

                            }
                        });

                    } catch (Exception err) {
                        err.printStackTrace();
                    }

                }

            }

        }

    }

    /**
     * Looks up the dialed number on the server. A 200 reply stores the call rate and then places
     * either a direct SIP call (when users are returned) or a credit-based redirect with a tone
     * and a credit dialog. The codes "483", "489" and "600", and any failure, close the screen.
     */
    private void processCallRatesOutgoing() {

        if (mCallPhoneNumber == null) {

            if (mSettingsManager == null) {
                try {
                    mSettingsManager = new SettingsManager(this);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }

            if (mSettingsManager != null)
                mCallPhoneNumber = mSettingsManager.getString("prefCurrentCallNumber", "");

        }

        String formattedPhoneNumber = mCallPhoneNumber;

        // The lookup is sent only when a number is known; with a null number nothing is dialed
        // from here.
        if (formattedPhoneNumber != null) {

            formattedPhoneNumber = formattedPhoneNumber.replaceAll("\\s+", "").replace("+", "");

            // The stored password's md5 hash is the access code; if MD5 is unavailable, the code
            // is an empty string.
            final String regPassword = mSettingsManager.getString("prefPassword", "");

            String accessCode = "";

            try {
                accessCode = Utils.md5(regPassword);
            } catch (NoSuchAlgorithmException e) {
            }

            String version = "2.1.6";

            // The request carries the own number, access code, the stripped callee number and a
            // fixed client version string.
            RetroCallContactLookup user = new RetroCallContactLookup(mPhoneNumber, accessCode, formattedPhoneNumber, version);

            // Stored in the call field so deinit can cancel it; the callback runs on the main
            // thread.
            call = retroApi.callLookup(user);

            call.enqueue(new Callback<RetroResponse>() {
                @Override
                public void onResponse(Call<RetroResponse> call, Response<RetroResponse> response) {
                    try {

                        if (response != null) {

                            RetroResponse retroResponse = response.body();

                            String httpResponseCode = "";

                            // A reply without a body is handled like a failure by using "600".
                            if (retroResponse == null) {
                                httpResponseCode = "600";
                            } else {
                                httpResponseCode = retroResponse.getResponseCode();
                            }

                            // Codes other than "200", "483", "489" and "600" are ignored and leave
                            // the screen in its dialing state.
                            switch (httpResponseCode) {

                                case "200":

                                    // A non-empty rate replaces mCallRate and is saved for the
                                    // next call screen; a missing or empty rate keeps the current
                                    // value.
                                    if (retroResponse.getRate() != null) {

                                        if (retroResponse.getRate().length() > 0) {

                                            mCallRate = retroResponse.getRate();

                                            if (mSettingsManager == null) {

                                                try {
                                                    mSettingsManager = new SettingsManager(CallActivityNew.this);
                                                } catch (Exception err) {
                                                    err.printStackTrace();
                                                }

                                            }

                                            // Persisting the rate lets initComponents start the
                                            // next call with it.
                                            if (mSettingsManager != null) {
                                                mSettingsManager.putString("prefCurrentCallRate", mCallRate.toString());
                                                mSettingsManager.commit();
                                            }
                                        }
                                    }

                                    // A non-empty users field means the callee can be reached
                                    // directly, so the SIP call is placed without a redirect.
                                    if (retroResponse.getUsers() != null) {

                                        if (retroResponse.getUsers().length() > 0) {

                                            // Inside the length check, userContacts is always
                                            // non-empty, so processSipCall(false) is the path
                                            // taken here.
                                            String userContacts = retroResponse.getUsers();

                                            if (userContacts.length() > 0) {

                                                // Direct call: allowNanuOut and allowCall stay as
                                                // they are.
                                                processSipCall(false);

                                            } else {

                                                // Redirect setup: a long tone plays, the redirect
                                                // flag is set, credits are normalized, the credit
                                                // dialog is shown and a redirect call is placed.
                                                isUserOffline = false;

                                                // Redirects are only set up for outgoing calls.
                                                if (mCallType.equals(mTypeOutgoing)) {

                                                    try {

                                                        startLongTone();

                                                    } catch (RuntimeException err) {
                                                        err.printStackTrace();
                                                    } catch (Exception err) {
                                                        err.printStackTrace();
                                                    }

                                                    // Setting the redirect flag makes a later disconnect
                                                    // dial the redirect, and it also stops the status
                                                    // countdown from starting its own redirect.
                                                    isNanuCallRedirect = true;
                                                    mNanuCallType = "NANUCONNECT";

                                                    if (mCallPhoneNumber == null) {

                                                        if (mSettingsManager == null) {
                                                            try {
                                                                mSettingsManager = new SettingsManager(CallActivityNew.this);
                                                            } catch (Exception err) {
                                                                err.printStackTrace();
                                                            }
                                                        }

                                                        if (mSettingsManager != null)
                                                            mCallPhoneNumber = mSettingsManager.getString("prefCurrentCallNumber", "");

                                                    }

                                                    // The number is stripped of spaces and "+" and then
                                                    // prefixed once with "+".
                                                    String formattedPhoneNumber = mCallPhoneNumber;
                                                    formattedPhoneNumber = mCallPhoneNumber.replaceAll("\\s+", "").replace("+", "");

                                                    String formattedNumber = "+" + formattedPhoneNumber;

                                                    // Normalizes the stored credits to a non-negative
                                                    // integer string: "12" stays "12", "-5" becomes "0",
                                                    // and a non-numeric value becomes "0". The result is
                                                    // written back to preferences.
                                                    String userCredit = mSettingsManager.getString("prefCredits", "0");

                                                    int tempCredit = 0;

                                                    try {

                                                        // If parsing fails, tempCredit keeps its initial 0.
                                                        tempCredit = Integer.parseInt(userCredit);

                                                        if (tempCredit < 0) {
                                                            tempCredit = 0;
                                                        }

                                                    } catch (NumberFormatException err) {

                                                        err.printStackTrace();
                                                    }

                                                    // The normalized value replaces both the local copy
                                                    // and the stored preference.
                                                    userCredit = String.valueOf(tempCredit);

                                                    mSettingsManager.putString("prefCredits", String.valueOf(userCredit));
                                                    mSettingsManager.commit();

                                                    // Utils.getAdjustedCredit combines credits and rate;
                                                    // a result of "0" selects the not-enough message and
                                                    // stops the status countdown.
                                                    String creditPerCountry = Utils.getAdjustedCredit(userCredit, mCallRate);
                                                    String diaglogMessage;

                                                    // With no usable credit, the status check is
                                                    // cancelled as well, since it could only start
                                                    // another redirect.
                                                    if (creditPerCountry.equals("0")) {

                                                        diaglogMessage = getString(R.string.call_nanuconnectattempt_notenough);

                                                        try {

                                                            if (redirectCountDownTimer != null) {

                                                                redirectCountDownTimer.cancel();

                                                            }

                                                        } catch (Exception err) {

                                                            err.printStackTrace();

                                                        }


                                                    } else {

                                                        diaglogMessage = getString(R.string.call_nanuconnectattempt);

                                                    }

                                                    // Type "1" keeps the invite button visible; only
                                                    // type "2", used by the status check, hides it.
                                                    setCreditsDialog(formattedNumber, userCredit, creditPerCountry, diaglogMessage, "1");

                                                    // Registers and dials the redirect; processSipCall
                                                    // closes allowNanuOut and allowCall.
                                                    processSipCall(true);

                                                }

                                            }

                                        } else {

                                            // Users field present but empty: the same redirect
                                            // setup as above.
                                            if (mCallType.equals(mTypeOutgoing)) {

                                                try {

                                                    startLongTone();

                                                } catch (RuntimeException err) {
                                                    err.printStackTrace();
                                                } catch (Exception err) {
                                                    err.printStackTrace();
                                                }

                                                isNanuCallRedirect = true;
                                                mNanuCallType = "NANUCONNECT";

                                                if (mCallPhoneNumber == null) {

                                                    if (mSettingsManager == null) {
                                                        try {
                                                            mSettingsManager = new SettingsManager(CallActivityNew.this);
                                                        } catch (Exception err) {
                                                            err.printStackTrace();
                                                        }
                                                    }

                                                    if (mSettingsManager != null)
                                                        mCallPhoneNumber = mSettingsManager.getString("prefCurrentCallNumber", "");

                                                }

                                                String formattedPhoneNumber = mCallPhoneNumber;
                                                formattedPhoneNumber = mCallPhoneNumber.replaceAll("\\s+", "").replace("+", "");

                                                String formattedNumber = "+" + formattedPhoneNumber;

                                                String userCredit = mSettingsManager.getString("prefCredits", "0");

                                                int tempCredit = 0;

                                                try {

                                                    tempCredit = Integer.parseInt(userCredit);

                                                    if (tempCredit < 0) {
                                                        tempCredit = 0;
                                                    }

                                                } catch (NumberFormatException err) {

                                                    err.printStackTrace();
                                                }

                                                userCredit = String.valueOf(tempCredit);

                                                mSettingsManager.putString("prefCredits", String.valueOf(userCredit));
                                                mSettingsManager.commit();

                                                String creditPerCountry = Utils.getAdjustedCredit(userCredit, mCallRate);
                                                String diaglogMessage;

                                                if (creditPerCountry.equals("0")) {

                                                    diaglogMessage = getString(R.string.call_nanuconnectattempt_notenough);

                                                    try {

                                                        if (redirectCountDownTimer != null) {

                                                            redirectCountDownTimer.cancel();

                                                        }

                                                    } catch (Exception err) {

                                                        err.printStackTrace();

                                                    }


                                                } else {

                                                    diaglogMessage = getString(R.string.call_nanuconnectattempt);

                                                }

                                                setCreditsDialog(formattedNumber, userCredit, creditPerCountry, diaglogMessage, "1");

                                                processSipCall(true);

                                            }

                                        }

                                    } else {

                                        // No users field at all: the same redirect setup again.
                                        if (mCallType.equals(mTypeOutgoing)) {

                                            try {

                                                startLongTone();

                                            } catch (RuntimeException err) {
                                                err.printStackTrace();
                                            } catch (Exception err) {
                                                err.printStackTrace();
                                            }

                                            isNanuCallRedirect = true;
                                            mNanuCallType = "NANUCONNECT";

                                            if (mCallPhoneNumber == null) {

                                                if (mSettingsManager == null) {
                                                    try {
                                                        mSettingsManager = new SettingsManager(CallActivityNew.this);
                                                    } catch (Exception err) {
                                                        err.printStackTrace();
                                                    }
                                                }

                                                if (mSettingsManager != null)
                                                    mCallPhoneNumber = mSettingsManager.getString("prefCurrentCallNumber", "");

                                            }

                                            String formattedPhoneNumber = mCallPhoneNumber;
                                            formattedPhoneNumber = mCallPhoneNumber.replaceAll("\\s+", "").replace("+", "");

                                            String formattedNumber = "+" + formattedPhoneNumber;

                                            String userCredit = mSettingsManager.getString("prefCredits", "0");

                                            int tempCredit = 0;

                                            try {

                                                tempCredit = Integer.parseInt(userCredit);

                                                if (tempCredit < 0) {
                                                    tempCredit = 0;
                                                }

                                            } catch (NumberFormatException err) {

                                                err.printStackTrace();
                                            }

                                            userCredit = String.valueOf(tempCredit);

                                            mSettingsManager.putString("prefCredits", String.valueOf(userCredit));
                                            mSettingsManager.commit();

                                            String creditPerCountry = Utils.getAdjustedCredit(userCredit, mCallRate);
                                            String diaglogMessage;

                                            if (creditPerCountry.equals("0")) {

                                                diaglogMessage = getString(R.string.call_nanuconnectattempt_notenough);

                                                try {

                                                    if (redirectCountDownTimer != null) {

                                                        redirectCountDownTimer.cancel();

                                                    }

                                                } catch (Exception err) {

                                                    err.printStackTrace();

                                                }


                                            } else {

                                                diaglogMessage = getString(R.string.call_nanuconnectattempt);

                                            }

                                            setCreditsDialog(formattedNumber, userCredit, creditPerCountry, diaglogMessage, "1");

                                            processSipCall(true);

                                        }

                                    }

                                    break;

                                // "483" closes the screen without a message.
                                case "483":

                                    finish();

                                    break;

                                // "600" covers missing bodies: an offline toast and then finish.
                                case "600":

                                    Toast.makeText(CallActivityNew.this, getString(R.string.connection_offline), Toast.LENGTH_SHORT).show();

                                    finish();

                                    break;

                                // "489" shows a not-allowed toast and then finishes.
                                case "489":

                                    Toast.makeText(CallActivityNew.this, getString(R.string.call_not_allowed), Toast.LENGTH_SHORT).show();

                                    finish();

                                    break;

                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<RetroResponse> call, Throwable t) {

                    // Cancelled lookups, such as the one cancelled in deinit, return without a
                    // toast or finish.
                    if (call.isCanceled()) {
                        return;
                    }

                    // Network failures are treated like a "600" reply: an offline toast and then
                    // finish.
                    RetroResponse retroResponse =  new RetroResponse("600", t.getMessage());

                    if (retroResponse != null) {
                        String httpResponseCode = retroResponse.getResponseCode();
                    }

                    Toast.makeText(CallActivityNew.this, getString(R.string.connection_offline), Toast.LENGTH_SHORT).show();

                    finish();

                }
            });


        }

    }

    /**
     * Prepares the dialing layout; dialing itself starts from the lookup response. It marks the
     * call as outgoing for the recents record.
     */
    private void processCallOutgoing(String phoneNumber) {

        // "Preparing call" stays visible until processSipCall changes it to "dialing".
        mTxtCallState.setText(getString(R.string.call_preparecall));

        isCallOutgoing = true;
        mSettingsManager.putString("prefSipCallState", "Outgoing Call");
        mSettingsManager.commit();

        // Names longer than 11 characters use a smaller font, for example a 12-character name is
        // shown at 25sp and a 9-character one at 33sp.
        if (mTxtCallName.getText().length() > 11) {
            mTxtCallName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
        } else {
            mTxtCallName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 33);
        }

        mLytDialingCallTxt.setVisibility(View.VISIBLE);

        mLytOutgoingCallOptions.setVisibility(View.VISIBLE);
        mLytOutgoingCallButtons.setVisibility(View.VISIBLE);
        mLytWbAds.setVisibility(View.VISIBLE);

        mLytOutgoingCallTextViews.setVisibility(View.GONE);

        mLytIncomingCallTextViews.setVisibility(View.GONE);
        mLytIncomingCallOptions.setVisibility(View.GONE);
        mLytIncomingCallButtons.setVisibility(View.GONE);

        // The ad view starts blank with its cache cleared, so an earlier call's ad is not shown
        // before the EARLY event loads a new one.
        mWebAds.setVisibility(View.VISIBLE);
        mWebAds.loadUrl("about:blank");
        mWebAds.clearCache(true);

    }

    /**
     * Shows the incoming-call sections and hides the dialing, outgoing and ad sections; answering
     * is left to the answer button.
     */
    private void processCallIncoming(String phoneNumber) {

        mTxtCallState.setText(getString(R.string.incoming_call));

        mLytIncomingCallTextViews.setVisibility(View.VISIBLE);
        mLytIncomingCallOptions.setVisibility(View.VISIBLE);
        mLytIncomingCallButtons.setVisibility(View.VISIBLE);

        mLytDialingCallTxt.setVisibility(View.GONE);

        mLytOutgoingCallTextViews.setVisibility(View.GONE);
        mLytOutgoingCallOptions.setVisibility(View.GONE);
        mLytOutgoingCallButtons.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the ad area's space in the layout while hiding it.
        mLytWbAds.setVisibility(View.INVISIBLE);


    }

    /**
     * Defaults to OUTGOING when the intent has no extras at all.
     */
    private String getCallType(Bundle extra) {

        // The default applies only when extras are absent; otherwise the TYPE extra is returned as
        // read.
        String callType = mTypeOutgoing;

        if (extra != null) {

            try {
                // getString returns null when extras exist but have no TYPE key.
                callType = extra.getString("TYPE");
            } catch (Exception err) {
                err.printStackTrace();
            }

        }

        return callType;
    }

    /**
     * Builds the ad URL for the own number and starts an ad fetch.
     */
    private void processAds() {

        String adsLink = Config.getApiUrl(this, "https://acs.voiceapp.example/ACS/GetWeb.php?caller=" + mPhoneNumber);

        getAdsTask = new GetAdsTask(this, adsLink);

        // Runs on the thread pool, so the ad fetch is not queued behind other AsyncTasks on the
        // serial executor.
        getAdsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

    }

    /**
     * Sets the displayed name and contact photo. The name falls back from the CALLCONTACT_NAME
     * extra to a device-contact search by number; the photo is loaded only when a contact id is
     * known.
     */
    private void processContacts(Bundle extra, String phoneNumber, long contactID) {

        String mCallName = phoneNumber;

        // Spaces and "+" are removed before searching, for example "+12 345" becomes "12345".
        mCallName = mCallName.replaceAll("\\s+", "").replace("+", "");

        String formattedPhoneNumber = mCallName;

        // With extras present, the name comes from the extra, replacing the number set above.
        if (extra != null) {

            try {
                mCallName = extra.getString("CALLCONTACT_NAME");
            } catch (Exception err) {
                err.printStackTrace();
            }

        }

        this.mCallName = mCallName;
        mTxtCallName.setText(this.mCallName);

        // A positive id from the intent loads that contact's photo directly without searching.
        if (contactID > 0) {

            contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactID);

            // Any earlier Picasso request for this view is cancelled first, so a slower old
            // request cannot replace the new photo.
            Picasso.with(this)
                    .cancelRequest(mCrcContactImage);

            Picasso.with(this)
                    .load(contactUri)
                    .noFade()
                    .placeholder(R.drawable.empty_contact)
                    .error(R.drawable.empty_contact)
                    .into(mCrcContactImage);

        } else {

            // Without an id, the device contacts are searched by the stripped number; a match
            // supplies both the id and the display name.
            Contacts temp = Utils.SearchContact(CallActivityNew.this, formattedPhoneNumber);

            if (temp != null) {

                try {
                    // A non-numeric contact id leaves mContactID at 0, so no photo is loaded.
                    mContactID = Long.valueOf(temp.getContactID());
                } catch (NumberFormatException err) {
                    err.printStackTrace();
                }

                this.mCallName = temp.getDisplayName();
                mTxtCallName.setText(this.mCallName);

            }

            // Uses the id found by the search; 0 means no match and leaves the placeholder image.
            if (mContactID > 0) {

                contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mContactID);

                Picasso.with(this)
                        .cancelRequest(mCrcContactImage);

                Picasso.with(this)
                        .load(contactUri)
                        .noFade()
                        .placeholder(R.drawable.empty_contact)
                        .error(R.drawable.empty_contact)
                        .into(mCrcContactImage);

            }

        }

    }

    /**
     * Decides the end of the call: answered calls have a 30% chance of the rating dialog, and
     * every other case finishes at once. For example, a roll of 42.7 finishes, while 17.3 on an
     * answered call opens the rating.
     */
    private void showRatingAndFeedback() {

        // Math.random returns a value from 0 up to but not including 1, so chance falls in [0,
        // 100).
        double chance = Math.random() * 100;

        if (chance <= 30) {

            // Unanswered calls never get a rating dialog.
            if (mIsCallAnswered) {

                try {

                    // Before the dialog shows, the call is hung up here and onDestroy is told not
                    // to hang up again.
                    shouldHangupCallAfterFinish = false;
                    allowDisconnect = false;

                    try {

                        if (scheduler != null) {
                            scheduler.shutdown();
                        }

                    } catch (Exception err) {
                        err.printStackTrace();
                    }

                    allowCallDump = false;
                    NanuService.stopCheckNetworkDump();
                    SipManager.getInstance().hangupAllCalls();
                    // The SIP receiver is unregistered so the disconnect caused by this hangup
                    // does not run the end logic a second time.
                    LocalBroadcastManager.getInstance(this).unregisterReceiver(mSipEventReceiver);

                } catch (Exception err) {
                    err.printStackTrace();
                }

                // The rating dialog and its timers then decide when the screen finishes.
                setRatingDialog();

            } else {

                // On API 21 and newer, the task is also removed from the recents list.
                if (Build.VERSION.SDK_INT >= 21) {
                    finishAndRemoveTask();
                } else {
                    finish();
                }

            }

        } else {

            if (Build.VERSION.SDK_INT >= 21) {
                finishAndRemoveTask();
            } else {
                finish();
            }

        }

    }

    /**
     * Shows a non-cancelable rating dialog with a 9-second "Later" countdown. Changing the rating
     * stops the countdown. Rate with 0 stars only shows a hint; 3 stars or fewer submits and opens
     * feedback; more than 3 submits only.
     */
    private void setRatingDialog() {

        // If nobody touches the dialog, RatingTimer dismisses it and finishes the screen when the
        // countdown ends.
        final RatingTimer laterTimer = new RatingTimer(startTime, 1000);

        ratingDialog = new MaterialDialog.Builder(this).title(getString(R.string.rating_title))
                .titleColorRes(R.color.nanu_orange)
                .customView(R.layout.dialog_rating, false)
                .cancelable(false)
                .build();

        View view = ratingDialog.getView();

        ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
        // filled stars
        Drawable progress = ratingBar.getProgressDrawable();
        // Tints the star progress drawable, which colors the filled stars.
        DrawableCompat.setTint(progress, getResources().getColor(R.color.dark_red));

        btnLater = (Button) view.findViewById(R.id.btnLater);
        // Later
        btnLater.setAllCaps(false);
        // "Later" stops the countdown, dismisses the dialog and finishes without submitting.
        btnLater.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                laterTimer.cancel();
                ratingDialog.dismiss();
                cancelCallNotification();
                finish();
            }
        });

        btnRate = (Button) view.findViewById(R.id.btnRate);
        btnRate.setAllCaps(false);
        btnRate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // A zero rating is refused with a hint toast, and the dialog stays open.
                if (ratingBar.getRating() == 0.0f) {

                    if (mToast == null) {
                        mToast = Toast.makeText(CallActivityNew.this, "", Toast.LENGTH_SHORT);
                    }

                    if (mToast != null) {

                        try {

                            mToast.setText(getString(R.string.rating_zeronotallowed));
                            mToast.show();

                        } catch (Exception err) {
                            err.printStackTrace();
                        }

                    }

                } else {


                    if (mToast != null) {

                        try {
                            mToast.cancel();
                        } catch (Exception err) {
                            err.printStackTrace();
                        }

                    }

                    // For example, 2.5 stars is submitted and followed by the feedback dialog,
                    // while 4 stars is submitted and submitRating finishes the screen.
                    if (ratingBar.getRating() <= 3) {

                        laterTimer.cancel();
                        ratingDialog.dismiss();
                        submitRating(ratingBar.getRating());

                        // The feedback dialog then controls when the screen finishes, through
                        // submitFeedback or its own countdown.
                        setFeedbackDialog();

                    } else {

                        laterTimer.cancel();
                        ratingDialog.dismiss();
                        submitRating(ratingBar.getRating());

                    }

                }

            }
        });

        // Any change to the rating cancels the countdown and drops the seconds from the Later
        // label, so the dialog waits for the user.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

                if (mToast != null) {

                    try {
                        mToast.cancel();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }

                }

                // Cancelling stops onTick, so the label set below stays without a number.
                laterTimer.cancel();
                btnLater.setText(getString(R.string.feedback_dialog_not_now));

            }
        });


        try {
            ratingDialog.show();
        } catch (MaterialDialog.DialogException err) {
            err.printStackTrace();
        } catch (Exception err) {
            err.printStackTrace();
        }

        // Started after show, so the countdown matches the visible dialog; a failed show still
        // lets the timer finish the screen.
        laterTimer.start();


    }

    /**
     * Shows a non-cancelable dialog of problem categories. Each button sends one fixed name/code
     * pair, and the 9-second countdown submits "Perfect"/"0" if nothing is chosen.
     */
    public void setFeedbackDialog() {

        // FeedBackTimer submits the default answer only while the dialog is still showing.
        final FeedBackTimer ftTimer = new FeedBackTimer(startTime, 1000);

        feedbackDialog = new MaterialDialog.Builder(this).title(getString(R.string.feedback_dialog_tell_us))
                .titleColorRes(R.color.nanu_orange)
                .customView(R.layout.dialog_feedback, false)
                .cancelable(false)
                .build();

        View v = feedbackDialog.getView();

        // The buttons map to codes: Echo 1, Noise 2, Sound 3, CallDrop 4, NetworkIssue 5,
        // VoiceDelay 6, and "Not now" sends Perfect 0.
        btnEcho = (ImageButton) v.findViewById(R.id.btnEcho);
        btnEcho.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ftTimer.cancel();
                feedbackDialog.dismiss();
                submitFeedback("Echo", "1");
            }
        });

        btnNoise = (ImageButton) v.findViewById(R.id.btnNoise);
        btnNoise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ftTimer.cancel();
                feedbackDialog.dismiss();
                submitFeedback("Noise", "2");

            }
        });

        btnCantHear = (ImageButton) v.findViewById(R.id.btnSound);
        btnCantHear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ftTimer.cancel();
                feedbackDialog.dismiss();
                submitFeedback("Sound", "3");

            }
        });

        btnCallDrop = (ImageButton) v.findViewById(R.id.btnDropCall);
        btnCallDrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ftTimer.cancel();
                feedbackDialog.dismiss();
                submitFeedback("CallDrop", "4");

            }
        });

        btnNetwork = (ImageButton) v.findViewById(R.id.btnConnectivity);
        btnNetwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ftTimer.cancel();
                feedbackDialog.dismiss();
                submitFeedback("NetworkIssue", "5");

            }
        });

        btnDelay = (ImageButton) v.findViewById(R.id.btnDelay);
        btnDelay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ftTimer.cancel();
                feedbackDialog.dismiss();
                submitFeedback("VoiceDelay", "6");

            }
        });

        // "Not now" sends the same default pair that the countdown would send.
        btnNotNow = (Button) v.findViewById(R.id.btnNotNow);
        btnNotNow.setAllCaps(false);
        btnNotNow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ftTimer.cancel();
                feedbackDialog.dismiss();
                submitFeedback("Perfect", "0");
            }
        });

        // The dialog is shown before the countdown starts, so its label counts down on a visible
        // dialog.
        feedbackDialog.show();
        ftTimer.start();

    }

    /**
     * Sends the star rating as a "rating" event. A 5-second fallback finishes the screen if no
     * response arrives; a response removes that fallback and finishes only for ratings above 3,
     * since lower ratings go on to the feedback dialog.
     */
    private void submitRating(final float stars) {

        String rating = String.valueOf(stars);

        JSONObject params = new JSONObject();

        try {
            params.put("rating", rating);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Created on the main thread, so the fallback finish runs there.
        final Handler handler = new Handler();

        final Runnable r = new Runnable() {
            public void run() {
                finish();
            }
        };

        // If the request never reports back, the screen still closes after 5 s.
        handler.postDelayed(r, 5000);

        NetworkService.getInstance().sendEvent(this, new OnRequestCompletedListener() {

            @Override
            public void onRequestCompleted(NetworkService service, HashMap<String, Object> response, Exception exception) {

                String httpResponseCode = "600";

                // ResponseCode is read from the response map; a null map stays "600".
                if (response != null) {
                    httpResponseCode = (String) response.get("ResponseCode");
                }

                // Any response cancels the fallback, so the rules below decide whether to finish.
                handler.removeCallbacks(r);

                switch (httpResponseCode) {

                    case "200":

                        if (mToast == null) {
                            mToast = Toast.makeText(CallActivityNew.this, "", Toast.LENGTH_SHORT);
                        }

                        if (mToast != null) {

                            try {

                                mToast.setText(getString(R.string.rating_submitted));
                                mToast.show();

                            } catch (Exception err) {
                                err.printStackTrace();
                            }

                        }

                        // On success with more than 3 stars, finishing is delayed 2.5 s so the
                        // "submitted" toast can be seen.
                        if (stars > 3) {

                            Handler handler1 = new Handler();
                            handler1.postDelayed(new Runnable() {

                                public void run() {

                                    finish();
                                }

                            }, 2500);

                        }

                        break;

                    case "600":

                        // Failures and other codes finish at once for high ratings; low ratings
                        // leave the feedback dialog to finish the screen.
                        if (stars > 3) {
                            finish();
                        }

                        break;

                    default:

                        if (stars > 3) {
                            finish();
                        }

                        break;

                }

            }

        }, "rating", params);

    }

    /**
     * Sends the chosen problem category as a "feedback" event and finishes on any response, with a
     * 5-second fallback if none arrives.
     */
    private void submitFeedback(String name, String value) {

        JSONObject params = new JSONObject();

        String typeName = name;
        String typeValue = value;

        try {

            params.put("TypeStr", typeName);
            params.put("TypeInt", typeValue);

        } catch (JSONException e) {

            e.printStackTrace();

        }

        final Handler handler2 = new Handler();

        final Runnable s = new Runnable() {
            public void run() {
                finish();
            }
        };

        // Guarantees the screen closes even if the feedback request never completes.
        handler2.postDelayed(s, 5000);

        NetworkService.getInstance().sendEvent(this, new OnRequestCompletedListener() {

            @Override
            public void onRequestCompleted(NetworkService service, HashMap<String, Object> response, Exception exception) {

                String httpResponseCode = "600";

                if (response != null) {
                    httpResponseCode = (String) response.get("ResponseCode");
                }

                handler2.removeCallbacks(s);

                // Every branch finishes; the switch only separates the codes without changing the
                // outcome.
                switch (httpResponseCode) {

                    case "200":

                        finish();

                        break;

                    case "600":

                        finish();

                        break;

                    default:

                        finish();

                        break;

                }

            }

        }, "feedback", params);

    }

    /**
     * Visual toggles for the three call buttons; they change only images and colors.
     */
    private boolean isOutCallEndPressed = false;
    private boolean isInCallEndPressed = false;
    private boolean isCallAnswerPressed = false;
    /**
     * One-time guard so NanuService.answerIncomingCall runs at most once per screen.
     */
    private boolean isAnswerStarted = false;
    /**
     * Scheduler tick counter; it resets to 0 after reaching 25, which triggers a network-dump
     * check.
     */
    private int callDumpCounter = 0;
    /**
     * The app's own uid from initComponents, passed to checkNetworkDump; 0 if the lookup failed.
     */
    private int nanuUid = 0;
    /**
     * The handler that was in place before this screen installed its own; the crash handler passes
     * exceptions on to it.
     */
    private Thread.UncaughtExceptionHandler androidDefaultUEH;
    /**
     * Set when the status check reports the callee offline; setCreditsDialog uses it once to
     * choose the zero-credit message and then clears it.
     */
    private boolean isUserOffline = false;
    /**
     * Set by the PHONE_STATE receiver; onDestroy uses it to stop listening.
     */
    private TelephonyManager telephony;
    /**
     * Holds the tone from startLongTone so it can be released before a new one and in onDestroy.
     */
    private ToneGenerator toneGenerator;

    /**
     * Back does not leave the screen directly: it asks for confirmation, and confirming ends the
     * call through the rating path. All other keys keep their default behavior.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bCalled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                // Returning true for Back stops the default action, which would finish the
                // activity without the end-of-call steps.
                bCalled = true;
                MaterialDialog dialogTerminate = new MaterialDialog.Builder(this)
                        .content(getResources().getString(R.string.call_terminatecurrentcall))
                        .positiveText(getResources().getText(R.string.call_terminateyes))
                        .positiveColorRes(R.color.nanu_orange)
                        .negativeText(getResources().getText(R.string.call_terminateno))
                        .negativeColorRes(R.color.nanu_orange)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                super.onPositive(dialog);

                                if (dialog != null) {

                                    try {
                                        dialog.dismiss();
                                    } catch (Exception err) {
                                        err.printStackTrace();
                                    }

                                }

                                // Confirming ends at once: the timer stops, the scheduler and dump
                                // check stop, and callEndRunnable is posted without delay.
                                try {

                                    if (callHandler != null) {
                                        callTimerStarted = false;

                                        try {

                                            if (scheduler != null) {
                                                scheduler.shutdown();
                                            }

                                        } catch (Exception err) {
                                            err.printStackTrace();
                                        }

                                        allowCallDump = false;

                                        NanuService.stopCheckNetworkDump();

                                        // Shares the one-time guard with the other end paths, so a
                                        // second end request does nothing.
                                        if (allowCallEndRunnable) {

                                            allowCallEndRunnable = false;
                                            callHandler.post(callEndRunnable);

                                        }

                                    }

                                } catch (Exception err) {
                                    err.printStackTrace();
                                }
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                super.onNegative(dialog);
                            }

                        })
                        .build();

                try {
                    dialogTerminate.show();
                } catch (InflateException err) {
                    err.printStackTrace();
                } catch (Exception err) {
                    err.printStackTrace();
                }

                break;

            default:
                // Other keys, such as volume keys, get the default handling and return value.
                bCalled = super.onKeyDown(keyCode, event);
                break;

        }

        // true for Back, otherwise whatever the default handling reported.
        return bCalled;
    }

    /**
     * Marks the screen as running, which processSipCall requires before dialing, and registers the
     * SIP event receiver for the visible lifetime.
     */
    @Override
    protected void onStart() {

        // processSipCall reads this flag through NanuService's context before placing any call.
        mSettingsManager.putBoolean("prefIsCallActivityRunning", true);
        mSettingsManager.commit();

        // Unregistering first means a repeated onStart does not register the same receiver twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSipEventReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mSipEventReceiver, new IntentFilter("Sip Event"));

        super.onStart();

    }

    /**
     * The proximity listener is registered only while the screen is in the foreground; onPause and
     * onStop remove it.
     */
    @Override
    protected void onResume() {
        // Register a listener for the sensor.
        super.onResume();

        // Normal delay is fast enough to switch the screen on or off when the phone is raised to
        // or lowered from the ear.
        mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);

    }

    /**
     * Final teardown: unregisters receivers, hangs up if needed, releases audio, tone, wake lock,
     * timers and dialogs, resets shared flags and preferences, writes the recents record, then
     * calls deinit. The order matters: the record uses fields that deinit clears.
     */
    @Override
    protected void onDestroy() {

        // Unregistered first, so disconnect events caused by the hangups below do not reach a
        // handler that is being torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSipEventReceiver);

        // Paths that already hung up clear this flag to skip a second hangup.
        if (shouldHangupCallAfterFinish) {

            allowDisconnect = false;
            SipManager.getInstance().hangupAllCalls();

        }

        allowDisconnect = false;
        // Removes the SIP account registered for this call.
        NanuService.deleteCurrentAccount();
        cancelCallNotification();

        if (telephony != null) {
            telephony.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }

        // Paired with the registration in initComponents.
        unregisterReceiver(this.callServiceReceiver);
        this.isUserOffline = false;

        // GCM registration was paused during the call and is allowed again here.
        NanuService.allowGCMRegistration = true;

        if (toneGenerator != null) {
            try {
                toneGenerator.release();
            } catch (Exception err) {
                err.printStackTrace();
            }
            toneGenerator = null;
        }

        if (bdIMADpj_Cl != null) {
            try {
                bdIMADpj_Cl.release();
            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        try {

            if (scheduler != null) {
                scheduler.shutdown();
            }

        } catch (Exception err) {
            err.printStackTrace();
        }

        // With this release flag, the screen stays off until the proximity sensor no longer
        // detects an object.
        if (mWakeLock != null) {
            try {

                if (mWakeLock.isHeld()) {
                    mWakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
                }

            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        // allowCall ends false, while the other two flags reopen; initComponents sets all three
        // again for the next call.
        allowNanuOut = true;
        allowCall = false;
        allowCheckUserStatus = true;

        // These flags tell other components that no call screen is active and that registration
        // may proceed.
        mSettingsManager.putBoolean("prefIsCallAnswered", false);
        mSettingsManager.putBoolean("prefIsCallOutgoing", true);
        mSettingsManager.putBoolean("prefIsCallActivityProcessing", false);
        mSettingsManager.putBoolean("prefIsRegistering", false);
        mSettingsManager.putBoolean("prefIsSipRegistering", false);
        mSettingsManager.putBoolean("prefIsCallActivityRunning", false);
        mSettingsManager.putBoolean("prefAllowGcmRegistration", true);
        mSettingsManager.putBoolean("prefIsMainActivityPaused", false);
        mSettingsManager.commit();

        // Cancelling with interruption stops a pending Ringing reply that has not yet started.
        if (prepareCallTask != null) {

            try {

                prepareCallTask.cancel(true);

            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        // Both timers are cancelled so neither can redirect or finish after teardown.
        try {

            if (redirectCountDownTimer != null) {
                redirectCountDownTimer.cancel();
                redirectCountDownTimer = null;
            }

            if (creditTimer != null) {
                creditTimer.cancel();
                creditTimer = null;
            }

        } catch (Exception err) {
            err.printStackTrace();
        }

        if (creditDialog != null) {
            try {
                creditDialog.dismiss();
            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        if (mToast != null) {
            try {
                mToast.cancel();
                mToast = null;
            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        try {

            if (mNotificationManager != null) {
                // Cancels the same notification id 0 used by createCallNotification.
                mNotificationManager.cancel(0);
            }

        } catch (Exception err) {
            err.printStackTrace();
        }

        // Maps the stored category to a record code: "Incoming Call" 201, "Outgoing Call" 202,
        // "Missed Call" 203, "Cancelled Call" 204; unknown strings keep the default 202.
        String callState = mSettingsManager.getString("prefSipCallState", "Outgoing Call");

        // The default covers a missing or unrecognized category.
        callStateValue = 202;

        switch (callState) {

            case "Incoming Call":

                callStateValue = 201;
                break;

            case "Outgoing Call":

                callStateValue = 202;
                break;

            case "Cancelled Call":

                callStateValue = 204;
                break;

            case "Missed Call":

                callStateValue = 203;
                break;

        }

        // If no disconnect fixed the duration, an answered call is measured now and an unanswered
        // one gets 0.0.
        if (callDuration == null) {
            callDuration = mIsCallAnswered ? (SystemClock.uptimeMillis() - startCallTime) / 1000.0 : 0.0;
        }

        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a");

        if (callDate == null) {
            callDate = sdfDate.format(new Date());
        }

        // Without a contact, the id is taken from the number: "+" removed, cleaned by
        // Utils.cleanPhoneNumber, then parsed. Anything that does not parse as a long leaves 0.
        if (mContactID == 0) {

            try {

                if (mCallPhoneNumber != null) {

                    try {

                        if (mCallPhoneNumber.length() > 0) {

                            mCallPhoneNumber = mCallPhoneNumber.replace("+", "");
                            mCallPhoneNumber = Utils.cleanPhoneNumber(mCallPhoneNumber);

                        }

                    } catch (Exception err) {
                        err.printStackTrace();
                    }

                }

                // A null number reaches here unchanged and the parse exception is caught, leaving
                // mContactID at 0.
                mContactID = Long.parseLong(mCallPhoneNumber);


            } catch (NumberFormatException err) {
                err.printStackTrace();
            } catch (Exception err) {
                err.printStackTrace();
            }

        }

        try {

            if (db_recents != null) {

                // Writes the record asynchronously with the contact id, name, number, the time and
                // date strings, the state code and the duration in seconds.
                db_recents.regNewRecentAsyncV2(new Recents2(mContactID, mCallName, mCallPhoneNumber,
                        101, callTime, callDate, callStateValue, callDuration, null, null));

            }

        } catch (Exception err) {

            err.printStackTrace();

        }

        try {

            // Cancels a pending ad fetch so it does not load into the ad view after teardown.
            if (getAdsTask != null) {
                getAdsTask.cancel(true);
            }

        } catch (Exception err) {

            err.printStackTrace();

        }

        // Wi-Fi or mobile counts as connected if either is connected or connecting; the result is
        // held in isInternetConnection.
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        boolean isInternetConnection = false;

        if (wifi != null && wifi.isConnectedOrConnecting()
                || (mobile != null && mobile.isConnectedOrConnecting())) {
            isInternetConnection = true;
        }

        mSettingsManager.putBoolean("prefIsRegistering", false);
        mSettingsManager.commit();

        try {

            if (ratingDialog != null) {

                ratingDialog.dismiss();

            }

        } catch (Exception err) {

            err.printStackTrace();

        }

        // When the call was marked as reconnected during this screen, MQTT is reconnected through
        // NanuService's context.
        if (mSettingsManager.getBoolean("prefIsCallReconnected", false)) {

            if (NanuService.getContext() != null) {

                try {
                    NanuMqtt.connectSync(NanuService.getContext());
                } catch (Exception err) {
                    err.printStackTrace();
                }

            }

        }

        // Removes all pending posts so none runs after the views are released in deinit.
        if (callHandler != null) {
            callHandler.removeCallbacks(callEndRunnable);
            callHandler.removeCallbacks(callTimerRunnable);
            callHandler.removeCallbacks(callEndWithoutRatingRunnable);
            callHandler.removeCallbacks(loadAdsRunnable);
            callHandler.removeCallbacks(acquireScreenBrightWakelockRunnable);
            callHandler.removeCallbacks(acquireScreenOffWakelockRunnable);
        }

        // deinit runs last, after every step that still needs the fields it clears.
        deinit();

        super.onDestroy();

    }

    /**
     * Proximity readings choose the wake lock: distances above 3 keep the screen bright, and 3 or
     * less turns it off. For example, 5.0 posts the bright lock and 0.0 posts the screen-off lock.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        // values[0] is the proximity distance reported by the sensor.
        if (event.values[0] > 3) {

            try {

                if (callHandler != null) {
                    callHandler.post(acquireScreenBrightWakelockRunnable);
                }

            } catch (Exception err) {
                err.printStackTrace();
            }

        } else {

            try {

                if (callHandler != null) {
                    callHandler.post(acquireScreenOffWakelockRunnable);
                }

            } catch (Exception err) {
                err.printStackTrace();
            }

        }

    }

    /**
     * Shows elapsed call time as minutes and seconds and reposts itself every second while
     * callTimerStarted is true. For example, 125 000 ms gives 125 s, which shows as "02:05".
     */
    private final Runnable callTimerRunnable = new Runnable() {
        public void run() {

            // Clearing callTimerStarted stops the loop at its next run without removing the
            // callback.
            if (callTimerStarted) {

                // Measured from startCallTime, which is set when the call is confirmed.
                long millis = SystemClock.uptimeMillis() - startCallTime;
                int seconds = (int) (millis / 1000);
                int minutes = seconds / 60;
                seconds = seconds % 60;

                mTxtCallTimer.setText(String.format("%02d:%02d", minutes, seconds));

                // Posting again each second keeps the display running until the flag is cleared or
                // onDestroy removes the callback.
                callHandler.postDelayed(this, 1000);

            }

        }
    };

    /**
     * Starts an ad fetch from the main thread, as GetAdsTask requires; it is posted on each EARLY
     * event.
     */
    private final Runnable loadAdsRunnable = new Runnable() {
        public void run() {

            try {

                processAds();

            } catch (Exception err) {

                err.printStackTrace();

            }
        }
    };

    /**
     * Replaces the current wake lock with a bright one that also wakes the screen. It does nothing
     * once mWakeLock is null after deinit.
     */
    private final Runnable acquireScreenBrightWakelockRunnable = new Runnable() {
        public void run() {

            try {

                // The existing lock is released before the new one is created, so two locks are
                // never held together.
                if (mWakeLock != null) {
                    if (mWakeLock.isHeld()) {
                        mWakeLock.release();
                    }

                    // If the PowerManager reference is gone, it is fetched again through
                    // NanuService's context.
                    if (mPowerManager == null) {
                        mPowerManager = (PowerManager) NanuService.getContext().getSystemService(Context.POWER_SERVICE);
                    }

                    // ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired, and SCREEN_BRIGHT
                    // keeps it bright while held.
                    mWakeLock = mPowerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                            "com.rallanix.nanu");

                    if (!mWakeLock.isHeld()) {
                        mWakeLock.acquire();
                    }

                }

            } catch (Exception err) {
                err.printStackTrace();
            }

        }
    };

    /**
     * Replaces the current wake lock with a proximity screen-off lock, so the screen turns off
     * while the phone is at the ear.
     */
    private final Runnable acquireScreenOffWakelockRunnable = new Runnable() {
        public void run() {

            try {

                if (mWakeLock != null) {
                    if (mWakeLock.isHeld()) {
                        mWakeLock.release();
                    }

                    if (mPowerManager == null) {
                        mPowerManager = (PowerManager) NanuService.getContext().getSystemService(Context.POWER_SERVICE);
                    }

                    // A new lock of this type is created each time; onPause, onStop and onDestroy
                    // release it.
                    mWakeLock = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                            "com.rallanix.nanu");

                    if (!mWakeLock.isHeld()) {
                        mWakeLock.acquire();
                    }

                }

            } catch (Exception err) {
                err.printStackTrace();
            }

        }
    };

    /**
     * Starts the rating-or-finish decision once. It shares endRunnableCalled with
     * callEndWithoutRatingRunnable, so only the first of the two to run takes effect.
     */
    private final Runnable callEndRunnable = new Runnable() {
        public void run() {

            try {

                // The guard stops a later post from showing a second rating or finishing twice.
                if (!endRunnableCalled) {

                    callTimerStarted = false;
                    endRunnableCalled = true;

                    showRatingAndFeedback();

                }

            } catch (Exception err) {
                err.printStackTrace();
            }

        }
    };

    /**
     * Shared one-time guard for both end runnables; it is never reset, because the screen ends
     * after either one runs.
     */
    private boolean endRunnableCalled = false;

    /**
     * Finishes without a rating, once, unless callEndRunnable ran first.
     */
    private final Runnable callEndWithoutRatingRunnable = new Runnable() {
        public void run() {

            try {

                if (!endRunnableCalled) {

                    endRunnableCalled = true;

                    // On API 21 and newer, the task is also removed from the recents list.
                    if (Build.VERSION.SDK_INT >= 21) {
                        finishAndRemoveTask();
                    } else {
                        finish();
                    }

                }

            } catch (Exception err) {
                err.printStackTrace();
            }

        }
    };

    /**
     * Accuracy changes are ignored; only proximity values are used.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    /**
     * Shows a non-cancelable credit dialog and starts CreditTimer: 30 s when the adjusted credit
     * passed as callRate is "0", otherwise 2 s. When the timer ends, CreditTimer either finishes
     * the screen or dials the redirect. type "2" hides the invite button.
     */
    public void setCreditsDialog(String phoneNumber, String userCredit, String callRate, String message, String type) {

        // With no usable credit the dialog stays up for 30 s before CreditTimer finishes the
        // screen; otherwise the redirect proceeds after 2 s.
        if (callRate.equals("0")) {
            creditTimer = new CreditTimer(30000, 1000);
        } else {
            creditTimer = new CreditTimer(2000, 1000);
        }

        // No title and not cancelable, so only the buttons or the timer close it.
        creditDialog = new MaterialDialog.Builder(this)
                .titleColorRes(R.color.nanu_orange)
                .customView(R.layout.dialog_credit, false)
                .cancelable(false)
                .build();

        View view = creditDialog.getView();

        TextView txtCredit = (TextView) view.findViewById(R.id.txtCredit);

        // The template's "xx" is replaced with the credits and "yy" with the adjusted credit, for
        // example credits "12" and adjusted "4".
        String formattedMessage = getString(R.string.call_creditequivalent);
        formattedMessage = formattedMessage.replace("xx", userCredit);
        formattedMessage = formattedMessage.replace("yy", callRate);

        String diaglogMessage = message + System.getProperty("line.separator") + System.getProperty("line.separator")
                + formattedMessage;

        // With zero credits the message is replaced: the offline variant when the status check
        // found the callee offline (and that flag is then cleared), otherwise the non-app variant.
        if (userCredit.equals("0")) {

            try {

                // isUserOffline is read once and reset, so the next dialog starts without it.
                if (isUserOffline) {
                    diaglogMessage = getString(R.string.call_nanuconnectattemptzero);
                    isUserOffline = false;
                } else {
                    diaglogMessage = getString(R.string.call_nanuconnectattemptzero_nonanu);
                }

            } catch (Exception err) {
                err.printStackTrace();
            }

        }

        txtCredit.setText(diaglogMessage);

        btnCreditLater = (Button) view.findViewById(R.id.btnLater);
        btnCreditLater.setAllCaps(false);
        btnCreditLater.setText(getString(R.string.button_disconnect));
        // Disconnect: hides the dialog, hangs up all calls, unregisters the SIP receiver so the
        // hangup's disconnect is not handled, and posts the rating flow once.
        btnCreditLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (creditTimer != null) {
                    creditTimer.cancel();
                }

                if (creditDialog != null) {
                    creditDialog.hide();
                }

                try {

                    // The hangup happens here, so onDestroy is told not to hang up again.
                    shouldHangupCallAfterFinish = false;
                    allowDisconnect = false;

                    try {

                        if (scheduler != null) {
                            scheduler.shutdown();
                        }

                    } catch (Exception err) {
                        err.printStackTrace();
                    }

                    try {

                        if (scheduler != null) {
                            scheduler.shutdown();
                        }

                    } catch (Exception err) {
                        err.printStackTrace();
                    }

                    NanuService.stopCheckNetworkDump();
                    allowCallDump = false;
                    // Unregistering before the hangup stops the resulting DISCONNCTD from reaching
                    // the redirect logic.
                    LocalBroadcastManager.getInstance(CallActivityNew.this).unregisterReceiver(mSipEventReceiver);
                    SipManager.getInstance().hangupAllCalls();

                } catch (Exception err) {
                    err.printStackTrace();
                }

                // Without a handler (after deinit) the screen simply finishes.
                if (callHandler != null) {

                    if (allowCallEndRunnable) {

                        allowCallEndRunnable = false;
                        callHandler.postDelayed(callEndRunnable, 2000);

                    }

                } else {

                    try {
                        finish();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }

                }

            }
        });

        btnInvite = (Button) view.findViewById(R.id.btnRate);
        btnInvite.setAllCaps(false);
        // Invite shares the app with the callee's number.
        btnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Prevent repeated taps for one second
                v.setEnabled(false);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                    }
                }, 1000);

                // The number is recovered from preferences if the static field is null.
                if (mCallPhoneNumber == null) {

                    if (mSettingsManager == null) {
                        try {
                            mSettingsManager = new SettingsManager(CallActivityNew.this);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }

                    if (mSettingsManager != null)
                        mCallPhoneNumber = mSettingsManager.getString("prefCurrentCallNumber", "");

                }

                // Uses the application context, so the share does not depend on this screen
                // staying open.
                Utils.shareNanu(getApplicationContext(), mCallPhoneNumber);

            }
        });

        // This label replaces the one set above, so the final text of the disconnect button comes
        // from this string.
        btnCreditLater.setText(getString(R.string.feedback_dialog_disconnect));

        // Type "2" (status-check redirects) hides invite but keeps its layout space.
        if (type.equals("2")) {
            btnInvite.setVisibility(View.INVISIBLE);
        }

        Integer.valueOf(userCredit);

        // Shown only if not already visible, which avoids showing the same dialog twice.
        if (creditDialog != null) {

            try {

                if (!creditDialog.isShowing()) {
                    creditDialog.show();
                }

            } catch (Exception err) {
                err.printStackTrace();
            }

        }

        // The timer starts even if showing the dialog failed, so onFinish still runs.
        creditTimer.start();

    }

    /**
     * Posts the silent ongoing notification for the call (id 0), titled with the displayed name.
     * Tapping it returns to this screen, and the intent flags depend on the low-memory setting.
     */
    private void createCallNotification() {

        // The low-memory setting chooses which intent flags bring the screen back.
        isPhoneLowMemory = mSettingsManager.getBoolean("prefSetupIsLowMemory", false);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Clears any earlier notification with the same id before posting.
        cancelCallNotification();

        String peerNumber = mTxtCallName.getText().toString();
        String callMessage = getResources().getText(R.string.notification_calling).toString();

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(peerNumber)
                .setContentText(callMessage);

        // An empty sound URI, an empty vibration pattern and setDefaults(0) keep the notification
        // silent.
        mBuilder.setSound(Uri.EMPTY);
        mBuilder.setVibrate(new long[0]);

        // In low-memory mode the intent clears any activities above the screen and reuses the top
        // instance.
        if (isPhoneLowMemory) {

            Intent resultIntent = new Intent(this, CallActivityNew.class);
            // CLEAR_TOP with SINGLE_TOP brings back the existing instance if it is in the task,
            // instead of creating a new one.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);

            mBuilder.setContentIntent(resultPendingIntent);
            mBuilder.setPriority(5);

        } else {

            // Otherwise the intent moves the existing screen to the front, and the MAIN/LAUNCHER
            // pair makes it act like a launcher intent.
            Intent resultIntent = new Intent(this, CallActivityNew.class);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            resultIntent.setAction(Intent.ACTION_MAIN);
            resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            mBuilder.setContentIntent(resultPendingIntent);

        }

        mBuilder.setTicker(callMessage);
        mBuilder.setDefaults(0);
        // Ongoing notifications cannot be swiped away; the end-of-call paths cancel it.
        mBuilder.setOngoing(true);

        // Id 0 is the id that cancelCallNotification, onDestroy and the crash handler cancel.
        mNotificationManager.notify(0, mBuilder.build());

    }

    /**
     * Cancels notification id 0 through a fresh NotificationManager lookup, so it works before
     * createCallNotification has run.
     */
    private void cancelCallNotification() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
    }

    /**
     * Plays a 20-second beep on the voice-call stream at volume 100, the top of ToneGenerator's
     * 0–100 range. Any previous generator is released first so only one tone plays.
     */
    private void startLongTone() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
        // The voice-call stream plays through the current call audio route, such as the earpiece
        // or speaker.
        toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
        // Duration is in milliseconds, so 20 000 gives 20 seconds.
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 20000);//Long Tone
    }

    /**
     * API 21 and newer get the white icon variant.
     */
    private int getNotificationIcon() {
        boolean whiteIcon = (Build.VERSION.SDK_INT >= 21);
        return whiteIcon ? R.drawable.nanu_notif_icon_white : R.drawable.nanu_notif_icon;
    }

    /**
     * Countdown for the rating dialog. Its ticks show the seconds left on the Later button, and
     * when it ends it dismisses the dialog and finishes the screen.
     */
    public class RatingTimer extends CountDownTimer {

        public RatingTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        /**
         * Reached only if the countdown was not cancelled by Later, Rate or a rating change.
         */
        @Override
        public void onFinish() {

            try {

                ratingDialog.dismiss();

            } catch (Exception err) {

                err.printStackTrace();

            }

            finish();
            finish();
        }

        /**
         * For example, 6500 ms left shows "(6)", because integer division drops the fraction.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            btnLater.setText(getString(R.string.feedback_dialog_not_now) + " (" + millisUntilFinished / 1000 + ")");
        }

    }

    /**
     * Countdown for the feedback dialog. Its ticks show the seconds left on Not now, and when it
     * ends it submits the default answer.
     */
    public class FeedBackTimer extends CountDownTimer {

        public FeedBackTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        /**
         * The showing check keeps a dialog already closed by a button from being submitted a
         * second time.
         */
        @Override
        public void onFinish() {
            if (feedbackDialog != null) {
                if (feedbackDialog.isShowing()) {
                    feedbackDialog.dismiss();
                    submitFeedback("Perfect", "0");
                }
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            btnNotNow.setText(getString(R.string.feedback_dialog_not_now) + " (" + millisUntilFinished / 1000 + ")");
        }

    }

    /**
     * Waits for the callee to pick up and, when about 3.5 seconds remain, asks once for the
     * callee's status. An offline or unexpected reply starts a credit-based redirect, unless the
     * call was answered or a redirect is already running.
     */
    public class CheckUserOnlineCountDownTimer extends CountDownTimer {

        long seconds = 0;

        public CheckUserOnlineCountDownTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onTick(long millisUntilFinished) {

            // With 22 000 ms and 1 s ticks, the first value under 3500 comes about 19 s in; the
            // timer then cancels itself so this runs once.
            if (millisUntilFinished < 3500) {

                if (redirectCountDownTimer != null) {
                    try {
                        redirectCountDownTimer.cancel();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }

                // Skipped if a redirect is already under way, for example one started by the
                // lookup.
                if (!isNanuCallRedirect) {

                    // Cleared before the request, so a second tick or a second timer cannot send
                    // another.
                    if (allowCheckUserStatus) {

                        allowCheckUserStatus = false;

                        String userName = mSettingsManager.getString("prefPhoneNumber", "");
                        String regPassword = mSettingsManager.getString("prefPassword", "");

                        String accessCode = "";

                        try {
                            accessCode = Utils.md5(regPassword);
                        } catch (NoSuchAlgorithmException e) {
                        }

                        String version = "2.1.6";

                        // Sends the own number, the md5 access code, the callee number and a fixed
                        // client version string.
                        RetroCheckUserStatus user = new RetroCheckUserStatus(userName, accessCode, mCallPhoneNumber, version);

                        Call<RetroResponse> call = retroApi.checkUserStatus(user);

                        // The callback runs on the main thread; every reply also cancels the
                        // countdown.
                        call.enqueue(new Callback<RetroResponse>() {
                            @Override
                            public void onResponse(Call<RetroResponse> call, Response<RetroResponse> response) {

                                if (response != null) {

                                    try {

                                        RetroResponse retroResponse = response.body();

                                        String httpResponseCode = "";

                                        // A missing body is treated as "600", which shows the
                                        // offline toast and finishes.
                                        if (retroResponse == null) {
                                            httpResponseCode = "600";
                                        } else {
                                            httpResponseCode = retroResponse.getResponseCode();
                                        }

                                        // The countdown is cancelled again here, in case it was
                                        // restarted.
                                        try {
                                            if (redirectCountDownTimer != null) {
                                                redirectCountDownTimer.cancel();
                                            }
                                        } catch (Exception err) {
                                            err.printStackTrace();
                                        }

                                        switch (httpResponseCode) {

                                            // On 200, status is preferred over msg; only the exact
                                            // value "Offline" starts a redirect.
                                            case "200":

                                                // Both fields empty means no status, so nothing
                                                // happens.
                                                if ((retroResponse.getStatus() != null && retroResponse.getStatus().length() > 0) ||
                                                        (retroResponse.getMsg() != null && retroResponse.getMsg().length() > 0)) {

                                                    String userStatus = "";

                                                    // A non-null but empty status still wins over msg.
                                                    if (retroResponse.getStatus() != null) {
                                                        userStatus = retroResponse.getStatus();
                                                    } else if (retroResponse.getMsg() != null) {
                                                        userStatus = retroResponse.getMsg();
                                                    }

                                                    // Any value other than "Offline" leaves the call
                                                    // ringing.
                                                    if (userStatus.equals("Offline")) {

                                                        isUserOffline = true;

                                                        if (!mIsCallAnswered) {

                                                            if (!isNanuCallRedirect) {

                                                                try {

                                                                    // Only plain "NANU" calls are redirected;
                                                                    // "NANUCONNECT" means a redirect is already in
                                                                    // progress.
                                                                    if (mNanuCallType.equals("NANU")) {

                                                                        try {

                                                                            startLongTone();

                                                                        } catch (RuntimeException err) {
                                                                            err.printStackTrace();
                                                                        } catch (Exception err) {
                                                                            err.printStackTrace();
                                                                        }

                                                                        if (mCallPhoneNumber == null) {

                                                                            if (mSettingsManager == null) {
                                                                                try {
                                                                                    mSettingsManager = new SettingsManager(CallActivityNew.this);
                                                                                } catch (Exception err) {
                                                                                    err.printStackTrace();
                                                                                }
                                                                            }

                                                                            if (mSettingsManager != null)
                                                                                mCallPhoneNumber = mSettingsManager.getString("prefCurrentCallNumber", "");

                                                                        }

                                                                        String formattedNumber = "+" + mCallPhoneNumber;

                                                                        // The same credit normalization as the lookup path:
                                                                        // a negative or non-numeric value becomes "0" and is
                                                                        // saved back.
                                                                        String userCredit = mSettingsManager.getString("prefCredits", "0");

                                                                        int tempCredit = 0;

                                                                        try {

                                                                            tempCredit = Integer.parseInt(userCredit);

                                                                            if (tempCredit < 0) {
                                                                                tempCredit = 0;
                                                                            }


                                                                        } catch (NumberFormatException err) {

                                                                            err.printStackTrace();
                                                                        }

                                                                        // Marking the redirect here makes the disconnect
                                                                        // caused by the hangup below dial the redirect, if
                                                                        // allowNanuOut and allowCall permit.
                                                                        isNanuCallRedirect = true;
                                                                        mNanuCallType = "NANUCONNECT";

                                                                        userCredit = String.valueOf(tempCredit);

                                                                        mSettingsManager.putString("prefCredits", String.valueOf(userCredit));
                                                                        mSettingsManager.commit();

                                                                        String creditPerCountry = Utils.getAdjustedCredit(userCredit, mCallRate);
                                                                        String diaglogMessage;

                                                                        // With no usable credit, allowCall is cleared as
                                                                        // well, so neither the disconnect handler nor
                                                                        // CreditTimer dials; CreditTimer finishes the screen
                                                                        // after 30 s.
                                                                        if (creditPerCountry.equals("0")) {

                                                                            allowCall = false;

                                                                            diaglogMessage = getString(R.string.call_nanuconnectattempt_offline_notenough);

                                                                            try {

                                                                                if (redirectCountDownTimer != null) {

                                                                                    redirectCountDownTimer.cancel();

                                                                                }

                                                                            } catch (Exception err) {

                                                                                err.printStackTrace();

                                                                            }

                                                                        } else {

                                                                            diaglogMessage = getString(R.string.call_nanuconnectattempt_offline);

                                                                        }

                                                                        // Type "2" hides the invite button in the offline
                                                                        // dialog.
                                                                        setCreditsDialog(formattedNumber, userCredit, creditPerCountry, diaglogMessage, "2");

                                                                        // Set so the DISCONNCTD from the hangup is processed
                                                                        // instead of being ignored.
                                                                        allowDisconnect = true;

                                                                        try {

                                                                            if (scheduler != null) {
                                                                                scheduler.shutdown();
                                                                            }

                                                                        } catch (Exception err) {
                                                                            err.printStackTrace();
                                                                        }

                                                                        allowCallDump = false;

                                                                        NanuService.stopCheckNetworkDump();

                                                                        // Hanging up the unanswered attempt triggers the
                                                                        // disconnect that continues the redirect flow.
                                                                        SipManager.getInstance().hangupAllCalls();

                                                                    }

                                                                } catch (Exception err) {

                                                                    err.printStackTrace();

                                                                }

                                                            }

                                                        }

                                                    }

                                                }

                                                break;

                                            // A missing body or "600" shows the offline toast and
                                            // closes the screen.
                                            case "600":

                                                Toast.makeText(CallActivityNew.this, getString(R.string.connection_offline), Toast.LENGTH_SHORT).show();

                                                finish();

                                                break;

                                            // Any other code is treated like offline, but only for
                                            // unanswered, non-redirected "NANU" calls.
                                            default:

                                                // Unlike the 200 path, isNanuCallRedirect stays
                                                // false here, so CreditTimer.onFinish sets it and
                                                // dials the redirect itself.
                                                if (!mIsCallAnswered && !isNanuCallRedirect && mNanuCallType.equals("NANU")) {

                                                    try {

                                                        startLongTone();

                                                    } catch (RuntimeException err) {
                                                        err.printStackTrace();
                                                    } catch (Exception err) {
                                                        err.printStackTrace();
                                                    }

                                                    if (mCallPhoneNumber == null) {

                                                        if (mSettingsManager == null) {
                                                            try {
                                                                mSettingsManager = new SettingsManager(CallActivityNew.this);
                                                            } catch (Exception err) {
                                                                err.printStackTrace();
                                                            }
                                                        }

                                                        if (mSettingsManager != null)
                                                            mCallPhoneNumber = mSettingsManager.getString("prefCurrentCallNumber", "");

                                                    }

                                                    String formattedNumber = "+" + mCallPhoneNumber;

                                                    String userCredit = mSettingsManager.getString("prefCredits", "0");

                                                    int tempCredit = 0;

                                                    try {

                                                        tempCredit = Integer.parseInt(userCredit);

                                                        if (tempCredit < 0) {
                                                            tempCredit = 0;
                                                        }

                                                    } catch (NumberFormatException err) {

                                                        err.printStackTrace();
                                                    }

                                                    userCredit = String.valueOf(tempCredit);

                                                    mSettingsManager.putString("prefCredits", userCredit);
                                                    mSettingsManager.commit();

                                                    String creditPerCountry = Utils.getAdjustedCredit(userCredit, mCallRate);
                                                    String diaglogMessage;

                                                    if (creditPerCountry.equals("0")) {

                                                        diaglogMessage = getString(R.string.call_nanuconnectattempt_offline_notenough);

                                                        try {

                                                            if (redirectCountDownTimer != null) {

                                                                redirectCountDownTimer.cancel();

                                                            }

                                                        } catch (Exception err) {

                                                            err.printStackTrace();

                                                        }

                                                    } else {

                                                        diaglogMessage = getString(R.string.call_nanuconnectattempt_offline);

                                                    }

                                                    // The credit dialog's timer continues the flow after
                                                    // 2 s, or after 30 s when there is no usable credit.
                                                    setCreditsDialog(formattedNumber, userCredit, creditPerCountry, diaglogMessage, "2");

                                                    try {
                                                        // Ends the unanswered attempt before the redirect is
                                                        // dialed.
                                                        SipManager.getInstance().hangupAllCalls();
                                                    } catch (Exception err) {
                                                        err.printStackTrace();
                                                    }

                                                }

                                                break;

                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }

                            }

                            // A failed status request leaves the call ringing with no message.
                            @Override
                            public void onFailure(Call<RetroResponse> call, Throwable t) {

                                RetroResponse retroResponse = new RetroResponse("600", t.getMessage());

                                String httpResponseCode = "";

                                if (retroResponse != null) {
                                    httpResponseCode = retroResponse.getResponseCode();
                                }

                            }
                        });


                    }

                }

            }

        }
    }

    /**
     * Timer started by setCreditsDialog. When it ends, it re-checks credits: none finishes the
     * screen; otherwise, if no redirect is running yet, it hangs up and dials the redirect once.
     * Ticks do nothing.
     */
    public class CreditTimer extends CountDownTimer {

        public CreditTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        /**
         * If a redirect is already marked, the disconnect handler dials it, so this method dials
         * only when it also sets the flag.
         */
        @Override
        public void onFinish() {

            // The local copy is only used for the null check; creditDialog itself is hidden below.
            MaterialDialog tempDialog = creditDialog;

            try {

                if (tempDialog != null) {

                    // Credits are normalized again, since they may have changed since the dialog
                    // opened.
                    String userCredit = mSettingsManager.getString("prefCredits", "0");

                    int tempCredit = 0;

                    try {

                        tempCredit = Integer.parseInt(userCredit);

                        if (tempCredit < 0) {
                            tempCredit = 0;
                        }

                    } catch (NumberFormatException err) {

                        err.printStackTrace();
                    }

                    userCredit = String.valueOf(tempCredit);

                    mSettingsManager.putString("prefCredits", userCredit);
                    mSettingsManager.commit();

                    String creditPerCountry = Utils.getAdjustedCredit(userCredit, mCallRate);

                    // No usable credit: hide the dialog and close the screen.
                    if (creditPerCountry.equals("0")) {

                        creditDialog.hide();
                        finish();

                    } else {

                        // Setting the flag here stops the disconnect handler and the status check
                        // from starting their own redirect.
                        if (!isNanuCallRedirect) {

                            isNanuCallRedirect = true;
                            mNanuCallType = "NANUCONNECT";

                            if (mCallType.equals(mTypeOutgoing)) {

                                try {
                                    // The unanswered attempt is ended first; its DISCONNCTD then
                                    // takes the redirect branch.
                                    SipManager.getInstance().hangupAllCalls();
                                } catch (Exception err) {
                                    err.printStackTrace();
                                }

                                try {

                                    Handler uichandler = new Handler(Looper.getMainLooper());
                                    uichandler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            Thread.currentThread().setName("ConnectCall");

                                            if (mCallPhoneNumber == null) {

                                                if (mSettingsManager == null) {
                                                    try {
                                                        mSettingsManager = new SettingsManager(CallActivityNew.this);
                                                    } catch (Exception err) {
                                                        err.printStackTrace();
                                                    }
                                                }

                                                if (mSettingsManager != null)
                                                    mCallPhoneNumber = mSettingsManager.getString("prefCurrentCallNumber", "");

                                            }

                                            String formattedNumber = "+" + mCallPhoneNumber;

                                            // allowCall makes sure only one path dials; once it is
                                            // false, connectCall is skipped.
                                            if (allowCall) {

                                                allowCall = false;

                                                NanuService.connectCall(formattedNumber, CallActivityNew.this);

                                            }

                                        }
                                    });

                                } catch (Exception err) {
                                    err.printStackTrace();
                                }

                            }

                        }

                    }

                }

            } catch (IllegalArgumentException err) {
                err.printStackTrace();
            } catch (Exception err) {
                err.printStackTrace();
            }

        }

        /**
         * No per-second work; only onFinish matters.
         */
        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    /**
     * Leaving the foreground stops proximity handling and releases the wake lock.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Stops sensor callbacks, so no wake lock is taken while paused; onResume registers again.
        mSensorManager.unregisterListener(this);

        // The release waits for the proximity sensor to report clear before turning the screen
        // back on.
        if (mWakeLock != null) {
            try {
                if (mWakeLock.isHeld()) {
                    mWakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
                }
            } catch (Exception err) {
                err.printStackTrace();
            }
        }

    }

    /**
     * Repeats the onPause cleanup in case onStop runs without it.
     */
    @Override
    protected void onStop() {

        mSensorManager.unregisterListener(this);

        if (mWakeLock != null) {

            try {

                if (mWakeLock.isHeld()) {
                    mWakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
                }

            } catch (Exception err) {
                err.printStackTrace();
            }

        }

        super.onStop();
    }


    // Resets call flags before handing the crash to the default handler
    private Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
        // Clears the call-running preferences and the call notification, then passes the crash to
        // the previous handler so normal crash handling still happens.
        public void uncaughtException(Thread thread, Throwable ex) {
            try {

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(0);

                SettingsManager mSettingsManager = new SettingsManager(CallActivityNew.this);

                // Without these resets, other components would still see a call screen as running
                // after the crash.
                mSettingsManager.putBoolean("prefIsCallAnswered", false);
                mSettingsManager.putBoolean("prefIsCallOutgoing", true);
                mSettingsManager.putBoolean("prefIsCallActivityProcessing", false);
                mSettingsManager.putBoolean("prefIsRegistering", false);
                mSettingsManager.putBoolean("prefIsSipRegistering", false);
                mSettingsManager.putBoolean("prefIsCallActivityRunning", false);
                mSettingsManager.commit();

            } catch (Exception err) {
                err.printStackTrace();
            }

            // Always passes the exception on, even when the cleanup above failed.
            androidDefaultUEH.uncaughtException(thread, ex);
        }
    };

    /**
     * Switches this activity's resources to the given language code; the change reaches strings
     * read after this call.
     */
    public void setLocale(String lang) {

        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // Configuration.locale plus updateConfiguration changes only this Resources object.
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);

    }

    /**
     * Walks the view tree depth-first, detaching background drawables and removing child views, so
     * the drawables no longer hold references to the views. It also clears rootView.
     */
    private void unbindDrawables(View view) {

        // Clearing the callback stops the drawable from calling back into its view.
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        // Children are handled before removeAllViews detaches them from the group.
        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }

            ((ViewGroup) view).removeAllViews();

        }

        // This runs on every recursive call, but only the first one matters.
        rootView = null;

    }

    /**
     * Drops the references to views, dialogs, timers, managers and tasks, destroys the ad WebView,
     * cancels the lookup request, restores the previous crash handler and stops the SIP endpoint.
     * The SIP receiver returns early once mLytOutgoingCallTextViews is null.
     */
    public void deinit() {

        // The static timer reference is dropped so it does not outlive this screen.
        redirectCountDownTimer = null;

        this.mSettingsManager = null;

        this.mLytOutgoingCallTextViews = null;
        this.mLytOutgoingCallButtons = null;
        this.mLytOutgoingCallOptions = null;
        this.mLytIncomingCallTextViews = null;
        this.mLytIncomingCallButtons = null;
        this.mLytIncomingCallOptions = null;
        this.mLytDialingCallTxt = null;
        this.mLytWbAds = null;

        this.mTxtCallTimer = null;
        this.mTxtCallState = null;
        this.mTxtCallName = null;

        this.txtNanuCallState = null;
        this.txtIncomingCallState = null;

        this.btnLater = null;
        this.btnRate = null;

        this.btnFeedback = null;
        this.btnNotNow = null;

        this.btnCreditLater = null;
        this.btnInvite = null;

        this.btnEcho = null;
        this.btnNoise = null;
        this.btnCantHear = null;
        this.btnCallDrop = null;
        this.btnNetwork = null;
        this.btnDelay = null;

        this.ratingDialog = null;
        this.feedbackDialog = null;

        this.creditDialog = null;

        this.mImgMicButton = null;
        this.mImgSpeakerPhoneButton = null;

        this.mImgOutgoingDialPad = null;
        this.mFabBtnOutgoingEndCall = null;

        this.mSlbIncomingCallAccept = null;

        this.imvIncmngAnswerCall = null;
        this.imvIncmngEndCall = null;
        this.imvOutgngEndCall = null;

        // The WebView is blanked and its cache and history cleared before destroy, so no ad
        // content stays loaded.
        try {

            if (mWebAds != null) {
                mWebAds.clearCache(true);
                mWebAds.removeAllViews();
                mWebAds.clearHistory();
                mWebAds.loadUrl("about:blank");

                try {

                    // Each call runs in its own Throwable catch, so a failure in one does not skip
                    // destroy.
                    mWebAds.freeMemory();

                } catch (Throwable terr) {
                    terr.printStackTrace();
                }

                try {

                    // If destroy throws, the reference is dropped anyway.
                    mWebAds.destroy();

                } catch (Throwable terr) {
                    mWebAds = null;
                    terr.printStackTrace();
                }

            }

            mWebAds = null;

        } catch (Exception err) {
            err.printStackTrace();
        }

        // Pending callbacks were removed in onDestroy; after this, code that checks callHandler
        // for null does nothing.
        this.callHandler = null;
        this.mCrcContactImage = null;
        this.recentsDb = null;

        this.mAudioManager = null;
        this.connectivityManager = null;

        this.mSensorManager = null;
        this.mProximity = null;

        // Static wake-lock state is cleared; the proximity runnables do nothing once mWakeLock is
        // null.
        mPowerManager = null;
        mWakeLock = null;

        this.mToast = null;

        this.intentExtra = null;

        this.callActContext = null;

        this.mSipEventReceiver = null;

        this.getAdsTask = null;
        this.processLoudSpeakerTask = null;

        this.ratingBar = null;

        this.creditTimer = null;

        this.mNotificationManager = null;

        this.db_recents = null;

        this.bdIMADpj_Cl = null;

        this.answerCallTask = null;
        this.prepareCallTask = null;

        this.jobManager = null;

        callDumpAlert = null;

        this.lytAnswerIncomingCall = null;
        this.lytEndIncomingCall = null;
        this.lytEndOutgoingCall = null;

        this.scheduler = null;

        // Cancelling the lookup makes its onFailure return early, so no toast or finish runs after
        // teardown.
        if (this.call != null) {
            this.call.cancel();
        }

        this.retrofit = null;
        this.retroApi = null;
        this.call = null;

        // The previous handler is restored only if ours is still installed, so a handler set by
        // other code afterwards is left alone.
        if (Thread.getDefaultUncaughtExceptionHandler() == this.handler) {
            Thread.setDefaultUncaughtExceptionHandler(this.androidDefaultUEH);
        }

        this.androidDefaultUEH = null;
        this.handler = null;

        this.callServiceReceiver = null;
        this.callStateListener = null;

        this.telephony = null;

        // Deletes the current call object and clears the shared reference, so later reinvite
        // checks find no call.
        if (NanuService.currentCall != null) {

            NanuService.currentCall.deleteOwnCall();
            NanuService.currentCall = null;

        }

        // Stops the SIP endpoint; the next outgoing call screen initializes it again in onCreate.
        SipManager.getInstance().stopEndpoint();

    }

}
