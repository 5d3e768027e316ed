package com.rallanix.nanu.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for the phone-state broadcast during an app call; the call screen's subclass starts
 * listening for regular calls when it arrives.
 */
public class CallServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
