/*
 * Called when a credits check has been triggered.
 */
package com.rallanix.nanu.interfaces;

public interface CreditsUpdateListener {
    public void creditsCheckCalled();
}
