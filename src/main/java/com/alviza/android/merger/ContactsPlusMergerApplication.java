/*
 * Sets up Crashlytics through Fabric for this application. It then attaches custom keys describing
 * the locale, themes, default-SMS status, backup account id and device, so each crash report
 * carries that context. When the global permissions-report setting is on, it also reports missing
 * permissions.
 */
package com.alviza.android.merger;

import android.os.Build;

import com.alviza.android.ContactsPlusBaseApplication;
import com.alviza.android.GlobalSettings;
import com.alviza.android.Settings;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

public class ContactsPlusMergerApplication extends ContactsPlusBaseApplication {

    @Override
    protected void initCrashlytics() {
        // Fabric must be initialised before the Crashlytics.set* calls below, or those values have
        // nowhere to go.
        Fabric.with(this, new Crashlytics());

        // Custom crashlytics params setup
        Crashlytics.setString("locale", Locale.getDefault().toString());
        Crashlytics.setString("theme", Settings.getTheme());
        Crashlytics.setString("bar-theme", Settings.getAppBarTheme());
        Crashlytics.setBool("default-sms", Settings.isDefaultSmsApp(this));
        Crashlytics.setString("account", Settings.getBackupUserId());
        Crashlytics.setString("manufacturer", Build.MANUFACTURER);
        Crashlytics.setString("model", Build.MODEL);
        if (GlobalSettings.permissionsReportEnabled)
            reportMissingPermissions(this);
    }
}
