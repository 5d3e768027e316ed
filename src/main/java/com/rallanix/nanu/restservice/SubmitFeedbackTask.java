/*
 * Sends user feedback (name, email, text and the caller-supplied app version) plus the device
 * model and OS release to the feedback endpoint. prepareRequest requires non-empty feedback text.
 * getJSONObjectParams builds the body after updateDefaultParameters has run on it.
 */
package com.rallanix.nanu.restservice;

import android.content.Context;
import android.os.Build;

import com.rallanix.nanu.interfaces.OnRequestCompletedListener;

import java.util.HashMap;

import org.json.JSONObject;

public class SubmitFeedbackTask extends NetworkTask
{
	private String userName;
	private String userEmail;
	private String userFeedback;
	private String appVersion;
	private String mModel;
	private String mOSVersion;
	
	public SubmitFeedbackTask(NetworkService service, Context context, String key, 
			OnRequestCompletedListener listener, Integer counter, String userName, String userEmail, String userFeedback,
			String appVersion)
	{
		super(service, context, key, listener, counter);
		this.userName = userName;
		this.userEmail = userEmail;
		this.userFeedback = userFeedback;
		// The version comes from the caller rather than from the app's string resource.
		this.appVersion = appVersion;
		
		try
		{
			mModel = Build.MODEL;
			mOSVersion = Build.VERSION.RELEASE;
		}
		catch (Exception err)
		{
			mModel = "";
			mOSVersion = "";
			err.printStackTrace();
		}
		setHttpUrl("https://api.voip-provider.example/v3/user_feedback");
	}
	
	@Override
	public boolean prepareRequest() 
	{
		// Only the feedback text is checked; e.g. an empty name with text "hi" still passes.
		return userFeedback!=null && userFeedback.length()>0;	
	}

	@Override
	public JSONObject getJSONObjectParams()
	{
		JSONObject jobj = new JSONObject();
		
		updateDefaultParameters(jobj);
		
		try
		{
			// A null name or email is simply absent from the body, since JSONObject.put with null
			// removes the key.
			jobj.put("Name", userName);
			jobj.put("Email", userEmail);
			jobj.put("Text", userFeedback);
			jobj.put("Version", appVersion);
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
		return new SubmitFeedbackTask(mService, mContext, mKey, mListener, mCounter, userName, userEmail, userFeedback, appVersion);
	}
	
	@Override
	public void processSuccessResponse(HashMap<String, Object> response) 
	{
	
	}
}
