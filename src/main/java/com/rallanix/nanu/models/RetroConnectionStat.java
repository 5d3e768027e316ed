/*
 * Request body that Gson turns into JSON; every value, the timestamp included, is sent as a
 * string, under the key named in @SerializedName.
 */
package com.rallanix.nanu.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of POST /v3/connectionStat: a call's connection statistics.
 */
public class RetroConnectionStat {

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
    @SerializedName("CallType")
    @Expose
    private String callType;
    @SerializedName("CallDump")
    @Expose
    private String callDump;
    @SerializedName("NetworkType")
    @Expose
    private String networkType;
    @SerializedName("Timestamp")
    @Expose
    private String timestamp;
    @SerializedName("Version")
    @Expose
    private String version;

    public RetroConnectionStat(String username, String accessCode, String recipient, String callType, String callDump, String networkType, String timestamp, String version) {
        this.username = username;
        this.accessCode = accessCode;
        // DeviceType is fixed at "1" and is not a constructor parameter.
        this.deviceType = "1";
        this.recipient = recipient;
        this.callType = callType;
        this.callDump = callDump;
        this.networkType = networkType;
        this.timestamp = timestamp;
        this.version = version;
    }
}
