package com.rallanix.nanu.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of POST /v3/userProfile: the survey answers.
 */
public class RetroSubmitUserProfile {

    @SerializedName("Username")
    @Expose
    private String username;
    @SerializedName("AccessCode")
    @Expose
    private String accessCode;
    @SerializedName("DeviceType")
    @Expose
    private String deviceType;
    @SerializedName("BirthYear")
    @Expose
    private String birthYear;
    @SerializedName("Gender")
    @Expose
    private String gender;
    @SerializedName("Education")
    @Expose
    private String education;
    @SerializedName("Employment")
    @Expose
    private String employment;
    @SerializedName("Imei")
    @Expose
    private String imei;
    @SerializedName("CountryCode")
    @Expose
    private String countryCode;
    @SerializedName("MobileNetwork")
    @Expose
    private String mobileNetwork;
    @SerializedName("SerialNumber")
    @Expose
    private String serialNumber;
    @SerializedName("Version")
    @Expose
    private String version;

    public RetroSubmitUserProfile(String username, String accessCode, String birthYear, String gender, String education, String employment, String imei, String countryCode, String mobileNetwork, String serialNumber, String version) {
        this.username = username;
        this.accessCode = accessCode;
        this.deviceType = "1";
        this.birthYear = birthYear;
        this.gender = gender;
        this.education = education;
        this.employment = employment;
        this.imei = imei;
        this.countryCode = countryCode;
        this.mobileNetwork = mobileNetwork;
        this.serialNumber = serialNumber;
        this.version = version;
    }
}
