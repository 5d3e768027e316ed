package com.rallanix.nanu.restservice;

import android.content.Context;

import com.rallanix.nanu.R;
import com.rallanix.nanu.interfaces.OnRequestCompletedListener;
import com.rallanix.nanu.preferences.SettingsManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A network task that looks up the user's credit.
 */
public class CreditLookupTask extends NetworkTask {
	private SettingsManager mSettingsManager;
    private String version = null;

	public CreditLookupTask(NetworkService service, Context context, String key, OnRequestCompletedListener listener,
                            Integer counter) {
		super(service, context, key, listener, counter);

        // A new settings manager is made per task and used only to save the credit value.
        mSettingsManager = new SettingsManager(context);

		try {
			version = context.getString(R.string.app_versionname);
        } catch(Exception err) {
			err.printStackTrace();
		}

        setHttpUrl(NanuApi.CREDIT_LOOKUP_URL);
	}

	/**
	 * Prepare the Request Task.
	 *
	 * @return always true
	 */
	@Override
	public boolean prepareRequest() {
		// There is no precondition; a credit lookup is always sent.
		boolean valid_task = true;

		return valid_task;
	}

    /**
     * Compose request JSONObject parameter
     */
    @Override
    public JSONObject getJSONObjectParams() {
        JSONObject jsonData = new JSONObject();

        // add default request parameters
        updateDefaultParameters(jsonData);

        try {
            if (null != version) {
                jsonData.put("Version", version);
            }
        } catch (Exception err) {
            err.printStackTrace();
        }

        return (null != jsonData) ? jsonData : null;
    }

	/**
	 * Get a duplicate of this task
	 *
	 * @return A CreditLookupTask
	 */
	@Override
    public NetworkTask duplicateTask() {
		return new CreditLookupTask(mService,
                mContext,
                mKey,
                mListener,
                mCounter);
	}

	/**
	 * Handles a successful response; nothing to do here.
	 *
	 * @param response A HashMap object containing the values extracted from the response
	 */
	@Override
	public void processSuccessResponse(HashMap<String, Object> response) {
	}

    /**
     * Process a 200 server response
     *
     * @param jObject A JSONObject instance containing the response to be processed
     *
     * @return A HashMap object containing the extracted values, or null if the response
     * could not be parsed
     */
    @Override
    public HashMap<String, Object> processResponse200(JSONObject jObject) {

        // Let super process the response first
        super.processResponse200(jObject);

        HashMap<String, Object> result_map = null;

        // A missing "Credit" field throws JSONException, so the method returns null and nothing is
        // saved.
        try {
            // read user credits, negative or invalid values become 0
            String userCredit = jObject.getString("Credit");
            int tempCredit = 0;
            try {
                // The saved value is clamped. For example, "12" saves 12, while "-5", "abc" and
                // "12.5" all save 0.
                tempCredit = Integer.parseInt(userCredit);
                if (tempCredit < 0) {
                    tempCredit = 0;
                }
            } catch (NumberFormatException err) {
                err.printStackTrace();
            }
            // save credits
            userCredit = String.valueOf(tempCredit);
            mSettingsManager.putString("prefCredits", userCredit);
            // The put is only persisted by this commit.
            mSettingsManager.commit();

            // The returned map holds the raw server string, not the clamped value. For example,
            // "-5" is saved as "0" but returned as "-5".
            putStringParams("Credit", jObject.getString("Credit"));

            // done, return parameters
            result_map = getParamsHash();
        } catch (JSONException e) {}

        return result_map;
    }

}
