/*
 * Wraps one private SharedPreferences file behind typed getters and setters, and gathers the key
 * names, default values, server settings and numeric codes used across the app. Every instance
 * shares one static preferences object and one static editor, so put calls only stage values in
 * that editor. Nothing reaches storage until commit or apply runs on any instance, or until
 * another instance is built, since the constructor commits. Getters read straight from the shared
 * preferences and return the caller's default when no instance has yet been built with a context.
 * The secure pair encrypts with a password-based cipher salted with the device's ANDROID_ID and
 * stores the result as Base64 text.
 */
package com.rallanix.nanu.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * SharedPreferences is used to store data so the data survive the Activity
 * lifecycle.
 */
public class SettingsManager {
    /** Tag reference for this class, for debugging purposes. **/
    public static final String TAG = "com.rallanix.nanu";

    /**
     * Settings preferences file name
     */
    private static final String PREFERENCES_NAME = "NanuPref4";

    /**
     * Each key constant is the exact string stored in the preferences file, so changing a value
     * orphans whatever was already saved under the old string.
     */
    public static final String SIP_SERVER_ADDRESS = "SipServer";
    public static final String API_SERVER_ADDRESS = "ApiServer";
    public static final String SIP_SERVER_PORT = "SipServerPort";

    public static final String LOCALE = "locale";
    public static final String USER_PROF_NAME = "userProfName";
    public static final String USER_PROF_PIC = "userProfPic";
    public static final String USER_PREF_ROAMING = "userPrefRoaming";

    public static final String REG_PHONE_NUMBER = "prefRegPhoneNumber";
    /**
     * Unlike the names around it, this is a value rather than a preference key; APP_VERSION below
     * is the key.
     */
    public static final String VERSION = "2.1.6";
    public static final String APP_VERSION = "prefAppVersion";

    public static final String IS_FIRST_INSTALL = "prefIsFirstInstall";
    public static final String IS_REGISTERING = "prefIsRegistering";
    public static final String IS_SERVICE_RELOADED = "prefIsServiceReloaded";
    public static final String IS_MAINACTIVITY_PAUSED = "prefIsMainActivityPaused";
    public static final String CURRENT_ACTIVITY = "prefCurrentActivity";
    public static final String IS_ACTIVATED = "prefActivated";
    public static final String DEVICE_TOKEN = "prefDeviceToken";
    public static final String UNIQUE_ID = "prefUniqueID";
    public static final String PHONE_NUMBER = "prefPhoneNumber";

    public static final String COUNTRY_ISO = "prefCountryISO";
    public static final String COUNTRY = "prefCountry";
    public static final String COUNTRY_CODE = "prefCountryCode";

    public static final String RESEND_TIME = "prefResendTime";
    public static final String MISSED_CALLS = "prefMissedCalls";
    public static final String CREDITS = "prefCredits";
    public static final String PASSWORD = "prefPassword";

    public static final String MESSAGE_COUNT = "prefMessageCount";
    public static final String MESSAGE_LASTTIMESTAMP = "prefLastTimeStamp";
    public static final String MESSAGE_LASTMESSAGE = "prefLastMessage";
    public static final String SMS_PIN = "prefSmsPin";

    // these are the corresponding keys that can be used to query the
    // preferences.
    public static final String MESSAGE_CURRENTSENDERNUMBER = "prefCurrentSenderNumber";
    public static final String MESSAGE_CURRENTSENDERID = "prefCurrentSenderId";
    public static final String MESSAGE_ISSAMESENDER = "prefIsSameSender";
    public static final String USER_AGE_GROUP = "prefUserAgeGroup";
    public static final String USER_EDUCATION = "prefUserEducation";
    public static final String USER_EMPLOYMENT = "prefUserEmployment";
    public static final String USER_GENDER = "prefUserGender";
    public static final String USER_BDAY = "prefUserBday";
    public static final String USER_LOCATIONS = "prefUserLocations";

    public static final String MQTT_SERVER_FINAL = "prefMqttServerFinal";
    public static final String MQTTCONNECTION_SUCCESS = "prefMqttConnectionSuccess";
    public static final String SEND_NETWORKCHANGE_INFO = "prefSendNetworkChangeInfo";
    public static final String IS_CALLACTIVITY_RUNNING = "prefIsCallActivityRunning";
    public static final String IS_CALLACTIVITY_PROCESSING = "prefIsCallActivityProcessing";
    public static final String SIP_CALLSTATE = "prefSipCallState";
    public static final String IS_CALL_ANSWERED = "prefIsCallAnswered";
    public static final String IS_CALL_RECONNECTED = "prefIsCallReconnected";
    public static final String IS_CALL_OUTGOING = "prefIsCallOutgoing";
    public static final String LAST_TIMESTAMP_MQTTREGISTERED = "prefLastTimestampRegistered";
    public static final String LAST_TIMESTAMP_SIPREGISTERED = "prefLastTimestampRegistered";

    public static final String IS_DIALPAD_DIALOG_LAUNCHED = "prefIsDialpadDialogLaunched";
    public static final String IS_CALLACTIVTY_REDIRECTED = "prefIfCallActivityRedirected";

    public static final String IS_INSTALLATION_TRACKINSTALL_SENT = "prefIsInstallationTrackInstallSent";
    public static final String IS_INSTALLATION_TRACKEVENT_SENT = "prefIsInstallationTrackEventSent";

    public static final String DEVICE_WIDTH = "prefDeviceWidth";
    public static final String DEVICE_HEIGHT = "prefDeviceHeight";

    public static final String NANU_CONTACT_GROUP = "contactGroup";
    public static final String NANU_CONTACT_CHECK = "contactCheck";
    public static final String LAST_DIALLED_NUMBER = "prefLastDialledNumber";
    public static final String GROUP_DELETE_ID = "prefGroupDeleteId";

    public static final String CALL_DUMP = "prefCallDump";
    public static final String NETWORK_TYPE = "prefNetworkType";

    public static final String REDIRECT_PHONE_CONTACTS = "prefRedirectPhoneContacts";

    public static final String IS_GEOALARM_STARTED = "prefIsGeoAlarmStarted";

    public static final String CURRENT_ACCOUNT = "prefCurrentAccount";
    public static final String ERROR_ACCESSCODE = "prefErrorAccessCode";
    public static final String MESSAGEACTIVITY_CURRENTUSER = "prefMsgActCurrentUser";
    public static final String GROUPMESSAGEACTIVITY_CURRENTGROUP = "prefGrpMsgActCurrentGroup";
    public static final String SIP_SERVERS = "prefSipServers";

    public static final String CLICK_ID = "clickId";

    public static final String SETUP_IS_COMPLETE = "prefSetupIsComplete";
    public static final String SETUP_IS_LOW_MEMORY = "prefSetupIsLowMemory";
    public static final String SETUP_IS_CONTACTS_LOADED = "prefSetupIsContactsLoaded";
    public static final String SETUP_IS_NANUCONTACTS_LOADED = "prefSetupIsNanuContactsLoaded";
    public static final String SETUP_IS_GOOGLEPLAY_PRESENT = "prefSetupIsGooglePlayPresent";
    public static final String SETUP_IS_DEVICETOKEN_PRESENT = "prefSetupIsDeviceTokenPresent";
    public static final String SETUP_IS_DEVICETOKEN_REGISTERED = "prefSetupIsDeviceTokenRegistered";
    public static final String SETUP_IS_UNIQUEID_REGISTERED = "prefSetupIsUniqueRegistered";
    public static final String SETUP_IS_NEWUSERPROFILE_SUBMITTED = "prefSetupIsNewUserProfileSubmitted";
    public static final String SETUP_IS_NEWUSERPROFILEV2_SUBMITTED = "prefSetupIsNewUserProfileV2Submitted";
    public static final String SETUP_IS_CREDITS_UPDATED = "prefSetupIsCreditsUpdated";
    public static final String SETUP_IS_BRANCH_REGISTERED = "prefSetupIsBranchRegistered";
    public static final String SETUP_IS_BRANCH_SUBMITTED = "prefSetupIsBranchSubmitted";
    public static final String SETUP_PHONE_MEMORY = "prefSetupPhoneMemory";



    public static final String BRANCH_SHARE_URL = "prefBranchShareUrl";
    public static final String BRANCH_SHARE_URL_TWITTER = "prefBranchShareUrlTwitter";
    public static final String BRANCH_SHARE_URL_FACEBOOK = "prefBranchShareUrlFacebook";
    public static final String BRANCH_SHARE_URL_FACEBOOKMESSENGER = "prefBranchShareUrlFacebookMessenger";
    public static final String BRANCH_SHARE_URL_HANGOUT = "prefBranchShareUrlHangout";
    public static final String BRANCH_SHARE_URL_EMAIL = "prefBranchShareUrlEmail";
    public static final String BRANCH_SHARE_URL_WHATSAPP = "prefBranchShareUrlWhatsapp";
    public static final String BRANCH_SHARE_URL_VIBER = "prefBranchShareUrlViber";
    public static final String BRANCH_SHARE_URL_WECHAT = "prefBranchShareUrlWechat";
    public static final String BRANCH_SHARE_URL_LINE = "prefBranchShareUrlLine";
    public static final String BRANCH_SHARE_URL_KAKAOTALK = "prefBranchShareUrlKakaoTalk";
    public static final String BRANCH_SHARE_URL_SMS = "prefBranchShareUrlSms";
    public static final String BRANCH_SHARE_URL_SKYPE = "prefBranchShareUrlSkype";
    public static final String BRANCH_SHARE_URL_IM = "prefBranchShareUrlIM";




    public static final String DEVICE_ID = "deviceId";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String ALLOW_GCM_REGISTRATION = "prefAllowGcmRegistration";

    /**
     * These values are paired by name with COUNTRY_ISO, COUNTRY, COUNTRY_CODE and the keys after
     * them, but no getter here reads them itself, so they take effect only when passed in as a
     * defaultValue.
     */
    public static final String COUNTRY_ISO_DEFAULT_VALUE = "SG";
    public static final String COUNTRY_DEFAULT_VALUE = "Singapore";
    public static final String COUNTRY_CODE_DEFAULT_VALUE = "65";
    public static final String PHONENUMBER_DEFAULT_VALUE = "6500000000";
    public static final String CREDITS_DEFAULT_VALUE = "15";
    public static final String PASSWORD_DEFAULT_VALUE = "000000";
    public static final String LOCALE_DEFAULT_VALUE = "en";
    public static final String USER_PROF_PIC_DEF = "noValue";
    /**
     * The port is kept as a String like the other values, so it can go through putString; a caller
     * needing a number has to parse it.
     */
    public static final String SIP_SERVER_PORT_VALUE = "443";
    public static final String PRODUCTION_NEW_SIP_SERVER_ADDRESS_VALUE = "203.0.113.10";
    public static final String STAGING_SIP_SERVER_ADDRESS_VALUE = "203.0.113.11";
    public static final String PRODUCTION_API_SERVER_ADDRESS_VALUE = "https://reg2.voiceapp.example";
    public static final String STAGING_API_SERVER_ADDRESS_VALUE = "http://10.0.0.43";

    public static final String MQTT_SERVER_ADDRESS_VALUE = "m.voiceapp.example";
    public static final String MQTT_SERVER_PORT_VALUE = "1883";
    public static final String MQTT_SSL_URI_PREFIX_VALUE = "ssl://";
    public static final String MQTT_SSL_SERVER_PORT_VALUE = "443";
    public static final int MQTT_TIMEOUT_VALUE = 60000;

    public static final String GET_ADS_URL_SERVER_ADDRESS_VALUE = "http://acs.voiceapp.example/ACS/GetWeb.php?caller=";
    public static final String CLICK_ADS_URL_SERVER_ADDRESS_VALUE = "http://acs.voiceapp.example/ACS/ClickWeb.php?caller=";


    public static final String MQTT_URI_PREFIX_VALUE = "tcp://";
    /**
     * The two sentinels are negative and distinct from each other, so neither can be mistaken for
     * the other or for a non-negative result.
     */
    public static final int MQTT_TAG_DONT_EXIST = -1;
    public static final int MQTT_TAG_PARSE_FAIL = -2;
    public static final int MQTT_KEEPALIVE_VALUE = 290000;
    public static final int MQTT_QOS_LEVEL_VALUE = 1;

    /*
        *  INTENT KEYS
        */
    public static final String GCM_NOTIF_EVENT = "gcmNotificationEvent";
    /**
     * These are intent extra names rather than preference keys; nothing in this class passes them
     * to the getters or setters.
     */
    public static final String GCM_ACTIONS = "actions";
    public static final String GCM_MESSAGE = "msg";
    public static final String GCM_TITLE = "title";


    public static final String NANU_VOLUME_BOOST = "prefNanuVolumeBoostLevel";
    public static final String NONNANU_VOLUME_BOOST = "prefNonNanuVolumeBoostLevel";

    public static final String VOLUME_BOOST = "prefVolumeBoostLevel";
    public static final String IS_VOLUME_BOOST_ENABLED = "prefIsVolumeBoostEnabled";

    public static final String DEFAULT_PHONE_VOLUME_BOOST = "prefDefaultPhoneVolumeBoostLevel";

    public static final String WELCOMING_MESSAGE = "appWelcome";
    public static final String IS_SIP_REGISTERING = "prefIsSipRegistering";
    public static final String IS_FROM_DEACTIVATE_ACCOUNT = "prefIsFromDeactivateAccount";
    public static final String DNS_TRACKER = "prefDnsTracker";

    public static final String CURRENT_CALL_NUMBER = "prefCurrentCallNumber";
    public static final String CURRENT_CALL_RATE = "prefCurrentCallRate";
    public static final String CURRENT_BRAROLOR = "prefCurrentBrarolor";
    public static final String CURRENT_RINGMODE = "prefCurrentRingMode";
    public static final String IS_RESEND_BUTTON_DISABLED = "prefIsResendButtonDisabled";

    public static final String INSTALL_SOURCE = "installSource";
    public static final String CONNECTION_LOST_COUNT = "prefConnectionLostCount";


    public static final int NANU_NOTIF_ID = -100;
    /**
     * These are SimpleDateFormat-style patterns. A moment at 2:05:09 in the afternoon has the time
     * part 14:05:09 under DATE_FORMAT, which uses a 24-hour clock with seconds. TIME_FORMAT gives
     * 02:05 PM for the same moment, using a 12-hour clock with a marker.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String TIME_FORMAT = "hh:mm a";

    public static final int GCM_NOTIFICATION_ID = 1;
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * The navigation indices run consecutively from 0 to 10, one per entry, so inserting an entry
     * means renumbering every later constant.
     */
    public static final int NAV_SETTINGS = 0;
    public static final int NAV_RECENTS = 1;
    public static final int NAV_CONTACTS = 2;
    public static final int NAV_MESSAGES = 3;
    public static final int NAV_TAPJOY = 4;
    public static final int NAV_SHARE = 5;
    public static final int NAV_FEEDBACK = 6;
    public static final int NAV_RATEUS = 7;
    public static final int NAV_DIAGNOSTICS = 8;
    public static final int NAV_LEGALSTUFF = 9;
    public static final int NAV_ABOUT = 10;

    public static final String PERMISSION_REQUEST_READ_PHONE_STATE = "permissionRequestReadPhoneState";
    public static final String PERMISSION_REQUEST_ACCESS_LOCATION = "permissionRequestAccessLocation";
    public static final String PERMISSION_REQUEST_RECORD_AUDIO = "permissionRequestRecordAudio";
    public static final String PERMISSION_REQUEST_ACCESS_CAMERA = "permissionRequestAccessCamera";
    public static final String PERMISSION_REQUEST_WRITE_CONTACTS = "permissionRequestReadContacts";
    public static final String PERMISSION_REQUEST_WRITE_STORAGE = "permissionRequestWriteStorage";
    public static final String PERMISSION_REQUEST_READ_SMS = "permissionRequestReadSMS";




    /**
     * Shared by every instance. The editor is created by the first constructor call with a
     * non-null context and kept while the preferences stay the same, so changes staged through
     * any instance are written by committing through any other.
     */
    private static SharedPreferences sPrefs;
    /**
     * The editor is null until the first constructor call with a context. Every put method, and
     * commit, apply and getEditor, checks it first and quietly does nothing, or returns false or
     * null, without it.
     */
    private static SharedPreferences.Editor sEditor;
    /**
     * These characters are the password for the PBE key in encrypt and decrypt. As a constant it
     * is identical on every install, so the ANDROID_ID salt is the only per-device input.
     */
    private static final char[] SEKRIT = "SEKRIT_PLACEHOLDER"
            .toCharArray();
    /**
     * Unlike the preferences, the context is per instance. Only encrypt and decrypt use it, to
     * reach the content resolver for ANDROID_ID, and it stays null on an instance built with a
     * null context.
     */
    private Context mContext;
    /**
     * This charset name is used for every byte and String conversion in encrypt and decrypt; both
     * sides must use the same one for a round trip to give back the original text.
     */
    private static final String UTF8 = "utf-8";

    /**
     * A null context leaves all static state untouched, so the new instance still reads and writes
     * through whatever an earlier instance set up.
     */
    public SettingsManager(Context context) {
        if (context != null) {
            try {
                SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME,
                        Context.MODE_PRIVATE);
                // The existing editor is reused when the same preferences object comes back, so
                // values staged through other instances are kept. A different object gets a fresh
                // editor, and anything staged on the old one is no longer reachable through this
                // class.
                sEditor = sEditor != null && prefs == sPrefs ? sEditor : prefs.edit();
                sPrefs = prefs;
                mContext = context;
            } catch (Exception err) {
                err.printStackTrace();
            } finally {
                // This runs on every construction with a context, so creating an instance writes
                // out all changes staged so far through the shared editor.
                sEditor.commit();
            }
        }
    }

    /**
     * The value is only staged in the shared editor and is not persisted until commit or apply.
     * The call is silently ignored before any instance has had a context.
     */
    public void putString(String key, String value) {
        if (sPrefs != null && sEditor != null) {
            sEditor.putString(key, value);
        }
    }

    public void putStringSet(String key, Set<String> value) {
        if (sPrefs != null && sEditor != null) {
            sEditor.putStringSet(key, value);
        }
    }

    public void putInt(String key, int value) {
        if (sPrefs != null && sEditor != null) {
            sEditor.putInt(key, value);
        }
    }

    public void putBoolean(String key, boolean value) {
        if (sPrefs != null && sEditor != null) {
            sEditor.putBoolean(key, value);
        }
    }

    /**
     * The boxed Float is unboxed when handed to the editor, so a null value throws
     * NullPointerException here.
     */
    public void putFloat(String key, Float value) {
        if (sPrefs != null && sEditor != null) {
            sEditor.putFloat(key, value);
        }
    }

    /**
     * As with putFloat, the boxed Long is unboxed, so the value must not be null.
     */
    public void putLong(String key, Long value) {
        if (sPrefs != null && sEditor != null) {
            sEditor.putLong(key, value);
        }
    }

    /**
     * The default is returned both when no preferences are loaded and when the read throws, for
     * example the ClassCastException SharedPreferences raises when the key holds a non-String. The
     * error is printed rather than passed on.
     */
    public String getString(String key, String defaultValue) {
        String value = defaultValue;
        if (sPrefs != null) {
            try {
                value = sPrefs.getString(key, defaultValue);
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
        return value;
    }

    /**
     * The fallback rules match getString: a missing key, a stored value of another type or no
     * loaded preferences all yield defaultValue.
     */
    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        Set<String> value = defaultValue;
        if (sPrefs != null) {
            try {
                value = sPrefs.getStringSet(key, defaultValue);
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
        return value;
    }

    public int getInt(String key, int defaultValue) {
        int value = defaultValue;
        if (sPrefs != null) {
            try {
                value = sPrefs.getInt(key, defaultValue);
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
        return value;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        boolean value = defaultValue;
        if (sPrefs != null) {
            try {
                value = sPrefs.getBoolean(key, defaultValue);
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Unlike the other getters this one has no try block, so a key holding a non-float value lets
     * the ClassCastException reach the caller.
     */
    public float getFloat(String key, float defaultValue) {
        float value = defaultValue;
        if (sPrefs != null) {
            value = sPrefs.getFloat(key, defaultValue);
        }

        return value;
    }

    public long getLong(String key, long defaultValue) {
        long value = defaultValue;
        if (sPrefs != null) {
            try {
                value = sPrefs.getLong(key, defaultValue);
            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        return value;
    }

    /**
     * Puts an encrypted value into the SharedPreferences.
     *
     * @param key   The key name.
     * @param value The value.
     */
    public void putSecureString(String key, String value) {
        // encrypt returns null on failure, and SharedPreferences.Editor treats putString with null
        // as removing the key. A failed encryption therefore deletes any earlier value once
        // changes are committed.
        if (sPrefs != null && sEditor != null) {
            String encryptedValue = encrypt(value);
            sEditor.putString(key, encryptedValue);
        }
    }

    /**
     * Retrieves an encrypted value from the SharedPreferences.
     *
     * @param key          The name of the preference to retrieve.
     * @param defaultValue Value to return if this preference does not exist.
     */
    public String getSecureString(String key, String defaultValue) {
        String value = defaultValue;
        if (sPrefs != null) {
            // The default is fetched as if it were ciphertext and goes through decrypt too. If
            // decrypting it fails, decrypt hands it back unchanged, which yields the plain
            // default.
            String encryptedValue = sPrefs.getString(key, defaultValue);
            // On any decryption failure, such as a value written on a device with a different
            // ANDROID_ID, the stored Base64 text itself is returned rather than null.
            value = decrypt(encryptedValue);
        }
        return value;
    }

    /**
     * Writes the pending changes synchronously.
     *
     * @return true if the changes were written, false otherwise.
     */
    public boolean commit() {
        // The write happens synchronously on the calling thread and reports success; with no
        // editor yet, this returns false without writing.
        boolean result = false;
        if (sEditor != null) {
            result = sEditor.commit();
        }
        return result;
    }

    /**
     * The write is queued in the background and the call returns at once with no success flag; use
     * commit when the result matters.
     */
    public void apply() {
        if (sEditor != null) {
            sEditor.apply();
        }
    }

    /**
     * The shared editor is handed out, so edits made on it directly are also persisted by this
     * class's commit and apply. It is null before any instance has had a context.
     */
    public SharedPreferences.Editor getEditor() {
        SharedPreferences.Editor editor = null;
        if (sEditor != null) {
            editor = sEditor;
        }

        return editor;
    }

    private String encrypt(String value) {
        try {
            // A null value is turned into zero bytes, so it is encrypted and stored rather than
            // skipped.
            byte[] in = value != null ? value.getBytes(UTF8) : new byte[0];
            SecretKeyFactory keyFactory = SecretKeyFactory
                    .getInstance("PBEWithMD5AndDES");
            // The key comes from SEKRIT alone, while the salt and iteration count are supplied at
            // cipher init, so encrypt and decrypt must pass identical parameters.
            SecretKey key = keyFactory.generateSecret(new PBEKeySpec(
                    SEKRIT));
            // The salt is derived from the device's ANDROID_ID
            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
            // The 20 iterations and the ANDROID_ID salt must match on both sides, so a value
            // encrypted here decrypts only where the same ANDROID_ID and count are used.
            pbeCipher.init(
                    Cipher.ENCRYPT_MODE,
                    key,
                    new PBEParameterSpec(
                            Settings.Secure.getString(mContext.getContentResolver(),
                                    Settings.Secure.ANDROID_ID).getBytes(UTF8),
                            20));
            // NO_WRAP keeps the Base64 output on one line with no newline characters, and
            // decrypt's DEFAULT decoding still accepts that form.
            value = new String(Base64.encode(pbeCipher.doFinal(in),
                    Base64.NO_WRAP), UTF8);
        } catch (Exception err) {
            err.printStackTrace();
            // Any failing step, including a null context or an unavailable algorithm, makes the
            // result null.
            value = null;
        }
        return value;
    }

    private String decrypt(String value) {
        try {
            // The input is expected to be the Base64 text written by encrypt; malformed Base64
            // throws IllegalArgumentException, which the catch below absorbs.
            byte[] in = value != null ? Base64.decode(value,
                    Base64.DEFAULT) : new byte[0];
            SecretKeyFactory keyFactory = SecretKeyFactory
                    .getInstance("PBEWithMD5AndDES");
            SecretKey key = keyFactory.generateSecret(new PBEKeySpec(
                    SEKRIT));

            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
            // Initialize the same cipher for decryption
            pbeCipher.init(
                    Cipher.DECRYPT_MODE,
                    key,
                    new PBEParameterSpec(
                            Settings.Secure.getString(mContext.getContentResolver(),
                                    Settings.Secure.ANDROID_ID).getBytes(UTF8),
                            20));
            // The value is replaced by the plaintext only after the Base64 decode, the decryption
            // and the UTF-8 conversion have all succeeded.
            value = new String(pbeCipher.doFinal(in), UTF8);
        } catch (Exception err) {
            // Unlike encrypt, a failure here leaves value as the input, so the caller gets the
            // undecrypted text back instead of null.
            err.printStackTrace();
        }
        return value;
    }

}
