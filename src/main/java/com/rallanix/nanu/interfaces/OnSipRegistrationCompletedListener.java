/*
 * Reports the outcome of SIP registration as a status string.
 */
package com.rallanix.nanu.interfaces;

public interface OnSipRegistrationCompletedListener {
    void onRegistrationCompleted(String status);
}
