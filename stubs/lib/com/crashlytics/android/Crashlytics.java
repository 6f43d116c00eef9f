// Stand-in for Crashlytics (not served here): keys and logs go to the Android log; no crash
// reports are sent or kept.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsListener;

public class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static final Crashlytics instance = new Crashlytics();

    public static Crashlytics getInstance() {
        return instance;
    }

    /**
     * No crash of a previous run is ever recorded here, so the listener is never called.
     */
    public void setListener(CrashlyticsListener listener) {
    }

    public static void setString(String key, String value) {
        Log.i(TAG, "key " + key + "=" + value);
    }

    public static void setBool(String key, boolean value) {
        Log.i(TAG, "key " + key + "=" + value);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "non-fatal exception", throwable);
    }
}
