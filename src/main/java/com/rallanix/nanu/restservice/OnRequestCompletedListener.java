package com.rallanix.nanu.RestService;

import java.util.HashMap;

public interface OnRequestCompletedListener {
    void onRequestCompleted(NetworkService service, HashMap<String, Object> result, Exception error);
}
