/*
 * Uploads one call's connection statistics (recipient, call type, call dump text and network type)
 * with a send-time timestamp and the app version. The constructor stores the values and fixes the
 * endpoint. prepareRequest requires a recipient, and getJSONObjectParams builds the body when it
 * is called.
 */
package com.rallanix.nanu.restservice;

import android.content.Context;

import com.rallanix.nanu.R;
import com.rallanix.nanu.interfaces.OnRequestCompletedListener;

import java.util.HashMap;

import org.json.JSONObject;

public class SendConnectionStatisticTask extends NetworkTask
{
	private String recipient;
	private String callType;
	private String callDump;
	private String networkType;
	private String version;
	
	public SendConnectionStatisticTask(NetworkService service, Context context, String key, 
			OnRequestCompletedListener listener, Integer counter, String recipient, String networkType, String callType, String callDump)
	{
		super(service, context, key, listener, counter);
		
		this.recipient = recipient;
		this.networkType = networkType;
		this.callType = callType;
		this.callDump = callDump;
		
		try
		{
			version = context.getString(R.string.app_versionname);
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
		setHttpUrl("https://api.voip-provider.example/v3/connectionStat");
	}
		
	@Override
	public boolean prepareRequest() 
	{
		return recipient!=null && recipient.length()>0;	
	}

	@Override
	public JSONObject getJSONObjectParams()
	{
		JSONObject jobj = new JSONObject();
		
		// This runs before the puts, so the values below replace any same keys it sets.
		updateDefaultParameters(jobj);
		
		try
		{
			// The timestamp is whole seconds since the epoch, taken when the body is built rather
			// than when the task was created; e.g. 5,999 ms becomes "5".
			long now = System.currentTimeMillis();
			long unixTime = now/1000;
			
			jobj.put("Recipient", recipient);
			jobj.put("CallType", callType);
			jobj.put("CallDump", callDump);
			jobj.put("NetworkType", networkType);
			jobj.put("Timestamp", Long.toString(unixTime));
			// Version is null only when the resource lookup threw in the constructor, and then the
			// key is left out.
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
		return new SendConnectionStatisticTask(mService, mContext, mKey, mListener, mCounter, recipient, networkType, callType, callDump);
	}
	
	@Override
	public void processSuccessResponse(HashMap<String, Object> response) 
	{
		
	}
}
