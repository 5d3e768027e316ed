/*
 * Holds a credit option's id, name and pricing, with read-only getters; the name getter wraps the
 * stored name in a purchase phrase.
 */
package com.rallanix.nanu.models;

public class Credits {

    String creditId;
    String creditName;
    String creditValue;
    String creditPricing;

    public Credits(String creditId, String creditName, String creditPricing) {
        this.creditId = creditId;
        this.creditName = creditName;
        this.creditPricing = creditPricing;
    }

    public String getCreditId() {
        return creditId;
    }

    public String getCreditName() {
        // A name of 100 yields "buy 100 nanu-out credits", and a null name yields "buy null
        // nanu-out credits".
        String s = "buy "+creditName+" nanu-out credits";
        return s;
    }

    public String getCreditValue() {
        return creditValue;
    }

    public String getCreditPricing() {
        return creditPricing;
    }
}
