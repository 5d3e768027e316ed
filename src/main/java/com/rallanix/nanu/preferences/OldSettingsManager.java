/*
 * Keeps app preferences in one in-memory string table, encrypts each value before storing it, and
 * saves the table as a serialized Java object in the app's files directory. Callers must first
 * pass a non-null Context to setMainContext on the singleton, which reads settings.dat once and
 * fills in default server and country values; until then every typed get and put rejects its key.
 * A put turns the value into text, encrypts it with a password-based cipher salted by the device's
 * ANDROID_ID, stores the Base64 result and marks the table dirty, which posts a flush through a
 * Handler to run about three seconds later. Reads decrypt the stored text and parse it back to the
 * requested type, falling back to the caller's default when the key is absent. backupSettings and
 * restoreSettings copy the same table to and from settings.backup.
 */
package com.rallanix.nanu.preferences;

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
import java.util.Date;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 *
 * Use this to flush & reload the OldSettingsManager from the same settings file.
 * Context cannot be NULL for the 1st call.
 *
 */
public class OldSettingsManager {

	private static final String PREFERENCES_NAME = "NanuPref3";
	public static final int REGISTER_DEVICETOKEN_RETRIES = 10;
	public static final int REGISTER_UNIQUEID_RETRIES = 10;
	public static final String STAGING_API_SERVER_ADDRESS_VALUE = "http://10.0.0.43";
	public static final String PRODUCTION_API_SERVER_ADDRESS_VALUE = "https://reg2.calls.example";
	public static final String SIP_SERVER_PORT_VALUE = "9000";
	public static final String STAGING_SIP_SERVER_ADDRESS_VALUE = "203.0.113.11";
	/**
	 * PRODUCTION_SIP_SERVER_ADDRESS_VALUE and SIP_SERVER_PORT_VALUE are the values
	 * initWithDefaultSettings writes when no SIP server address is stored; this class does not
	 * write the staging address anywhere.
	 */
	public static final String PRODUCTION_SIP_SERVER_ADDRESS_VALUE = "203.0.113.10";

	/**
	 * Charset name used to turn plain text into bytes before encryption, to build the salt from
	 * ANDROID_ID, and to turn Base64 and decrypted bytes back into strings, so encrypt and decrypt
	 * must use the same one.
	 */
	protected static final String UTF8 = "utf-8";

	// constants

	public static final String API_SERVER_ADDRESS = "ApiServer";
	/**
	 * initWithDefaultSettings reads this key to decide whether defaults are missing: an absent or
	 * empty value makes it rewrite the server, port, phone, password and country entries.
	 */
	public static final String SIP_SERVER_ADDRESS = "SipServer";
	public static final String SIP_SERVER_PORT = "SipServerPort";
	public static final String PASSWORD = "prefPassword";
	public static final String CREDITS = "prefCredits";
	public static final String PHONE_NUMBER = "prefPhoneNumber";
	public static final String COUNTRY_CODE = "prefCountryCode";
	public static final String LOCALE = "locale";
	public static final String COUNTRY_ISO = "prefCountryISO";
	public static final String COUNTRY = "prefCountry";
	public static final String VOLUME_NOTIFICATION = "prefVolumeNotification";
	public static final String VOLUME_RINGTONE = "prefVolumeRingtone";
	public static final String VOLUME_SYSTEM = "prefVolumeSystem";
	public static final String VOLUME_MUSIC = "prefVolumeMusic";
	public static final String VOLUME_VOICE_CALL = "prefVolumeVCall";
	public static final String VOLUME_BOOST = "prefVolumeBoostLevel";

	public static final String CURRENT_COUNTRY = "prefCurrentCountry";
	public static final String CURRENT_COUNTRY_CODE = "prefCurrentCountryCode";
	public static final String CURRENT_COUNTRY_ISO = "prefCurrentCountryISO";
	public static final String DEVICE_TOKEN = "prefDeviceToken";

	public static final String CURRENT_NET_STAT_IN_VALUE = "prefCurrentNetStatInValue";
	public static final String CURRENT_NET_STAT_OUT_VALUE = "prefCurrentNetStatOutValue";
	public static final String LAST_NET_STAT_IN_VALUE = "prefLastNetStatInValue";
	public static final String LAST_NET_STAT_OUT_VALUE = "prefLastNetStatOutValue";
	public static final String LAST_MEASURED_NET_STAT_IN_VALUE = "prefLastMeasuredNetStatInValue";
	public static final String LAST_MEASURED_NET_STAT_OUT_VALUE = "prefLastMeasuredNetStatOutValue";

	
	public static final String ADVERTISING_ID = "prefAdvertisingID";
	public static final String CONTACT_LIST = "prefContactList";
	public static final String NANU_CONTACT_LIST = "prefNanuContactList"; 
	public static final String MISSED_CALLS = "prefMissedCalls";
	public static final String IS_PROCESS_GCM_SUCCESS = "prefIsProcessGCMSuccess";
	public static final String GET_ADS_URL_SERVER_ADDRESS_VALUE = "http://acs.calls.example/ACS/GetWeb.php?caller=";
	public static final String CLICK_ADS_URL_SERVER_ADDRESS_VALUE = "http://acs.calls.example/ACS/ClickWeb.php?caller=";
	public static final String PEER_CALLER = "peerCaller";
	public static final String IS_CALL_OFFHOOK = "prefIsCallOffhook";
	public static final String PUSH_TITLE = "prefPushTitle";
	public static final String PUSH_MESSAGE = "prefPushMessage";
	public static final String PUSH_ACTIONS = "prefPushActions";
	public static final String IS_VOLUME_REVERTED = "prefIsVolumeReverted";
	public static final String IS_CONTACT_UPDATED = "prefIsContactUpdated";
	public static final String IS_NEW_CONTACT_ADDED = "prefIsNewContactAdded";
	public static final String IS_CONTACT_CACHED = "prefIsContactsCached";
	public static final String LAST_UPDATE_TIME = "lastUpdateTime";
	public static final String IS_HISTORY_FRAGMENT_LAUNCHED = "prefIsHistoryFragmentLaunched";
	public static final String IS_GEO_ALARM_STARTED = "prefIsGeoAlarmStarted";
	public static final String APP_VERSION = "prefAppVersion";
	public static final String ISDEVTOKENUPDATED_VERSIONUPDATE = "prefIsDevTokenUpdated_VersionUpdate";
	public static final String UNIQUE_ID = "prefUniqueID";
	public static final String DEVICE_ID = "deviceId";
	public static final String REGISTRATION_ID = "registration_id";
	public static final String CLICK_ID = "clickId";
	public static final String IS_AD_WALL_DISPLAYED = "prefIsAdWallDisplayed";
	public static final String INSTALL_SOURCE = "installSource";
	
	
	//Default values
	public static final String COUNTRY_CODE_DEFAULT_VALUE = "65";
	public static final String LOCALE_DEFAULT_VALUE = "en";
	public static final String COUNTRY_ISO_DEFAULT_VALUE = "SG";
	public static final String COUNTRY_DEFAULT_VALUE = "Singapore";
	public static final String CREDITS_DEFAULT_VALUE = "15";
	public static final String PASSWORD_DEFAULT_VALUE = "123";
	/**
	 * Of these defaults, initWithDefaultSettings writes only the country code, ISO and country
	 * name; it resets phone number and password to empty strings, not to PHONENUMBER_DEFAULT_VALUE
	 * or PASSWORD_DEFAULT_VALUE.
	 */
	public static final String PHONENUMBER_DEFAULT_VALUE = "6540000001";

	//Phone volume preferences
	public static final String NANU_VOLUME_BOOST = "prefNanuVolumeBoostLevel";
	public static final String NONNANU_VOLUME_BOOST = "prefNonNanuVolumeBoostLevel";
	public static final String IS_VOLUME_BOOST_ENABLED = "prefIsVolumeBoostEnabled";
	public static final String DEFAULT_PHONE_VOLUME_BOOST = "prefDefaultPhoneVolumeBoostLevel";
	public static final String IS_PHONE_VOLUME_SILENT = "prefIsPhoneVolumeSilent";
	public static final String IS_PHONE_VOLUME_VIBRATE = "prefIsPhoneVolumeVibrate";

	//Check installation events & callfeedback callout frequency
	public static final String IS_INSTALLATION_EVENT_SENT = "prefIsInstallationEventSent";
	public static final String LAST_CALL_RATE_DIALOG_TIME = "prefLastCallRateDialogTime";
	public static final String CALLS_COUNT_VALUE = "prefCallsCountValue";
	public static final int MINUTES_BETWEEN_RATE_DIALOGS = 300;
	/**
	 * Thresholds offered to callers; this class stores the related time and count keys but never
	 * compares anything against these numbers.
	 */
	public static final int CALLS_COUNT_BETWEEN_RATE_DIALOGS = 2;

	public static final String VERIFICATION_PHONENUMBER = "prefVerificationPhoneNumber";
	public static final String VERIFICATION_COUNTRYPOSITION = "prefVerificationCountryPosition";
	public static final String VERIFICATION_COUNTRYCODE = "prefVerificationCountryCode";

	//Check whether resend verification pin option must be displayed or not
	public static final String IS_RESEND_PIN_ENABLED = "prefIsResendPinEnabled";
	public static final String IS_FROM_DEACTIVATE_ACCOUNT = "prefIsFromDeactivateAccount";
	public static final String IS_PREVIOUS_CONTACT_DATABASE = "prefIsPreviousContactDatabase";

	/**
	 * Assigned only by setMainContext with a non-null context; until then validateKey rejects
	 * every key and the file and cipher methods throw inside their own catch blocks.
	 */
	public Context mainContext = null;

	public static AudioManager audioManager = null;
	/**
	 * Replaced on every setMainContext call, which creates a new recorder and then releases the
	 * one it replaces.
	 */
	public static MediaRecorder mediaRecorder = null;
	public static int prefVolumeMusic;
	public static int prefVolumeVCall;
	public static int prefVolumeSystem;
	public static int prefVolumeRingtone;
	public static int prefVolumeNotification;

	/**
	 * The single table from key to encrypted value, shared by the instance methods and the static
	 * accessors. It stays null until loadSettings or restoreSettings assigns it, and putSafeString
	 * and getSafeString use it without a null check, so setMainContext must run first.
	 */
	private static Hashtable<String, String> values = null;
	/**
	 * True from a put until the next successful flushSettings or backupSettings; only setIsDirty
	 * reads it, and the flush itself is started by the delayed post made there.
	 */
	private static Boolean isDirty = false;
	/**
	 * Static but assigned in the private constructor. Handler's no-argument constructor binds it
	 * to the Looper of the thread that makes the first getInstance call, so that thread must have
	 * a Looper, and flushSettings later runs on it.
	 */
	private static CallHandler callHandler = null;

	/**
	 * Preference key strings written as literals rather than through the constants above, so
	 * renaming a key constant leaves its old text here unless this list is edited as well.
	 */
	private static ArrayList<String> properties = new ArrayList<String>(Arrays.asList("SipServer", "ApiServer",
			"installSource", "clickId", "prefPhoneNumber", "prefPassword", "prefCredits", "prefCountryCode",
			"prefCountryISO", "prefCountry", "prefIsCallOffhook", "prefVolumeNotification", "prefVolumeRingtone",
			"prefVolumeSystem", "prefVolumeMusic", "prefVolumeVCall", "prefIsVolumeReverted", "prefIsContactUpdated",
			"prefNanuContactList", "prefIsHistoryFragmentLaunched", "prefIsContactsCached", "prefContactList",
			"lastUpdateTime", "prefIsGeoAlarmStarted", "prefAppVersion", "prefIsProcessGCMSuccess", "locale",
			"prefPushTitle", "prefPushMessage", "prefPushActions", "prefMissedCalls", "prefDeviceToken",
			"prefAdvertisingID", "registration_id", "deviceId", "peerCaller", "prefUniqueID", "SipServerPort",
			"prefCurrentCountryCode", "prefCurrentCountryISO", "prefCurrentCountry",
			"prefIsDevTokenUpdated_VersionUpdate", "prefIsAdWallDisplayed", "prefNanuVolumeBoostLevel",
			"prefNonNanuVolumeBoostLevel", "prefVolumeBoostLevel", "prefIsVolumeBoostEnabled",
			"prefDefaultPhoneVolumeBoostLevel", "prefIsPhoneVolumeSilent", "prefIsPhoneVolumeVibrate",
			"prefLastNetStatInValue", "prefCurrentNetStatInValue", "prefLastNetStatOutValue",
			"prefCurrentNetStatOutValue", "prefLastMeasuredNetStatInValue", "prefLastMeasuredNetStatOutValue",
			"prefIsInstallationEventSent", "prefLastCallRateDialogTime", "prefCallsCountValue",
			"prefIsFromDeactivateAccount", "prefVerificationPhoneNumber", "prefVerificationCountryPosition",
			"prefVerificationCountryCode", "prefIsNewContactAdded", "prefIsResendPinEnabled",
			"prefIsPreviousContactDatabase"));

	// secret key used for encryption/decryption
	private static char[] SEKRIT = "SETTINGS_SECRET_PLACEHOLDER".toCharArray();

	/**
	 * The JVM initializes Holder on the first getInstance call, which is when the single instance
	 * and callHandler are created.
	 */
	private static class Holder {
		static final OldSettingsManager INSTANCE = new OldSettingsManager();
	}
	
	public static OldSettingsManager getInstance() {
		return Holder.INSTANCE;
	}

	private OldSettingsManager() {
		callHandler = new CallHandler(this);
	}
	
	/**
	 * Turns message 0 into a flushSettings call on the handler's thread and ignores any other
	 * message code; it reaches the manager only through a WeakReference.
	 */
	static class CallHandler extends Handler {
		WeakReference<OldSettingsManager> weakManager; 
		CallHandler(OldSettingsManager manager) {
			weakManager = new WeakReference<OldSettingsManager>(manager);
		}
		
		@Override
		public void handleMessage(Message msg) {
			OldSettingsManager manager = weakManager.get();
			switch (msg.what) {
				case 0:
					manager.flushSettings();
					break;
			} 
		}
	}
	
	/**
	 * Reads the serialized Hashtable from settings.dat into the static values field and returns
	 * it. Any failure, such as a missing file on first run or a stream that does not hold a
	 * Hashtable, is printed and leaves values as it was; if values is still null, an empty table
	 * is created, so the caller never gets null.
	 */
	protected Hashtable<String, String> loadSettings() {

		try {
			String path = mainContext.getFilesDir() + "/settings.dat";
			FileInputStream fileIn = new FileInputStream(path);
			// Closing fileIn in finally closes the file even when the ObjectInputStream
			// constructor or readObject throws.
			try {
				ObjectInputStream in = new ObjectInputStream(fileIn);
				values = (Hashtable<String, String>) in.readObject();
			} finally {
				fileIn.close();
			}

		} catch (Exception e) {
			System.out.println(e);
		}
		if (values == null)
			values = new Hashtable<String, String>();
		return values;

	}

	/**
	 * Writes the in-memory settings to settings.dat and clears the dirty flag.
	 */
	protected void flushSettings() {
		try {
			String path = mainContext.getFilesDir() + "/settings.dat";
			// Opening the stream truncates settings.dat, so afterwards the file holds only what
			// writeObject manages to write.
			FileOutputStream fileOut = new FileOutputStream(path);
			try {
				ObjectOutputStream out = new ObjectOutputStream(fileOut);
				out.writeObject(values);
				out.close();
				// The flag is cleared only after writeObject and close succeed; if either throws,
				// it stays true.
				setIsDirty(false);
			} finally {
				fileOut.close();
			}

		} catch (Exception e) {
			System.out.println(e);
		}
	}

	/**
	 * Asks the handler to flush the settings
	 */
	final Runnable scheduleFlushSettings = new Runnable() {
		// Runs on the handler's thread after the delay and only sends message 0, so the file write
		// itself happens in CallHandler.handleMessage.
		public void run() {
			if (callHandler != null) {
				callHandler.sendEmptyMessage(0);
			}
		}
	};

	/**
	 * Marks OldSettingsManager as unsaved and schedules a delayed flush
	 * 
	 * @param value
	 */
	public void setIsDirty(Boolean value) {
		// Passing false only records the flag. Passing true also posts scheduleFlushSettings 3000
		// ms later; for example, a putString at time t leads to flushSettings running at about
		// t+3000 ms on the handler's thread.
		isDirty = value;
		if (isDirty) {
			if (callHandler != null) {
				callHandler.removeCallbacksAndMessages(scheduleFlushSettings);
			}
			callHandler.postDelayed(scheduleFlushSettings, 3000L);
		}
	}

	/**
	 * 
	 *            backs up the settings to settings.backup
	 */
	public void backupSettings() {
		try {
			String path = mainContext.getFilesDir() + "/settings.backup";
			// Writes the same in-memory table to settings.backup; on success it also clears the
			// dirty flag, while settings.dat is not rewritten by this method.
			FileOutputStream fileOut = new FileOutputStream(path);
			try {
				ObjectOutputStream out = new ObjectOutputStream(fileOut);
				out.writeObject(values);
				out.close();
				setIsDirty(false);
			} finally {
				fileOut.close();
			}

		} catch (Exception e) {
			System.out.println(e);
		}
	}

	/**
	 * uses same deserialization & flushes to the settings file again 
	 */
	public void restoreSettings() {

		try {
			String path = mainContext.getFilesDir() + "/settings.backup";
			FileInputStream fileIn = new FileInputStream(path);
			try {
				ObjectInputStream in = new ObjectInputStream(fileIn);
				// values is replaced only when settings.backup is read and cast without error;
				// otherwise the current table is kept, or an empty one is created if there is
				// none, and in each case that table is then written over settings.dat.
				values = (Hashtable<String, String>) in.readObject();
			} finally {
				fileIn.close();
			}

		} catch (Exception e) {
			System.out.println(e);
		}
		if (values == null)
			values = new Hashtable<String, String>();
		// Writes at once rather than through setIsDirty, so settings.dat matches the restored
		// table when this method returns, unless the write fails.
		flushSettings();

	}

	/**
	 * Set the context for the OldSettingsManager
	 * Use this to flush & reload the OldSettingsManager from the same settings file.
	 * Context cannot be NULL for the 1st call
	 *
	 * @param context to be used
	 */
	public void setMainContext(Context context) {
		// A null context is ignored. The settings file is read only while values is null, so later
		// calls switch the context and the audio objects but keep the in-memory table instead of
		// reloading it.
		if (context != null) {
			mainContext = context;
			// load persistent settings into memory
			if (values == null)
				values = loadSettings();

			//Init audio values
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			/* initialize media recorder */
			try {
				// The new recorder is created before the old one is released; if the constructor
				// throws, mediaRecorder keeps the old instance and that instance is not released.
				MediaRecorder previousRecorder = mediaRecorder;
				mediaRecorder = new MediaRecorder();
				if (previousRecorder != null)
					previousRecorder.release();
			} catch (RuntimeException err) {
				err.printStackTrace();
			} catch (Exception err) {
				err.printStackTrace();
			}

			// correct outdated setting values if there are any
			initWithDefaultSettings();
		}
	}

	/**
	 * Throw an exception if key is not valid...
	 * @param key
	 * @throws java.security.InvalidParameterException
	 */
	private static void validateKey(String key) throws InvalidParameterException {
		// The checks run in this order: context set, then key length from 1 to 256 characters. For
		// example, an empty key or a 257-character key throws, and a null key fails with
		// NullPointerException at length() once the context check has passed.
		if (getInstance().mainContext == null) {
			throw new InvalidParameterException("Context is not set for key <" + key + ">!");
		}
		if (key.length() == 0) {
			throw new InvalidParameterException("Key <" + key + "> is too short!");
		}
		if (key.length() > 256) {
			throw new InvalidParameterException("Key <" + key + "> is too long!");
		}
	}

	/**
	 * Stores an already encrypted value; a null value removes the key
	 * @param key
	 * @param value
	 * @throws java.security.InvalidParameterException
	 */
	private static void putSafeString(String key, String value) throws InvalidParameterException {
		// The value arrives already encrypted, so this compares and stores ciphertext, and each
		// change marks the table dirty. Removal needs a null here, which the typed setters pass
		// only when encrypt returns null; putString(key, null) encrypts zero bytes and stores
		// that, so a later getString returns an empty string, not the default.
		Hashtable<String, String> values = OldSettingsManager.getInstance().values;
		String newValue = value;
		String oldValue = values.get(key);
		if (oldValue != newValue) {
			if (newValue != null) {
				values.put(key, newValue);
			} else {
				values.remove(key);
			}
			OldSettingsManager.getInstance().setIsDirty(true);
		}
	}

	/**
	 * Returns null for an absent key, which the typed getters turn into the caller's default; a
	 * present value is decrypted, and if decryption fails, decrypt hands back the stored Base64
	 * text unchanged.
	 */
	private static String getSafeString(String key) throws InvalidParameterException {
		Hashtable<String, String> values = OldSettingsManager.getInstance().values;
		String value = values.get(key);
		if (value != null) {
			value = decrypt(value);
		}
		return value;
	}

	/**
	 * Each setter stores the value's text form. For example, putInt(CREDITS, 15) encrypts the two
	 * bytes of "15", which PKCS5 padding fills to one 8-byte DES block, so the stored Base64
	 * string is 12 characters long. A null Integer throws NullPointerException when it is unboxed
	 * for Integer.toString.
	 */
	public static void putInt(String key, Integer value) throws InvalidParameterException {
		validateKey(key);
		putSafeString(key, encrypt(Integer.toString(value)));
	}

	public static void putBoolean(String key, boolean value) throws InvalidParameterException {
		validateKey(key);
		putSafeString(key, encrypt(Boolean.toString(value)));
	}

	public static void putFloat(String key, float value) throws InvalidParameterException {
		validateKey(key);
		putSafeString(key, encrypt(Float.toString(value)));
	}

	public static void putLong(String key, long value) throws InvalidParameterException {
		validateKey(key);
		putSafeString(key, encrypt(Long.toString(value)));
	}

	public static void putString(String key, String value) throws InvalidParameterException {
		validateKey(key);
		putSafeString(key, encrypt(value));
	}

	/**
	 * Stores milliseconds since the epoch; a null Date throws NullPointerException at getTime.
	 */
	public static void putDate(String key, Date value) throws InvalidParameterException {
		validateKey(key);
		putSafeString(key, encrypt(Long.toString(value.getTime())));
	}

	/**
	 * A stored value that is not a decimal int, including raw text that decrypt returned after a
	 * failure, makes Integer.parseInt throw NumberFormatException instead of returning the
	 * default.
	 */
	public static Integer getInt(String key, Integer defaultValue) throws InvalidParameterException {
		validateKey(key);
		String v = getSafeString(key);
		return (v != null) ? Integer.parseInt(v) : defaultValue;
	}

	/**
	 * Boolean.parseBoolean never throws: any text other than a case-insensitive "true" reads as
	 * false, even when the key holds a number.
	 */
	public static boolean getBoolean(String key, boolean defaultValue) throws InvalidParameterException {
		validateKey(key);
		String v = getSafeString(key);
		return (v != null) ? Boolean.parseBoolean(v) : defaultValue;
	}

	public static float getFloat(String key, float defaultValue) throws InvalidParameterException {
		validateKey(key);
		String v = getSafeString(key);
		return (v != null) ? Float.parseFloat(v) : defaultValue;
	}

	public static long getLong(String key, long defaultValue) throws InvalidParameterException {
		validateKey(key);
		String v = getSafeString(key);
		return (v != null) ? Long.parseLong(v) : defaultValue;
	}

	public static String getString(String key, String defaultValue) throws InvalidParameterException {
		validateKey(key);
		String v = getSafeString(key);
		v = (v != null) ? v : defaultValue;
		return v;
	}

	/**
	 * Builds a new Date from the stored millisecond count; for example, a stored "1000" gives one
	 * second after the epoch. An absent key returns defaultValue itself rather than a copy, and
	 * the Date created first is then dropped.
	 */
	public static Date getDate(String key, Date defaultValue) throws InvalidParameterException {
		validateKey(key);
		String v = getSafeString(key);
		Date date = new Date();
		if (v != null) {
			date.setTime(Long.parseLong(v));
		} else {
			date = defaultValue;
		}
		return date;
	}

	/**
	 * check for empty default settings and recover them, currently only the ones stored locally
	 */
	private void initWithDefaultSettings() {
		// An absent SIP server address and a stored empty one both read as "" here and trigger the
		// defaults; each of the seven writes goes through putString, so each is encrypted and
		// marks the table dirty.
		String sipServerAddress = getString(SIP_SERVER_ADDRESS, "");
		// check for empty settings and recover them
		if (mainContext != null && sipServerAddress.length() == 0) {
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
	 * Derives a PBEWithMD5AndDES key from SEKRIT, salted with the UTF-8 bytes of the device's
	 * Settings.Secure.ANDROID_ID and run for 20 iterations, then Base64-encodes the ciphertext
	 * without line breaks. Because the salt comes from the device, stored values are read with a
	 * different key on another device or after ANDROID_ID changes. On any exception it prints the
	 * stack trace and returns the input unchanged, which is null for null input.
	 */
	protected static String encrypt(String value) {
		try {
			// A null value is encrypted as zero bytes, which gives a non-null result when
			// encryption succeeds.
			byte[] bs = (value != null) ? value.getBytes(UTF8) : new byte[0];
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
			SecretKey key = keyFactory.generateSecret(new PBEKeySpec(SEKRIT));
			Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
			pbeCipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(Settings.Secure.getString(
					OldSettingsManager.getInstance().mainContext.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes(UTF8), 20));
			value = new String(Base64.encode(pbeCipher.doFinal(bs), Base64.NO_WRAP), UTF8);
		} catch (Exception err) {
			err.printStackTrace();
		}
		return value;
	}

	/**
	 * Reverses encrypt with the same password, salt and iteration count, so the two methods must
	 * change together. Base64.DEFAULT decoding also accepts the NO_WRAP output of encrypt. On
	 * failure, for example a different ANDROID_ID, the input string is returned unchanged.
	 */
	protected static String decrypt(String value) {
		try {

			byte[] bs = (value != null) ? Base64.decode(value, Base64.DEFAULT) : new byte[0];
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
			SecretKey key = keyFactory.generateSecret(new PBEKeySpec(SEKRIT));
			Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
			pbeCipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(Settings.Secure.getString(
					OldSettingsManager.getInstance().mainContext.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes(UTF8), 20));
			value = new String(pbeCipher.doFinal(bs), UTF8);
		} catch (Exception err) {
			err.printStackTrace();
		}

		return value;
	}

	/**
	 * Has an empty body, so calling it changes no setting.
	 */
	private void resetToDefaultAccount() {

	}

	/**
	 * Has an empty body: it neither clears values nor touches the settings files.
	 */
	public void clean() {

	}

}
