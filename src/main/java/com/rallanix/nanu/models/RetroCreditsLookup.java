package com.rallanix.nanu.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of POST /v3/cr_lookup: the user's credit balance.
 */
public class RetroCreditsLookup {

    @SerializedName("Username")
    @Expose
    private String username;
    @SerializedName("AccessCode")
    @Expose
    private String accessCode;
    @SerializedName("DeviceType")
    @Expose
    private String deviceType;
    @SerializedName("Version")
    @Expose
    private String version;

    public RetroCreditsLookup(String username, String accessCode, String version) {
        this.username = username;
        this.accessCode = accessCode;
        this.deviceType = "1";
        this.version = version;
    }
}
