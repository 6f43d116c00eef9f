/*
 * Static accessors over three SharedPreferences stores: the app's default preferences, a private
 * "backup-prefs" file and a private "timestamps.prefs.file". The static fields stay null until
 * initPreferences runs, so it must be called before any getter or setter here, and before the
 * Analytics class loads, since that class reads isAnalyticsDebugMode in its static initializer.
 * Backup values are reached through getBackupPrefs, and the dual-SIM answer is computed once and
 * kept for the life of the process. backupKeys gathers the key names that belong to backup and
 * account state.
 */
package com.alviza.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alviza.android.utils.TelephonyInfo;

import java.util.Collection;
import java.util.HashSet;

public class ContactsPlusBaseSettings {
    /**
     * Null until initPreferences; any getter that reads it before then throws a
     * NullPointerException.
     */
    private static SharedPreferences defaultPrefs;

    /**
     * Reached only through getBackupPrefs and assigned by initBackupPrefs.
     */
    private static SharedPreferences backupPrefs;
    private static SharedPreferences timestampsPrefs;

    private static int unusedCounter = -1;

    // Backup-related preference keys
    private static final Collection backupKeys = new HashSet();

    // Cached result of the dual SIM check
    private static Boolean dualSimCache = null;

	
	static {
		// Runs once when the class loads, before any accessor can be called.
		backupKeys.add("uniqueId");
		backupKeys.add("backupUserId");
		backupKeys.add("gcmRegistrationId");
		backupKeys.add("accountSum");
		backupKeys.add("backupParam");
		backupKeys.add("backup");
		backupKeys.add("backupLimit");
		backupKeys.add("backupLimitNotified");
		backupKeys.add("backupLimitAlmost");
		backupKeys.add("backupLimitAlmostNotified");
		backupKeys.add("backupStatus");

		backupKeys.add("backupFirstDevice");
		
		backupKeys.add("preliminaryBackupDone");
		backupKeys.add("preliminaryBackupProgress");
		backupKeys.add("preliminaryBackupUserID");
		backupKeys.add("preliminaryBackupVersion");
		
		backupKeys.add("firstSyncStarted");
		backupKeys.add("firstSyncDone");
		backupKeys.add("firstBackupProgress");
		backupKeys.add("firstRestoreDone");
		backupKeys.add("restoreSequence");
		
		backupKeys.add("backup_only_plug");
		backupKeys.add("backup_on_wifi_only");
		backupKeys.add("backup_tablet_sms_call_log");
		
		backupKeys.add("lastBackupTimestamp");
		backupKeys.add("lastSuccessfulBackupTimestamp");
		backupKeys.add("lastBackupServerQueryTimestamp");
		
		backupKeys.add("backupInvitingUser");
		
		backupKeys.add("socialTokenSum");
		
		backupKeys.add("subscription");
		backupKeys.add("subscriptionExpires");
		backupKeys.add("subscriptionStart");
		
		backupKeys.add("couponCode");
		
		backupKeys.add("backupReferredFriends");
	}
	
	/**
	 * Assigns all three stores; the backup store is opened last through initBackupPrefs.
	 */
	public static void initPreferences(Context context) {
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    	timestampsPrefs = context.getSharedPreferences("timestamps.prefs.file", Context.MODE_PRIVATE);
		
		initBackupPrefs(context);
	}
    
    private static void initBackupPrefs(Context context) {
        backupPrefs = context.getSharedPreferences("backup-prefs", Context.MODE_PRIVATE);
        
    }
    
    public static boolean isAlvizaDebug() {
    	return defaultPrefs.getBoolean("alvizaDebug", false);
    }

    /**
     * Returns null while no id has been stored.
     */
    public static String getUniqueId() {
    	return getBackupPrefs().getString("uniqueId", null);
    }
    
    public static void setUniqueId(String uniqueId) {
    	// commit writes synchronously and returns a success flag that is discarded here.
    	getBackupPrefs().edit().putString("uniqueId", uniqueId).commit();
    }

    public static String getBackupBaseUrl() {
    	// The literal fallback is returned whenever the key has never been stored.
    	return getBackupPrefs().getString("backupBaseUrl", "https://sync.example/");
    }

    public static String getBackupUserId() {
    	return getBackupPrefs().getString("backupUserId", null);
    }
    
    /**
     * All three values go through one editor, so a single commit stores them together.
     */
    public static void saveLastBackup(long timestamp, String result1, String result2) {
        SharedPreferences.Editor editor = getBackupPrefs().edit();
        editor.putLong("lastBackupTimestamp", timestamp);
        editor.putString("lastBackupResult1", result1);
        editor.putString("lastBackupResult2", result2);
        editor.commit();
    }

    public static String getTheme() {
        // getString throws ClassCastException when the key holds a non-String value; the catch
        // overwrites it with "light", so later calls succeed without reaching the catch.
        try {
            return defaultPrefs.getString("theme", "light");
        } catch (ClassCastException ex) {
            // stored with another type, reset to the default
            defaultPrefs.edit().putString("theme", "light").commit();
            return "light";
        }
    }

	public static String getSelfNumber() {
		return defaultPrefs.getString("selfNumber", null);
	}

	public static SharedPreferences getBackupPrefs() {
		return backupPrefs;
	}

    /**
     * The first result is cached in a static field: if dualSIMEnabled is false on the first call,
     * false is kept even after the preference is later switched on, until the process restarts.
     */
    public static boolean isDualSimDevice() {
        if (dualSimCache != null) {
            return dualSimCache;
        } else if (!isDualSimEnabled()) {
            dualSimCache = false;
            return false;
        }

        dualSimCache = detectDualSim();
        return dualSimCache;
    }

    /**
     * True only when TelephonyInfo reports dual-SIM support and both slots are in the READY state.
     */
    public static boolean detectDualSim() {
        TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(ContactsPlusBaseApplication.getInstance());
        return telephonyInfo.isDualSimSupported() && telephonyInfo.isSim1Ready() && telephonyInfo.isSim2Ready();
    }

    public static boolean isDualSimEnabled() {
        // Defaults to true, so detection runs unless the preference has been stored as false.
        return defaultPrefs.getBoolean("dualSIMEnabled", true);
    }

    public static boolean isAnalyticsDebugMode() {
        // Read by Analytics when its class loads, which is why defaultPrefs must already be set at
        // that point.
        return ContactsPlusBaseSettings.defaultPrefs.getBoolean("AnalyticsDebugMode", false);

    }
}
