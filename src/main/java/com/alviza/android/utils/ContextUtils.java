/*
 * Wraps activity launches so that a missing handler is logged, and optionally shown to the user,
 * instead of crashing. It also resolves an implicit intent to an explicit one. startActivity is
 * the toast-showing form of startActivityIfPossible, and resolveActivity asks the package manager
 * for the best match without starting anything.
 */
package com.alviza.android.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.Toast;

import com.alviza.android.lib.R;

/**
 * Starting activities that may not exist on the device.
 */
public class ContextUtils {

    /**
     * Starts the intent; when no app handles it, says so in a toast.
     */
    public static void startActivity(Context context, Intent intent) {
        startActivityIfPossible(context, intent, true);
    }

    /**
     * Returns whether the activity started; a failure shows a toast only when showError is set.
     */
    public static boolean startActivityIfPossible(Context context, Intent intent, boolean showError) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            LogUtils.warn("Couldn't start " + intent, e);
            if (showError) {
                Toast.makeText(context, R.string.unknown_intent, Toast.LENGTH_LONG).show();
            }
            return false;
        }
    }

    /**
     * The intent aimed at the activity that handles it, or null when none does.
     */
    public static Intent resolveActivity(PackageManager packageManager, Intent intent) {
        ResolveInfo info = packageManager.resolveActivity(intent, 0);
        if (info == null || info.activityInfo == null) {
            return null;
        }
        // The copy keeps the original action, data and extras and only gains an explicit
        // component, so the intent that was passed in is left unchanged.
        return new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }
}
