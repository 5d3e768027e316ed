/*
 * Gson-mapped request body that carries one value under the JSON key MobileNetwork; the no-arg
 * constructor leaves it null for Gson to fill.
 */
package com.rallanix.nanu.models;

import com.google.gson.annotations.SerializedName;

public class RetroEventParams {

    @SerializedName("MobileNetwork")
    public String mobileNetwork;


    public RetroEventParams(){

    }

    public RetroEventParams(String mobileNetwork) {
        this.mobileNetwork = mobileNetwork;
    }

    public String getMobileNetwork() {
        return mobileNetwork;
    }

    public void setMobileNetwork(String mobileNetwork) {
        this.mobileNetwork = mobileNetwork;
    }

}
