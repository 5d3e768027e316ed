package com.rallanix.nanu.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of POST /v3/track_install: install attribution.
 */
public class RetroInstallation {

    @SerializedName("PartnerId")
    @Expose
    private String partnerId;
    @SerializedName("ClickId")
    @Expose
    private String clickId;
    @SerializedName("DeviceId")
    @Expose
    private String deviceId;
    @SerializedName("CountryCode")
    @Expose
    private String countryCode;
    @SerializedName("Version")
    @Expose
    private String version;
    @SerializedName("Username")
    @Expose
    private String username;
    @SerializedName("AccessCode")
    @Expose
    private String accessCode;
    @SerializedName("DeviceType")
    @Expose
    private String deviceType;

    public RetroInstallation(String partnerId, String clickId, String deviceId, String countryCode, String version, String username, String accessCode) {
        this.partnerId = partnerId;
        this.clickId = clickId;
        this.deviceId = deviceId;
        this.countryCode = countryCode;
        this.version = version;
        this.username = username;
        this.accessCode = accessCode;
        this.deviceType = "1";
    }
}
