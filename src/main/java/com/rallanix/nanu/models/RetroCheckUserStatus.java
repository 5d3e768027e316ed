/*
 * Request body that Gson turns into JSON, each field under the key in its @SerializedName.
 */
package com.rallanix.nanu.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of POST /v3/userStatus: whether the recipient is online.
 */
public class RetroCheckUserStatus {

    @SerializedName("Username")
    @Expose
    private String username;
    @SerializedName("AccessCode")
    @Expose
    private String accessCode;
    @SerializedName("DeviceType")
    @Expose
    private String deviceType;
    @SerializedName("Recipient")
    @Expose
    private String recipient;
    @SerializedName("Version")
    @Expose
    private String version;

    public RetroCheckUserStatus(String username, String accessCode, String recipient, String version) {
        this.username = username;
        this.accessCode = accessCode;
        // DeviceType is always sent as "1"; callers cannot set it.
        this.deviceType = "1";
        this.recipient = recipient;
        this.version = version;
    }
}
