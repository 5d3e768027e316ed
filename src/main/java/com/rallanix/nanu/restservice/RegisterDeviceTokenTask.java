/*
 * Builds a request that registers a device token with the service. The constructor takes the token
 * and version, and reads the saved locale and country code plus the carrier name to build a
 * user-agent string. getJSONObjectParams adds the token, version, user agent and language on top
 * of the defaults set by updateDefaultParameters. On success the token and a success flag are
 * saved to settings.
 */
package com.rallanix.nanu.restservice;

import android.content.Context;
import android.util.Log;

import com.rallanix.nanu.interfaces.OnRequestCompletedListener;

import android.telephony.TelephonyManager;

import com.rallanix.nanu.preferences.SettingsManager;

import java.util.HashMap;

import org.json.JSONObject;

public class RegisterDeviceTokenTask extends NetworkTask {

  private String deviceToken;
  private String version;
  private String deviceLanguage;
  private String useragent;


  public RegisterDeviceTokenTask(NetworkService service, Context context, String key,
                                 OnRequestCompletedListener listener, Integer counter, String deviceToken, String version) {
    super(service, context, key, listener, counter);
    this.deviceToken = deviceToken;
    this.version = version;
    SettingsManager settingsManager = new SettingsManager(context);
    // If no locale has been saved, the language sent is "en".
    this.deviceLanguage = settingsManager.getString("locale", "en");
    String countryCode =  settingsManager.getString("prefCountryISO", "");
    String networkName = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
    // The format is "nanu-<VERSION>-Android@<operator>@<country>". If no country code is saved,
    // the string ends in "@", because the default for prefCountryISO is "".
    this.useragent = "nanu-"+SettingsManager.VERSION+"-Android@"+networkName+"@"+countryCode;

    setHttpUrl("https://reg.example:20777/v3/reg_device");
  }

  @Override
  public boolean prepareRequest() {
    // An empty token gives false, so only a non-empty token counts as ready to send.
    return deviceToken.length() > 0? true: false;
  }

  @Override
  public JSONObject getJSONObjectParams() {
    JSONObject jsonData = new JSONObject();
    // The defaults go in first. JSONObject.put replaces existing keys, so the four keys below win
    // over any default with the same name.
    updateDefaultParameters(jsonData);
    try {
      jsonData.put("DeviceToken", deviceToken);
      jsonData.put("Version", version);
      jsonData.put("UserAgent", useragent);
      jsonData.put("Language", deviceLanguage);
    } catch (Exception err) {
      err.printStackTrace();
    }

    return jsonData != null? jsonData: null;
  }

  @Override
  public NetworkTask duplicateTask() {
    // This goes back through the constructor, so the language and user agent are read again from
    // settings and the carrier rather than copied.
    return new RegisterDeviceTokenTask(mService, mContext, mKey, mListener, mCounter, deviceToken, version);
  }

  @Override
  public void processSuccessResponse(HashMap<String, Object> params) {
    Log.v("com.rallanix.nanu", ">>>>>>>>> Success device token registration");

    SettingsManager settingsManager = new SettingsManager(mContext);
    settingsManager.putBoolean("prefIsProcessGCMSuccess", true);
    settingsManager.putString("prefDeviceToken", deviceToken);
    settingsManager.commit();
  }

}
