/*
 * Request body that Gson turns into JSON; RetroCallContactLookup extends it, so a change to these
 * keys changes both request bodies.
 */
package com.rallanix.nanu.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of POST /v3/ct_lookup: comma-separated numbers, to learn which are app users.
 */
public class RetroContactsLookup {

    @SerializedName("Username")
    @Expose
    private String username;
    @SerializedName("AccessCode")
    @Expose
    private String accessCode;
    @SerializedName("DeviceType")
    @Expose
    private String deviceType;
    @SerializedName("Contacts")
    @Expose
    private String contacts;
    @SerializedName("Version")
    @Expose
    private String version;

    public RetroContactsLookup(String username, String accessCode, String contacts, String version) {
        this.username = username;
        this.accessCode = accessCode;
        // DeviceType is always "1", for this body and for the subclass.
        this.deviceType = "1";
        this.contacts = contacts;
        this.version = version;
    }
}
