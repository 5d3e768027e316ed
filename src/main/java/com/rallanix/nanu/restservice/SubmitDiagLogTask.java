/*
 * Uploads a diagnostic log string with the app version to the diagnostic-log endpoint.
 * prepareRequest rejects a null or empty log, and a success response is ignored.
 */
package com.rallanix.nanu.restservice;

import android.content.Context;

import com.rallanix.nanu.R;
import com.rallanix.nanu.interfaces.OnRequestCompletedListener;

import java.util.HashMap;

import org.json.JSONObject;

public class SubmitDiagLogTask extends NetworkTask
{	
	private String log;
	private String version;
	
	public SubmitDiagLogTask(NetworkService service, Context context, String key, 
			OnRequestCompletedListener listener, Integer counter, String log)
	{
		super(service, context, key, listener, counter);
		this.log = log;
		// Unlike the other tasks here, this lookup is not wrapped, so a failure throws out of the
		// constructor.
		this.version = context.getString(R.string.app_versionname);
		setHttpUrl("https://api.voip-provider.example/v3/diag_log");
	}
	
	@Override
	public boolean prepareRequest() 
	{
		return log!=null && log.length()>0;	
	}

	@Override
	public JSONObject getJSONObjectParams()
	{
		JSONObject jobj = new JSONObject();
		
		// This runs first, so the Log and Version values below replace any same keys it sets.
		updateDefaultParameters(jobj);
		
		try
		{
			jobj.put("Log", log);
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
		return new SubmitDiagLogTask(mService, mContext, mKey, mListener, mCounter, log);
	}
	
	@Override
	public void processSuccessResponse(HashMap<String, Object> response) 
	{	
	}
}
