/*
 * Serializable record of one recent item: an id, a type code and two display strings, exposed both
 * as public fields and through getters and setters.
 */
package com.rallanix.nanu.models;

import java.io.Serializable;

public class Recents implements Serializable {

    /**
     * Values expected in recentType; neither the constructor nor setRecentType checks that a
     * stored code is one of these three.
     */
    public static final int TYPE_MESSAGE = 0;
    public static final int TYPE_INCOMING_CALL = 1;
    public static final int TYPE_OUTGOING_CALL = 2;

    public int recentID;
    public int recentType;
    public String recentName;
    public String recentDetail;

    /**
     * Sets every field; there is no no-arg form.
     */
    public Recents(int recentID, int recentType, String recentName, String recentDetail) {
        this.recentID = recentID;
        this.recentType = recentType;
        this.recentName = recentName;
        this.recentDetail = recentDetail;
    }

    public int getRecentID() {
        return recentID;
    }

    public void setRecentID(int recentID) {
        this.recentID = recentID;
    }

    public int getRecentType() {
        return recentType;
    }

    public void setRecentType(int recentType) {
        this.recentType = recentType;
    }

    public String getRecentName() {
        return recentName;
    }

    public void setRecentName(String recentName) {
        this.recentName = recentName;
    }

    public String getRecentDetail() {
        return recentDetail;
    }

    public void setRecentDetail(String recentDetail) {
        this.recentDetail = recentDetail;
    }
}
