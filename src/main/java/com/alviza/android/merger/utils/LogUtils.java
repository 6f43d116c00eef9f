/*
 * Static logging helpers that write every message under one shared tag, sometimes prefixed with a
 * class's simple name or a marker string. The numeric-level methods pick a logcat priority from
 * the level. Only level 0 also forwards the text to Analytics as an "Error" event, so error
 * logging has a side effect beyond logcat.
 */
package com.alviza.android.merger.utils;

import android.util.Log;

@SuppressWarnings("UnusedDeclaration")
public class LogUtils {

    private static final String TAG = "ContactsPlusMerger";

    public static void logVerbose(String s) {
        Log.v(TAG, s);
    }

    public static void logWithTag(Class clz, String s) {
        // Goes through logDebug, so the text gets the "@@@ " marker and debug priority. Unlike the
        // three-argument form, it calls getSimpleName on clz directly, so a null clz is not
        // handled here.
        logDebug(clz.getSimpleName() + ": " + s);
    }

    public static void logDebug(String msg) {
        Log.d(TAG, "@@@ " + msg);
    }

    @Deprecated
    public static void logInfo(String msg) {
        Log.i(TAG, ">>> " + msg);
    }

    public static void logWithTag(Class clz, int level, String msg) {
        // A null class is accepted here, and the message is then logged without a prefix.
        log(level, clz != null ? clz.getSimpleName() + ": " + msg : msg);
    }

    // levels: 0 error, 1 warn, 2 info, 3 debug, anything else verbose
    public static void log(int level, String msg) {
        switch (level) {
            case 0:
                Log.e(TAG, msg);
                // Error-level messages are also sent as analytics events, with the message text
                // itself as the event label.
                Analytics.trackEvent("Error", "Error log", msg);
                break;
            case 1:
                Log.w(TAG, msg);
                break;
            case 2:
                Log.i(TAG, msg);
                break;
            case 3:
                Log.d(TAG, msg);
                break;
            default:
                Log.v(TAG, msg);
                break;
        }
    }

    public static void logError(String msg) {
        log(0, msg);
    }

    @SuppressWarnings("ConstantConditions")
    public static void logError(String msg, Throwable t) {
        LogUtils.log(0, msg, t);
    }

    @SuppressWarnings("ConstantConditions")
    public static void log(int level, String msg, Throwable t) {
        switch (level) {
            case 0:
                Log.e(TAG, msg, t);
                // The event label joins the message, the exception's class name and its message,
                // for example "Save failed - IOException - disk full". t is dereferenced here, so
                // this branch needs a non-null throwable.
                Analytics.trackEvent("Error", "Error log", msg + " - " + t.getClass()
                        .getSimpleName() + " - " + t.getMessage());
                break;
            case 1:
                Log.w(TAG, msg, t);
                break;
            case 2:
                Log.i(TAG, msg, t);
                break;
            case 3:
                Log.d(TAG, msg, t);
                break;
            default:
                Log.v(TAG, msg, t);
                break;
        }
    }

}
