/*
 * Reports whether a save succeeded, as a boolean.
 */
package com.rallanix.nanu.interfaces;

public interface OnSaveCompletedListener {
    void onSaveCompleted(boolean status);
}
