/*
 * Callback that reports a finished request with its service, result map and exception.
 */
package com.rallanix.nanu.RestService;

import com.rallanix.nanu.restservice.NetworkService;

import java.util.HashMap;

public interface OnRequestCompletedListener {
    void onRequestCompleted(NetworkService service, HashMap<String, Object> result, Exception error);
}
