package com.rallanix.nanu.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of POST /v3/trackEvent: a named event with its parameters object (e.g. RetroEventParams,
 * or a map such as {"rating":"4.0"}).
 */
public class RetroSendEvent {

    @SerializedName("Username")
    @Expose
    private String username;
    @SerializedName("AccessCode")
    @Expose
    private String accessCode;
    @SerializedName("DeviceType")
    @Expose
    private String deviceType;
    @SerializedName("EventName")
    @Expose
    private String eventName;
    @SerializedName("DeviceId")
    @Expose
    private String deviceId;
    @SerializedName("UserId")
    @Expose
    private String userId;
    @SerializedName("Parameters")
    @Expose
    private Object parameters;
    @SerializedName("Version")
    @Expose
    private String version;

    public RetroSendEvent(String username, String accessCode, String eventName, String deviceId, String userId, Object parameters, String version) {
        this.username = username;
        this.accessCode = accessCode;
        this.deviceType = "1";
        this.eventName = eventName;
        this.deviceId = deviceId;
        this.userId = userId;
        this.parameters = parameters;
        this.version = version;
    }
}
