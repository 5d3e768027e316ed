package com.rallanix.nanu.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of POST /v3/reg_init: the number to send a PIN to by SMS.
 */
public class RetroUserReg {

    @SerializedName("Username")
    @Expose
    private String username;
    @SerializedName("MccMnc")
    @Expose
    private String mccMnc;
    @SerializedName("Version")
    @Expose
    private String version;

    public RetroUserReg(String username, String mccMnc, String version) {
        this.username = username;
        this.mccMnc = mccMnc;
        this.version = version;
    }
}
