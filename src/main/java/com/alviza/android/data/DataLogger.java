/*
 * Decides whether data items are recorded, and hands recorded items to one lazily created
 * RemoteLogger. The on/off switch comes from the server through updateLoggingStatus. It is kept
 * both in a static field and in the default shared preferences under "loggingStatus", so log can
 * fall back to the stored value in a fresh process. Until the server has said otherwise, logging
 * is off.
 */
package com.alviza.android.data;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alviza.android.ContactsPlusBaseApplication;
import com.alviza.android.utils.LogUtils;

public class DataLogger {
    private static IDataLogger logger;
    /**
     * Boxed so that null can mean the status has not been loaded in this process yet.
     */
    private static Boolean loggingEnabled;
    private static final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ContactsPlusBaseApplication.getInstance());

    /**
     * Asks the server and stores the answer in preferences and in memory; returns the value now in
     * force.
     */
    public static boolean updateLoggingStatus() {
        LogUtils.silentLog("Checking logging status");
        SharedPreferences.Editor editor = prefs.edit();
        try {
            if (SyncRemoteClient.checkLogStatus()) {
                editor.putBoolean("loggingStatus", true);
                loggingEnabled = true;
                return true;
            } else {
                editor.putBoolean("loggingStatus", false);
                loggingEnabled = false;
                return false;
            }
        } catch (Exception e) {
            // Only exceptions that escape checkLogStatus reach this branch, because it already
            // turns IOException into false.
            LogUtils.verbose("Can't check logging status, leaving old status");
            e.printStackTrace();

            // Leaves the in-memory flag as it was and reports the last stored value.
            return prefs.getBoolean("loggingStatus", false);
        } finally {
            // Commits in every branch; on the exception path the editor holds no changes.
            editor.commit();
        }
    }

    /**
     * Synchronized so that concurrent callers load the status and create the logger only once.
     */
    public static synchronized void log(DataItem item) {
        // Status not known yet in this process: use the last stored one
        if (loggingEnabled == null)
            loggingEnabled = prefs.getBoolean("loggingStatus", false);

        if (loggingEnabled) {
            if (logger == null)
                logger = createLogger();

            logger.log(item);
        }
    }

    private static IDataLogger createLogger() {
        return new RemoteLogger(ContactsPlusBaseApplication.getInstance());
    }
}
