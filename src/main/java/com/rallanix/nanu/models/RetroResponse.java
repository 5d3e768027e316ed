/*
 * Gson-mapped server reply in which each private field is bound to the JSON key named in its
 * SerializedName annotation. All values are kept as strings except Data, which becomes a list of
 * RetroListData. The only constructor sets just the response code and the message and leaves every
 * other field null.
 */
package com.rallanix.nanu.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RetroResponse {
    @SerializedName("ResponseCode")
    @Expose
    private String ResponseCode;
    @SerializedName("Msg")
    @Expose
    private String Msg;
    @SerializedName("Rate")
    @Expose
    private String Rate;
    @SerializedName("Users")
    @Expose
    private String Users;
    @SerializedName("Credit")
    @Expose
    private String Credit;
    @SerializedName("Status")
    @Expose
    private String Status;
    @SerializedName("Recipient")
    @Expose
    private String Recipient;
    /**
     * getData returns null, not an empty list, when the reply has no Data key.
     */
    @SerializedName("Data")
    @Expose
    private ArrayList<RetroListData> data = null;

    public RetroResponse(String responseCode, String msg) {
        ResponseCode = responseCode;
        Msg = msg;
    }

    public String getResponseCode() {
        return ResponseCode;
    }

    public void setResponseCode(String ResponseCode) {
        this.ResponseCode = ResponseCode;
    }

    public String getMsg() {
        return Msg;
    }

    public void setMsg(String Msg) {
        this.Msg = Msg;
    }

    public String getUsers() {
        return Users;
    }

    public void setUsers(String users) {
        Users = users;
    }

    public String getRate() {
        return Rate;
    }

    public void setRate(String rate) {
        Rate = rate;
    }

    public String getCredit() {
        return Credit;
    }

    public void setCredit(String credit) {
        Credit = credit;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public String getRecipient() {
        return Recipient;
    }

    public void setRecipient(String recipient) {
        Recipient = recipient;
    }

    public ArrayList<RetroListData> getData() {
        return data;
    }

    public void setData(ArrayList<RetroListData> data) {
        this.data = data;
    }




    @Override
    public String toString() {
        // Labelled ResponseModel and leaves out the Data list, so the output shows only the scalar
        // fields.
        return "ResponseModel{" +
                "ResponseCode='" + ResponseCode + '\'' +
                ", Msg='" + Msg + '\'' +
                ", Rate='" + Rate + '\'' +
                ", Users='" + Users + '\'' +
                ", Credit='" + Credit + '\'' +
                ", Status='" + Status + '\'' +
                ", Recipient='" + Recipient + '\'' +
                '}';
    }
}
