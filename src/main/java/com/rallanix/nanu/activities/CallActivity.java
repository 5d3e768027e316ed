/*
 * Runs the in-call screen for a SIP voice call, either incoming or outgoing. It reads the number,
 * rate, call kind and contact id from the launching intent, shows the matching layout, and reacts
 * to SIP state broadcasts ("CONFIRMED", "DISCONNCTD") that arrive through a local broadcast
 * receiver. While an outgoing call rings, a countdown asks the server whether the callee is
 * online. If the callee is offline, or the call kind is "NANUCONNECT", a credits dialog appears,
 * and its timer either finishes the screen or redirects the call through NanuService.connectCall.
 * After the call ends, a rating dialog may appear; low ratings lead on to a feedback dialog, and
 * both post to NetworkService before returning to MainActivity. Much of the call state lives in
 * static fields shared by the activity, its inner timers and runnables, so onCreate resets several
 * of them, and onDestroy restores audio, cancels timers and the notification, stores a recents
 * entry and hangs up.
 */
package com.rallanix.nanu.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.os.Message;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import at.markushi.ui.CircleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.rallanix.nanu.R;
import com.rallanix.nanu.adapters.ContactsCursorAdapter;
import com.rallanix.nanu.database.RecentsSQLiteHelper;
import com.rallanix.nanu.fragments.ContactsHolderFragment;
import com.rallanix.nanu.fragments.MessagingFragment;
import com.rallanix.nanu.fragments.OutgoingDialPadFragment;
import com.rallanix.nanu.fragments.RecentFragment;
import com.rallanix.nanu.fragments.SettingsFragment;
import com.rallanix.nanu.interfaces.OnRequestCompletedListener;
import com.rallanix.nanu.models.Contacts;
import com.rallanix.nanu.models.Recents2;
import com.rallanix.nanu.preferences.SettingsManager;
import com.rallanix.nanu.restservice.NetworkService;
import com.rallanix.nanu.restservice.NetworkTask;
import com.rallanix.nanu.utils.CallStateListener;
import com.rallanix.nanu.utils.NanuService;
import com.rallanix.nanu.utils.SipManager;
import com.rallanix.nanu.utils.SlideButton;
import com.rallanix.nanu.utils.Stopwatch;
import com.rallanix.nanu.utils.Utils;
import com.rallanix.nanu.utils.sip.SipEventReceiver;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Screen shown during an incoming or outgoing call.
 */

public class CallActivity extends AppCompatActivity implements SensorEventListener {
    /**
     * Public static handle to the most recently created instance, set at the start of onCreate;
     * nothing here clears it when the activity goes away.
     */
    public static Context callActContext;
    public static AlertDialog callDumpAlert;
    /**
     * Timestamp in "yyyy-MM-dd HH:mm:ss" form, set when the call disconnects, or by onDestroy if
     * it is still null. onCreate nulls it so each call gets its own value.
     */
    protected static String callDate;
    /**
     * Read only in onDestroy for the recents entry, where a null value is recorded as 0.0.
     */
    protected static Double callDuration;
    /**
     * Clock time in "hh:mm a" form, for example "03:07 PM", taken at disconnect and stored with
     * the recents entry.
     */
    protected static String callTime;
    /**
     * Connectivity watchdog created in onCreate with a 100 s span and 8 s ticks. It is cancelled
     * when the call is confirmed and again in onDestroy.
     */
    private static CallDumpCountDownTimer callDumpCountDownTimer;
    /**
     * Rate from the intent's "CALLRATE" extra, defaulting to "1". It is combined with the user's
     * credits by Utils.getAdjustedCredit to decide whether a redirected call is affordable.
     */
    private static String mCallRate;
    private RecentsSQLiteHelper db;
    /**
     * Static because onStart and onDestroy register and unregister the instance built in the
     * latest onCreate under the "Sip Event" action.
     */
    private static SipEventReceiver mSipEventReceiver;
    /**
     * Device contact id from the "CALLCONTACT_ID" extra. Zero means unknown, and it can be filled
     * in later from a contact search by number.
     */
    private static long mContactID = 0;
    private static final int FM_NOTIFICATION_ID = 0;
    /**
     * Message codes handled by mHandler. START begins the stopwatch, UPDATE refreshes the timer
     * label and re-posts itself, and STOP ends that loop.
     */
    private static final int MSG_START_TIMER = 0;
    private static final int MSG_STOP_TIMER = 1;
    private static final int MSG_UPDATE_TIMER = 2;
    /**
     * Delay in milliseconds between two MSG_UPDATE_TIMER messages, so the call timer label
     * refreshes once a second.
     */
    private static final int REFRESH_RATE = 1000;
    private static final int SECONDS_DELAYED = 1;
    /**
     * One shared Toast reused for short messages so a new text replaces the old one instead of
     * queueing. onDestroy cancels it and sets it to null.
     */
    private static Toast mToast;
    /**
     * Reset in onCreate and checked by the online-status callback, which only switches the call
     * when this is still false.
     */
    private static boolean mIsCallEnded = false;
    private static NetworkTask checkUsernetworktask;
    /**
     * Set to true once the call is confirmed and reset in onCreate. Public so code outside this
     * class can read it.
     */
    public static boolean isCheckUserStatusRunnableCancelled = false;
    private SettingsManager mSettingsManager;
    /**
     * Holds the CheckUserOnlineCountDownTimer for the current call. Several paths cancel it so the
     * status check is not repeated or acted on after an answer.
     */
    private static CountDownTimer countDownTimer;
    /**
     * Timer started by setCreditsDialog. Its onFinish decides between finishing the screen and
     * connecting the redirected call.
     */
    private static CreditTimer creditTimer;
    /**
     * Becomes true once this call is being redirected, either in the NANUCONNECT branch of
     * onCreate or when CreditTimer connects. It stops the online check from acting, and it makes a
     * disconnect finish the screen and re-post the notification.
     */
    private static boolean isNanuCallRedirect = false;
    protected MaterialDialog creditDialog;
    protected MaterialDialog ratingDialog;
    protected MaterialDialog feedbackDialog;
    protected RatingBar ratingBar;
    protected ImageButton btnCallDrop;
    protected ImageButton btnCantHear;
    protected Button btnCreditLater;
    protected ImageButton btnDelay;
    protected ImageButton btnEcho;
    protected Button btnFeedback;
    protected Button btnInvite;
    protected Button btnLater;
    protected ImageButton btnNetwork;
    protected ImageButton btnNoise;
    protected Button btnNotNow;
    protected Button btnRate;
    protected int convertedContactID;
    private static AlertDialog callDumpInternalAlert;
    /**
     * Contact data kept for the recents entry written in onDestroy. The number has its whitespace
     * and '+' signs removed, and the id falls back to the number parsed as a long.
     */
    private static long sipCall_ContactID;
    private static String sipCall_ContactNumber;
    private static String sipCall_ContactName;
    private ImageView mImgOutgoingDialPad;
    private SettingsFragment mSettingsFragment;
    private RecentFragment mRecentFragment;
    private ContactsHolderFragment mContactsFragment;
    private MessagingFragment mMessagingFragment;
    private String mIncomingNumber;
    public TextView mTxtCallName;
    private String mOutgoingNumber;
    private String mCallPhoneNumber;
    private String mPhoneNumber;
    private String callContact;
    /**
     * Raw "TYPE" extra of the current call, read by the receiver and the credit paths. mCallType
     * below is set by processCallIncoming or processCallOutgoing instead.
     */
    private static String callType;
    private String mCallType;
    private LinearLayout mLytOutgoingCallTextViews;
    private LinearLayout mLytOutgoingCallOptions;
    private LinearLayout mLytOutgoingCallButtons;
    private LinearLayout mLytIncomingCallTextViews;
    private LinearLayout mLytIncomingCallOptions;
    private LinearLayout mLytIncomingCallButtons;
    private LinearLayout mLytDialingCallTxt;
    public TextView mTxtCallTimer;
    public TextView mTxtCallState;
    public TextView txtNanuCallState;
    private ImageView mImgMicButton;
    private ImageView mImgSpeakerPhoneButton;
    /**
     * Becomes true on "CONFIRMED". It decides whether an ended call shows its duration or a missed
     * or unanswered state, and whether a rating dialog can appear.
     */
    private Boolean mIsCallAnswered = false;
    private Boolean isOutGoingDialpadActive = false;
    private boolean isMicEnabled = true;
    private boolean isSpeakerPhoneEnabled = false;
    /**
     * Measures the answered part of the call. mHandler starts and stops it and formats its elapsed
     * minutes and seconds into mTxtCallTimer.
     */
    private final Stopwatch mTimer = new Stopwatch();
    private AudioManager mAudioManager;
    private CircleImageView mCrcContactImage;
    private FloatingActionButton mFabBtnOutgoingEndCall;
    private SlideButton mSlbIncomingCallAccept;
    private CircleButton mCrcBtnIncomingEndCall;
    private WebView mWebAds;
    private boolean isAdsClicked = false;
    private PowerManager mPowerManager;
    /**
     * First holds the raw ad HTML from GetAdsTask. The touch handler then replaces it with the
     * link pulled out of that HTML.
     */
    private String mWebAdsLink = null;
    private Uri myUri;
    private static Handler callHandler;
    private String mNanuCallType;
    private final long startTime = 9000;
    private final long interval = 1000;
    private SensorManager mSensorManager;
    private Sensor mProximity;
    private PowerManager.WakeLock mWakeLock;
    private NotificationManager mNotificationManager;
    /**
     * The same id is used to post and to cancel, so at most one call notification from this screen
     * is visible at a time.
     */
    private final int notificationId = 0;

    private ConnectivityManager connectivityManager;
    private boolean isRatingDialogShown = false;
    /**
     * True means the normal end-of-call flow runs on disconnect: ended state, timer stop and the
     * delayed rating check. The offline redirect path sets it to false before hanging up the first
     * call, so that disconnect only cancels the notification.
     */
    private boolean isCallActivityDestroyed = true;
    private TelephonyManager telephonyManager;
    private CallStateListener callStateListener;
    private Toast volumeToast;
    /**
     * Built once per activity in initComponents. An AsyncTask can run only once, so the ad touch
     * handler guards its execute call with isAdsLaunched.
     */
    protected ClickWebHttpGetterTask clickWebHttpGetterTask = null;
    private boolean isAdsLaunched = false;
    protected String httpUrl;
    /**
     * Read from "prefVolumeBoostLevel". The volume-down key changes stream volumes only when this
     * is zero or below.
     */
    private int volumeBoostLevel = 0;
    private boolean volumeMaxFlag = false;
    private boolean isVibrateRingerOn = false;
    private boolean isVibrateNotifOn = false;
    /**
     * Ringer mode saved in onCreate and restored in onDestroy, because a confirmed call switches
     * the ringer to silent.
     */
    private int currentRingerMode = 0;
    /**
     * Beep player for the redirect paths. releaseToneGenerator frees any previous instance before
     * a new one is made and again in onDestroy.
     */
    private ToneGenerator mToneGenerator;

    /**
     * Initializes views and system services.
     */
    private void initComponents() {
        // Applies the saved language (default "en") to the activity's resources so strings fetched
        // later through getString come out in that language.
        mSettingsManager = new SettingsManager(this);
        String applicationLocale = mSettingsManager.getString("locale", "en");
        setLocale(applicationLocale);
        mLytOutgoingCallTextViews = (LinearLayout) findViewById(R.id.lytOutgoingCallTextViews);
        mLytOutgoingCallOptions = (LinearLayout) findViewById(R.id.lytOutgoingCallOptions);
        mLytOutgoingCallButtons = (LinearLayout) findViewById(R.id.lytOutgoingCallButtons);
        mLytIncomingCallTextViews = (LinearLayout) findViewById(R.id.lytIncomingCallTxt);
        mLytIncomingCallOptions = (LinearLayout) findViewById(R.id.lytIncomingCallOptions);
        mLytIncomingCallButtons = (LinearLayout) findViewById(R.id.lytIncomingCallButtons);
        mLytDialingCallTxt = (LinearLayout) findViewById(R.id.lytDialingCallTxt);
        mTxtCallName = (TextView) findViewById(R.id.txtCallName);
        mTxtCallTimer = (TextView) findViewById(R.id.txtCallTimer);
        mTxtCallState = (TextView) findViewById(R.id.txtCallState);
        mImgOutgoingDialPad = (ImageView) findViewById(R.id.imgOutgoingCallDialPad);
        mFabBtnOutgoingEndCall = (FloatingActionButton) findViewById(R.id.fabBtnOutgoingEndCall);
        mSlbIncomingCallAccept = (SlideButton) findViewById(R.id.slbIncomingCallAccept);
        mCrcBtnIncomingEndCall = (CircleButton) findViewById(R.id.crcBtnIncomingEndCall);
        mWebAds = (WebView) findViewById(R.id.wbAds);
        txtNanuCallState = (TextView) findViewById(R.id.txtNanuCallState);
        // A new main-thread Handler for each call. Every delayed runnable posted to it is removed
        // again in onDestroy.
        callHandler = new Handler();
        // Kept across activity instances because the field is static; it is created only when
        // missing.
        if (mToast == null) {
            mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        mImgMicButton = (ImageView) findViewById(R.id.imgOutgoingCallMute);
        mImgSpeakerPhoneButton = (ImageView) findViewById(R.id.imgOutgoingCallVolume);
        mCrcContactImage = (CircleImageView) findViewById(R.id.iv_contactImage);
        db = new RecentsSQLiteHelper(this);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Exceptions from this lookup are only printed, so connectivityManager can stay null if it
        // fails.
        try {
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception err) {
            err.printStackTrace();
        }
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Sensor type 8 is Android's proximity sensor type. onResume registers this sensor and
        // onSensorChanged switches wake locks from its readings.
        mProximity = mSensorManager.getDefaultSensor(8);
        // Used by onSensorChanged to create wake locks.
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The user's own number, used both as the ad request's caller parameter and in httpUrl.
        mPhoneNumber = mSettingsManager.getString("prefPhoneNumber", "");
        // Must be assigned before the next line, because the ClickWebHttpGetterTask constructor
        // builds its HttpGet from httpUrl.
        httpUrl = "http://acs.callapp.example/ACS/GetWeb.php?caller=" + mPhoneNumber;
        clickWebHttpGetterTask = new ClickWebHttpGetterTask(this);
        // Registered with TelephonyManager in onCreate for call-state changes and removed with
        // LISTEN_NONE in onDestroy.
        callStateListener = new CallStateListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_callv2);
        callActContext = this;
        // Lets the call screen appear over the lock screen, wake the display and keep it on while
        // the call is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Runs before everything below, since the later steps use the views, managers and settings
        // it assigns.
        initComponents();
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Starts receiving phone call-state changes. onDestroy stops them again with LISTEN_NONE.
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        mPhoneNumber = mSettingsManager.getString("prefPhoneNumber", "");
        // Saved before the call changes anything, so onDestroy can put the ringer mode back.
        currentRingerMode = mAudioManager.getRingerMode();
        try {
            NanuService.resetConnectionTriggers();
        } catch (Exception err) {
            err.printStackTrace();
        }
        /**
         *  Initialize and run countdown timer that checks whether the called user is online.
         */
        countDownTimer = new CheckUserOnlineCountDownTimer(14000, 1000);
        // Ticks once a second over 14 s. The first tick with under 3500 ms left comes about 11 s
        // in, at roughly 3000 ms remaining, and that tick starts the online-status request.
        countDownTimer.start();
        /**
         *  Initialize countdown timer for checking live internet connection during a call.
         */
        callDumpCountDownTimer = new CallDumpCountDownTimer(100000, 8000);

        // A non-null bundle means the activity is being recreated, so existing fragments are
        // looked up by their tags instead of being created again.
        if (savedInstanceState != null) {
            /**
             * Look up fragments restored after a configuration change.
             */
            mSettingsFragment = (SettingsFragment) getFragmentManager().findFragmentByTag(getString(R.string.menu_contacts));
            mRecentFragment = (RecentFragment) getFragmentManager().findFragmentByTag(getString(R.string.menu_recent));
            mContactsFragment = (ContactsHolderFragment) getFragmentManager().findFragmentByTag(getString(R.string.menu_contacts));
            mMessagingFragment = (MessagingFragment) getFragmentManager().findFragmentByTag(getString(R.string.menu_messaging));
        } else {
            // A first launch creates the fragments. The contacts holder gets three cursor adapters
            // that start with no cursor.
            mSettingsFragment = SettingsFragment.newInstance(getString(R.string.menu_settings));
            mRecentFragment = RecentFragment.newInstance(getString(R.string.menu_recent));
            mContactsFragment = ContactsHolderFragment.newInstance(new ContactsCursorAdapter(this, null, false),
                    new ContactsCursorAdapter(this, null, false),
                    new ContactsCursorAdapter(this, null, true),
                    getString(R.string.menu_contacts));
            mMessagingFragment = MessagingFragment.newInstance(getString(R.string.menu_messaging));
        }

        mWebAds.setEnabled(true);

        // The static fields below survive earlier calls, so they are reset here before this call's
        // extras are read.
        Intent intent = getIntent();
        Bundle callExtra = intent.getExtras();
        mCallPhoneNumber = "";
        isNanuCallRedirect = false;
        callDate = null;
        networkDumpCounter = 0;
        isVibrateRingerOn = false;
        isVibrateNotifOn = false;

        // If the intent has no extras, callExtra is null and the resulting exception is caught, so
        // mCallPhoneNumber keeps "".
        try {
            mCallPhoneNumber = callExtra.getString("PHONENUMBER");
            mCallRate = callExtra.getString("CALLRATE");
        } catch (Exception err) {
            err.printStackTrace();
        }
        // Missing extras become a blank number, the rate "1" and the call kind "NANU", so later
        // equals and concat calls have a value to work with.
        if (mCallPhoneNumber == null) {
            mCallPhoneNumber = "";
        }
        if (mCallRate == null) {
            mCallRate = "1";
        }
        try {
            mNanuCallType = callExtra.getString("NANUTYPE");
        } catch (Exception err) {
            err.printStackTrace();
        }
        if (mNanuCallType == null) {
            mNanuCallType = "NANU";
        }
        // getLong returns 0 for a missing key, and 0 is treated as "no device contact".
        mContactID = 0;
        try {
            mContactID = callExtra.getLong("CALLCONTACT_ID");
        } catch (Exception err) {
            err.printStackTrace();
        }

        // The focus listener is empty, so focus changes are ignored. The request asks for lasting
        // focus on the voice-call stream.
        AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =
                new AudioManager.OnAudioFocusChangeListener() {
                    public void onAudioFocusChange(int focusChange) {
                    }
                };
        int result = mAudioManager.requestAudioFocus(audioFocusChangeListener,
                // Use the voice call stream.
                AudioManager.STREAM_VOICE_CALL,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        // Initialize default speaker/mic/mode
        mAudioManager.setMicrophoneMute(false);
        // Starts every call with the earpiece, mic on and normal mode, and sets the button icons
        // to match the flags.
        mAudioManager.setSpeakerphoneOn(false);
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        isMicEnabled = true;
        isSpeakerPhoneEnabled = false;
        mImgSpeakerPhoneButton.setBackgroundResource(R.drawable.ic_volume_off_white_24dp);
        mImgMicButton.setBackgroundResource(R.drawable.ic_mic_white_24dp);
        isRatingDialogShown = false;
        // Reset call state flags.
        isCallActivityDestroyed = true;
        mIsCallAnswered = false;
        mIsCallEnded = false;
        isCheckUserStatusRunnableCancelled = false;
        // Stored in shared preferences so other components can see that the call is neither
        // answered nor being processed yet.
        mSettingsManager.putBoolean("prefIsCallAnswered", false);
        mSettingsManager.putBoolean("prefIsCallActivityProcessing", false);
        mSettingsManager.commit();

        // The toggle mutes both the microphone and the voice-call stream, then flips isMicEnabled
        // and the icon. A second tap reverses all three.
        mImgMicButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isMicEnabled) {
                    // Mute mic
                    mAudioManager.setMicrophoneMute(true);
                    mAudioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, true);
                    mImgMicButton.setBackgroundResource(R.drawable.ic_mic_off_white_24dp);
                    isMicEnabled = false;
                } else {
                    // Unmute mic
                    mAudioManager.setMicrophoneMute(false);
                    mAudioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, false);
                    mImgMicButton.setBackgroundResource(R.drawable.ic_mic_white_24dp);
                    isMicEnabled = true;
                }
            }
        });

        // Switches the speakerphone and asks SipManager to raise or restore the SIP speaker level.
        // NoClassDefFoundError is an Error, not an Exception, so it needs its own catch.
        mImgSpeakerPhoneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isSpeakerPhoneEnabled) {
                    mAudioManager.setSpeakerphoneOn(false);
                    try {
                        if (SipManager.getInstance() != null) {
                            SipManager.getInstance().restoreSpeakerVolume();
                        }
                    } catch (NoClassDefFoundError err) {
                        err.printStackTrace();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                    mImgSpeakerPhoneButton.setBackgroundResource(R.drawable.ic_volume_off_white_24dp);
                    isSpeakerPhoneEnabled = false;
                } else {
                    mAudioManager.setSpeakerphoneOn(true);
                    try {
                        if (SipManager.getInstance() != null) {
                            SipManager.getInstance().enhanceSpeakerVolume();
                        }
                    } catch (NoClassDefFoundError err) {
                        err.printStackTrace();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                    mImgSpeakerPhoneButton.setBackgroundResource(R.drawable.ic_volume_up_white_24dp);
                    isSpeakerPhoneEnabled = true;
                }
            }
        });

        // Get call type from the intent
        callType = "";
        // Only "INCOMING" and "OUTGOING" choose a layout in the switch below; any other string
        // leaves the layout as inflated.
        if (callExtra != null) {
            try {
                callType = callExtra.getString("TYPE");
            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        switch (callType) {
            case "INCOMING":
                processCallIncoming(mCallPhoneNumber);
                break;
            case "OUTGOING":
                processCallOutgoing(mCallPhoneNumber);
                break;
        }

        // Set initial volume
        int defaultVolumeBoost = mSettingsManager.getInt("prefDefaultPhoneVolumeBoostLevel", 0);
        // A stored 0 counts as unset, so the default boost level is saved as 100 the first time.
        if (defaultVolumeBoost == 0) {
            defaultVolumeBoost = 100;
            mSettingsManager.putInt("prefDefaultPhoneVolumeBoostLevel", defaultVolumeBoost);
            mSettingsManager.commit();
        }
        boolean isPhoneLowMemory = mSettingsManager.getBoolean("prefSetupIsLowMemory", false);
        // The SIP signal boost is reset only when setup did not mark the phone as low on memory.
        // ExceptionInInitializerError is caught because SipManager may fail to initialize.
        if (!isPhoneLowMemory) {
            try {
                SipManager.getInstance().resetSignalVolumeBoost();
            } catch (ExceptionInInitializerError err) {
                err.printStackTrace();
            }
        }
        volumeToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        volumeMaxFlag = false;
        // Cached here, and read again from settings on each volume-down key press.
        volumeBoostLevel = mSettingsManager.getInt("prefVolumeBoostLevel", 0);

        // Handles "Sip Event" broadcasts after onStart registers this receiver. Only "CONFIRMED"
        // and "DISCONNCTD" states are acted on.
        mSipEventReceiver = new SipEventReceiver() {
            @Override
            public void onCallState(String callState, int callID) {
                // On answer, the online check and the connectivity watchdog are cancelled and any
                // credits dialog is hidden, so none of them later redirects or ends a call that is
                // in progress.
                if (callState.equals("CONFIRMED")) {
                    isCheckUserStatusRunnableCancelled = true;
                    // Call CONFIRMED (call answered)
                    mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    String deviceName = android.os.Build.MODEL;
                    String deviceMan = android.os.Build.MANUFACTURER;
                    // A model-specific volume raise for one device, made after the audio mode is
                    // set back to normal.
                    if ((deviceName.equals("LG-D802")) && (deviceMan.equals("LGE"))) {
                        try {
                            mAudioManager.setMode(AudioManager.MODE_NORMAL);
                            SipManager.getInstance().increaseLGVolume();
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                    if (countDownTimer != null) {
                        try {
                            countDownTimer.cancel();
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                    if (callDumpCountDownTimer != null) {
                        try {
                            callDumpCountDownTimer.cancel();
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                    try {
                        if (creditDialog != null) {
                            if ((creditDialog.isShowing())) {
                                creditDialog.hide();
                            }
                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                    // The stored "Outgoing Call" state becomes call state 202 when onDestroy
                    // writes the recents entry.
                    mSettingsManager.putBoolean("prefIsCallAnswered", true);
                    mSettingsManager.commit();
                    if (callType.equals("OUTGOING")) {
                        mSettingsManager.putString("prefSipCallState", "Outgoing Call");
                        mSettingsManager.commit();
                    }
                    // Switches to the answered-call layout, moves audio into communication mode
                    // and starts the stopwatch loop in mHandler.
                    mIsCallAnswered = true;
                    isCallActivityDestroyed = true;
                    // Switch to in-communication audio mode.
                    mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    // Show call controls
                    mLytOutgoingCallTextViews.setVisibility(View.VISIBLE);
                    mLytOutgoingCallOptions.setVisibility(View.VISIBLE);
                    mLytOutgoingCallButtons.setVisibility(View.VISIBLE);

                    mLytDialingCallTxt.setVisibility(View.GONE);
                    mLytIncomingCallTextViews.setVisibility(View.GONE);
                    mLytIncomingCallOptions.setVisibility(View.GONE);
                    mLytIncomingCallButtons.setVisibility(View.GONE);
                    // Update elapsed timer
                    mHandler.sendEmptyMessage(MSG_START_TIMER);
                    // Shows the starting value right away instead of waiting for the first
                    // MSG_UPDATE_TIMER.
                    mTxtCallTimer.setText(mTimer.getElapsedTimeMin() + ":"
                            + mTimer.getElapsedTimeSecs());

                } else if (callState.equals("DISCONNCTD")) {
                    // Takes the normal ended path unless the offline redirect cleared
                    // isCallActivityDestroyed. In that case only the call notification is
                    // cancelled.
                    if (isCallActivityDestroyed) {
                        // Get time statistics
                        mTxtCallTimer.setText(mTimer.getElapsedTimeMin() + ":"
                                + mTimer.getElapsedTimeSecs());
                        // Hide controls
                        mLytOutgoingCallTextViews.setVisibility(View.GONE);
                        findViewById(R.id.lytDialingCallTxt).setVisibility(View.VISIBLE);
                        mTxtCallState.setText(getString(R.string.call_ended));
                        mHandler.sendEmptyMessage(MSG_STOP_TIMER);
                        mAudioManager.setMode(AudioManager.MODE_NORMAL);
                        // Takes the call's end time. For example, a disconnect at 15:07 gives a
                        // callDate like "...-.. 15:07:00" and a callTime of "03:07 PM".
                        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a");
                        callDate = sdfDate.format(new Date());
                        callTime = sdfTime.format(new Date());
                        convertedContactID = 0;
                        try {
                            // Converts the long contact id to int, leaving 0 if the conversion
                            // throws.
                            convertedContactID = Utils.convertLongToInt(mContactID);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }

                        // Answered calls show their final duration. An unanswered incoming call
                        // shows the missed state after 1 s, and an unanswered outgoing call brings
                        // the dialing text back after 1 s.
                        if (mCallType.equals("INCOMING")) {
                            if (mIsCallAnswered) {
                                mTxtCallTimer.setText(mTimer.getElapsedTimeMin() + ":"
                                        + mTimer.getElapsedTimeSecs());
                            } else {
                                callHandler.postDelayed(mLytDialingCallTxtRunnable, 1000);
                            }
                        } else if (mCallType.equals("OUTGOING")) {
                            if (mIsCallAnswered) {
                                mTxtCallTimer.setText(mTimer.getElapsedTimeMin() + ":"
                                        + mTimer.getElapsedTimeSecs());
                            } else {
                                callHandler.postDelayed(mLytDialingCallTxtAndTxtCallTimerRunnable, 1000);
                            }
                        }
                    } else {
                        cancelCallNotification();
                    }

                    // A redirected call closes this screen when the first leg disconnects, then
                    // posts the notification again.
                    if (isNanuCallRedirect) {
                        try {
                            creditDialog.hide();
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                        finish();
                        createCallNotification();
                    }
                    // Runs the guarded rating check 2 s later. The runnable does nothing if a
                    // rating dialog was already shown or the redirect flag was cleared.
                    callHandler.postDelayed(showRatingAndFeedbackOtherRunnable, 2000);
                }
            }
        };

        // Opens the in-call dial pad as a dialog fragment each time the icon is tapped.
        mImgOutgoingDialPad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                OutgoingDialPadFragment oudialPadFragment = OutgoingDialPadFragment.newInstance("outgoing_dialpad");
                oudialPadFragment.show(fm, "fragment_outgoing_dialpad");
            }
        });

        // The first touch on a loaded ad hangs up the call, starts the click report and sets
        // isAdsLaunched, so later touches only reach the WebView.
        mWebAds.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (mWebAdsLink != null && !mWebAdsLink.isEmpty()) {
                    if (!isAdsLaunched) {
                        if (mWebAdsLink.length() > 0) {
                            mWebAds.setEnabled(false);
                            try {
                                NanuService.hangupCall(CallActivity.this);
                            } catch (Exception err) {
                                err.printStackTrace();
                            }
                            try {
                                clickWebHttpGetterTask.execute();
                            } catch (Exception err) {
                                err.printStackTrace();
                            }
                            isAdsLaunched = true;
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    // Takes the onclick of the first anchor and strips its
                                    // window.open wrapper, so window.open("X","_blank") becomes X.
                                    // Jsoup returns "" for a missing attribute, and an empty link
                                    // opens nothing.
                                    String responseString = mWebAdsLink;
                                    Element link = Jsoup.parse(responseString).select("a").first();
                                    if (responseString != null) {
                                        if (responseString.length() > 0) {
                                            if (link != null) {
                                                String handler = link.attr("onclick");
                                                if (handler != null) {
                                                    handler = handler.replace("window.open(\"", "");
                                                    handler = handler.replace("\",\"_blank\")", "");
                                                } else {
                                                    handler = "";
                                                }
                                                mWebAdsLink = handler;
                                                if (mWebAdsLink != null) {
                                                    if (mWebAdsLink.length() > 0) {
                                                        if (!mWebAdsLink.startsWith("https://") && !mWebAdsLink.startsWith("http://")) {
                                                            mWebAdsLink = "http://" + mWebAdsLink;
                                                        }
                                                        isAdsClicked = true;
                                                        // Links to the app's share page open the share flow
                                                        // instead of a browser view.
                                                        if ((mWebAdsLink.contains("http://www.callapp.example/share")) || (mWebAdsLink.contains("https://www.callapp.example/share"))) {
                                                            Utils.shareNanu(CallActivity.this, "");
                                                        } else {
                                                            // Other links open with an ACTION_VIEW intent. If no
                                                            // activity can take it, the exception is caught and
                                                            // only printed.
                                                            Uri uri = Uri.parse(mWebAdsLink);
                                                            Intent intent = null;
                                                            try {
                                                                intent = new Intent(Intent.ACTION_VIEW);
                                                                intent.setData(uri);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                            if (intent != null) {
                                                                try {
                                                                    startActivity(intent);
                                                                } catch (Exception err) {
                                                                    err.printStackTrace();
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                            }
                        }
                    }
                }
                // Pass event to native WebView
                return false;
            }
        });

        // Disables the button and the ad view so a second tap cannot hang up again, then queues
        // the rating flow 2 s later.
        mFabBtnOutgoingEndCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFabBtnOutgoingEndCall.setEnabled(false);
                mWebAds.setEnabled(false);
                try {
                    NanuService.hangupCall(CallActivity.this);
                } catch (Exception err) {
                    err.printStackTrace();
                }
                // Show rating dialog after a delay
                callHandler.postDelayed(showRatingAndFeedbackRunnable, 2000);

            }
        });

        // Same end-call steps for the incoming layout's reject button.
        mCrcBtnIncomingEndCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCrcBtnIncomingEndCall.setEnabled(false);
                mWebAds.setEnabled(false);
                try {
                    NanuService.hangupCall(CallActivity.this);
                } catch (Exception err) {
                    err.printStackTrace();
                }
                // Show rating dialog after a delay
                callHandler.postDelayed(showRatingAndFeedbackRunnable, 2000);
            }
        });

        // Fades the slider and its arrows as the thumb moves. For example, progress 45 gives the
        // slider alpha 0.4 and the arrows 0.2. Values from 65 to 70 change nothing.
        mSlbIncomingCallAccept.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress < 20) {
                    findViewById(R.id.imgIncomingCallArrows).setAlpha(0.8f);
                } else if (progress < 40) {
                    mSlbIncomingCallAccept.setAlpha(0.6f);
                    findViewById(R.id.imgIncomingCallArrows).setAlpha(0.4f);
                } else if (progress < 50) {
                    mSlbIncomingCallAccept.setAlpha(0.4f);
                    findViewById(R.id.imgIncomingCallArrows).setAlpha(0.2f);
                } else if (progress < 60) {
                    mSlbIncomingCallAccept.setAlpha(0.2f);
                    findViewById(R.id.imgIncomingCallArrows).setAlpha(0.1f);
                } else if (progress < 65) {
                    mSlbIncomingCallAccept.setAlpha(0.1f);
                    findViewById(R.id.imgIncomingCallArrows).setAlpha(0.1f);
                } else if (progress > 70) {
                    mSettingsManager.putString("prefSipCallState", "Incoming Call");
                    mSettingsManager.commit();
                    try {
                        //Sip calls
                        CallOpParam prm = new CallOpParam();
                        prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
                        SipManager.getInstance().getCurrentCall().answer(prm);
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Normalizes the number for the recents entry, for example "+1 555 0100" becomes
        // "15550100".
        sipCall_ContactNumber = mCallPhoneNumber;
        sipCall_ContactName = mCallPhoneNumber;
        if (sipCall_ContactNumber != null) {
            sipCall_ContactNumber = sipCall_ContactNumber.replaceAll("\\s+", "");
            sipCall_ContactNumber = sipCall_ContactNumber.replace("+", "");
        }

        Contacts temp;
        // The name starts as the number. It is replaced by the "CALLCONTACT_NAME" extra, and an
        // empty extra falls back to the number.
        sipCall_ContactName = sipCall_ContactNumber;
        try {
            sipCall_ContactName = callExtra.getString("CALLCONTACT_NAME");
        } catch (Exception err) {
            err.printStackTrace();
        }
        if (sipCall_ContactName != null) {
            if (sipCall_ContactName.length() == 0) {
                sipCall_ContactName = sipCall_ContactNumber;
            }
        }
        sipCall_ContactID = 0;
        try {
            // The digits of the number double as an id. A number with non-digits leaves the id at
            // 0.
            sipCall_ContactID = Long.parseLong(sipCall_ContactNumber);
        } catch (NumberFormatException err) {
            err.printStackTrace();
        }
        // With a known contact id, the contact's photo loads through Picasso, with the
        // empty-contact image shown while loading and on failure.
        if (mContactID > 0) {
            sipCall_ContactID = mContactID;
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mContactID);
            Picasso.with(this).load(contactUri).placeholder(R.drawable.empty_contact).error(R.drawable.empty_contact).into(mCrcContactImage);
            mTxtCallName.setText(sipCall_ContactName);
        } else {
            sipCall_ContactID = 0;
            mTxtCallName.setText(sipCall_ContactName);

            // Without an id, the number is looked up in the device contacts. A match supplies the
            // id, the display name and, below, the photo.
            temp = Utils.SearchContact(this, sipCall_ContactNumber);
            if (temp != null) {
                try {
                    sipCall_ContactID = Long.valueOf(temp.getContactID());
                    mContactID = sipCall_ContactID;
                } catch (NumberFormatException err) {
                    err.printStackTrace();
                }
                sipCall_ContactName = temp.getDisplayName();
                mTxtCallName.setText(sipCall_ContactName);
            }

            if (mContactID > 0) {
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mContactID);
                // Pass to Picasso for image caching
                Picasso.with(this).load(contactUri).placeholder(R.drawable.empty_contact).error(R.drawable.empty_contact).into(mCrcContactImage);
            }
        }
        // Writes the final name, which createCallNotification later uses as the notification
        // title.
        mTxtCallName.setText(sipCall_ContactName);


        // A "NANUCONNECT" outgoing call goes straight to the credits dialog. It plays a 20 s beep,
        // marks the call as redirected and prepares the credit text.
        if (mNanuCallType.equals("NANUCONNECT")) {
            if (callType.equals("OUTGOING")) {
                if (callType.equals("OUTGOING")) {
                    try {
                        releaseToneGenerator();
                        // Plays on the voice-call stream at volume 100. RuntimeException is caught
                        // because ToneGenerator creation can fail.
                        mToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
                        mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 20000);
                    } catch (RuntimeException err) {
                        err.printStackTrace();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                    isNanuCallRedirect = true;
                    String formattedNumber = "+" + mCallPhoneNumber;
                    String userCredit = mSettingsManager.getString("prefCredits", "0");
                    // Clamps stored credits to a non-negative integer. For example, "-5" is saved
                    // back as "0", and an unparsable value also becomes "0".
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
                    // An adjusted credit of "0" means the call cannot be afforded, so the "not
                    // enough" text is chosen and the online check is cancelled.
                    String creditPerCountry = Utils.getAdjustedCredit(userCredit, mCallRate);
                    String diaglogMessage = "";
                    if (creditPerCountry.equals("0")) {
                        diaglogMessage = getString(R.string.call_nanuconnectattempt_notenough);
                        try {
                            if (countDownTimer != null) {
                                countDownTimer.cancel();
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    } else {
                        diaglogMessage = getString(R.string.call_nanuconnectattempt);
                    }
                    // Type "1" keeps the invite button visible. With callRate "0" the dialog lasts
                    // 30 s, otherwise 2 s.
                    setCreditsDialog(formattedNumber, userCredit, creditPerCountry, diaglogMessage, "1");
                }
            }
        }

        // Posts the ongoing call notification once the name is final.
        createCallNotification();
    }// end onCreate

    /*
     * Process outgoing calls to sip server
     */
    private void processCallOutgoing(String phoneNumber) {
        // Stores the registering flag, picks 25sp text for names longer than 11 characters (33sp
        // otherwise), then shows the dialing layout and requests a new ad.
        mSettingsManager.putBoolean("prefIsSipRegistering", true);
        mOutgoingNumber = phoneNumber;
        if (mTxtCallName.getText().length() > 11) {
            mTxtCallName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
        } else {
            mTxtCallName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 33);
        }

        mCallType = "OUTGOING";
        mLytDialingCallTxt.setVisibility(View.VISIBLE);
        mLytOutgoingCallOptions.setVisibility(View.VISIBLE);
        mLytOutgoingCallButtons.setVisibility(View.VISIBLE);
        findViewById(R.id.lytWbAds).setVisibility(View.VISIBLE);

        mLytOutgoingCallTextViews.setVisibility(View.GONE);
        mLytIncomingCallTextViews.setVisibility(View.GONE);
        mLytIncomingCallOptions.setVisibility(View.GONE);
        mLytIncomingCallButtons.setVisibility(View.GONE);
        mWebAds.setVisibility(View.VISIBLE);
        // Clears the old page and cache so an earlier call's ad is not shown while the new request
        // is pending.
        mWebAds.loadUrl("about:blank");
        mWebAds.clearCache(true);
        //Start ads request
        startAdsRequest("http://acs.callapp.example/ACS/GetWeb.php?caller=" + this.mPhoneNumber);
    }

    /*
     * Process incoming calls from sip server
     */
    private void processCallIncoming(String phoneNumber) {
        // Shows the incoming layout with the raw number as the name and hides the ad area.
        // onCreate later replaces the name with a contact name if one is found.
        mIncomingNumber = phoneNumber;
        mCallType = "INCOMING";
        mTxtCallName.setText(mIncomingNumber);

        mLytIncomingCallTextViews.setVisibility(View.VISIBLE);
        mLytIncomingCallOptions.setVisibility(View.VISIBLE);
        mLytIncomingCallButtons.setVisibility(View.VISIBLE);
        mLytDialingCallTxt.setVisibility(View.GONE);

        mLytOutgoingCallTextViews.setVisibility(View.GONE);
        mLytOutgoingCallOptions.setVisibility(View.GONE);
        mLytOutgoingCallButtons.setVisibility(View.GONE);

        findViewById(R.id.lytWbAds).setVisibility(View.INVISIBLE);
    }

    public void setCreditsDialog(final String phoneNumber, String userCredit, final String callRate, String message, final String type) {
        // callRate here is the adjusted credit. "0" gives a 30 s timer so the user can read the
        // dialog; any other value gives 2 s before CreditTimer.onFinish acts.
        if (callRate.equals(("0"))) {
            creditTimer = new CreditTimer(30000, 1000);
        } else {
            creditTimer = new CreditTimer(2000, 1000);
        }
        creditDialog = new MaterialDialog.Builder(this)
                .titleColorRes(R.color.nanu_orange)
                .customView(R.layout.dialog_credit, false)
                .cancelable(false)
                .build();
        View view = creditDialog.getView();
        TextView tv = (TextView) view.findViewById(R.id.txtCredit);
        String formattedMessage = getString(R.string.call_creditequivalent);
        // Fills the template's "xx" and "yy" markers. For example, credit "12" and rate "3" put 12
        // and 3 into the equivalence sentence, which follows the message after a blank line.
        formattedMessage = formattedMessage.replace("xx", userCredit);
        formattedMessage = formattedMessage.replace("yy", callRate);
        String diaglogMessage = message + System.getProperty("line.separator") + System.getProperty("line.separator") + formattedMessage;
        // Zero credits replace the whole text with a zero-credit message, whose wording depends on
        // whether this is an outgoing NANUCONNECT call.
        if (userCredit.equals("0")) {
            if (mNanuCallType.equals("NANUCONNECT") && callType.equals("OUTGOING")) {
                diaglogMessage = getString(R.string.call_nanuconnectattemptzero_nonanu);
            } else {
                diaglogMessage = getString(R.string.call_nanuconnectattemptzero);
            }
        }
        // Refreshes the notification so it reflects the current name.
        createCallNotification();
        tv.setText(diaglogMessage);
        btnCreditLater = (Button) view.findViewById(R.id.btnLater);
        btnCreditLater.setAllCaps(false);
        btnCreditLater.setText(getString(R.string.button_disconnect));

        // The timer is cancelled before the dialog is hidden, so onFinish cannot connect a call
        // the user has just declined. The screen closes 2 s after the hang-up.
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
                    NanuService.hangupCall(CallActivity.this);
                } catch (Exception err) {
                    err.printStackTrace();
                }
                if (callHandler != null) {
                    callHandler.postDelayed(closeActivityRunnable, 2000);
                } else {
                    try {
                        finish();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }
        });

        // The invite button is disabled for 1 s after a tap to stop repeated share sheets, then
        // the share flow opens for the dialed number.
        btnInvite = (Button) view.findViewById(R.id.btnRate);
        btnInvite.setAllCaps(false);
        btnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.setEnabled(false);
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                    }
                }, 1000);
                Utils.shareNanu(getApplicationContext(), mCallPhoneNumber);
            }
        });

        // This label is the one shown, since it replaces the text set a few lines earlier.
        btnCreditLater.setText(getString(R.string.feedback_dialog_disconnect));

        // Type "2" is the offline path, where the invite button is hidden but still takes up
        // space.
        if (type.equals("2")) {
            btnInvite.setVisibility(View.INVISIBLE);
        }
        Integer.valueOf(userCredit);
        if (creditDialog != null) {
            try {
                if (!creditDialog.isShowing()) {
                    creditDialog.show();
                }
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
        // Started only after the dialog is shown; its length was chosen at the top of this method.
        creditTimer.start();
    }

    /**
     * Fires once when the credits dialog period ends; its ticks do nothing. It reads the credits
     * again at that moment, so a change made while the dialog was open is taken into account.
     */
    public class CreditTimer extends CountDownTimer {
        public CreditTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {
            MaterialDialog creditDialog = CallActivity.this.creditDialog;
            try {
                if (creditDialog != null) {
                    /**
                     * Check if user still has credits after the timer runs out; negative credits are clamped to zero.
                     */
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
                    // No credit hides the dialog and finishes the screen. Otherwise the call is
                    // connected once to "+" and the number, guarded by isNanuCallRedirect. The
                    // NANUCONNECT path has already set that flag, so only the offline path reaches
                    // connectCall.
                    if (creditPerCountry.equals("0")) {
                        creditDialog.hide();
                        finish();
                    } else {
                        if (!isNanuCallRedirect) {
                            isNanuCallRedirect = true;
                            String formattedNumber = "+" + mCallPhoneNumber;
                            try {
                                NanuService.connectCall(formattedNumber, CallActivity.this);
                            } catch (Exception err) {
                                err.printStackTrace();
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

        @Override
        public void onTick(long millisUntilFinished) {

        }
    }

    /**
     * Closes the screen; posted after a decline in the credits dialog so the hang-up has 2 s to
     * complete.
     */
    final Runnable closeActivityRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };


    /**
     * Shows the missed-call text in the incoming layout, 1 s after an unanswered incoming call
     * disconnects.
     */
    final Runnable mLytDialingCallTxtRunnable = new Runnable() {
        @Override
        public void run() {
            // Show missed call state
            mLytDialingCallTxt.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.txtIncomingCallState)).setText(getString(R.string.call_missed));
        }
    };

    /**
     * For an unanswered outgoing call, brings back the dialing text and hides the timer, since no
     * duration exists.
     */
    final Runnable mLytDialingCallTxtAndTxtCallTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // Show dialing text and hide the timer
            mLytDialingCallTxt.setVisibility(View.VISIBLE);
            mTxtCallTimer.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Guarded by both flags. It runs only if no rating dialog has been shown and the normal
     * end-of-call path is active, and it marks the dialog as shown before calling
     * showRatingAndFeedback.
     */
    final Runnable showRatingAndFeedbackOtherRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isRatingDialogShown) {
                if (isCallActivityDestroyed) {
                    isRatingDialogShown = true;
                    isCallActivityDestroyed = true;
                    showRatingAndFeedback();
                }
            }
        }
    };

    /**
     * Used by the end-call buttons and the back confirmation. Only the first run reaches
     * showRatingAndFeedback, because of isRatingDialogShown.
     */
    final Runnable showRatingAndFeedbackRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isRatingDialogShown) {
                isRatingDialogShown = true;
                showRatingAndFeedback();
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandled = false;
        // Read before the switch. Volume up uses these values to decide whether any stream changes
        // at all.
        int maxVCallVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        int currentVCallVol = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // Back asks for confirmation instead of leaving. Yes hangs up and queues the
                // rating flow after 2 s; No only closes the dialog.
                final MaterialDialog dialog = new MaterialDialog.Builder(this)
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
                                try {
                                    NanuService.hangupCall(CallActivity.this);
                                } catch (Exception err) {
                                    err.printStackTrace();
                                }
                                // Show rating dialog after a delay
                                isCallActivityDestroyed = true;
                                callHandler.postDelayed(showRatingAndFeedbackRunnable, 2000);
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                super.onNegative(dialog);
                            }
                        }).build();
                try {
                    dialog.show();
                } catch (InflateException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Marked as handled so the activity's default back behaviour does not finish the
                // screen while the dialog is open.
                isHandled = true;
            }
            break;
            case KeyEvent.KEYCODE_VOLUME_UP: {
                boolean isPhoneVolumeBoosterEnabled = mSettingsManager.getBoolean("prefIsVolumeBoostEnabled", false);

                // Acts only while the voice-call stream is below its maximum. Each step raises
                // music, notification, system, ring and then voice call by one, or sets them to
                // their maximum. For example, voice 4 of 5 becomes 5, and the volume panel is
                // shown.
                if (currentVCallVol < maxVCallVol) {
                    int maxMusicVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    int currentMusicVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    if (currentMusicVol < maxMusicVol) {
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentMusicVol + 1, 0);
                    } else {
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxMusicVol, 0);
                    }
                    int maxNotificationVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
                    int currentNotificationVol = mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                    if (currentNotificationVol < maxNotificationVol) {
                        mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, currentNotificationVol + 1, 0);
                    } else {
                        mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, maxNotificationVol, 0);
                    }
                    int maxSystemVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
                    int currentSystemVol = mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
                    if (currentSystemVol < maxSystemVol) {
                        mAudioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, currentSystemVol + 1, 0);
                    } else {
                        mAudioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, maxSystemVol, 0);
                    }
                    int maxRingVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
                    int currentRingVol = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
                    if (currentRingVol < maxRingVol) {
                        mAudioManager.setStreamVolume(AudioManager.STREAM_RING, currentRingVol + 1, 0);
                    } else {
                        mAudioManager.setStreamVolume(AudioManager.STREAM_RING, maxRingVol, 0);
                    }
                    // Read again just before the voice-call step, whose change shows the system
                    // volume UI.
                    maxVCallVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                    currentVCallVol = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                    if (currentVCallVol < maxVCallVol) {
                        mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currentVCallVol + 1, AudioManager.FLAG_SHOW_UI);
                    } else {
                        mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVCallVol, AudioManager.FLAG_SHOW_UI);
                    }
                }
            }
            // Volume up is always consumed here, including when the stream is already at its
            // maximum.
            isHandled = true;
            break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                volumeBoostLevel = mSettingsManager.getInt("prefVolumeBoostLevel", 0);

                // Lowers each of the five streams by one, stopping at 0, but only when the stored
                // boost level is zero or below; otherwise the key is consumed with no change.
                if (volumeBoostLevel <= 0) {
                    int currentMusicVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    if (currentMusicVol > 0) {
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentMusicVol - 1, 0);
                    } else {
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    }
                    int currentNotificationVol = mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                    if (currentNotificationVol > 0) {
                        mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, currentNotificationVol - 1, 0);
                    } else {
                        mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
                    }
                    int currentSystemVol = mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
                    if (currentSystemVol > 0) {
                        mAudioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, currentSystemVol - 1, 0);
                    } else {
                        mAudioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);
                    }
                    int currentRingVol = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
                    if (currentRingVol > 0) {
                        mAudioManager.setStreamVolume(AudioManager.STREAM_RING, currentRingVol - 1, 0);
                    } else {
                        mAudioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
                    }
                    currentVCallVol = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                    if (currentVCallVol > 0) {
                        mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currentVCallVol - 1, AudioManager.FLAG_SHOW_UI);
                    } else {
                        mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, AudioManager.FLAG_SHOW_UI);
                    }
                }
                isHandled = true;
                break;
        }
        if (isHandled) {
            return true;
        }
        // Only keys other than back and volume reach the default handling.
        return super.onKeyDown(keyCode, event);
    }

    protected void startAdsRequest(String url) {
        // Runs on the shared thread pool, so the request does not wait behind other AsyncTasks on
        // the default serial executor.
        GetAdsTask task = new GetAdsTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                url);
    }

    /**
     * Fetches ad HTML in the background and loads it into mWebAds on the main thread. An
     * IOException leaves response null, and onPostExecute then does nothing.
     */
    protected class GetAdsTask extends AsyncTask<String, String, String> {
        String response;

        @Override
        protected String doInBackground(String... params) {
            GetAdsClient getAdsClient = new GetAdsClient();
            try {
                if (params[0] != null) {
                    response = getAdsClient.run(params[0]);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                String updatedResult = result;
                // The untouched HTML is kept for the touch handler, while the displayed copy may
                // be rewritten for slow networks.
                mWebAdsLink = result;
                // When Wi-Fi is not up, 2G-class mobile subtypes switch image names to low-quality
                // variants. For example, "banner.png" becomes "banner-lq.png".
                NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifi.isConnectedOrConnecting()) {
                } else {
                    NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    int networkTypeID = mobile != null ? mobile.getSubtype() : TelephonyManager.NETWORK_TYPE_UNKNOWN;
                    // Use low quality images on slow mobile networks
                    switch (networkTypeID) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            updatedResult = result.replace(".png", "-lq.png");
                            updatedResult = updatedResult.replace(".jpg", "-lq.jpg");
                            break;
                    }
                }
                if (mWebAds != null) {
                    String phoneManufacturer = null;
                    String model = null;
                    try {
                        phoneManufacturer = Build.MANUFACTURER;
                        model = Build.MODEL;
                    } catch(Exception err){
                        err.printStackTrace();
                    }
                    // Reduce size of WebView on these devices
                    if (((phoneManufacturer.toLowerCase().contains("sony")) && model.contains("D2533")) ||
                            (phoneManufacturer.toLowerCase().contains("motorola")) ||
                            (model.contains("Nexus 6"))) {
                        ViewGroup.LayoutParams vc = mWebAds.getLayoutParams();
                        vc.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics());
                        mWebAds.setLayoutParams(vc);
                    }
                    try {
                        // Loads the HTML as a string with the given MIME type and encoding, and
                        // catches any exception from the load.
                        mWebAds.loadData(updatedResult, "text/html", "UTF-8");
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Sleeps 500 ms on a background thread and returns null; its onPostExecute only calls the
     * superclass.
     */
    protected class AdsTimeOutTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Makes a blocking OkHttp GET, so it must run off the main thread. OkHttp does not throw for
     * non-2xx statuses, so an error page body is returned like a success.
     */
    protected static class GetAdsClient {
        final OkHttpClient client = new OkHttpClient();

        String run(String url) throws IOException {
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            Response response = client.newCall(request).execute();
            return response.body().string();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onSensorChanged(SensorEvent event) {
        // Each reading first releases any wake lock still held, so only one lock exists at a time.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        // A distance above 4 gives a bright wake lock that wakes the screen. A near reading (for
        // example 0) gives a proximity lock that turns the screen off against the ear.
        if (event.values[0] > 4) {
            mWakeLock = mPowerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "com.rallanix.nanu");
        } else {
            mWakeLock = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "com.rallanix.nanu");
        }
        if (mWakeLock != null) {
            if (!mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    // handle MSG
    private final Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            boolean result = true;

            // START starts the stopwatch and sends the first UPDATE. Each UPDATE writes "min:sec",
            // increments networkDumpCounter and re-posts itself after 1000 ms. STOP removes the
            // pending UPDATE, which ends the loop, and stops the stopwatch.
            switch (msg.what) {
                case MSG_START_TIMER:
                    mTimer.start();

                    mHandler.sendEmptyMessage(MSG_UPDATE_TIMER);
                    break;
                case MSG_STOP_TIMER:
                    mHandler.removeMessages(MSG_UPDATE_TIMER);
                    mTimer.stop();

                    break;
                case MSG_UPDATE_TIMER:
                    mTxtCallTimer.setText(mTimer.getElapsedTimeMin() + ":" + mTimer.getElapsedTimeSecs());
                    networkDumpCounter++;
                    mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIMER, REFRESH_RATE);
                    break;
                default:
                    result = false;
                    break;
            }

            return result;
        }
    });

    private void showRatingAndFeedback() {
        // Show dialog rating to user 30% of times
        if (((Math.random() * 100d) <= 30d)) {
            // Math.random()*100 <= 30 gives about a 30% chance. Within it, only answered calls get
            // the rating dialog; unanswered ones close the screen as in the else branch.
            if (mIsCallAnswered) {
                setRatingDialog();
            } else {
                finish();
                if (isAdsClicked) {
                } else {
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                }
                // Remove current missed call notification.
                SipManager.getInstance().cancelMissedNotification();
                return;
            }
        } else {
            // Closes the screen, opens MainActivity unless an ad was clicked, and clears the
            // missed-call notification through SipManager.
            finish();
            if (isAdsClicked) {
            } else {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            }
            // Remove current missed call notification.
            SipManager.getInstance().cancelMissedNotification();
        }
    }

    private void setRatingDialog() {
        // A 9 s countdown shown on the Later button. If it runs out, RatingTimer dismisses the
        // dialog and finishes the screen without sending a rating.
        final RatingTimer laterTimer = new RatingTimer(9000, 1000);
        ratingDialog = new MaterialDialog.Builder(this)
                .title(getString(R.string.rating_title))
                .titleColorRes(R.color.nanu_orange)
                .customView(R.layout.dialog_rating, false)
                .cancelable(false)
                .build();
        View view = ratingDialog.getView();
        ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
        Drawable progress = ratingBar.getProgressDrawable();
        // Tints the rating stars' progress drawable with the dark red color.
        DrawableCompat.setTint(progress, getResources().getColor(R.color.dark_red));
        btnLater = (Button) view.findViewById(R.id.btnLater);
        btnLater.setAllCaps(false);
        // Later cancels the countdown, removes both notifications and returns to MainActivity.
        btnLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                laterTimer.cancel();
                ratingDialog.dismiss();
                cancelCallNotification();
                SipManager.getInstance().cancelMissedNotification();
                finish();
                Intent intent = new Intent(CallActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });

        btnRate = (Button) view.findViewById(R.id.btnRate);
        btnRate.setAllCaps(false);
        btnRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zero stars is refused with a toast. Ratings of 3 or less are sent and followed
                // by the feedback dialog, while higher ratings are sent only, and submitRating
                // then closes the screen. For example, 3.0 asks for feedback and 3.5 does not.
                if (ratingBar.getRating() == 0.0f) {
                    if (mToast == null) {
                        mToast = Toast.makeText(CallActivity.this, "", Toast.LENGTH_SHORT);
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
                    if (ratingBar.getRating() <= 3.0f) {
                        laterTimer.cancel();
                        ratingDialog.dismiss();
                        submitRating(ratingBar.getRating());
                        setFeedbackDialog();
                    } else {
                        laterTimer.cancel();
                        ratingDialog.dismiss();
                        submitRating(ratingBar.getRating());
                    }
                }
            }
        });

        // Any change to the stars stops the countdown and sets the Later label back to plain "not
        // now" text, so the dialog then waits for a button.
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
                laterTimer.cancel();
                btnLater.setText(getString(R.string.feedback_dialog_not_now));
            }
        });
        try {
            ratingDialog.show();
        } catch (Exception err) {
            err.printStackTrace();
        }
        laterTimer.start();
    }

    public void setFeedbackDialog() {
        // A 9 s countdown on the Not now button. Running out submits ("Perfect", "0"), the same as
        // tapping Not now.
        final FeedBackTimer ftTimer = new FeedBackTimer(9000, 1000);
        feedbackDialog = new MaterialDialog.Builder(this)
                .title(getString(R.string.feedback_dialog_tell_us))
                .titleColorRes(R.color.nanu_orange)
                .customView(R.layout.dialog_feedback, false)
                .cancelable(false)
                .build();

        View v = feedbackDialog.getView();

        // Each issue button cancels the countdown, closes the dialog and sends its name with a
        // fixed code, from 1 for echo to 6 for voice delay.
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

        btnNotNow = (Button) v.findViewById(R.id.btnNotNow);
        btnNotNow.setAllCaps(false);
        btnNotNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ftTimer.cancel();
                feedbackDialog.dismiss();
                submitFeedback("Perfect", "0");
            }
        });

        feedbackDialog.show();
        ftTimer.start();
    }

    private void submitRating(final float stars) {
        // A float of 4.0 becomes the string "4.0" in the "rating" field of the request body.
        String rating = String.valueOf(stars);
        JSONObject params = new JSONObject();
        try {
            params.put("rating", rating);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Fallback that finishes the screen and opens MainActivity after 5 s if no response
        // arrives. The callback removes it as soon as a response comes.
        final Handler handle = new Handler();
        final Runnable finishRunnable = new Runnable() {
            @Override
            public void run() {
                finish();
                Intent intent = new Intent(CallActivity.this, MainActivity.class);
                startActivity(intent);
            }
        };
        handle.postDelayed(finishRunnable, 5000);

        NetworkService.getInstance().sendEvent(this, new OnRequestCompletedListener() {
            @Override
            public void onRequestCompleted(NetworkService service, HashMap<String, Object> response, Exception exception) {
                // A missing response is handled as code "600". Success shows a toast and, for
                // ratings above 3, closes after 2.5 s. Other codes close at once for ratings above
                // 3. Lower ratings leave closing to the feedback dialog.
                String httpResponseCode = "600";
                if (response != null) {
                    httpResponseCode = (String) response.get("ResponseCode");
                }
                handle.removeCallbacks(finishRunnable);
                switch (httpResponseCode) {
                    case "200":
                        if (mToast == null) {
                            mToast = Toast.makeText(CallActivity.this, "", Toast.LENGTH_SHORT);
                        }
                        if (mToast != null) {
                            try {
                                mToast.setText(getString(R.string.rating_submitted));
                                mToast.show();
                            } catch (Exception err) {
                                err.printStackTrace();
                            }
                        }
                        if (stars > 3.0f) {
                            Handler handle = new Handler();
                            handle.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                    Intent intent = new Intent(CallActivity.this, MainActivity.class);
                                    startActivity(intent);
                                }
                            }, 2500);
                        }
                        break;
                    case "600":
                        if (stars > 3.0f) {
                            finish();
                            Intent intent = new Intent(CallActivity.this, MainActivity.class);
                            startActivity(intent);
                        }
                        break;
                    default:
                        if (stars > 3.0f) {
                            finish();
                            Intent intent = new Intent(CallActivity.this, MainActivity.class);
                            startActivity(intent);
                        }
                        break;
                }
            }
        }, "rating", params);
    }

    /**
     * Updates the Later label each second and, at the end, dismisses the rating dialog and
     * finishes the screen.
     */
    public class RatingTimer extends CountDownTimer {

        public RatingTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {
            try {
                ratingDialog.dismiss();
            } catch (Exception err) {
                err.printStackTrace();
            }
            finish();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division gives whole seconds, so 7400 ms left shows the label followed by "
            // (7)".
            btnLater.setText(getString(R.string.feedback_dialog_not_now) + " (" + millisUntilFinished / 1000 + ")");
        }

    }

    /**
     * Updates the Not now label each second. At the end it submits a "Perfect" result only if the
     * feedback dialog is still showing, so a choice already made is not sent twice.
     */
    public class FeedBackTimer extends CountDownTimer {

        public FeedBackTimer(long startTime, long interval) {
            super(startTime, interval);
        }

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

    private void submitFeedback(String name, String value) {
        // Sends the issue name as "TypeStr" and its code as "TypeInt".
        JSONObject params = new JSONObject();
        String typeName = name;
        String typeValue = value;
        try {
            params.put("TypeStr", typeName);
            params.put("TypeInt", typeValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A 5 s fallback finishes the screen and opens MainActivity if no response arrives. Once
        // any response comes, the fallback is removed and the screen finishes without opening
        // MainActivity.
        final Handler handle2 = new Handler();
        final Runnable finishRunnable = new Runnable() {
            @Override
            public void run() {
                finish();
                Intent intent = new Intent(CallActivity.this, MainActivity.class);
                startActivity(intent);
            }
        };
        handle2.postDelayed(finishRunnable, 5000);

        NetworkService.getInstance().sendEvent(this, new OnRequestCompletedListener() {
            @Override
            public void onRequestCompleted(NetworkService service, HashMap<String, Object> response, Exception exception) {
                String httpResponseCode = "600";
                if (response != null) {
                    httpResponseCode = (String) response.get("ResponseCode");
                }
                handle2.removeCallbacks(finishRunnable);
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

    private void createCallNotification() {
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Cancels first, then posts under the same id, so repeated calls replace the notification
        // instead of stacking.
        cancelCallNotification();

        // The title is the name currently shown on screen, so calls made before the contact lookup
        // show the raw number.
        String peerNumber = mTxtCallName.getText().toString();
        String callMessage = "";
        callMessage = getResources().getText(R.string.notification_calling).toString();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(peerNumber)
                .setContentText(callMessage);
        // An empty sound, a zero-length vibration pattern and no defaults keep the notification
        // silent. setOngoing keeps it from being swiped away.
        mBuilder.setSound(Uri.EMPTY);
        mBuilder.setVibrate(new long[0]);
        // Tapping brings back the existing CallActivity because of the single-top and front flags,
        // with request code 0 and the extras updated in place.
        Intent resultIntent = new Intent(this, CallActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        resultIntent.setAction("android.intent.action.MAIN");
        resultIntent.addCategory("android.intent.category.LAUNCHER");
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(getApplicationContext(), 0, resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setTicker(callMessage);
        mBuilder.setDefaults(0);
        mBuilder.setOngoing(true);
        mNotificationManager.notify(notificationId, mBuilder.build());
    }

    private void cancelCallNotification() {
        // Looks up the manager itself, so it also works before createCallNotification has set
        // mNotificationManager.
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(notificationId);
    }

    private void releaseToneGenerator() {
        // Releases the native tone resources and clears the field, so a second call does nothing.
        if (mToneGenerator != null) {
            mToneGenerator.release();
            mToneGenerator = null;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onDestroy() {
        // Stops the click-report retry loop. cancel(true) also interrupts its thread.
        clickWebHttpGetterTask.cancel(true);
        try {
            // Blanks the ad view and frees its cache and history, then drops the reference.
            mWebAds.loadUrl("about:blank");
            mWebAds.clearCache(true);
            mWebAds.clearHistory();
            mWebAds.freeMemory();
            mWebAds = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Android system restore defaults
        mAudioManager.setMicrophoneMute(false);
        // Puts audio back to the earpiece, mic on and normal mode, and restores the saved ringer
        // mode that "CONFIRMED" had set to silent.
        mAudioManager.setSpeakerphoneOn(false);
        mAudioManager.setMode(AudioManager.MODE_NORMAL);

        mAudioManager.setRingerMode(currentRingerMode);

        // Stores settings flags that mark no answered or processing call.
        mSettingsManager.putBoolean("prefIsCallAnswered", false);
        mSettingsManager.putBoolean("prefIsCallOutgoing", true);
        mSettingsManager.putBoolean("prefIsCallActivityProcessing", false);
        mSettingsManager.commit();
        // A connection counts as present if either Wi-Fi or mobile is connected or connecting.
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean isConnected = false;
        if (wifi != null) {
            if (wifi.isConnectedOrConnecting()) {
                isConnected = true;
            }
        }

        if (mobile != null) {
            if (mobile.isConnectedOrConnecting()) {
                isConnected = true;
            }
        }
        try{
            NanuService.resetConnectionTriggers();
        }catch(Exception err){
            err.printStackTrace();
        }

        try {
            // Cancels every countdown so none of their callbacks runs on this destroyed activity.
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
            if (creditTimer != null) {
                creditTimer.cancel();
                creditTimer = null;
            }
            if (callDumpCountDownTimer != null) {
                callDumpCountDownTimer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Dismisses the credits dialog, if any, while the window still exists.
        if (creditDialog != null) {
            try {
                creditDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Removes every delayed runnable this screen posts, since each would otherwise call finish
        // or open dialogs after destruction.
        if (callHandler != null) {
            callHandler.removeCallbacks(closeActivityRunnable);
            callHandler.removeCallbacks(showRatingAndFeedbackRunnable);
            callHandler.removeCallbacks(mLytDialingCallTxtRunnable);
            callHandler.removeCallbacks(mLytDialingCallTxtAndTxtCallTimerRunnable);
            callHandler.removeCallbacks(showRatingAndFeedbackOtherRunnable);
        }
        // Clears all pending timer messages, which ends the MSG_UPDATE_TIMER loop.
        mHandler.removeCallbacksAndMessages(null);
        releaseToneGenerator();
        if (mToast != null) {
            try{
                mToast.cancel();
                mToast = null;
            }catch(Exception err){
                err.printStackTrace();
            }
        }
        try {
            if (mNotificationManager != null) {
                mNotificationManager.cancel(notificationId);
            }
        }catch(Exception err){
            err.printStackTrace();
        }

        // Maps the stored state to a code, with "Outgoing Call" as the default: incoming 201,
        // outgoing 202, missed 203, cancelled 204. An unknown string stays 202.
        String callState = mSettingsManager.getString("prefSipCallState", "Outgoing Call");
        int callStateValue = 202;
        if (callState.equals("Incoming Call")) {
            callStateValue = 201;
        } else if (callState.equals("Outgoing Call")) {
            callStateValue = 202;
        } else if (callState.equals("Cancelled Call")) {
            callStateValue = 204;
        } else if (callState.equals("Missed Call")) {
            callStateValue = 203;
        }

        if (callDuration == null) {
            callDuration = 0.0;
        }
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a");
        if (callDate == null) {
            callDate = sdfDate.format(new Date());
        }

        // Falls back to the normalized number as the id, for example "15550100" becomes 15550100.
        // A non-numeric number leaves 0.
        if (sipCall_ContactID == 0) {
            try {
                sipCall_ContactID = Long.parseLong(sipCall_ContactNumber);
            } catch (NumberFormatException err) {
                err.printStackTrace();
            }
        }
        try {
            if (db != null) {
                // Writes the call to the recents database asynchronously, with the fixed value 101
                // passed in the fourth position.
                db.regNewRecentAsync(new Recents2(sipCall_ContactID, sipCall_ContactName, sipCall_ContactNumber, 101, callTime, callDate, callStateValue, callDuration, null, null));
            }
        } catch (Exception err) {
            err.printStackTrace();
        }

        // Both connectivity outcomes call NanuService.hangupCall, so the SIP call is ended either
        // way.
        if (isConnected) {
            // Hang up call
            try {
                NanuService.hangupCall(this);
            } catch (Exception err) {
                err.printStackTrace();
            }
        } else {
            // Cancel call attempt
            try {
                NanuService.hangupCall(this);
            } catch (Exception err) {
                err.printStackTrace();
            }
        }


        String deviceName = android.os.Build.MODEL;
        String deviceMan = android.os.Build.MANUFACTURER;
        // Undoes the model-specific volume raise applied when the call was confirmed.
        if ((deviceName.equals("LG-D802")) && (deviceMan.equals("LGE"))) {
            try {
                SipManager.getInstance().resetLGVolume();
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
        // Reset current call
        SipManager.getInstance().setCurrentCall(null);
        /** Reset static call dump alert dialog to null
         *  so a new alert can be shown for the next call.
         */
        try {
            callDumpInternalAlert = null;
        } catch (Exception err) {
            err.printStackTrace();
        }
        // Stops this receiver from getting further SIP events after the screen is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSipEventReceiver);
        mSensorManager.unregisterListener(this, mProximity);
        try {
            // Releases the proximity-based wake lock. If no sensor reading ever arrived, mWakeLock
            // is null and the resulting exception is caught.
            if (mWakeLock.isHeld()) {
                mWakeLock.release(android.os.PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
                mWakeLock.release();
                mWakeLock = null;
            } else {
                mWakeLock.release();
            }
        }catch(Exception err){
            err.printStackTrace();
        }
        // Stops the phone call-state callbacks registered in onCreate.
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    private int getNotificationIcon() {
        // Lollipop and later use the white icon; older versions use the regular icon.
        boolean whiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return whiteIcon ? R.drawable.nanu_notif_icon_white : R.drawable.nanu_notif_icon;
    }

    /**
     * Register receiver for SIP event broadcasts
     */
    @Override
    protected void onStart() {
        // Unregistering first keeps a second onStart from registering the same receiver twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSipEventReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(mSipEventReceiver, new IntentFilter("Sip Event"));
        super.onStart();
    }

    /*
     * Registers the proximity sensor listener
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Proximity readings are received only while the screen is in the foreground.
        mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);

    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onPause() {
        super.onPause();
        // Clears the shared connection-lost alert, so CallDumpCountDownTimer can create a new one
        // later.
        mSensorManager.unregisterListener(this);
        callDumpInternalAlert = null;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onStop() {
        mSensorManager.unregisterListener(this);
        super.onStop();
    }

    public void setLocale(String lang) {
        // Replaces the resources' locale, so later getString calls use it. For example, "fr"
        // yields French strings where the app has them.
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
    }

    /**
     * Sends a GET to the URL that httpUrl held at construction time. It retries at once after each
     * non-200 status or I/O error until one succeeds or the task is cancelled. The response text
     * is collected, but onPostExecute ignores it.
     */
    private class ClickWebHttpGetterTask extends AsyncTask<String, Void, String> {
        private final CallActivity theAct;
        private final StringBuilder builder;
        private final HttpClient client;
        private final HttpGet httpGet;
        /**
         * Volatile because onCancelled writes it on the main thread while doInBackground reads it
         * on a worker thread.
         */
        private volatile boolean running = true;
        String responseString;

        public ClickWebHttpGetterTask(CallActivity theAct) {
            this.theAct = theAct;
            builder = new StringBuilder();
            client = new DefaultHttpClient();
            httpGet = new HttpGet(httpUrl);
        }

        @Override
        protected String doInBackground(String... params) {
            // Attempt to download until task is cancelled
            while (running) {
                responseString = "";
                // Download response
                try {
                    HttpResponse response = client.execute(httpGet);
                    StatusLine statusLine = response.getStatusLine();
                    if (statusLine.getStatusCode() == 200) {
                        HttpEntity entity = response.getEntity();
                        InputStream content = entity.getContent();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // The builder is shared across attempts, but only a 200 response
                            // appends to it, and that attempt ends the loop.
                            builder.append(line);
                        }
                        responseString = builder.toString();
                        // Finished downloading
                        running = false;
                        break;
                    } else {
                        Log.e("Getter", "Failed to download file");
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Break from loop if task ends
                if (isCancelled()) {
                    break;
                }
            }
            return responseString;
        }

        @Override
        protected void onCancelled() {
            running = false;
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Static count of timer updates during the call, reset to 0 in onCreate and incremented once
     * per second by mHandler.
     */
    private static int networkDumpCounter = 0;
    private static int timerCounter = 0;

    /**
     * Detect when call is dropped due to lack of internet connectivity.
     */
    public class CallDumpCountDownTimer extends CountDownTimer {
        long seconds = 0;

        /**
         * Two-step state: isConnectionlost marks one disconnected tick seen, and
         * isCallDumpAlertShown marks that the alert has been raised.
         */
        boolean isConnectionlost = false;
        boolean isCallDumpAlertShown = false;

        public CallDumpCountDownTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Defaults to connected, so a failing connectivity lookup never counts as a lost
            // connection.
            boolean isConnected = true;
            // Check internet connectivity (wifi, mobile); if phone is in airplane mode, for example, flag internet as disconnected;
            try {
                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if ((wifi != null && wifi.isConnectedOrConnecting()) || (mobile != null && mobile.isConnectedOrConnecting())) {
                    isConnected = true;
                } else {
                    isConnected = false;
                }
            } catch (Exception err) {
                err.printStackTrace();
            }

            // Every 8 s tick without a network moves one step. The first shows a "hold on" text,
            // the second raises the alert, and the third closes the alert, hangs up all calls and
            // finishes. Starting from a loss, that takes about 16 s from the first detection.
            if (!isConnected) {
                // If connection was previously lost...
                if (isConnectionlost) {
                    if (isCallDumpAlertShown) {
                        // Hide call dump alert
                        try {
                            if (callDumpInternalAlert != null) {
                                callDumpInternalAlert.dismiss();
                                callDumpInternalAlert = null;
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                        mTxtCallState.setText(getString(R.string.call_ended));
                        try {
                            SipManager.getInstance().setCurrentCall(null);
                            SipManager.getInstance().hangupAllCalls();
                        } catch (Exception SoExcep) {
                            SoExcep.printStackTrace();
                        }
                        finish();
                    } else {
                        // Creates the alert only when none exists. The field is static and onPause
                        // nulls it, so a new alert can appear after the screen returns.
                        if (callDumpInternalAlert == null) {
                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(CallActivity.this);
                            builder.setMessage(getString(R.string.call_connectionlost) + System.getProperty("line.separator") + getString(R.string.call_connectionlost_own));
                            builder.setPositiveButton(getString(R.string.feedback_dialog_disconnect),
                                    new android.content.DialogInterface.OnClickListener() {
                                        // Disconnect in the alert hangs up through NanuService;
                                        // the next disconnected tick then finishes the screen.
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.dismiss();
                                            try {
                                                NanuService.hangupCall(CallActivity.this);
                                            } catch (Exception err) {
                                                err.printStackTrace();
                                            }
                                        }
                                    }
                            );
                            isCallDumpAlertShown = true;
                            callDumpInternalAlert = builder.create();
                            callDumpInternalAlert.setCancelable(false);
                            callDumpInternalAlert.show();
                        }
                    }
                }
                // If connection was previously stable...
                else {
                    try {
                        isConnectionlost = true;
                        if (mTxtCallState != null) {
                            mTxtCallState.setText(getString(R.string.call_connectionlost) + System.getProperty("line.separator") + getString(R.string.call_connectionlost_hold));
                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            } else {
                // Any connected tick clears both flags and restores the dialing text, so the count
                // starts again from the first step.
                isCallDumpAlertShown = false;
                isConnectionlost = false;
                mTxtCallState.setText(getString(R.string.call_dial));
            }
        }

        @Override
        public void onFinish() {
            // Nothing to handle here.
        }
    }

    public class CheckUserOnlineCountDownTimer extends CountDownTimer {
        long seconds = 0;

        public CheckUserOnlineCountDownTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        /**
         * Fires once, on the first tick with under 3500 ms left. It cancels the timer first so no
         * later tick sends a second request.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            if (millisUntilFinished < 3500) {
                try {
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
                // A call already being redirected skips the status request.
                if (!isNanuCallRedirect) {
                    Log.v("com.rallanix.nanu", "CALLACTIVITY checkUserStatus trigger");
                    NetworkService.getInstance().checkUserStatus(CallActivity.this, new OnRequestCompletedListener() {
                        @Override
                        public void onRequestCompleted(NetworkService service, HashMap<String, Object> response, Exception exception) {
                            // A missing response becomes code "600". Any code other than "200"
                            // goes to the else branch, which switches the call just as an
                            // "Offline" answer does.
                            String httpResponseCode = "600";
                            if (response == null) {
                                Log.v("com.rallanix.nanu", "CALLACTIVITY checkUserStatus httpResponseCode IS NULL");
                            }
                            if (response != null) {
                                httpResponseCode = (String) response.get("ResponseCode");
                            }
                            try {
                                if (countDownTimer != null) {
                                    countDownTimer.cancel();
                                }
                            } catch (Exception err) {
                                err.printStackTrace();
                            }
                            // A 200 response switches the call only when "Status" is "Offline";
                            // any other status, or a missing key, leaves the call as it is.
                            if (httpResponseCode.equals("200")) {
                                if (response.containsKey("Status")) {
                                    String userStatus = response.get("Status").toString();
                                    Log.v("com.rallanix.nanu", "CALLACTIVITY userStatus:" + userStatus);
                                    if (userStatus.equals("Offline")) {
                                        if (!mIsCallAnswered) {
                                            if (!mIsCallEnded) {
                                                if (!isNanuCallRedirect) {
                                                    // Only plain "NANU" calls that are unanswered, not
                                                    // ended and not redirected switch. They play a 20 s
                                                    // beep, clamp the credits and open the credits
                                                    // dialog.
                                                    if (mNanuCallType.equals("NANU")) {
                                                        try {
                                                            releaseToneGenerator();
                                                            mToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
                                                            mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 20000);
                                                        } catch (RuntimeException err) {
                                                            err.printStackTrace();
                                                        } catch (Exception err) {
                                                            err.printStackTrace();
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
                                                        String diaglogMessage = "";
                                                        if (creditPerCountry.equals("0")) {
                                                            diaglogMessage = getString(R.string.call_nanuconnectattempt_offline_notenough);
                                                            try {
                                                                if (countDownTimer != null) {
                                                                    countDownTimer.cancel();
                                                                }
                                                            } catch (Exception err) {
                                                                err.printStackTrace();
                                                            }
                                                        } else {
                                                            diaglogMessage = getString(R.string.call_nanuconnectattempt_offline);
                                                        }
                                                        // Type "2" hides the invite button. Clearing
                                                        // isCallActivityDestroyed makes the coming
                                                        // disconnect skip the ended screen and the rating,
                                                        // and CreditTimer may later connect the call.
                                                        setCreditsDialog(formattedNumber, userCredit, creditPerCountry, diaglogMessage, "2");
                                                        isCallActivityDestroyed = false;
                                                        try {
                                                            // Ends the first leg after the credits dialog is up,
                                                            // so the dialog stays in front as the call drops.
                                                            NanuService.hangupCall(CallActivity.this);
                                                        } catch (Exception err) {
                                                            err.printStackTrace();
                                                        }

                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Same switch as the "Offline" case, reached when the status
                                // request fails or returns a code other than 200.
                                if (!mIsCallAnswered) {
                                    if (!mIsCallEnded) {
                                        if (!isNanuCallRedirect) {
                                            if (mNanuCallType.equals("NANU")) {
                                                try {
                                                    releaseToneGenerator();
                                                    mToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
                                                    mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 20000);
                                                } catch (RuntimeException err) {
                                                    err.printStackTrace();
                                                } catch (Exception err) {
                                                    err.printStackTrace();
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
                                                String diaglogMessage = "";
                                                if (creditPerCountry.equals("0")) {
                                                    diaglogMessage = getString(R.string.call_nanuconnectattempt_offline_notenough);
                                                    try {
                                                        if (countDownTimer != null) {
                                                            countDownTimer.cancel();
                                                        }
                                                    } catch (Exception err) {
                                                        err.printStackTrace();
                                                    }
                                                } else {
                                                    diaglogMessage = getString(R.string.call_nanuconnectattempt_offline);
                                                }
                                                setCreditsDialog(formattedNumber, userCredit, creditPerCountry, diaglogMessage, "2");
                                                isCallActivityDestroyed = false;
                                                try {
                                                    NanuService.hangupCall(CallActivity.this);
                                                } catch (Exception err) {
                                                    err.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }, mCallPhoneNumber);
                    // Refreshes the call notification right after the status request is sent, so
                    // it stays in place while the request runs.
                    createCallNotification();
                }
            }
        }

        @Override
        public void onFinish() {

        }
    }
}
