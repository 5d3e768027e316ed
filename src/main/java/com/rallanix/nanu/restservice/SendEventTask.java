/*
 * Tracks a named analytics event with its parameter object, the user's phone number, a device
 * identifier and the app version. The constructor reads settings and resolves the identifier.
 * prepareRequest requires an event name. getJSONObjectParams builds the body after
 * updateDefaultParameters has run on it.
 */
package com.rallanix.nanu.restservice;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.rallanix.nanu.R;
import com.rallanix.nanu.interfaces.OnRequestCompletedListener;
import com.rallanix.nanu.preferences.SettingsManager;

import java.util.HashMap;

import org.json.JSONObject;

public class SendEventTask extends NetworkTask
{
	private String eventName;
	private JSONObject params;
	private String version;
	private String userId;
	private String deviceId;

	
	public SendEventTask(NetworkService service, Context context, String key, 
			OnRequestCompletedListener listener, Integer counter, String eventName, JSONObject params)
	{
		super(service, context, key, listener, counter);
		
		this.eventName = eventName;	
		this.params = params;
		
		
		try
		{
			version = context.getString(R.string.app_versionname);
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
		
		SettingsManager mSettingsManager = new SettingsManager(context);
		String username = mSettingsManager.getString("prefPhoneNumber", "");
		String dev = mSettingsManager.getString("deviceId", "");
		// The user ID falls back to an empty string if settings yield null.
		if(username!=null)
		{
			this.userId = username;
		}
		else
		{
			this.userId = "";
		}
		String deviceId = "";
		// A stored "deviceId" is used as it is. Otherwise sources are tried in turn: telephony
		// device ID, SIM serial number, ANDROID_ID, then Build.FINGERPRINT. This order differs
		// from RegisterInstallationTask, the result is not saved, and it is sent without md5.
		if(dev==null || dev.length()==0)
		{
			TelephonyManager mngr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = mngr.getDeviceId();	
			if(deviceId==null || deviceId.length()==0) // if IMEI no further retrieved, take SIM serial number
			{
				deviceId = mngr.getSimSerialNumber(); 
				if(deviceId==null || deviceId.length()==0)
				{
					deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
					if(deviceId==null || deviceId.length()==0)
					{
						deviceId = Build.FINGERPRINT;
					}
				}
			}
		}
		else
		{
			deviceId = dev;
		}
	
		this.deviceId = deviceId;
		setHttpUrl("https://api.voip-provider.example/v3/trackEvent");
	}
		
	@Override
	public boolean prepareRequest() 
	{
		return eventName!=null && eventName.length()>0;	
	}

	@Override
	public JSONObject getJSONObjectParams()
	{
		JSONObject jobj = new JSONObject();
		// This runs before the puts, so the event fields replace any same keys it sets.
		updateDefaultParameters(jobj);
		try
		{
			jobj.put("EventName", eventName);
			jobj.put("DeviceId", deviceId);
			jobj.put("UserId", userId);
			// A null params object leaves the "Parameters" key out, since JSONObject.put with null
			// removes the key.
			jobj.put("Parameters", params);
			if(version!=null)
			jobj.put("Version", version);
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
		// The copy re-resolves the user and device identifiers from current settings.
		return new SendEventTask(mService, mContext, mKey, mListener, mCounter, eventName, params);
	}
	
	@Override
	public void processSuccessResponse(HashMap<String, Object> response) 
	{
		
	}
}
