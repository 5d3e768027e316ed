/*
 * Sends the stored recipient to the user-status endpoint and turns a successful reply into a map
 * that holds its "Msg" text under "Status". The constructor fixes the URL. prepareRequest only
 * lets the request go ahead for a non-empty recipient, and getJSONObjectParams builds the body on
 * top of the shared default parameters. duplicateTask rebuilds an identical task from the same
 * service, context, key, listener, counter and recipient.
 */
package com.rallanix.nanu.restservice;

import android.content.Context;
import android.util.Log;

import com.rallanix.nanu.interfaces.OnRequestCompletedListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckUserStatusTask extends NetworkTask {

	private String recipient;

	public CheckUserStatusTask(NetworkService service, Context context, String key, OnRequestCompletedListener listener,
			Integer counter, String recipient) {
		super(service, context, key, listener, counter);
		this.recipient = recipient;
		setHttpUrl(NanuApi.CHECK_USER_STATUS_URL);
	}

	@Override
	public boolean prepareRequest() {
		boolean isPrepareSuccess = true;

		// An empty string fails just as null does, so no request body is built for a blank
		// recipient.
		if (recipient == null || (recipient != null && recipient.length() <= 0)) {
			isPrepareSuccess = false;
		}
		return isPrepareSuccess;
	}

	@Override
	public JSONObject getJSONObjectParams() {
		JSONObject jsonData = new JSONObject();
		updateDefaultParameters(jsonData);

		try {
			jsonData.put("Recipient", recipient);
		}
		catch (Exception err) {
			err.printStackTrace();
		}

		return jsonData == null ? null : jsonData;
	}

	@Override
	public NetworkTask duplicateTask() {
		return new CheckUserStatusTask(mService, mContext, mKey, mListener, mCounter, recipient);
	}

	@Override
	public void processSuccessResponse(HashMap<String, Object> response) {
		Log.v("com.rallanix.nanu", ">>>>>>>>> Checked user status successfully");
	}

	@Override
	public HashMap<String, Object> processResponse200(JSONObject jObject) {
		super.processResponse200(jObject);

		HashMap<String, Object> returnedMap = null;

		try {
			// If the reply has no "Msg" field, getString throws and the exception is swallowed, so
			// the caller gets null instead of the params map.
			putStringParams("Status", jObject.getString("Msg"));
			returnedMap = getParamsHash();

		}

		catch (JSONException e) {
		}

		return returnedMap;
	}
}
