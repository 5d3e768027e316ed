/*
 * Called when a NetworkService request finishes, handing back the source, a response map and an
 * Exception slot for failures.
 */
package com.rallanix.nanu.interfaces;

import com.rallanix.nanu.restservice.NetworkService;

import java.util.HashMap;

public interface OnRequestCompletedListener {
    public void onRequestCompleted(NetworkService source, HashMap<String, Object> response, Exception error);
}
