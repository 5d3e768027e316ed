/*
 * Sends a batch of location entries to the location-update endpoint, signed with the stored phone
 * number and the md5 of the stored password. The constructor reads the app version and the
 * credentials once and fixes the endpoint. getJSONObjectParams later builds the body from those
 * fields, and duplicateTask rebuilds the task from the same inputs. A success response is not
 * acted on.
 */
package com.rallanix.nanu.restservice;

import android.content.Context;

import com.rallanix.nanu.R;
import com.rallanix.nanu.interfaces.OnRequestCompletedListener;
import com.rallanix.nanu.preferences.SettingsManager;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterGeolocationTask extends NetworkTask
{
	private String version;
	private String mUsername;
	private String mAccessCode;
	private JSONArray locations;
	
	public RegisterGeolocationTask(NetworkService service, Context context, String key, 
			OnRequestCompletedListener listener, Integer counter, JSONArray locations)
	{
		super(service, context, key, listener, counter);
		
		try
		{
			version = context.getString(R.string.app_versionname);
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
		SettingsManager mSettingsManager = new SettingsManager(context);
		
		String phoneNumber = mSettingsManager.getString("prefPhoneNumber", "");
		String password = mSettingsManager.getString("prefPassword", "");
		
		mUsername = phoneNumber;
		
		// If md5 throws, the access code stays empty because the catch below does nothing.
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

		this.locations = locations;	
		setHttpUrl("https://api.voip-provider.example/v3/update_location");
	}
		
	@Override
	public boolean prepareRequest() 
	{
		return true;	
	}

	@Override
	public JSONObject getJSONObjectParams()
	{
		JSONObject jobj = new JSONObject();
		try
		{
			// With no version (the resource lookup threw in the constructor), none of these keys
			// are set. The body then holds only what updateDefaultParameters adds, if anything.
			if(version!=null)
			{
				jobj.put("Locations", locations);
				jobj.put("Version", version);
				jobj.put("Username", mUsername);
				jobj.put("AccessCode", mAccessCode);
				jobj.put("DeviceType", "1");
			}

		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
		// This runs after the puts, so any same key it puts replaces the value set above.
		updateDefaultParameters(jobj);
		return jobj!=null?jobj:null;
	}

	@Override
	public NetworkTask duplicateTask() 
	{
		return new RegisterGeolocationTask(mService, mContext, mKey, mListener, mCounter, locations);		
	}
	
	@Override
	public void processSuccessResponse(HashMap<String, Object> response) 
	{
	}

}
