/*
 * Validates a per-install unique identifier with the device-id validation endpoint and stores it
 * once the server accepts it. The constructor loads credentials, settles on an app version, and
 * derives the identifier through generateUniqueID, which reuses a stored "prefUniqueID" when there
 * is one. getJSONObjectParams sends the identifier with the version and credentials.
 * processSuccessResponse writes the identifier to settings, so later tasks send the same value.
 */
package com.rallanix.nanu.restservice;

import android.content.Context;
import android.content.pm.PackageManager;

import com.rallanix.nanu.R;
import com.rallanix.nanu.interfaces.OnRequestCompletedListener;
import com.rallanix.nanu.preferences.SettingsManager;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONObject;

public class RegisterUniqueIDTask extends NetworkTask
{
	/**
	 * This is set in the constructor before generateUniqueID runs, because that method opens
	 * settings through it.
	 */
	private Context mContext;
	private String mUsername;
	private String mAccessCode;
	private String mType;
	private String version;
	private String uniqueID;
	private SettingsManager mSettingsManager;
	
	public RegisterUniqueIDTask(NetworkService service, Context context, String key, 
			OnRequestCompletedListener listener, Integer counter)
	{
		super(service, context, key, listener, counter);
		this.mContext = context;
		this.mSettingsManager = new SettingsManager(context);
		SettingsManager settingsManager = new SettingsManager(context);
		String phoneNumber = settingsManager.getString("prefPhoneNumber", "");
		String password = settingsManager.getString("prefPassword", "");
		mUsername = phoneNumber;	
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
		
		mType = "1";
		if(context!=null)
		{
			try
			{
				version = context.getString(R.string.app_versionname);
			}
			catch (Exception err)
			{
				err.printStackTrace();
			}
		}
		// Version falls back in three steps: the string resource, then the package's versionName,
		// then a fixed literal. After this block it is never null.
		if(version==null && context!=null)
		{
			try
			{
				version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName; 
			}
			catch (PackageManager.NameNotFoundException e1)
			{
				e1.printStackTrace();
			}
			catch (Exception err)
			{
				err.printStackTrace();
			}
		}		
		if(version==null)
		{
			version = "2.1.5.1";
		}
		// This must run after mContext and mUsername are set, since generateUniqueID reads both.
		uniqueID = generateUniqueID(mUsername);
		setHttpUrl("https://api.voip-provider.example/v3/validateDeviceId");
	}
	
	@Override
	public JSONObject getJSONObjectParams()
	{
		JSONObject jobj = new JSONObject();
		
		// This runs before the puts, so the values below replace any same keys it sets.
		updateDefaultParameters(jobj);
		try
		{
			jobj.put("DeviceId", uniqueID);
			if(version!=null)
				jobj.put("Version", version);
			jobj.put("Username", mUsername);
			jobj.put("AccessCode", mAccessCode);
			jobj.put("Username", mUsername);			
			jobj.put("DeviceType", "1");
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
		return jobj!=null?jobj:null;
	}
	/**
	 * Returns the stored "prefUniqueID" when it is non-empty. Otherwise it returns the md5 of the
	 * stored "deviceId" joined with the md5 of mUsername. If either md5 call throws, it joins the
	 * two raw strings instead; e.g. deviceId "A" and mUsername "B" give "AB".
	 */
	public String generateUniqueID(String phoneNumber)
	{
		SettingsManager settingsManager = new SettingsManager(mContext);
		String id = settingsManager.getString("prefUniqueID", "");
		if(id.length()==0)
		{
			// Resetting to null means a throw in either md5 call leaves id null, which triggers
			// the raw fallback.
			id = null;
			String deviceId = settingsManager.getString("deviceId", "");
			try
			{
				id = md5(deviceId) + md5(mUsername);
			}
			catch (Exception e)
			{
			}
			if(id==null)
			{
				id = deviceId + mUsername;
			}
		}
		return id;
	}
	

	@Override
	public boolean prepareRequest() 
	{
		return true;	
	}

	@Override
	public NetworkTask duplicateTask()
	{
		return new RegisterUniqueIDTask(mService, mContext, mKey, mListener, mCounter);
	}

	@Override
	public void processSuccessResponse(HashMap<String, Object> response) 
	{
		
		// Once this is saved, generateUniqueID returns it instead of computing a new value.
		mSettingsManager.putString("prefUniqueID", uniqueID);
		mSettingsManager.commit();
	}
}
