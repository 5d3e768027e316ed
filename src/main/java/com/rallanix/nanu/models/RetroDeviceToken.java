package com.rallanix.nanu.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of POST /v3/reg_device: the push token.
 */
public class RetroDeviceToken {

    @SerializedName("Username")
    @Expose
    private String username;
    @SerializedName("AccessCode")
    @Expose
    private String accessCode;
    @SerializedName("DeviceType")
    @Expose
    private String deviceType;
    @SerializedName("DeviceToken")
    @Expose
    private String deviceToken;
    @SerializedName("Version")
    @Expose
    private String version;
    @SerializedName("UserAgent")
    @Expose
    private String userAgent;
    @SerializedName("Language")
    @Expose
    private String language;

    public RetroDeviceToken(String username, String accessCode, String deviceToken, String version, String userAgent, String language) {
        this.username = username;
        this.accessCode = accessCode;
        this.deviceType = "1";
        this.deviceToken = deviceToken;
        this.version = version;
        this.userAgent = userAgent;
        this.language = language;
    }
}
