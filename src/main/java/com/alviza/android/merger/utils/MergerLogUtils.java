/*
 * Thin wrappers around android.util.Log that write every message under the one tag
 * "ContactsPlusMerger". Numeric levels map onto Log priorities, optionally with a throwable, and
 * class-aware helpers prefix the class's simple name.
 */
package com.alviza.android.merger.utils;

import android.util.Log;

public class MergerLogUtils {
    public static void logVerbose(String message) {
        Log.v("ContactsPlusMerger", message);
    }

    /**
     * Goes through logDebug, so the output reads "@@@ ClassName: message" at debug priority.
     */
    public static void logTagged(Class<?> clazz, String message) {
        logDebug(clazz.getSimpleName()+": "+message);
    }

    public static void logDebug(String message) {
        // The "@@@ " prefix appears only in this method, and so in logTagged; logLevel(3, ...)
        // logs without it.
        Log.d("ContactsPlusMerger", "@@@ " + message);
    }

    public static void logClassVerbose(Class<?> clazz, String message) {
        // -1 falls into the default branch of logLevel, which logs at verbose priority.
        logClassLevel(clazz, -1, message);
    }

    public static void logClassLevel(Class<?> clazz, int level, String message) {
        // A null class is allowed and logs the message without a prefix.
        logLevel(level, clazz!=null ? clazz.getSimpleName()+": "+message : message);
    }

    // level: 0 error, 1 warn, 2 info, 3 debug, anything else verbose
    public static void logLevel(int level, String message) {
        switch (level) {
            case 0:
                Log.e("ContactsPlusMerger", message);
                break;
            case 1:
                Log.w("ContactsPlusMerger", message);
                break;
            case 2:
                Log.i("ContactsPlusMerger", message);
                break;
            case 3:
                Log.d("ContactsPlusMerger", message);
                break;
            default:
                Log.v("ContactsPlusMerger", message);
                break;
        }
    }

    public static void logError(String message) {
        logLevel(0, message);
    }

    public static void logErrorWithCause(String message, Throwable e) {
        logLevelWithCause(0, message, e);
    }

    /**
     * Uses the same level mapping as logLevel, but passes the throwable so that its stack trace is
     * logged as well.
     */
    public static void logLevelWithCause(int level, String message, Throwable e) {
        switch (level) {
            case 0:
                Log.e("ContactsPlusMerger", message, e);
                break;
            case 1:
                Log.w("ContactsPlusMerger", message, e);
                break;
            case 2:
                Log.i("ContactsPlusMerger", message, e);
                break;
            case 3:
                Log.d("ContactsPlusMerger", message, e);
                break;
            default:
                Log.v("ContactsPlusMerger", message, e);
                break;
        }
    }
}
