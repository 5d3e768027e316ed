/*
 * Builds the network task that uploads a user's profile answers together with device and carrier
 * identifiers, and records locally when the upload succeeds. The constructor reads the device
 * values once and fixes the endpoint. prepareRequest allows sending only when all four profile
 * answers are filled in. getJSONObjectParams lays the profile and device fields over the base
 * class's default parameters, and processSuccessResponse sets a setup flag in settings.
 */
package com.rallanix.nanu.restservice;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.rallanix.nanu.interfaces.OnRequestCompletedListener;
import com.rallanix.nanu.preferences.SettingsManager;

import java.util.HashMap;

import org.json.JSONObject;

public class SubmitUserProfileTask extends NetworkTask {
	private String userName;
	private String userPassword;
	private String userBirthday;
	private String userGender;
	private String userEducation;
	private String userEmployment;
	private String appVersion;
	private SettingsManager mSettingsManager;
	/**
	 * Device identifiers are filled once in the constructor and are never null afterwards; a
	 * failed lookup leaves an empty string.
	 */
	private String imei;
	private String serialNumber;
	private String mobileNetwork;
	/**
	 * Dialing code followed by the ISO code in parentheses, e.g. the defaults 65 and SG give "65
	 * (SG)".
	 */
	private String countryCode;
	
	public SubmitUserProfileTask(NetworkService service, Context context, String key, OnRequestCompletedListener listener, Integer counter, String userName, String userPassword, String userBirthday, String userGender, String userEducation, String userEmployment, String appVersion) {
		super(service, context, key, listener, counter);
		this.userName=userName;
		this.userPassword=userPassword;
		this.userBirthday=userBirthday;
		this.userGender=userGender;
		this.userEducation=userEducation;
		this.userEmployment=userEmployment;
		this.appVersion=appVersion;
		this.mSettingsManager=new SettingsManager(context);
		
		// Any exception while reading telephony data is caught so construction still completes;
		// fields not yet assigned stay null and are turned into empty strings below.
		try
		{
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
			serialNumber = android.os.Build.SERIAL;
			// A null operator name makes toLowerCase throw, and the catch then leaves
			// mobileNetwork null.
			mobileNetwork = tm.getNetworkOperatorName().toLowerCase();
			
			// this model reports the network operator name unreliably, so the SIM operator is used instead
			if (android.os.Build.MODEL.equals("SM-G530H")) {
				mobileNetwork= tm.getSimOperatorName().toLowerCase();
			}
			
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
		
		// Empty strings keep these keys present in the JSON body, because JSONObject.put with a
		// null value removes the key instead of storing it.
		if (imei == null) {
			imei = "";
		}
		
		if (serialNumber == null) {
			serialNumber = "";
		}
		
		if (mobileNetwork == null) {
			mobileNetwork = "";
		}	
		
		SettingsManager settingsManager=new SettingsManager(context);
		
		countryCode = settingsManager.getString("prefCountryCode","65") + " (" + settingsManager.getString("prefCountryISO","SG")+")";
		
		setHttpUrl("https://api.voiceapp.example/v3/userProfile");
	}
	
	@Override
	public boolean prepareRequest() {
		// Returns true only when birth year, gender, education and employment are all non-null and
		// non-empty; the user name is not checked here.
		if ((this.userBirthday != null) && (this.userBirthday.length() > 0) && (this.userGender != null) && (this.userGender.length() > 0) 
				&& (this.userEducation != null) && (this.userEducation.length() > 0) && (this.userEmployment != null) && (this.userEmployment.length() > 0)) {
			return true;
		}
		return false;
	}

	@Override
	public JSONObject getJSONObjectParams() {
		JSONObject jsonData = new JSONObject();
		
		// Defaults go in first, so any same-named key put below replaces the default value.
		this.updateDefaultParameters(jsonData);
		
		// A failing put is only logged, so the keys after it are missing but the partly filled
		// object is still returned.
		try {
			jsonData.put("Username", this.userName);
			// The birthday string is sent under the BirthYear key exactly as given, with no
			// parsing.
			jsonData.put("BirthYear", this.userBirthday);
			jsonData.put("Gender", this.userGender);
			jsonData.put("Education", this.userEducation);
			jsonData.put("Employment", this.userEmployment);
			jsonData.put("Imei", this.imei);
			jsonData.put("CountryCode", this.countryCode);
			jsonData.put("MobileNetwork", this.mobileNetwork);
			jsonData.put("SerialNumber", this.serialNumber);
			jsonData.put("Version", this.appVersion);
		} catch (Exception err) {
			err.printStackTrace();
		}
		
		if (jsonData == null)
			jsonData = null;
		
		return jsonData;
	}

	@Override
	public NetworkTask duplicateTask() {
		// The copy is rebuilt from the original constructor arguments, so device identifiers and
		// the country code are read again rather than carried over.
		return new SubmitUserProfileTask(mService, mContext, mKey, mListener, mCounter, this.userName, this.userPassword, this.userBirthday, this.userGender, this.userEducation, this.userEmployment, this.appVersion);
	}

	@Override
	public void processSuccessResponse(HashMap<String, Object> respData) {
		if (this.mSettingsManager != null)
			try {
				
				// The flag is written only on a success response; a settings failure is logged and
				// otherwise ignored.
				this.mSettingsManager.putBoolean("prefSetupIsNewUserProfileSubmitted", true);
				this.mSettingsManager.commit();
				
			} catch (Exception err) {
				err.printStackTrace();
			}
	}

}
