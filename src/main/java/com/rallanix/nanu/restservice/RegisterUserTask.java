/*
 * Completes registration at the registration-completion endpoint. It sends the PIN code, session
 * ID, country data, referral and campaign codes, app version, credentials and device details. The
 * constructor gathers the manufacturer, telephony device ID, model and OS release alongside the
 * caller's values. prepareRequest requires a username and a code, and getJSONObjectParams packs
 * the fields into the body; a success response needs no local handling.
 */
package com.rallanix.nanu.restservice;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.rallanix.nanu.interfaces.OnRequestCompletedListener;
import com.rallanix.nanu.preferences.SettingsManager;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONObject;

public class RegisterUserTask extends NetworkTask
{
	private String countryCode;
	private String country;
	private String mUsername;
	private String code;
	private String sessionId;
	private String referral;
	private String campaignId;
	private String version;
	private String manufacturer;
	private String imei;
	private String mModel;
	private String mOSVersion;
	private String mAccessCode;

	public RegisterUserTask(NetworkService service, Context context, String key, 
			OnRequestCompletedListener listener, Integer counter, String phoneNumber, String code, String sessionId, String country, String countryCode, String referral, String campaignId, String version)
	{
		super(service, context, key, listener, counter);
		
		SettingsManager mSettingsManager = new SettingsManager(context);
		
		// The username comes from the caller unless no password is stored. In that case both
		// username and password are read from settings, replacing the passed phone number.
		String password = mSettingsManager.getString("prefPassword", "");
		mUsername = phoneNumber;
		mAccessCode = "";
		try
		{
			if(password==null || password.length()==0)
			{
				mUsername = mSettingsManager.getString("prefPhoneNumber", "");
				password = mSettingsManager.getString("prefPassword", "");
			}
			mAccessCode = md5(password);
		}
		catch (NoSuchAlgorithmException e)
		{
		}
		
		this.code = code;
		this.sessionId = sessionId;
		this.country = country;
		this.countryCode = countryCode;
		this.referral = referral;
		this.campaignId = campaignId;
		this.version = version;
		
		manufacturer = Build.MANUFACTURER;
		
		try
		{
			TelephonyManager tmngr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			// Any exception here is caught and leaves imei null, which the check below turns into
			// an empty string.
			imei = tmngr.getDeviceId();	
		}
		catch(Exception err)
		{				
			err.printStackTrace();
		}
		if(imei==null)
		{
			imei = "";
		}		
		try
		{
			mModel = Build.MODEL;
			mOSVersion = Build.VERSION.RELEASE;
		}
		catch (Exception err)
		{
			// This fallback keeps both fields non-null if reading the Build values fails.
			mModel = "";
			mOSVersion = "";
			err.printStackTrace();
		}
		setHttpUrl("https://api.voip-provider.example/v3/reg_comp");
	}
		
	@Override
	public boolean prepareRequest() 
	{
		// True only when both username and code are non-empty; e.g. username "123" with code ""
		// gives false.
		return mUsername!=null && mUsername.length()>0 && code!=null && code.length()>0;	
	}

	@Override
	public JSONObject getJSONObjectParams()
	{
		// updateDefaultParameters is not called here, so the body holds only these keys.
		JSONObject jobj = new JSONObject();
		try
		{
			jobj.put("Pin", code);
			jobj.put("SessionID", sessionId);
			jobj.put("Country", country);
			jobj.put("CountryCode", countryCode);
			jobj.put("ReferralCode", referral);
			jobj.put("CampaignId", campaignId);
			jobj.put("Manufacturer", manufacturer);
			jobj.put("Imei", imei);
			jobj.put("Version", version);
			jobj.put("Username", mUsername);
			jobj.put("AccessCode", mAccessCode);
			jobj.put("DeviceType", "1");
			jobj.put("Model", mModel);
			jobj.put("OSversion", mOSVersion);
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
		// mUsername is passed as the phone number, so the copy starts from the username this task
		// settled on.
		return new RegisterUserTask(mService, mContext, mKey, mListener, mCounter, mUsername, code, sessionId, country, countryCode, referral, campaignId, version);
	}

	@Override
	public void processSuccessResponse(HashMap<String, Object> response) 
	{
	}
}
