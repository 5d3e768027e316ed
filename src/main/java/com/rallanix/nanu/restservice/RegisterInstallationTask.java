/*
 * Reports an install to the install-tracking endpoint. It sends partner and click identifiers, the
 * country code, a hashed device identifier, the app version and the stored credentials. The
 * constructor resolves a device identifier, saves it under the "deviceId" setting the first time,
 * hashes it, and fixes the endpoint. getJSONObjectParams turns those fields into the body. After a
 * success response, processSuccessResponse records the "prefSetupIsBranchSubmitted" flag in
 * settings.
 */
package com.rallanix.nanu.restservice;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.rallanix.nanu.R;
import com.rallanix.nanu.interfaces.OnRequestCompletedListener;
import com.rallanix.nanu.preferences.SettingsManager;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONObject;

public class RegisterInstallationTask extends NetworkTask
{
	private String countryCode;
	private String partnerId;
	private String clickId;
	private String deviceId;
	private String skip;
	private String version;
	private String mUsername;
	private String mAccessCode;
	private SettingsManager mSettingsManager;

	public RegisterInstallationTask(NetworkService service, Context context, String key, 
			OnRequestCompletedListener listener, Integer counter, String clickId, String partnerId, String countryCode)
	{
		super(service, context, key, listener, counter);
		SettingsManager settingsManager = new SettingsManager(context);
		String phoneNumber = settingsManager.getString("prefPhoneNumber", "");
		String password = settingsManager.getString("prefPassword", "");
		
		mUsername = phoneNumber;
		this.mSettingsManager = new SettingsManager(context);
		// Stays empty if md5 throws.
		mAccessCode = "";
		try
		{
			if(password==null || password.length()==0)
			{
				mUsername = settingsManager.getString("prefPhoneNumber", "");
				password = settingsManager.getString("prefPassword", "");
			}
			mAccessCode = md5(password);
		}
		catch (NoSuchAlgorithmException e)
		{
		}
			

		
		// A stored identifier wins. Otherwise sources are tried in turn: telephony device ID, then
		// ANDROID_ID, then SIM serial number, each only when the previous one gave null or empty.
		String deviceId = settingsManager.getString("deviceId", "");
		if(deviceId.length()==0)
		{
			deviceId = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			if(deviceId==null || deviceId.length()==0) // if IMEI no further retrieved, take ANDROID_ID
			{
				deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
				if(deviceId==null || deviceId.length()==0)
				{
					deviceId = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();// take SIM serial number
				}
			}
			// Saving it means this task and other tasks that read the "deviceId" setting get the
			// same value on later runs.
			if(deviceId!=null)
			{
				settingsManager.putString("deviceId", deviceId);
				settingsManager.commit();
			}
		}
        
		this.countryCode = countryCode;
		this.partnerId = partnerId;
		this.clickId = clickId;
		// Only the md5 of the identifier is kept. If md5 throws, the field stays empty.
		this.deviceId = "";
		try
		{
			this.deviceId = md5(deviceId);
		}
		catch (NoSuchAlgorithmException e)
		{
		}
		this.skip = "no";
		version = context.getString(R.string.app_versionname);
		
		setHttpUrl("https://api.voip-provider.example/v3/track_install");
	}
	
	@Override
	public boolean prepareRequest() 
	{
		return true;	
	}

	@Override
	public JSONObject getJSONObjectParams()
	{
		// updateDefaultParameters is not called here, so the body holds only the keys put below.
		JSONObject jobj = new JSONObject();
		try
		{
			jobj.put("PartnerId", partnerId);
			jobj.put("ClickId", clickId);
			jobj.put("DeviceId", deviceId);
			jobj.put("CountryCode", countryCode);
			// mType comes from the base task, but the later DeviceType put replaces it, so the
			// body carries "1".
			jobj.put("DeviceType", mType);
			jobj.put("Version", version);
			jobj.put("Username", mUsername);
			jobj.put("AccessCode", mAccessCode);
			jobj.put("DeviceType", "1");
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
		return jobj!=null?jobj:null;
	}

	@Override
	public NetworkTask duplicateTask()
	{
		// The copy re-runs the constructor, so credentials and the device identifier are read
		// again from current settings.
		return new RegisterInstallationTask(mService, mContext, mKey, mListener, mCounter, clickId, partnerId, countryCode);
	}

	@Override
	public void processSuccessResponse(HashMap<String, Object> response) 
	{
		// The flag is written only on success, so it stays unset after a failed request.
		if(mSettingsManager!=null)
		{
			try
			{
				mSettingsManager.putBoolean("prefSetupIsBranchSubmitted", true);
				mSettingsManager.commit();
			}
			catch (Exception err)
			{
				err.printStackTrace();
			}
		}
	}
}
