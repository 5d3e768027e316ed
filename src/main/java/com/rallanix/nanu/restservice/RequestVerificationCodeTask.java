/*
 * Asks the service to send a verification code for a username. The request body holds only
 * "Username". A 200 response must carry a "SessionID", which is added to the task's parameter map
 * and returned to the caller.
 */
package com.rallanix.nanu.restservice;

import android.content.Context;
import android.util.Log;

import com.rallanix.nanu.interfaces.OnRequestCompletedListener;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestVerificationCodeTask extends NetworkTask {

  private String username;

  public RequestVerificationCodeTask(NetworkService service, Context context, String key,
                                     OnRequestCompletedListener listener, Integer counter, String username) {
    super(service, context, key, listener, counter);
    this.username = username;
    setHttpUrl("https://reg.example:7777/v3/reg_init");
  }


  @Override
  public boolean prepareRequest() {
    // A null or empty username gives false, so no request is made ready without one.
    return (username != null && username.length() > 0);
  }

  @Override
  public JSONObject getJSONObjectParams() {
    JSONObject jsonData = new JSONObject();

    try {
      jsonData.put("Username", username);
    } catch (Exception err) {
      err.printStackTrace();
    }

    return jsonData != null? jsonData: null;
  }

  @Override
  public NetworkTask duplicateTask() {
    return new RequestVerificationCodeTask(mService, mContext, mKey,
      mListener, mCounter, username);
  }

  @Override
  public void processSuccessResponse(HashMap<String, Object> params) {
    Log.v("com.rallanix.nanu", ">>>>>>>>> Pin code was successfully requested");
  }

  @Override
  public HashMap<String, Object> processResponse200(JSONObject jObject) {
    // The base handling runs first. SessionID is then added with putStringParams, so the map from
    // getParamsHash includes it next to whatever the base stored.
    super.processResponse200(jObject);
    try {
      putStringParams("SessionID", jObject.getString("SessionID"));
      return getParamsHash();
    } catch (JSONException e) {
      // getString throws when SessionID is missing. In that case the error is logged to
      // Crashlytics inside its own try, so a logging failure cannot escape. The method then
      // returns null instead of a parameter map.
      try {
        Crashlytics.log(Log.ERROR, "Verification: reg_init", "Received bad response:" + e);
      } catch (NullPointerException err) {
        err.printStackTrace();
      } catch (Exception err) {
        err.printStackTrace();
      }
      Log.v("http", "Exception is processing 200 " + e);
      return null;
    }
  }

}
