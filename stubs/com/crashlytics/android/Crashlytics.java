/*
 * Stand-in for Crashlytics crash reporting, which no registry serves: it reports to the log only.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(String message) {
        Log.w("Crashlytics", message);
    }
}
