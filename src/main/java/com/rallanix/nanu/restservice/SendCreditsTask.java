/*
 * Sends a number of credits from the current account to a recipient. The body carries the
 * inherited mUsername and mAccessCode along with the recipient and the count. On success it only
 * logs the recipient.
 */
package com.rallanix.nanu.restservice;

import android.content.Context;
import android.util.Log;

import com.rallanix.nanu.interfaces.OnRequestCompletedListener;

import java.util.HashMap;

import org.json.JSONObject;

public class SendCreditsTask extends NetworkTask {

  private String recipient;
  private Integer credits;

  public SendCreditsTask(NetworkService service, Context context, String key,
                         OnRequestCompletedListener listener, Integer counter, String recipient, Integer credits) {
    super(service, context, key, listener, counter);
    this.recipient = recipient;
    this.credits = credits;
    setHttpUrl("https://reg.example:00000/v3/sendCredits");
  }

  @Override
  public boolean prepareRequest() {
    // Needs a non-empty recipient and a positive count. For example, 0 credits gives false.
    return (recipient != null && recipient.length() > 0 && credits > 0);
  }

  @Override
  public JSONObject getJSONObjectParams() {
    JSONObject jsonData = new JSONObject();
    try {
      jsonData.put("Username", mUsername);
      jsonData.put("AccessCode", mAccessCode);
      jsonData.put("Recipient", recipient);
      // The count is sent as a string: 25 becomes "25", not a JSON number.
      jsonData.put("Credits", credits.toString());
    } catch (Exception err) {
      err.printStackTrace();
    }

    return jsonData != null ? jsonData : null;
  }

  @Override
  public NetworkTask duplicateTask() {
    // The recipient and count are copied, so a duplicated task sends the same transfer again.
    return new SendCreditsTask(mService, mContext, mKey,
      mListener, mCounter, recipient, credits);
  }

  @Override
  public void processSuccessResponse(HashMap<String, Object> params) {
    Log.v("com.rallanix.nanu", ">>>>>>>>> Credits were sent to " + recipient);
  }

}
