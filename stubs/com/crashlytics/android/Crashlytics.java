/*
 * Stand-in for the Crashlytics crash-reporting SDK (not served by any registry here): a log call
 * goes to the Android log instead of the reporting service.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
