/*
 * Looks up the default SMS app and returns its display label and icon. If the package manager
 * cannot find that package, the label falls back to the package name and the icon is null.
 */
package com.alviza.android.sms;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.provider.Telephony;
import android.util.Pair;

import com.alviza.android.ContactsPlusBaseApplication;

public class DefaultSmsHandler {

    public static Pair<String, Drawable> getDefaultSmsLabelAndIcon() {
        Drawable icon = null;
        String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(ContactsPlusBaseApplication.getInstance());
        String label = defaultSmsPackage;

        PackageManager packageManager = ContactsPlusBaseApplication.getInstance().getPackageManager();
        ApplicationInfo ai;

        // The icon is fetched only after the application info succeeds, so a missing package
        // leaves both ai and icon null.
        try {
            ai = packageManager.getApplicationInfo(defaultSmsPackage, 0);
            icon = packageManager.getApplicationIcon(defaultSmsPackage);
        } catch (PackageManager.NameNotFoundException ignored) {
            ai = null;
        }

        // Without application info, the label keeps the raw package name set above.
        if (ai != null)
            label = (String) packageManager.getApplicationLabel(ai);

        return Pair.create(label, icon);
    }
}
