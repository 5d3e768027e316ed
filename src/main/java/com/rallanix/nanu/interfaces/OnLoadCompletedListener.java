/*
 * Reports that a load has finished, with a status string.
 */
package com.rallanix.nanu.interfaces;

public interface OnLoadCompletedListener {
    void onLoadCompleted(String status);
}
