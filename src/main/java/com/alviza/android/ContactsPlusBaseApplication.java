/*
 * Sets up process-wide startup: it publishes the running application as a static singleton, loads
 * preferences, then starts Crashlytics on a low-priority background thread while analytics, the
 * Facebook SDK and themes start on the main thread. Settings must be ready before either path
 * runs, because the Crashlytics setup copies theme, SMS, backup and permission state from Settings
 * into crash-report keys. Missing runtime permissions are collected into one comma-separated key.
 * Subclasses can extend startup through the protected hooks and the background handler.
 */
package com.alviza.android;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.alviza.android.permissions.BasePermissionsUtil;
import com.alviza.android.permissions.PermissionGroup;
import com.alviza.android.premium.Account;
import com.alviza.android.utils.CrashlyticsPlus;
import com.alviza.android.utils.LogUtils;
import com.alviza.android.utils.PerformanceTracker;
import com.alviza.android.utils.UserUtils;
import com.alviza.android.utils.analytics.Analytics;
import com.alviza.android.utils.analytics.FacebookTracker;
import com.alviza.android.utils.theme.BaseThemeUtils;
import com.alviza.android.utils.timelytask.OnAlarmReceiverBase;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsListener;
import com.facebook.FacebookSdk;

import io.fabric.sdk.android.Fabric;

import java.util.List;
import java.util.Locale;

public abstract class ContactsPlusBaseApplication extends Application {
    /**
     * Runs on the "AppInit" thread's looper, so anything posted here runs off the main thread, one
     * task at a time, in posting order.
     */
    protected Handler handler;
    /**
     * Null until onCreate runs, so static callers such as the Settings recovery paths only get a
     * usable context after application start.
     */
    private static ContactsPlusBaseApplication instance = null;
    private boolean facebookInitialized = false;
    private PerformanceTracker performanceTracker = new PerformanceTracker(this);

    public static ContactsPlusBaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        // Assigned before any other step so code reached during startup can already call
        // getInstance.
        instance = this;
        long start = System.currentTimeMillis();

        HandlerThread ht = new HandlerThread("AppInit");
        // Minimum priority keeps the deferred Crashlytics setup from competing with the main
        // thread during launch.
        ht.setPriority(Thread.MIN_PRIORITY);
        ht.start();
        handler = new Handler(ht.getLooper());

        super.onCreate();

        // Must precede both the posted runnable and initAnalytics, since initCrashlytics reads
        // Settings values that need loaded preferences.
        Settings.initPrefs(this);

        handler.post(new Runnable() {
            public void run() {
                initCrashlytics();
                CrashlyticsPlus.setEnabled(true);
                LogUtils.verbose("Crashlytics started");
            }
        });

        initAnalytics();
        BaseThemeUtils.init(this);

        // The measured span covers only the main-thread work, because the posted Crashlytics setup
        // may still be running on the background thread.
        performanceTracker.record("ContactsPlusBaseApplication.created", start, false, null);
    }

    protected void initAnalytics() {
        initFacebookSdk();
        Analytics.setTracker(FacebookTracker.getInstance(this));
    }

    @SuppressLint("InlinedApi")
    protected void initCrashlytics() {
        Fabric.with(this, new Crashlytics());
        Crashlytics.getInstance().setListener(new CrashlyticsListener() {
            @Override
            public void crashlyticsDidDetectCrashDuringPreviousExecution() {
                LogUtils.error("Contacts+ crashed with exception");
                Settings.setTimestamp("last_crash_timestamp", System.currentTimeMillis());
            }
        });
        Crashlytics.setString("locale", Locale.getDefault().toString());
        Crashlytics.setString("theme", Settings.getTheme());
        Crashlytics.setString("bar-theme", Settings.getAppBarTheme());
        Crashlytics.setBool("default-sms", Settings.isDefaultSmsApp(this));
        Crashlytics.setBool("old-mms", Settings.isUseOldMmsApis());
        Crashlytics.setBool("phone-numbers-equal", Settings.isUsePhoneNumbersEqual());
        Crashlytics.setString("account", Settings.getBackupUserId());
        Crashlytics.setString("manufacturer", Build.MANUFACTURER);
        Crashlytics.setString("model", Build.MODEL);
        Crashlytics.setString("id", UserUtils.getHashedDeviceId());
        Crashlytics.setString("ad-variant", Account.getAdVariant());
        // Runtime permissions only exist from API 23, so older devices skip the report.
        if (GlobalSettings.isAtLeastMarshmallow) {
            reportMissingPermissions(this);
        }
        // Hook for subclasses that runs on the background thread after all crash keys are set;
        // empty by default.
        onCrashlyticsInitialized();
    }

    protected void onCrashlyticsInitialized() {}

    public static void reportMissingPermissions(Context context) {
        // Setting keys needs Fabric set up; calls that arrive before initCrashlytics has run
        // return here without reporting.
        if (!Fabric.isInitialized()) {
            LogUtils.verbose("fabric NOT initialized");
            return;
        }
        LogUtils.verbose("fabric initialized");
        StringBuffer sb = new StringBuffer();
        appendPermissionGroup(sb, PermissionGroup.PHONE, "phone", context);
        appendPermissionGroup(sb, PermissionGroup.CONTACTS, "contacts", context);
        appendPermissionGroup(sb, PermissionGroup.SMS, "sms", context);
        appendPermissionGroup(sb, PermissionGroup.STORAGE, "storage", context);
        if (!BasePermissionsUtil.canDrawOverlays(context, false)) {
            appendPermission(sb, "draw-overlays");
        }
        // With nothing missing the key is left unset rather than written as an empty string.
        if (sb.length() > 0) {
            Crashlytics.setString("missing-permissions", sb.toString());
        }
    }

    private static void appendPermissionGroup(StringBuffer sb, PermissionGroup group, String name, Context context) {
        // A group missing exactly one permission is reported by its short group name. One missing
        // several is reported permission by permission, so contacts missing two gives two entries,
        // and none missing adds nothing.
        List<String> missingPermissions = group.getMissingPermissions(context, null);
        if (missingPermissions.size() == 1) {
            appendPermission(sb, name);
        } else if (missingPermissions.size() > 1) {
            for (String missingPermission : missingPermissions) {
                appendPermission(sb, missingPermission);
            }
        }
    }

    private static void appendPermission(StringBuffer sb, String permission) {
        // A comma goes before every entry except the first, giving "a,b,c" with no leading or
        // trailing separator.
        if (sb.length() > 0) {
            sb.append(",");
        }
        sb.append(permission);
    }

    public Class<? extends BroadcastReceiver> getAlarmReceiverClass() {
        return OnAlarmReceiverBase.class;
    }

    /**
     * Synchronized with the flag check so concurrent or repeated callers initialize the SDK once
     * per process.
     */
    public synchronized void initFacebookSdk() {
        if (facebookInitialized) {
            return;
        }

        facebookInitialized = true;
        FacebookSdk.sdkInitialize(this);
    }
}
