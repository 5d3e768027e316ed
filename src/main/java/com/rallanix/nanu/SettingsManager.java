/*
 * Keeps the app's settings as an in-memory table of strings, each value encrypted with a
 * password-based cipher salted by the device's ANDROID_ID and stored as Base64, and saves that
 * table as a serialized file in the app's files directory. setMainContext must run first: it
 * stores the context, loads the file, fetches the audio service and seeds default values. Every
 * typed get and put goes through validateKey, which throws until a context is set. Each put marks
 * the table dirty, which posts a flush through CallHandler about three seconds later; the volume
 * helpers snapshot and restore audio stream levels through the same store.
 */
package com.rallanix.nanu;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class SettingsManager {
    
    private static final String PREFERENCES_NAME = "NanuPref3";
    /**
     * Charset name used by encrypt and decrypt when turning strings into bytes and back.
     */
    protected static final String UTF8 = "utf-8";

    // Server Address
    public static final String API_SERVER_ADDRESS = "ApiServer";
    public static final String PRODUCTION_API_SERVER_ADDRESS_VALUE = "https://reg2.voicecall.example";
    public static final String STAGING_API_SERVER_ADDRESS_VALUE = "http://10.0.0.43";

    // Sip Address
    public static final String SIP_SERVER_ADDRESS = "SipServer";
    public static final String PRODUCTION_SIP_SERVER_ADDRESS_VALUE = "203.0.113.10";
    public static final String STAGING_SIP_SERVER_ADDRESS_VALUE = "203.0.113.11";

    public static final String SIP_SERVER_PORT = "SipServerPort";
    /**
     * Kept as a string and written with putString, so callers read it back with getString rather
     * than getInt.
     */
    public static final String SIP_SERVER_PORT_VALUE = "9000";

    // For Testing/Demo
    public static final String PHONENUMBER_DEFAULT_VALUE = "6500000000";
    public static final String PASSWORD_DEFAULT_VALUE = "PASSWORD_PLACEHOLDER";
    public static final String CREDITS_DEFAULT_VALUE = "15";

    public static final String COUNTRY_CODE_DEFAULT_VALUE = "65";
    public static final String COUNTRY_ISO_DEFAULT_VALUE = "SG";
    public static final String COUNTRY_DEFAULT_VALUE = "Singapore";

    public static final int REGISTER_UNIQUEID_RETRIES = 10;
    public static final int REGISTER_DEVICETOKEN_RETRIES = 10;
    public static final String LOCALE_DEFAULT_VALUE = "en";

    // Ads
    public static final String CLICK_ADS_URL_SERVER_ADDRESS_VALUE =
            "http://acs.voicecall.example/ACS/ClickWeb.php?caller=";
    public static final String GET_ADS_URL_SERVER_ADDRESS_VALUE =
            "http://acs.voicecall.example/ACS/GetWeb.php?caller=";

    // Properties
    public static final String CLICK_ID = "clickId";
    public static final String INSTALL_SOURCE = "installSource";

    public static final String PHONE_NUMBER = "prefPhoneNumber";
    public static final String PASSWORD = "prefPassword";
    public static final String CREDITS = "prefCredits";

    public static final String COUNTRY_CODE = "prefCountryCode";
    public static final String COUNTRY_ISO = "prefCountryISO";
    public static final String COUNTRY = "prefCountry";

    public static final String IS_CALL_OFFHOOK = "prefIsCallOffhook";

    public static final String VOLUME_NOTIFICATION = "prefVolumeNotification";
    public static final String VOLUME_RINGTONE = "prefVolumeRingtone";
    public static final String VOLUME_SYSTEM = "prefVolumeSystem";
    public static final String VOLUME_MUSIC = "prefVolumeMusic";
    public static final String VOLUME_VOICE_CALL = "prefVolumeVCall";
    public static final String IS_VOLUME_REVERTED = "prefIsVolumeReverted";

    public static final String IS_CONTACT_UPDATED = "prefIsContactUpdated";
    public static final String NANU_CONTACT_LIST = "prefNanuContactList";

    public static final String IS_HISTORY_FRAGMENT_LAUNCHED = "prefIsHistoryFragmentLaunched";

    public static final String IS_CONTACT_CACHED = "prefIsContactsCached";
    public static final String CONTACT_LIST = "prefContactList";
    public static final String LAST_UPDATE_TIME = "lastUpdateTime";
    public static final String IS_GEO_ALARM_STARTED = "prefIsGeoAlarmStarted";

    public static final String APP_VERSION = "prefAppVersion";
    public static final String IS_PROCESS_GCM_SUCCESS = "prefIsProcessGCMSuccess";
    public static final String LOCALE = "locale";
    public static final String PUSH_TITLE = "prefPushTitle";
    public static final String PUSH_MESSAGE = "prefPushMessage";
    public static final String MISSED_CALLS = "prefMissedCalls";

    public static final String DEVICE_TOKEN = "prefDeviceToken";
    public static final String ADVERTISING_ID = "prefAdvertisingID";
    public static final String REGISTRATION_ID = "registration_id";
    public static final String DEVICE_ID = "deviceId";
    public static final String PEER_CALLER = "peerCaller";
    public static final String UNIQUE_ID = "prefUniqueID";

    public static final String CURRENT_COUNTRY_CODE = "prefCurrentCountryCode";
    public static final String CURRENT_COUNTRY_ISO = "prefCurrentCountryISO";
    public static final String CURRENT_COUNTRY = "prefCurrentCountry";

    public static final String ISDEVTOKENUPDATED_VERSIONUPDATE = "prefIsDevTokenUpdated_VersionUpdate";

    public static final String IS_AD_WALL_DISPLAYED = "prefIsAdWallDisplayed";

    public static final String NANU_VOLUME_BOOST = "prefNanuVolumeBoostLevel";
    public static final String NONNANU_VOLUME_BOOST = "prefNonNanuVolumeBoostLevel";
    public static final String VOLUME_BOOST = "prefVolumeBoostLevel";
    public static final String IS_VOLUME_BOOST_ENABLED = "prefIsVolumeBoostEnabled";

    public static final String DEFAULT_PHONE_VOLUME_BOOST = "prefDefaultPhoneVolumeBoostLevel";
    public static final String IS_PHONE_VOLUME_SILENT = "prefIsPhoneVolumeSilent";
    public static final String IS_PHONE_VOLUME_VIBRATE = "prefIsPhoneVolumeVibrate";

    public static AudioManager audioManager = null;
    public static MediaRecorder mediaRecorder = null;

    /**
     * Table of encrypted, Base64-encoded values keyed by the property names; null until
     * loadSettings or restoreSettings fills it, and replaced as a whole each time a file is read.
     */
    private static Hashtable<String, String> values = null;
    /**
     * Written by setIsDirty and cleared after a successful flush or backup; nothing in this class
     * branches on it.
     */
    private static Boolean isDirty = false;
    /**
     * Built by the private constructor with Handler's no-argument constructor, so the thread that
     * first calls getInstance must have a Looper, and flushes run on that thread.
     */
    private static CallHandler callHandler = null;

    /**
     * Known keys: in debug builds validateKey rejects any other key, and both clean and the debug
     * dump in setMainContext walk this list.
     */
    private static ArrayList<String> properties = new ArrayList<String>(Arrays.asList(
            SIP_SERVER_ADDRESS,
            API_SERVER_ADDRESS,
            INSTALL_SOURCE,
            CLICK_ID,
            PHONE_NUMBER,
            PASSWORD,
            CREDITS,
            COUNTRY_CODE,
            COUNTRY_ISO,
            COUNTRY,
            IS_CALL_OFFHOOK,
            VOLUME_NOTIFICATION,
            VOLUME_RINGTONE,
            VOLUME_SYSTEM,
            VOLUME_MUSIC,
            VOLUME_VOICE_CALL,
            IS_VOLUME_REVERTED,
            IS_CONTACT_UPDATED,
            NANU_CONTACT_LIST,
            IS_HISTORY_FRAGMENT_LAUNCHED,
            IS_CONTACT_CACHED,
            CONTACT_LIST,
            LAST_UPDATE_TIME,
            IS_GEO_ALARM_STARTED,
            APP_VERSION,
            IS_PROCESS_GCM_SUCCESS,
            LOCALE,
            PUSH_TITLE,
            PUSH_MESSAGE,
            MISSED_CALLS,
            DEVICE_TOKEN,
            ADVERTISING_ID,
            REGISTRATION_ID,
            DEVICE_ID,
            PEER_CALLER,
            UNIQUE_ID,
            SIP_SERVER_PORT,
            CURRENT_COUNTRY_CODE,
            CURRENT_COUNTRY_ISO,
            CURRENT_COUNTRY,
            ISDEVTOKENUPDATED_VERSIONUPDATE,
            IS_AD_WALL_DISPLAYED,
            NANU_VOLUME_BOOST,
            NONNANU_VOLUME_BOOST,
            VOLUME_BOOST,
            IS_VOLUME_BOOST_ENABLED,
            DEFAULT_PHONE_VOLUME_BOOST,
            IS_PHONE_VOLUME_SILENT,
            IS_PHONE_VOLUME_VIBRATE
    ));
    /**
     * Last volume snapshot per audio stream, filled by backupVolumeSettings and by
     * restoreVolumeSettings.
     */
    public static int prefVolumeNotification;
    public static int prefVolumeRingtone;
    public static int prefVolumeSystem;
    public static int prefVolumeMusic;
    public static int prefVolumeVCall;
    /**
     * Passphrase for the PBE key used by encrypt and decrypt; changing it leaves existing stored
     * values undecryptable, and getSafeString then returns their raw stored text.
     */
    private static char[] SEKRIT = "SECRET_KEY_PLACEHOLDER".toCharArray();

    /**
     * Source of the files directory for every file operation and of the content resolver that
     * supplies the cipher salt.
     */
    public Context mainContext = null;

    private SettingsManager() {

        callHandler = new CallHandler(this);
    }

    public static SettingsManager getInstance() {

        // Holder is initialized on first access, and the JVM's class initialization makes that
        // one-time construction thread-safe.
        return Holder.INSTANCE;
    }

    /**
     * On first run the file is missing, so the exception is printed, values stays as it was and
     * the null check below falls back to an empty table.
     */
    protected Hashtable<String,String> loadSettings() {

        try {
            String filename = mainContext.getFilesDir() + "/settings.dat";
            FileInputStream fileIn = new FileInputStream(filename);
            ObjectInputStream in = new ObjectInputStream(fileIn);

            // The cast is unchecked; a file holding some other object type fails with
            // ClassCastException, which the catch below handles.
            values = (Hashtable<String,String>) in.readObject();
            in.close();
        }catch(Exception i) {
            System.out.println(i);
        }

        if (values == null) {

            values = new Hashtable<String, String>();
        }

        return values;
    }

    /**
     * Overwrites settings.dat with the whole table; the dirty flag is cleared only if the write
     * finishes without an exception.
     */
    protected void flushSettings() {

        try
        {
            String filename = mainContext.getFilesDir() + "/settings.dat";
            FileOutputStream fileOut = new FileOutputStream(filename);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(values);
            out.close();

            setIsDirty(false);
        }catch(Exception i) {
            System.out.println(i);
        }
    }

    /**
     * True posts scheduleFlushSettings to run 3000 ms later; false only records the flag.
     */
    public void setIsDirty(Boolean value) {

        isDirty = value;

        if (value) {

            // Flush after a short delay
            if (callHandler != null) {

                callHandler.removeCallbacksAndMessages(scheduleFlushSettings);
            }

            callHandler.postDelayed(scheduleFlushSettings, 3000);
        }
    }

    /**
     * Instead of flushing directly, it sends message 0, so the flush runs in
     * CallHandler.handleMessage on the handler's thread.
     */
    final Runnable scheduleFlushSettings = new Runnable()
    {

        public void run() {

            if (callHandler != null) {

                callHandler.sendEmptyMessage(0);
            }
        }
    };

    /**
     * Writes the current table to settings.backup, a second file that only restoreSettings reads.
     */
    public void backupSettings() {

        try
        {
            String filename = mainContext.getFilesDir() + "/settings.backup";
            FileOutputStream fileOut = new FileOutputStream(filename);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(values);
            out.close();

            setIsDirty(false);
        }catch(Exception i) {
            System.out.println(i);
        }
    }

    /**
     * Replaces the in-memory table with the backup's contents; if the backup can't be read, the
     * current table is kept and rewritten unchanged.
     */
    public void restoreSettings() {

        try {
            String filename = mainContext.getFilesDir() + "/settings.backup";
            FileInputStream fileIn = new FileInputStream(filename);
            ObjectInputStream in = new ObjectInputStream(fileIn);

            values = (Hashtable<String,String>) in.readObject();
            in.close();
        }catch(Exception i) {
            System.out.println(i);
        }

        if (values == null) {

            values = new Hashtable<String, String>();
        }

        // Flushes at once so settings.dat matches the restored table without waiting for a
        // scheduled flush.
        flushSettings();
    }

    /**
     * A null context is ignored. The context is stored before anything else because loadSettings
     * and every get and put need it, and the file is read only while the table is still null, so
     * later calls keep the in-memory values.
     */
    public void setMainContext(Context context) {

        if (context != null) {

            mainContext = context;

            if (values == null) {

                values = loadSettings();
            }

            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            try {

                // The new recorder is built before the old one is released; if the constructor
                // throws, mediaRecorder keeps the old instance and it is not released.
                MediaRecorder previousRecorder = mediaRecorder;
                mediaRecorder =  new MediaRecorder();
                if (previousRecorder != null) {
                    previousRecorder.release();
                }
            } catch (RuntimeException err) {

                err.printStackTrace();
            } catch (Exception err) {

                err.printStackTrace();
            }

            // Must come after the table is loaded, because it decides whether to seed defaults by
            // reading SIP_SERVER_ADDRESS from it.
            initWithDefaultSettings();

            if (Utils.isDebugBuild(context)) {

                for (String key: properties) {

                    // Debug-only dump: the password is masked, and a missing key is shown as EMPTY
                    // through the default value.
                    String shown = PASSWORD.equals(key) ? "***" : SettingsManager.getString(key, "EMPTY");
                    android.util.Log.v("NANU SettingsManager", key + ": " + shown);
                }
            }
        }
    }

    /**
     * Order matters: the context check comes first because the debug-build check needs the
     * context. Release builds accept keys that are not in properties, and any key must be 1 to 256
     * characters long.
     */
    private static void validateKey(String key) throws InvalidParameterException {

        if (getInstance().mainContext == null) {
            throw new InvalidParameterException("Context is not set for key <" + key + ">!");
        }

        if (Utils.isDebugBuild(getInstance().mainContext) && !properties.contains(key)) {
            throw new InvalidParameterException("Key <" + key + "> not found in settings list!");
        }

        if (key.length() == 0) {
            throw new InvalidParameterException("Key <" + key + "> is too short!");
        }

        if (key.length() > 256) {
            throw new InvalidParameterException("Key <" + key + "> is too long!");
        }
    }

    /**
     * Takes an already-encrypted value. The comparison is by reference, so fresh cipher text from
     * encrypt counts as a change even when its content is equal. Because encrypt turns null into
     * the cipher text of an empty string, the remove branch runs only when encrypt fails on a null
     * input and hands the null back.
     */
    private static void putSafeString(String key, String value) throws InvalidParameterException {

        String oldValue = getInstance().values.get(key);

        if (oldValue != value) {

            if (value != null) {

                getInstance().values.put(key, value);
            } else {

                getInstance().values.remove(key);
            }

            getInstance().setIsDirty(true);
        }
    }

    /**
     * Returns the decrypted plain text, or null when the key is absent; a value that fails to
     * decrypt comes back exactly as stored.
     */
    private static String getSafeString(String key) throws InvalidParameterException {

        String value = getInstance().values.get(key);

        if (value != null) {

            value = decrypt(value);
        }

        return value;
    }

    /**
     * Integer.toString unboxes value, so a null Integer throws NullPointerException before
     * anything is stored.
     */
    public static void putInt(String key, Integer value) throws InvalidParameterException {

        validateKey(key);
        String encryptedValue = encrypt(Integer.toString(value));
        putSafeString(key, encryptedValue);
    }

    public static void putBoolean(String key, boolean value) throws InvalidParameterException {

        validateKey(key);
        String encryptedValue = encrypt(Boolean.toString(value));
        putSafeString(key, encryptedValue);
    }

    public static void putFloat(String key, float value) throws InvalidParameterException {

        validateKey(key);
        String encryptedValue = encrypt(Float.toString(value));
        putSafeString(key, encryptedValue);
    }

    public static void putLong(String key, long value) throws InvalidParameterException {

        validateKey(key);
        String encryptedValue = encrypt(Long.toString(value));
        putSafeString(key, encryptedValue);
    }

    public static void putString(String key, String value) throws InvalidParameterException {

        validateKey(key);
        String encryptedValue = encrypt(value);
        putSafeString(key, encryptedValue);
    }

    /**
     * parseInt throws NumberFormatException if the stored text isn't an integer; for example,
     * after clean stores "" under VOLUME_MUSIC, getInt(VOLUME_MUSIC, 0) throws instead of
     * returning 0.
     */
    public static Integer getInt(String key, Integer defaultValue) throws InvalidParameterException {

        validateKey(key);
        String v = getSafeString(key);
        return v != null ? Integer.parseInt(v) : defaultValue;
    }

    /**
     * parseBoolean never throws: any text other than "true", ignoring case, gives false, including
     * the "" that clean stores.
     */
    public static boolean getBoolean(String key, boolean defaultValue) throws InvalidParameterException {

        validateKey(key);
        String v = getSafeString(key);
        return v != null ? Boolean.parseBoolean(v) : defaultValue;
    }

    /**
     * Like getInt, this throws NumberFormatException for stored text that isn't a float, such as
     * "".
     */
    public static float getFloat(String key, float defaultValue) throws InvalidParameterException {

        validateKey(key);
        String v = getSafeString(key);
        return v != null ? Float.parseFloat(v) : defaultValue;
    }

    /**
     * Throws NumberFormatException for stored text that isn't a long, such as "".
     */
    public static long getLong(String key, long defaultValue) throws InvalidParameterException {

        validateKey(key);
        String v = getSafeString(key);
        return v != null ? Long.parseLong(v) : defaultValue;
    }

    /**
     * Only a missing key yields defaultValue; a stored empty string comes back as "", which
     * initWithDefaultSettings relies on by checking length rather than null.
     */
    public static String getString(String key, String defaultValue) throws InvalidParameterException {

        validateKey(key);
        String v = getSafeString(key);
        return v != null ? v : defaultValue;
    }

    /**
     * The default "" makes a missing key and a key blanked by clean take the same path, so in both
     * cases the SIP address, port and country are seeded, and the phone number and password are
     * set to empty strings.
     */
    private void initWithDefaultSettings() {

        String sipServerFull = getString(SIP_SERVER_ADDRESS, "");

        // Fill in the defaults when no SIP server is stored yet
        if (mainContext != null && sipServerFull.length() == 0) {

            putString(SIP_SERVER_ADDRESS, PRODUCTION_SIP_SERVER_ADDRESS_VALUE);

            putString(SIP_SERVER_PORT, SIP_SERVER_PORT_VALUE);

            putString(PHONE_NUMBER, "");
            putString(PASSWORD, "");
            putString(COUNTRY_CODE, COUNTRY_CODE_DEFAULT_VALUE);
            putString(COUNTRY_ISO, COUNTRY_ISO_DEFAULT_VALUE);
            putString(COUNTRY, COUNTRY_DEFAULT_VALUE);
        }
    }

    /**
     * Debug builds only: fills in the demo account's phone number, password and country values.
     */
    private void resetToDefaultAccount() {

        if (mainContext != null && Utils.isDebugBuild(mainContext)) {

            putString(PHONE_NUMBER, PHONENUMBER_DEFAULT_VALUE);
            putString(PASSWORD, PASSWORD_DEFAULT_VALUE);
            putString(COUNTRY_CODE, COUNTRY_CODE_DEFAULT_VALUE);
            putString(COUNTRY_ISO, COUNTRY_ISO_DEFAULT_VALUE);
            putString(COUNTRY, COUNTRY_DEFAULT_VALUE);
        }
    }

    /**
     * Debug builds only. It stores an encrypted empty string under every listed key instead of
     * removing the key, then reseeds, since the SIP address is now empty.
     */
    public void clean() {

        if (mainContext != null && Utils.isDebugBuild(mainContext)) {

            for(String key: properties)
            {
                SettingsManager.putString(key, "");
            }

            initWithDefaultSettings();
        }
    }

    /**
     * Needs audioManager, which setMainContext sets. It records five stream levels in the fields
     * and the store, then sets IS_VOLUME_REVERTED to false so the next restoreVolumeSettings
     * applies them once.
     */
    public static void backupVolumeSettings() {

        prefVolumeRingtone = SettingsManager.audioManager.getStreamVolume(AudioManager.STREAM_RING);
        prefVolumeNotification = SettingsManager.audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        prefVolumeSystem = SettingsManager.audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        prefVolumeMusic = SettingsManager.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        prefVolumeVCall = SettingsManager.audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

        SettingsManager.putInt(VOLUME_NOTIFICATION, prefVolumeNotification);
        SettingsManager.putInt(VOLUME_RINGTONE, prefVolumeRingtone);
        SettingsManager.putInt(VOLUME_SYSTEM, prefVolumeSystem);
        SettingsManager.putInt(VOLUME_MUSIC, prefVolumeMusic);
        SettingsManager.putInt(VOLUME_VOICE_CALL, prefVolumeVCall);

        SettingsManager.putBoolean(IS_VOLUME_REVERTED, false);
    }

    /**
     * The fields are reloaded even when nothing is applied. IS_VOLUME_REVERTED defaults to true,
     * so with no earlier backup the device volumes are left alone.
     */
    public static void restoreVolumeSettings() {

        prefVolumeNotification = getInt(VOLUME_NOTIFICATION, 0);
        prefVolumeRingtone = getInt(VOLUME_RINGTONE, 0);
        prefVolumeSystem = getInt(VOLUME_SYSTEM, 0);
        prefVolumeMusic = getInt(VOLUME_MUSIC, 0);
        prefVolumeVCall = getInt(VOLUME_VOICE_CALL, 0);

        Boolean prefIsVolumeReverted = getBoolean(IS_VOLUME_REVERTED, true);
        if (!prefIsVolumeReverted) {

            // Flags of 0 change the levels without showing volume UI or playing a sound.
            SettingsManager.audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, prefVolumeNotification, 0);
            SettingsManager.audioManager.setStreamVolume(AudioManager.STREAM_RING, prefVolumeRingtone, 0);
            SettingsManager.audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, prefVolumeSystem, 0);
            SettingsManager.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prefVolumeMusic, 0);
            SettingsManager.audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, prefVolumeVCall, 0);

            SettingsManager.audioManager.setStreamMute(AudioManager.STREAM_RING, false);

            // Marks the snapshot as applied, so a repeated call reads the values but doesn't set
            // the volumes again.
            SettingsManager.putBoolean(IS_VOLUME_REVERTED, true);
        }
    }

    /**
     * The key is derived from SEKRIT with 20 iterations, and the salt is the bytes of ANDROID_ID,
     * so cipher text only decrypts on a device with the same ANDROID_ID. A null input encrypts
     * zero bytes. On any failure the input is returned unchanged, so plain text may end up in the
     * table.
     */
    protected static String encrypt(String value){

        try {

            byte[] bsValue = (value != null ? value.getBytes(SettingsManager.UTF8) : new byte[0]);

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey key = keyFactory.generateSecret(new PBEKeySpec(SEKRIT));
            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
            // The device's ANDROID_ID serves as the salt
            pbeCipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(
                    Settings.Secure.getString(SettingsManager.getInstance().mainContext.getContentResolver(),
                            Settings.Secure.ANDROID_ID).getBytes(SettingsManager.UTF8), 20));

            // NO_WRAP keeps the Base64 output on one line with no trailing newline.
            return new String(Base64.encode(pbeCipher.doFinal(bsValue), Base64.NO_WRAP), SettingsManager.UTF8);

        } catch (Exception err) {

            android.util.Log.v("com.rallanix.nanu", ">>>>>>>>> Setting encrypt error");
            err.printStackTrace();
        }

        return value;
    }

    /**
     * Mirrors encrypt, including the context needed for the salt. Base64.DEFAULT decoding accepts
     * encrypt's NO_WRAP output, and on any failure, including text that was stored unencrypted,
     * the input is returned unchanged.
     */
    protected static String decrypt(String value){

        try {

            byte[] bsValue = (value != null ? Base64.decode(value, Base64.DEFAULT) : new byte[0]);

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey key = keyFactory.generateSecret(new PBEKeySpec(SEKRIT));
            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
            pbeCipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(
                    Settings.Secure.getString(SettingsManager.getInstance().mainContext.getContentResolver(),
                            Settings.Secure.ANDROID_ID).getBytes(SettingsManager.UTF8), 20));

            return new String(pbeCipher.doFinal(bsValue), SettingsManager.UTF8);

        } catch (Exception err) {

            android.util.Log.v("com.rallanix.nanu", ">>>>>>>>> Setting decrypt error");
            err.printStackTrace();
        }

        return value;
    }

    /**
     * Holds the manager through a WeakReference; Holder keeps a strong reference to the singleton,
     * so get() returns it while the class is loaded.
     */
    static class CallHandler extends Handler {

        WeakReference<SettingsManager> weakManager;

        CallHandler(SettingsManager manager)
        {
            weakManager = new WeakReference<SettingsManager>(manager);
        }

        @Override
        public void handleMessage(Message msg)
        {
            SettingsManager manager = weakManager.get();

            switch (msg.what)
            {
                // Message 0, sent by scheduleFlushSettings, is the only message handled.
                case 0:
                {
                    manager.flushSettings();
                    break;
                }
            }
        }
    }

    private static class Holder {
        static final SettingsManager INSTANCE = new SettingsManager();
    }
}
