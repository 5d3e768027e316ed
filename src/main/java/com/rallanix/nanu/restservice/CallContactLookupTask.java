package com.rallanix.nanu.restservice;

import android.content.Context;

import com.rallanix.nanu.R;
import com.rallanix.nanu.interfaces.OnRequestCompletedListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A network task that looks up the contact of a call.
 */
public class CallContactLookupTask extends NetworkTask {
    /**
     * Stays null if the version-name resource cannot be read; the "Version" field is then left out
     * of the request.
     */
    private String version = null;
    private String contact = null;

    public CallContactLookupTask(NetworkService service, Context context, String key,
                                 OnRequestCompletedListener listener,
                                 Integer counter, String contact) {
        // Shared state goes to the superclass first; setHttpUrl below depends on it.
        super(service, context, key, listener, counter);

        this.contact = contact;

        try {
            version = context.getString(R.string.app_versionname);
        } catch(Exception err) {
            err.printStackTrace();
        }

        setHttpUrl(NanuApi.CALL_CONTACT_LOOKUP_URL);
    }

    /**
     * Prepare the Request Task.
     *
     * @return true when a contact is set
     */
    @Override
    public boolean prepareRequest() {
        // Null and empty contacts are both rejected, so no request is sent without a contact.
        boolean valid_task = (null != contact && contact.length() > 0) ? true : false;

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
            // add Contacts
            jsonData.put("Contacts", contact);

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
     * @return A CallContactLookupTask
     */
    @Override
    public NetworkTask duplicateTask() {
        // The copy shares the same service, context, key, listener, counter and contact, and reads
        // the version again from resources.
        return new CallContactLookupTask(mService,
                mContext,
                mKey,
                mListener,
                mCounter,
                contact);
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

        // Both "Users" and "Rate" must be present or the method returns null. "Users" is stored
        // before "Rate" is read, so a missing "Rate" still leaves "Users" in the params.
        try {
            putStringParams("Users", jObject.getString("Users"));
            putStringParams("Rate", jObject.getString("Rate"));

            // done, return parameters
            result_map = getParamsHash();
        } catch (JSONException e) {}

        return result_map;
    }

}
