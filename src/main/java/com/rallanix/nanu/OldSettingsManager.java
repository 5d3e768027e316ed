/*
 * Keeps app settings in one shared instance over a private SharedPreferences file wrapped in
 * ObscuredSharedPreferences, and offers static typed get and put calls keyed by the string
 * constants below. setMainContext must run first: it builds the wrapper and a single editor, then
 * seeds first-run values through the same static calls. Every get and put goes through
 * validateKey, which throws InvalidParameterException until a context and editor exist, rejects
 * unlisted keys in debug builds and bounds key length. Each put calls commit right after writing
 * its value.
 */
package com.rallanix.nanu;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;

public class OldSettingsManager {
	
	public static final int REGISTER_DEVICETOKEN_RETRIES = 10;
	public static final int REGISTER_UNIQUEID_RETRIES = 10;
	
	/**
	 * Constants ending in _VALUE are stored data (server locations, port, ad URL prefixes,
	 * first-run country and account values), not key names.
	 */
	public static final String STAGING_API_SERVER_ADDRESS_VALUE = "http://10.0.0.43";
	public static final String PRODUCTION_API_SERVER_ADDRESS_VALUE = "https://reg.service.example";
	public static final String COUNTRY_CODE_DEFAULT_VALUE = "65";
	public static final String COUNTRY_ISO_DEFAULT_VALUE = "SG";
	public static final String COUNTRY_DEFAULT_VALUE = "Singapore";
	public static final String PHONENUMBER_DEFAULT_VALUE = "6500000000";
	public static final String PASSWORD_DEFAULT_VALUE = "Password123";
	public static final String CREDITS_DEFAULT_VALUE = "15";
	public static final String LOCALE_DEFAULT_VALUE = "en";

	public static final String STAGING_SIP_SERVER_ADDRESS_VALUE = "203.0.113.11";
	public static final String PRODUCTION_SIP_SERVER_ADDRESS_VALUE = "203.0.113.10";	// production
	public static final String SIP_SERVER_PORT_VALUE = "9000";
	/**
	 * Both ad prefixes end with an empty caller= query parameter.
	 */
	public static final String GET_ADS_URL_SERVER_ADDRESS_VALUE = "http://ads.service.example/ACS/GetWeb.php?caller=";
	public static final String CLICK_ADS_URL_SERVER_ADDRESS_VALUE = "http://ads.service.example/ACS/ClickWeb.php?caller=";
	
	/**
	 * From here on the plain string constants are key names passed to the static get and put
	 * methods; in debug builds validateKey accepts a key only if it also appears in the properties
	 * list.
	 */
	public static final String API_SERVER_ADDRESS = "ApiServer";
	public static final String SIP_SERVER_ADDRESS = "SipServer";
	public static final String SIP_SERVER_PORT = "SipServerPort";
	public static final String PHONE_NUMBER = "prefPhoneNumber";
	public static final String PASSWORD = "prefPassword";
	public static final String COUNTRY_CODE = "prefCountryCode";
	public static final String COUNTRY_ISO = "prefCountryISO";
	public static final String COUNTRY = "prefCountry";
	public static final String CREDITS = "prefCredits";
	public static final String IS_PROCESS_GCM_SUCCESS = "prefIsProcessGCMSuccess";
	/**
	 * File name handed to getSharedPreferences in setMainContext; it is a file name, not a
	 * settings key.
	 */
	private static final String PREFERENCES_NAME = "NanuPref3";
	public static final String VOLUME_NOTIFICATION="prefVolumeNotification"; 
	public static final String VOLUME_RINGTONE="prefVolumeRingtone"; 
	public static final String VOLUME_SYSTEM="prefVolumeSystem"; 
	public static final String VOLUME_MUSIC="prefVolumeMusic"; 
	public static final String VOLUME_VOICE_CALL="prefVolumeVCall"; 
	public static final String IS_VOLUME_REVERTED="prefIsVolumeReverted";
	public static final String NONNANU_VOLUME_BOOST = "prefNonNanuVolumeBoostLevel";
	public static final String NANU_VOLUME_BOOST = "prefNanuVolumeBoostLevel";	
	public static final String VOLUME_BOOST = "prefVolumeBoostLevel";
	public static final String DEFAULT_PHONE_VOLUME_BOOST = "prefDefaultPhoneVolumeBoostLevel";
	public static final String IS_VOLUME_BOOST_ENABLED = "prefIsVolumeBoostEnabled";
	public static final String IS_PHONE_VOLUME_SILENT = "prefIsPhoneVolumeSilent";
	public static final String IS_PHONE_VOLUME_VIBRATE = "prefIsPhoneVolumeVibrate";
	public static final String IS_CALL_OFFHOOK = "prefIsCallOffhook";

	public static final String IS_CONTACT_UPDATED = "prefIsContactUpdated";
	public static final String IS_HISTORY_FRAGMENT_LAUNCHED = "prefIsHistoryFragmentLaunched";
	public static final String NANU_CONTACT_LIST = "prefNanuContactList";
	public static final String IS_CONTACT_CACHED = "prefIsContactsCached";
	public static final String CONTACT_LIST = "prefContactList";
	public static final String LAST_UPDATE_TIME = "lastUpdateTime";
	public static final String IS_GEO_ALARM_STARTED = "prefIsGeoAlarmStarted";
	
	public static final String APP_VERSION = "prefAppVersion";
	
	public static final String INSTALL_SOURCE = "installSource";
	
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
	public static final String CLICK_ID = "clickId";
	
	public static final String ISDEVTOKENUPDATED_VERSIONUPDATE = "prefIsDevTokenUpdated_VersionUpdate";
	public static final String IS_AD_WALL_DISPLAYED = "prefIsAdWallDisplayed";


	/**
	 * Both stay null until setMainContext gets a non-null context, and validateKey refuses every
	 * read and write until then. The one editor is reused and committed by every put.
	 */
	private ObscuredSharedPreferences preferences = null;
	private SharedPreferences.Editor editor = null;
	/**
	 * Read by validateKey and initWithDefaultSettings; while it is null, every get and put throws.
	 */
	public Context mainContext = null;
	/**
	 * Allowed key names. validateKey consults this list only when Utils.isDebugBuild reports a
	 * debug build, so a key left out of it fails in debug yet still works in release; a new key
	 * constant belongs here too.
	 */
	private static ArrayList<String> properties = new ArrayList<String>(Arrays.asList(
			OldSettingsManager.SIP_SERVER_ADDRESS,
			OldSettingsManager.API_SERVER_ADDRESS,
			OldSettingsManager.INSTALL_SOURCE,
			OldSettingsManager.CLICK_ID,
			OldSettingsManager.PHONE_NUMBER,
			OldSettingsManager.PASSWORD,
			OldSettingsManager.CREDITS, 
			OldSettingsManager.COUNTRY_CODE,
			OldSettingsManager.COUNTRY_ISO,
			OldSettingsManager.COUNTRY,
			OldSettingsManager.IS_CALL_OFFHOOK,
			OldSettingsManager.VOLUME_NOTIFICATION,
			OldSettingsManager.VOLUME_RINGTONE,
			OldSettingsManager.VOLUME_SYSTEM,
			OldSettingsManager.VOLUME_MUSIC,
			OldSettingsManager.VOLUME_VOICE_CALL,
			OldSettingsManager.IS_VOLUME_REVERTED,
			OldSettingsManager.IS_CONTACT_UPDATED,
			OldSettingsManager.NANU_CONTACT_LIST,
			OldSettingsManager.IS_HISTORY_FRAGMENT_LAUNCHED,
			OldSettingsManager.IS_CONTACT_CACHED,
			OldSettingsManager.CONTACT_LIST,
			OldSettingsManager.LAST_UPDATE_TIME,
			OldSettingsManager.IS_GEO_ALARM_STARTED,
			OldSettingsManager.APP_VERSION,
			OldSettingsManager.IS_PROCESS_GCM_SUCCESS,
			OldSettingsManager.LOCALE,
			OldSettingsManager.PUSH_TITLE,
			OldSettingsManager.PUSH_MESSAGE,
			OldSettingsManager.MISSED_CALLS,
			OldSettingsManager.DEVICE_TOKEN,
			OldSettingsManager.ADVERTISING_ID,
			OldSettingsManager.REGISTRATION_ID,
			OldSettingsManager.DEVICE_ID,
			OldSettingsManager.PEER_CALLER,
			OldSettingsManager.UNIQUE_ID,
			OldSettingsManager.SIP_SERVER_PORT,
			OldSettingsManager.CURRENT_COUNTRY_CODE,
			OldSettingsManager.CURRENT_COUNTRY_ISO, 
			OldSettingsManager.CURRENT_COUNTRY,
			OldSettingsManager.ISDEVTOKENUPDATED_VERSIONUPDATE,
			OldSettingsManager.IS_AD_WALL_DISPLAYED,
			OldSettingsManager.NANU_VOLUME_BOOST,
			OldSettingsManager.NONNANU_VOLUME_BOOST,
			OldSettingsManager.VOLUME_BOOST,
			OldSettingsManager.IS_VOLUME_BOOST_ENABLED, 
			OldSettingsManager.DEFAULT_PHONE_VOLUME_BOOST,
			OldSettingsManager.IS_PHONE_VOLUME_SILENT,
			OldSettingsManager.IS_PHONE_VOLUME_VIBRATE
			));
	
	/**
	 * Holder idiom: INSTANCE is built when Holder is first initialised on the first getInstance
	 * call, and class-initialisation locking gives all callers the same object without explicit
	 * synchronisation.
	 */
	private static class Holder
	{
		static final OldSettingsManager INSTANCE = new OldSettingsManager();
	}

	public static OldSettingsManager getInstance()
	{
		return Holder.INSTANCE;
	}	
	
	/*
	 * Needs to be set before using any "get" or "put" functions.
	 */
	public void setMainContext(Context pContext)
	{
		// A null context is ignored and keeps any earlier preferences and editor; a later non-null
		// call replaces both and runs the seeding check again.
		if (pContext != null)
		{
			mainContext = pContext;
			preferences = new ObscuredSharedPreferences(mainContext, mainContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE));
			editor = preferences.edit();
			// Must come after the editor is set, since its static get and put calls pass
			// validateKey, which throws while editor is null.
			initWithDefaultSettings();
		}
	}
	
	/**
	 * Checks run in order, so the first failure decides the message. An empty key in a debug build
	 * fails the list check and reports not found; in a release build it reaches the length check
	 * and reports too short. A 300-character key fails as too long in release.
	 */
	private static void validateKey(String pKey) throws InvalidParameterException
	{
		if (OldSettingsManager.getInstance().mainContext == null)
		{
			throw new InvalidParameterException("Context is not set for key <" + pKey + ">!");
		}
		if (OldSettingsManager.getInstance().editor == null)
		{
			throw new InvalidParameterException("Editor is not set for key <" + pKey + ">!");
		}
		if (Utils.isDebugBuild(OldSettingsManager.getInstance().mainContext) && properties.contains(pKey) == false)
		{
			throw new InvalidParameterException("Key <" + pKey + "> not found in settings list!");
		}
		if (pKey.length() == 0)
		{
			throw new InvalidParameterException("Key <" + pKey + "> is too short!");
		}
		if (pKey.length() > 256)
		{
			throw new InvalidParameterException("Key <" + pKey + "> is too long!");
		}
	}
	
	public static void putInt(String pKey, Integer pValue) throws InvalidParameterException
	{
		validateKey(pKey);
		// Writes through the shared editor and commits at once, so each put is its own commit; the
		// other put methods follow the same pattern.
		OldSettingsManager.getInstance().editor.putInt(pKey, pValue);
		OldSettingsManager.getInstance().editor.commit();
	}

	public static void putBoolean(String pKey, boolean pValue) throws InvalidParameterException
	{
		validateKey(pKey);
		OldSettingsManager.getInstance().editor.putBoolean(pKey, pValue);
		OldSettingsManager.getInstance().editor.commit();
	}
	
	public static void putFloat(String pKey, float pValue) throws InvalidParameterException
	{
		validateKey(pKey);
		OldSettingsManager.getInstance().editor.putFloat(pKey, pValue);
		OldSettingsManager.getInstance().editor.commit();
	}
	
	public static void putLong(String pKey, long pValue) throws InvalidParameterException
	{
		validateKey(pKey);
		OldSettingsManager.getInstance().editor.putLong(pKey, pValue);
		OldSettingsManager.getInstance().editor.commit();
	}

	public static void putString(String pKey, String pValue) throws InvalidParameterException
	{
		validateKey(pKey);
		OldSettingsManager.getInstance().editor.putString(pKey, pValue);
		OldSettingsManager.getInstance().editor.commit();
	}
	
	public static Integer getInt( String pKey, Integer pDefault) throws InvalidParameterException
	{
		validateKey(pKey);
		// Reads go to the wrapped preferences; pDefault is returned when the key has no stored
		// value.
		return OldSettingsManager.getInstance().preferences.getInt(pKey, pDefault);
	}
	
	public static boolean getBoolean( String pKey,  boolean pDefault) throws InvalidParameterException
	{		
		validateKey(pKey);
		return OldSettingsManager.getInstance().preferences.getBoolean(pKey, pDefault);
	}
	
	public static float getFloat(String pKey, float pDefault) throws InvalidParameterException
	{
		validateKey(pKey);
		return OldSettingsManager.getInstance().preferences.getFloat(pKey, pDefault);
	}

	public static long getLong(String pKey, long pDefault) throws InvalidParameterException
	{
		validateKey(pKey);
		return OldSettingsManager.getInstance().preferences.getLong(pKey, pDefault);
	}
	
	public static String getString(String pKey, String pDefault) throws InvalidParameterException
	{
		validateKey(pKey);
		return OldSettingsManager.getInstance().preferences.getString(pKey, pDefault);
	}
	
	private void initWithDefaultSettings()
	{
		// A SIP server address that is missing or stored empty marks a file that has not been
		// seeded.
		String serverAddress = OldSettingsManager.getString(SIP_SERVER_ADDRESS, "");
		
		// Reached only from setMainContext, after mainContext is set. The length test makes
		// seeding happen once: on first run the empty default comes back and all seven keys are
		// written, while later runs find the stored address and leave user values as they are.
		if (mainContext != null && serverAddress.length() == 0)
		{
			OldSettingsManager.putString(SIP_SERVER_ADDRESS, PRODUCTION_SIP_SERVER_ADDRESS_VALUE);
			OldSettingsManager.putString(SIP_SERVER_PORT, SIP_SERVER_PORT_VALUE);
			// Phone number and password start empty, not with the PHONENUMBER and PASSWORD default
			// constants.
			OldSettingsManager.putString(PHONE_NUMBER, "");
			OldSettingsManager.putString(PASSWORD, "");
			OldSettingsManager.putString(COUNTRY_CODE, COUNTRY_CODE_DEFAULT_VALUE);
			OldSettingsManager.putString(COUNTRY_ISO, COUNTRY_ISO_DEFAULT_VALUE);
			OldSettingsManager.putString(COUNTRY, COUNTRY_DEFAULT_VALUE);
		}
	}

	
}
