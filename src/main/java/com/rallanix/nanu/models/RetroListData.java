package com.rallanix.nanu.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One item of a reply's "Data" list: a credit package (as models.Credits).
 */
public class RetroListData {

    @SerializedName("CreditId")
    @Expose
    private String creditId;
    @SerializedName("CreditName")
    @Expose
    private String creditName;
    @SerializedName("CreditPricing")
    @Expose
    private String creditPricing;
}
