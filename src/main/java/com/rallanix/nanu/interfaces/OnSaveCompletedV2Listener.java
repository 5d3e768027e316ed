/*
 * Reports a save result with a status token and an updated-at string.
 */
package com.rallanix.nanu.interfaces;

public interface OnSaveCompletedV2Listener {
    void onSaveCompleted(boolean status, String statusToken, String updatedAt);
}
