/*
 * Request body that Gson turns into JSON for completing registration; every value is a string,
 * sent under the key named in its @SerializedName.
 */
package com.rallanix.nanu.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of POST /v3/reg_comp: the PIN from the SMS and the device's details.
 */
public class RetroVerifyReg {

    @SerializedName("Username")
    @Expose
    private String username;
    @SerializedName("AccessCode")
    @Expose
    private String accessCode;
    @SerializedName("Pin")
    @Expose
    private String pin;
    @SerializedName("SessionID")
    @Expose
    private String sessionId;
    @SerializedName("Country")
    @Expose
    private String country;
    @SerializedName("CountryCode")
    @Expose
    private String countryCode;
    @SerializedName("ClickId")
    @Expose
    private String clickId;
    @SerializedName("Source")
    @Expose
    private String source;
    @SerializedName("Manufacturer")
    @Expose
    private String manufacturer;
    @SerializedName("Imei")
    @Expose
    private String imei;
    @SerializedName("Model")
    @Expose
    private String model;
    @SerializedName("OSversion")
    @Expose
    private String osVersion;
    @SerializedName("Version")
    @Expose
    private String version;
    @SerializedName("DeviceType")
    @Expose
    private String deviceType;

    /**
     * All thirteen parameters are strings, so arguments passed in the wrong order still compile
     * and end up under the wrong JSON keys.
     */
    public RetroVerifyReg(String username, String accessCode, String pin, String sessionId, String country, String countryCode, String clickId, String source, String manufacturer, String imei, String model, String osVersion, String version) {
        this.username = username;
        this.accessCode = accessCode;
        this.pin = pin;
        this.sessionId = sessionId;
        this.country = country;
        this.countryCode = countryCode;
        this.clickId = clickId;
        this.source = source;
        this.manufacturer = manufacturer;
        this.imei = imei;
        this.model = model;
        this.osVersion = osVersion;
        this.version = version;
        // DeviceType is not a parameter; it is always "1".
        this.deviceType = "1";
    }
}
