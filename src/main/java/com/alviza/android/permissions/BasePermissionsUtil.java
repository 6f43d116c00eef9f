/*
 * Runtime permission checks that report true outright below Marshmallow. When a check finds a
 * permission denied, it hands the caller's listener to PermissionGrantedBroadcastReceiver, keyed
 * by permission, so the listener can run once a grant broadcast arrives. The base check covers the
 * contacts and phone groups, optionally SMS, and caches its outcome for one second in one of two
 * slots, one per SMS variant. The overlay check calls Settings.canDrawOverlays by reflection and
 * can launch DrawOverOtherAppsAlerter until that activity's flag is set.
 */
package com.alviza.android.permissions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Pair;

import com.alviza.android.ContactsPlusBaseApplication;
import com.alviza.android.GlobalSettings;
import com.alviza.android.utils.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class BasePermissionsUtil {

    @SuppressWarnings("WeakerAccess")
    public interface PermissionGrantedListener {
        void onPermissionGranted();
    }

    /**
     * Time in milliseconds and result of the last base check without SMS; lastSmsCheck holds the
     * same for checks that include SMS.
     */
    private static Pair<Long, Boolean> lastBaseCheck = null;
    private static Pair<Long, Boolean> lastSmsCheck = null;

    public static boolean checkPermissions(Context context, PermissionGrantedListener listener, String... permissions) {
        return checkPermissionsLogged(context, listener, false, permissions);
    }

    /**
     * Returns true for an empty list. It stops at the first denied permission, so only that one
     * gets the listener registered and later ones are not checked.
     */
    @SuppressWarnings({"WeakerAccess", "SameParameterValue"})
    public static boolean checkPermissionsLogged(Context context, PermissionGrantedListener listener, boolean permissionsDisabledLog, String... permissions) {
        if (!GlobalSettings.isAtLeastMarshmallow) return true;
        boolean ret = true;
        for (String permission : permissions) {
            // Null or empty names are skipped rather than counted as denied.
            if (TextUtils.isEmpty(permission)) continue;
            if (!checkSinglePermission(context, permission, listener, permissionsDisabledLog)) {
                ret = false;
                break;
            }
        }
        return ret;
    }

    private static boolean checkSinglePermission(Context context, String permission, PermissionGrantedListener listener, boolean permissionsDisabledLog) {
        // A null context falls back to the application instance.
        if (context == null) context = ContactsPlusBaseApplication.getInstance();
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
            if (permissionsDisabledLog) {
                LogUtils.warn(LogUtils.getCallerInfo(true, 6) + permission + " permission denied");
            }
            // Registers only on denial, so a granted permission never leaves a pending listener.
            registerGrantListener(permission, listener);
            return false;
        }
        return true;
    }

    private static void registerGrantListener(String permission, PermissionGrantedListener listener) {
        if (listener != null)
            PermissionGrantedBroadcastReceiver.registerListener(permission, listener);
    }

    /**
     * Unless force is set, a result under one second old is returned without querying the system.
     * Only forced calls from an Activity show the system request dialog, and the result is false
     * either way until a later check finds everything granted. Example: a false result cached at
     * t=1000 ms is reused at t=1800 and rechecked at t=2000, since the age must be strictly under
     * 1000.
     */
    @SuppressLint("NewApi")
    public static boolean checkBasePermissions(Context context, boolean force, boolean withSms, PermissionGrantedListener listener) {
        if (!GlobalSettings.isAtLeastMarshmallow) return true;
        Boolean cached = force ? null : getCachedResult(withSms, listener);
        if (cached != null) return cached;
        final ArrayList<String> missingPermissions = getMissingPermissions(context, withSms, listener);
        if (missingPermissions.isEmpty()) {
            cacheCheckResult(withSms, true);
            return true;
        }
        // Any other context cannot request permissions, so it only gets the false result.
        if (force && context instanceof Activity) {
            LogUtils.warn("requesting base permissions with sms? " + withSms);
            ((Activity) context).requestPermissions(
                    missingPermissions.toArray(new String[missingPermissions.size()])
                    , 255);
        }
        // Caching false means calls in the next second return false without querying again.
        cacheCheckResult(withSms, false);
        return false;
    }

    /**
     * Overwrites the slot for the given variant with the current time; the two variants never
     * share a result.
     */
    protected static void cacheCheckResult(boolean withSms, boolean result) {
        if (withSms) {
            lastSmsCheck = Pair.create(System.currentTimeMillis(), result);
        } else {
            lastBaseCheck = Pair.create(System.currentTimeMillis(), result);
        }
    }

    /**
     * A cached false still registers the listener for every permission in the checked groups,
     * because which ones were missing is not cached. A cached true registers nothing.
     */
    protected static Boolean getCachedResult(boolean withSms, PermissionGrantedListener listener) {
        // a cached result is only used for one second
        Boolean cached = null;
        if (withSms) {
            if (lastSmsCheck != null && System.currentTimeMillis() - lastSmsCheck.first < 1000)
                cached = lastSmsCheck.second;
        } else {
            if (lastBaseCheck != null && System.currentTimeMillis() - lastBaseCheck.first < 1000)
                cached = lastBaseCheck.second;
        }

        if (cached != null && !cached) {
            registerGroupListeners(PermissionGroup.CONTACTS, listener);
            registerGroupListeners(PermissionGroup.PHONE, listener);
            if (withSms) registerGroupListeners(PermissionGroup.SMS, listener);
        }
        return cached;
    }

    private static void registerGroupListeners(PermissionGroup group, PermissionGrantedListener listener) {
        for (String permission : group.getPermissions()) registerGrantListener(permission, listener);
    }

    @SuppressWarnings("WeakerAccess")
    protected static ArrayList<String> getMissingPermissions(Context context, boolean withSms, PermissionGrantedListener listener) {
        ArrayList<String> missingPermissions = new ArrayList<>();
        missingPermissions.addAll(PermissionGroup.CONTACTS.getMissingPermissions(context, listener));
        missingPermissions.addAll(PermissionGroup.PHONE.getMissingPermissions(context, listener));
        if (withSms)
            missingPermissions.addAll(PermissionGroup.SMS.getMissingPermissions(context, listener));
        return missingPermissions;
    }

    /**
     * Checks only the overlay permission, with the alert enabled.
     */
    public static boolean hasBasePermissions(Context pContext) {
        return canDrawOverlays(pContext, true);
    }

    /**
     * Returns whether this app may draw over other apps. When it may not and alertOnMissing is
     * set, it launches DrawOverOtherAppsAlerter unless the alerted flag is already set; that
     * activity sets the flag when created, so repeated checks do not stack alerts.
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean canDrawOverlays(Context pContext, boolean alertOnMissing) {
        if(!GlobalSettings.isAtLeastMarshmallow)
            return true; // assume true on pre-M devices
        if (pContext == null) pContext = ContactsPlusBaseApplication.getInstance();
        boolean canDraw;
        try {
            //noinspection JavaReflectionMemberAccess
            Method canDrawOverlays = Settings.class.getMethod("canDrawOverlays", Context.class);
            canDraw = (Boolean) canDrawOverlays.invoke(null, pContext);
            if (!canDraw && alertOnMissing) {
                boolean alerted = com.alviza.android.Settings.isCantDrawOverAppsAlerted();
                LogUtils.warn("can't draw overlays - alerted=" + alerted);
                if (!alerted) {
                    Intent intent = new Intent(pContext, DrawOverOtherAppsAlerter.class);
                    // NEW_TASK is needed because the context may not be an Activity; with
                    // CLEAR_TASK the alerter starts in a fresh task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    pContext.startActivity(intent);
                }
            }
        } catch (NoSuchMethodException e) {
            LogUtils.error("Couldn't check canDrawOverlays", e);
            canDraw = true;
        } catch (InvocationTargetException e) {
            LogUtils.error("Couldn't check canDrawOverlays", e);
            canDraw = true;
        } catch (IllegalAccessException e) {
            LogUtils.error("Couldn't check canDrawOverlays", e);
            canDraw = true;
        }

        return canDraw;
    }
}
