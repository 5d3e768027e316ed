/*
 * The constructor fixes the lookup URL. prepareRequest refuses a null or empty contacts string,
 * getJSONObjectParams adds it as "Contacts" beside the default parameters, and processResponse200
 * copies the reply's "Users" string into the inherited params map that it returns.
 */
package com.rallanix.nanu.restservice;

import android.content.Context;
import android.util.Log;

import com.rallanix.nanu.interfaces.OnRequestCompletedListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * The ContactLookupTask sends a list of contacts from the phone
 * to the server and returns the "Users" field of the response.
 */
public class ContactLookupTask extends NetworkTask {

	private String contacts;

	public ContactLookupTask(NetworkService service, Context context, String key, OnRequestCompletedListener listener,
			Integer counter, String contacts) {
		super(service, context, key, listener, counter);
		this.contacts = contacts;
    setHttpUrl(NanuApi.CONTACTS_LOOKUP_URL);
	}

	@Override
	public boolean prepareRequest() {
		boolean isPrepareSuccess = true;

		// Both null and "" make prepareRequest return false, so a blank contact list is never
		// sent.
		if (contacts == null || (contacts != null && contacts.length() <= 0)) {
			isPrepareSuccess = false;
		}
		return isPrepareSuccess;
	}

	@Override
	public JSONObject getJSONObjectParams() {
		JSONObject jsonData = new JSONObject();
		updateDefaultParameters(jsonData);

		try {
			jsonData.put("Contacts", contacts);
		}
		catch (Exception err) {
			err.printStackTrace();
		}

		return jsonData == null ? null : jsonData;
	}

	@Override
	public NetworkTask duplicateTask() {
		// The copy carries the same contacts string, key and counter, so it sends the same body to
		// the same listener.
		return new ContactLookupTask(mService, mContext, mKey, mListener, mCounter, contacts);
	}

	@Override
	public void processSuccessResponse(HashMap<String, Object> response) {
		Log.v("com.rallanix.nanu", ">>>>>>>>> Success contact lookup");
	}

	@Override
	public HashMap<String, Object> processResponse200(JSONObject jObject) {
		super.processResponse200(jObject);

		HashMap<String, Object> returnedMap = null;

		try {
			// If the reply lacks "Users", getString throws and the exception is swallowed, so null
			// is returned rather than the params map.
			putStringParams("Users", jObject.getString("Users"));
			returnedMap = getParamsHash();

		}

		catch (JSONException e) {
		}

		return returnedMap;
	}
}
