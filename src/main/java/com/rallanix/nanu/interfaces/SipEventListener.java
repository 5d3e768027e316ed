/*
 * Reports SIP registration success or failure as a boolean.
 */
package com.rallanix.nanu.interfaces;

public interface SipEventListener {
    void onRegistration(boolean status);
}
