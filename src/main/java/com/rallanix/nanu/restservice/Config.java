package com.rallanix.nanu.restservice;

import android.content.Context;

import com.rallanix.nanu.preferences.SettingsManager;

/**
* A class that contains configurations for the Android application.
*/
public class Config {
    // server base url
    public static final String BASE_URL = "https://api.voiceapp.example";

    // show logging or not
    public static final boolean LOGGER = true;

    // The ApiServer setting points every REST call at one server. It is read straight from the
    // SettingsManager store ("NanuPref4"), so no editor is replaced while a caller stages changes.
    public static String getBaseUrl(Context context) {
        return context.getSharedPreferences("NanuPref4", Context.MODE_PRIVATE).getString(
                SettingsManager.API_SERVER_ADDRESS, SettingsManager.PRODUCTION_API_SERVER_ADDRESS_VALUE);
    }

    // A task's URL with its host replaced by the ApiServer setting, e.g. ".../v3/reg_init".
    public static String getApiUrl(Context context, String url) {
        return getBaseUrl(context) + url.replaceFirst("^[a-z]+://[^/]*", "");
    }
}
