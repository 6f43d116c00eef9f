/*
 * Static access layer over three SharedPreferences files: the default app preferences, a
 * "timestamps.prefs.file" for times and strings keyed by event name, and a "backup-prefs" file for
 * identity, backup state and server URLs. initPrefs must run before any accessor, because the
 * fields start null. A few readers (getBackupStatus, markTimestamp, getTimestamp) catch the
 * resulting NullPointerException and call initPrefs with the application instance, then retry
 * once. Each getter supplies its own default when the key is absent. The dual-SIM decision is
 * cached in a static field after first use.
 */
package com.alviza.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Telephony;

import com.alviza.android.board.filters.SimFilter;
import com.alviza.android.dualsim.DualSim;
import com.alviza.android.model.GridPicSize;
import com.alviza.android.ui.BottomSheetFragment;
import com.alviza.android.utils.LogUtils;

import java.util.Collection;
import java.util.HashSet;

public class Settings {

    public static enum OPT_IN_FEATURE {
        NEW,
        OPTED_IN,
        OPTED_OUT,
        LEFT_IN,
        LEFT_OUT
    }

    private static SharedPreferences defaultPrefs;
    private static SharedPreferences timestampsPrefs;
    private static SharedPreferences backupPrefs;
    private static int defaultIndex = -1;

    /**
     * Loads all three files; until this runs every accessor that lacks its own recovery will throw
     * NullPointerException.
     */
    public static void initPrefs(Context context) {
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        timestampsPrefs = context.getSharedPreferences("timestamps.prefs.file", Context.MODE_PRIVATE);
        initBackupPrefs(context);
    }

    public static boolean hasKey(String key) {
        return defaultPrefs.contains(key);
    }

    /**
     * Returns null both when the key is missing and when the stored value is not a String, instead
     * of throwing.
     */
    public static String getStringSafe(String key) {
        String result = null;
        try {
            result = defaultPrefs.getString(key, null);
        } catch (ClassCastException e) {}
        return result;
    }

    public static GridPicSize getGridPicSize() {
        // The size is stored by name, and a missing key falls back to the name of
        // GridPicSize.DEFAULT.
        return GridPicSize.fromName(defaultPrefs.getString("gridPicSize", GridPicSize.DEFAULT.toString()));
    }

    public static boolean isDisplaySimContacts() {
        return defaultPrefs.getBoolean("displaySIMContacts", true);
    }

    private static void initBackupPrefs(Context context) {
        backupPrefs = context.getSharedPreferences("backup-prefs", Context.MODE_PRIVATE);
    }

    public static boolean isDisplayNameAltSupported() {
        return defaultPrefs.getBoolean("displayNameAltSupported", true);
    }

    public static String getSearchLang() {
        return defaultPrefs.getString("searchLang", "English / Latin");
    }

    public static boolean isAlvizaDebug() {
        return defaultPrefs.getBoolean("alvizaDebug", false);
    }

    public static String getUniqueId() {
        // The default is the current fingerprint, so a missing stored fingerprint never counts as
        // a mismatch. A differing one is logged twice and then overwritten with the current
        // build's value. The stored id is returned unchanged either way, or null if none was ever
        // set.
        if (!Build.FINGERPRINT.equals(getBackupPrefs().getString("uniqueIdFingerprint", Build.FINGERPRINT))) {
            LogUtils.warn("Mismatch between " + Build.FINGERPRINT + " and " +
                    getBackupPrefs().getString("uniqueIdFingerprint", "EMPTY"));
            LogUtils.backupLog("Mismatch between " + Build.FINGERPRINT + " and " +
                    getBackupPrefs().getString("uniqueIdFingerprint", "EMPTY"));
            getBackupPrefs().edit().putString("uniqueIdFingerprint", Build.FINGERPRINT).apply();
        }
        return getBackupPrefs().getString("uniqueId", null);
    }

    public static void setUniqueId(String uniqueId) {
        // The two keys go through separate editors and separate apply calls, so they are written
        // as two independent edits.
        getBackupPrefs().edit().putString("uniqueId", uniqueId).apply();
        getBackupPrefs().edit().putString("uniqueIdFingerprint", Build.FINGERPRINT).apply();
    }


    public static enum BackupStatus { DISABLED, AUTOMATIC, MANUAL }


    public static String getBackupUserId() {
        return getBackupPrefs().getString("backupUserId", null);
    }

    public static BackupStatus getBackupStatus() {
        BackupStatus backupStatus;
        try {
            // The status is stored as an ordinal: 0, 1 and 2 map to DISABLED, AUTOMATIC and
            // MANUAL. The default -1, or any out-of-range value, lands in the IndexOutOfBounds
            // branch and yields DISABLED.
            backupStatus = BackupStatus.values()[getBackupPrefs().getInt("backupStatus", -1)];
        } catch (IndexOutOfBoundsException e) {
            backupStatus = BackupStatus.DISABLED;
        } catch (NullPointerException e) {
            // A null backup file means initPrefs has not run yet; this loads it from the
            // application instance and repeats the lookup once.
            initPrefs(ContactsPlusBaseApplication.getInstance());
            try {
                backupStatus = BackupStatus.values()[getBackupPrefs().getInt("backupStatus", -1)];
            } catch (IndexOutOfBoundsException e2) {
                backupStatus = BackupStatus.DISABLED;
            }
        }

        return backupStatus;
    }

    public static String getBackupBaseUrl() {
        // Stored in the backup file so the default base can be replaced by a saved value.
        return getBackupPrefs().getString("backupBaseUrl", "https://sync.backup.example/");
    }

    public static String getCallerIdUrl() {
        return getBackupPrefs().getString("callerIdUrl", "https://callerid.api.example/identify");
    }

    /**
     * The log server's base; "log" and "log-status" follow it.
     */
    public static String getLogBaseUrl() {
        return getBackupPrefs().getString("logBaseUrl", "https://log.app.example/");
    }

    public static boolean isFirstSyncDone() {
        return getBackupPrefs().getBoolean("firstSyncDone", false);
    }

    /**
     * Null means not yet decided; once set by isDualSimEnabled it is returned on later calls
     * without rereading preferences or hardware.
     */
    private static Boolean dualSimEnabledCache = null;

    public static void saveLastBackup(long timestamp, String result, String lastProcessed) {
        // All three backup results share one editor, so they are applied together as a single
        // commit.
        SharedPreferences.Editor editor = getBackupPrefs().edit();
        editor.putLong("lastBackupTimestamp", timestamp);
        editor.putString("lastBackupResult1", result);
        editor.putString("lastBackupResult2", lastProcessed);
        editor.apply();
    }

    public static String getTheme() {
        String theme;
        try {
            theme = defaultPrefs.getString("theme", "light");
        } catch (ClassCastException cce) {
            theme = "light";
            defaultPrefs.edit().putString("theme", theme).apply();
        }
        return theme;
    }

    public static String getAppBarTheme() {
        return defaultPrefs.getString("appBarTheme", "blue");
    }

    public static boolean isCallerIdEnabled() {
        return defaultPrefs.getBoolean("caller_id", true);
    }

    public static boolean isRoundContactPics() {
        // Any stored shape other than exactly "round" counts as not round.
        return defaultPrefs.getString("contact_pics_shape", "round").equals("round");
    }

    public static enum LockType { NONE, PATTERN, CODE}

    public static enum BLOCKED_TYPE { KNOWN, LOCAL, PRIVATE }

    /**
     * Is this app the default SMS app?
     */
    @SuppressLint("NewApi")
    public static boolean isDefaultSmsApp(Context context) {
        // Messaging turned off in preferences always gives false. From KitKat the platform's
        // default SMS package is compared with this package, and a SecurityException also gives
        // false. Before KitKat there is no default SMS role, so true is returned.
        if (isMessagingEnabled()) {
            if (GlobalSettings.isAtLeastKitKat) {
                try {
                    return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
                } catch (SecurityException e) {
                    return false;
                }
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    public static boolean isMessagingEnabled() {
        return defaultPrefs.getBoolean("messagingEnabled", true);
    }

    public static SharedPreferences getBackupPrefs() {
        // Returns null until initPrefs has run.
        return backupPrefs;
    }

    /**
     * Filled once when the class loads and never changed afterwards by the code here.
     */
    private static final Collection<String> reservedKeys = new HashSet<String>();
    static {
        reservedKeys.add("uniqueId");
        reservedKeys.add("backupUserId");
        reservedKeys.add("gcmRegistrationId");
        reservedKeys.add("accountSum");
        reservedKeys.add("backupParam");
        reservedKeys.add("backup");
        reservedKeys.add("backupLimit");
        reservedKeys.add("backupLimitNotified");
        reservedKeys.add("backupLimitAlmost");
        reservedKeys.add("backupLimitAlmostNotified");
        reservedKeys.add("backupStatus");
        reservedKeys.add("backupFirstDevice");
        reservedKeys.add("preliminaryBackupDone");
        reservedKeys.add("preliminaryBackupProgress");
        reservedKeys.add("preliminaryBackupUserID");
        reservedKeys.add("preliminaryBackupVersion");
        reservedKeys.add("firstSyncStarted");
        reservedKeys.add("firstSyncDone");
        reservedKeys.add("firstBackupProgress");
        reservedKeys.add("firstBackupCount");
        reservedKeys.add("firstBackupItemsProcessed");
        reservedKeys.add("firstRestoreDone");
        reservedKeys.add("restoreSequence");
        reservedKeys.add("backup_only_plug");
        reservedKeys.add("backup_on_wifi_only");
        reservedKeys.add("backup_tablet_sms_call_log");
        reservedKeys.add("lastBackupTimestamp");
        reservedKeys.add("lastSuccessfulBackupTimestamp");
        reservedKeys.add("lastBackupServerQueryTimestamp");
        reservedKeys.add("backupInvitingUser");
        reservedKeys.add("socialTokenSum");
        reservedKeys.add("subscription");
        reservedKeys.add("subscriptionExpires");
        reservedKeys.add("subscriptionStart");
        reservedKeys.add("subscriptionProductType");
        reservedKeys.add("couponCode");
        reservedKeys.add("userCouponCode");
        reservedKeys.add("backupReferredFriends");

        // These entries are key prefixes rather than full keys; "remoteParam_" is the same prefix
        // getRemoteParamOrDefault puts before each remote parameter name.
        reservedKeys.add("remoteParam_");
        reservedKeys.add("banner");
        reservedKeys.add("notificationShown_");
        reservedKeys.add("specialProductsType");
        reservedKeys.add("specialProductsExpiry");
    }

    /**
     * Records the current wall-clock time under the given name, and loads the preference files
     * first if they were not yet loaded.
     */
    public static void markTimestamp(String s) {
        try {
            timestampsPrefs.edit().putLong(s, System.currentTimeMillis()).apply();
        } catch (NullPointerException e) {
            initPrefs(ContactsPlusBaseApplication.getInstance());
            timestampsPrefs.edit().putLong(s, System.currentTimeMillis()).apply();
        }
    }

    /**
     * Has no null recovery, so initPrefs must already have run.
     */
    public static void setTimestamp(String s, long value) {
        timestampsPrefs.edit().putLong(s, value).apply();
    }

    public static void setTimestampString(String s, String value) {
        timestampsPrefs.edit().putString(s, value).apply();
    }

    public static long getTimestamp(String s, long defValue) {
        // A value stored under the key with another type hits the ClassCastException branch and
        // returns 0, not defValue. For example, a String stored there with defValue 5 yields 0.
        long time = 0;
        try {
            time = timestampsPrefs.getLong(s, defValue);
        } catch (ClassCastException cce) {
            // ignore
        } catch (NullPointerException e) {
            initPrefs(ContactsPlusBaseApplication.getInstance());
            time = timestampsPrefs.getLong(s, defValue);
        }
        return time;
    }

    public static boolean isDualSimEnabled() {
        // use cached value if possible
        if (dualSimEnabledCache != null) {
            return dualSimEnabledCache;
        }

        // An explicit false in preferences disables dual SIM without asking the hardware. Both an
        // absent key and an explicit true defer to DualSim.isDualSim, so the preference can switch
        // the feature off but cannot force it on.
        Boolean pref = getDualSimEnabledPref(false);
        if (pref != null && !pref) {
            dualSimEnabledCache = false;
            return false;
        } else {
            dualSimEnabledCache = DualSim.getInstance().isDualSim();
            return dualSimEnabledCache;
        }
    }

    public static Boolean getDualSimEnabledPref(boolean defValue) {
        // Absent is reported as null, separately from false, so callers can tell "never set" from
        // "set to false".
        if (!defaultPrefs.contains("dualSIMEnabled")) {
            return null;
        }

        return defaultPrefs.getBoolean("dualSIMEnabled", defValue);
    }

    public static boolean isForceDualSim() {
        return defaultPrefs.getBoolean("forcedualsim", false);
    }

    public static boolean isShowCallIcons(boolean originalDualSim) {
        // The caller's dual-SIM state is the answer until the user stores an explicit choice under
        // this key.
        if (defaultPrefs.contains("dualSim_showCallIcons")) {
            return defaultPrefs.getBoolean("dualSim_showCallIcons", originalDualSim);
        } else {
            return originalDualSim;
        }
    }

    public static boolean hasSubscription() {
        return defaultPrefs.getBoolean("subscription", false);
    }

    public static String getUserSocialName() {
        return defaultPrefs.getString("userSocialName", null);
    }

    public static String getSignedInAccount() {
        return defaultPrefs.getString("signedInAccount", null);
    }

    public static boolean isUseOldMmsApis() {
        // HTC and LG devices default to the old MMS APIs unless the release is exactly "6.0" on
        // API 23 or higher. For example, LGE on 6.0.1 keeps true, while LGE on 6.0 gets false. A
        // stored "useOldMmsApis" value overrides this default in every case.
        boolean useOldMmsApis = Build.MANUFACTURER.equalsIgnoreCase("htc") ||
                Build.MANUFACTURER.equalsIgnoreCase("lg") || Build.MANUFACTURER.equalsIgnoreCase("lge");

        if (useOldMmsApis && GlobalSettings.isAtLeastMarshmallow && "6.0".equals(Build.VERSION.RELEASE)) {
            useOldMmsApis = false;
        }

        return defaultPrefs.getBoolean("useOldMmsApis", useOldMmsApis);
    }

    public static boolean hasPhoneNumbersEqualSetting() {
        return defaultPrefs.contains("usePhoneNumbersEqual");
    }

    public static boolean isUsePhoneNumbersEqual() {
        return defaultPrefs.getBoolean("usePhoneNumbersEqual", true);
    }

    public static boolean isUsePhoneLookup() {
        return defaultPrefs.getBoolean("usePhoneLookup", true);
    }

    public static boolean isPowerUserMode() {
        return defaultPrefs.getBoolean("powerUserMode", false);
    }

    public static enum SearchOptions {
        /**
         * Each option carries the contact data mime type it searches; name uses null, and every
         * other option maps to its ContactsContract mime type.
         */
        name (null),
        email (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE),
        events (ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE),
        nickname (ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE),
        company (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE),
        number (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE),
        notes (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);

        public final String mimeType;

        SearchOptions(String mimeType) {
            this.mimeType = mimeType;
        }
    }

    public static void setCallConfirm(boolean value) {
        defaultPrefs.edit().putBoolean("callConfirm", value).apply();
    }

    public static boolean isOpenDialer() {
        return defaultPrefs.getBoolean("openDialer", false);
    }

    public static void setFoundDuplicates(int numOfDuplicates) {
        defaultPrefs.edit().putInt("found_duplicates", numOfDuplicates).apply();
    }

    public static int getFoundDuplicates() {
        // -1 means no duplicate count has been stored yet, keeping it apart from a real count of
        // 0.
        return defaultPrefs.getInt("found_duplicates", -1);
    }

    public static void setFoundDuplicatesPrev(int numOfDuplicates) {
        defaultPrefs.edit().putInt("found_duplicates_prev", numOfDuplicates).apply();
    }

    public static int getFoundDuplicatesPrev() {
        return defaultPrefs.getInt("found_duplicates_prev", -1);
    }

    public static void setMergeCompleted(boolean completed) {
        defaultPrefs.edit().putBoolean("merge_completed", completed).apply();
    }

    public static void setBottomSheetShown(BottomSheetFragment.BottomSheetType type, boolean whether) {
        // One flag per sheet type, keyed by the enum constant's name.
        defaultPrefs.edit().putBoolean("bottom_sheet_shown_" + type.name(), whether).apply();
    }

    public static boolean hasSimContacts(boolean updateIfNone) {
        boolean hasSimContacts = false;
        // With no cached value, updateIfNone runs the SIM query now and stores and returns its
        // result. Otherwise the query runs on a background AsyncTask, and this call returns false;
        // the stored result is only used by later calls.
        if (!defaultPrefs.contains("has_sim_contacts")) {
            if (updateIfNone) {
                hasSimContacts = SimFilter.hasSimContacts(false);
                setHasSimContacts(hasSimContacts);
            } else {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                       setHasSimContacts(SimFilter.hasSimContacts(false));
                    }
                });
            }
        } else {
            hasSimContacts = defaultPrefs.getBoolean("has_sim_contacts", false);
        }
        return hasSimContacts;
    }

    /**
     * Package-private; it writes the cache that hasSimContacts reads.
     */
    static void setHasSimContacts(boolean hasSimContacts) {
        defaultPrefs.edit().putBoolean("has_sim_contacts", hasSimContacts).apply();
    }

    public static boolean isCantDrawOverAppsAlerted() {
        return defaultPrefs.getBoolean("cant_draw_over_apps_alerted", false);
    }

    public static void setCantDrawOverAppsAlerted(boolean alerted) {
        defaultPrefs.edit().putBoolean("cant_draw_over_apps_alerted", alerted).apply();
    }

    public static String getRemoteParam(String key) {
        return getRemoteParamOrDefault(key, null);
    }

    public static String getRemoteParamOrDefault(String key, String defvalue) {
        // Remote parameters live in the default file under the "remoteParam_" prefix, so key "x"
        // is read from "remoteParam_x".
        return defaultPrefs.getString("remoteParam_" + key, defvalue);
    }

    public static void setBoardEnabledActivityAlias(int visibleFlag) {
        defaultPrefs.edit().putInt("board_enabled_activity_alias", visibleFlag).apply();
    }

    public static int getBoardEnabledActivityAlias() {
        // Returns 0 when no value has been stored.
        return defaultPrefs.getInt("board_enabled_activity_alias", 0);
    }

    public static int getLastContactsCount() {
        // These three counts all default to -1 when never stored, so a real count of 0 can be told
        // apart from "unknown".
        return defaultPrefs.getInt("last_contacts_count", -1);
    }

    public static int getLastCallsCount() {
        return defaultPrefs.getInt("last_calls_count", -1);
    }

    public static int getLastSmsCount() {
        return defaultPrefs.getInt("last_sms_count", -1);
    }
}
