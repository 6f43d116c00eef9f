/*
 * Lazily built singleton holding a device id and SIM readiness for up to two slots. It starts from
 * the standard TelephonyManager single-slot values, then uses reflection to try vendor method
 * names that take an int slot, in a fixed order. The first name that works for both slots supplies
 * the values. Values are gathered once on the first getInstance call and never refreshed.
 * isDualSimSupported combines them with the device brand or model and a preference override.
 */
package com.alviza.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.alviza.android.ContactsPlusBaseApplication;

import java.lang.reflect.Method;

public final class TelephonyInfo {
    private static TelephonyInfo instance;

    /**
     * deviceId2 stays null unless a reflective lookup succeeds, which keeps isDualSimSupported
     * false.
     */
    private String deviceId1;
    private String deviceId2;
    private boolean simReady1;
    private boolean simReady2;

    public boolean isSim1Ready() {
        return simReady1;
    }

    public boolean isSim2Ready() {
        return simReady2;
    }

    public boolean isDualSimSupported() {
        // Preferences are read on every call, so a change to forcedualsim takes effect without
        // rebuilding the instance.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ContactsPlusBaseApplication.getInstance());
        // both device ids are required, and the device must be a known model or forced by preference
        return deviceId1 != null && deviceId2 != null
                && ("samsung".equals(Build.BRAND)
                || prefs.getBoolean("forcedualsim", false)
                || "msm8x25q_i6p".equals(Build.DEVICE));
    }

    private TelephonyInfo() {
    }

    public static TelephonyInfo getInstance(Context context) {

        // Only the first call inspects the telephony state; later changes to SIM state are not
        // seen.
        if (instance == null) {

            instance = new TelephonyInfo();

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // The single-slot id is the baseline kept if every reflective name fails.
            instance.deviceId1 = telephonyManager.getDeviceId();
            instance.deviceId2 = null;

            try {
                // If slot 0 succeeds but slot 1 throws, deviceId1 already holds the slot 0 result
                // before the next name is tried.
                instance.deviceId1 = getDeviceIdViaReflection(context, "getDeviceIdGemini", 0);
                instance.deviceId2 = getDeviceIdViaReflection(context, "getDeviceIdGemini", 1);
            } catch (GeminiMethodNotFoundException e) {
                // Call here for next manufacturer's predicted method name if you wish
                try {
                    instance.deviceId1 = getDeviceIdViaReflection(context, "getDeviceId", 0);
                    instance.deviceId2 = getDeviceIdViaReflection(context, "getDeviceId", 1);
                } catch (GeminiMethodNotFoundException e1) {
                    //Call here for next manufacturer's predicted method name if you wish
                    try {
                        // The last name tried; if it also fails, the values from earlier steps
                        // remain and the exception is dropped.
                        instance.deviceId1 = getDeviceIdViaReflection(context, "getDeviceIdDs", 0);
                        instance.deviceId2 = getDeviceIdViaReflection(context, "getDeviceIdDs", 1);
                    } catch (GeminiMethodNotFoundException e2) {
                    }

                }
            }
            // Baseline readiness from the standard API; slot 2 counts as not ready until a
            // reflective call says otherwise.
            instance.simReady1 = telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
            instance.simReady2 = false;
            try {
                // Same fallback order as the device ids, but only two names are tried.
                instance.simReady1 = getSimStateViaReflection(context, "getSimStateGemini", 0);
                instance.simReady2 = getSimStateViaReflection(context, "getSimStateGemini", 1);
            } catch (GeminiMethodNotFoundException e) {
                //Call here for next manufacturer's predicted method name if you wish
                try {
                    instance.simReady1 = getSimStateViaReflection(context, "getSimState", 0);
                    instance.simReady2 = getSimStateViaReflection(context, "getSimState", 1);
                } catch (GeminiMethodNotFoundException e1) {
                    //Call here for next manufacturer's predicted method name if you wish
                }
            }
        }
        return instance;
    }

    private static String getDeviceIdViaReflection(Context context, String predictedMethodName, int slotID)
            throws TelephonyInfo.GeminiMethodNotFoundException {
        String imei = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            // Looks up the runtime class of the manager, so vendor subclasses exposing extra
            // public methods are searched too.
            Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());
            Class<?>[] parameter = new Class[1];
            parameter[0] = int.class;
            // getMethod finds only public methods whose single parameter is an int.
            Method getSimID = telephonyClass.getMethod(predictedMethodName, parameter);
            Object[] values = new Object[1];
            values[0] = slotID;
            // Any failure, including a missing method, denied access or an exception thrown by the
            // target, is turned into GeminiMethodNotFoundException so the caller moves on to the
            // next name.
            Object result = getSimID.invoke(telephonyManager, values);
            imei = null;
            // A null return gives a null id rather than an exception.
            if (result != null) {
                imei = result.toString();
            }

        } catch (Exception e) {
            throw new GeminiMethodNotFoundException(predictedMethodName);
        }
        return imei;

    }

    private static boolean getSimStateViaReflection(Context context, String predictedMethodName, int slotID)
            throws TelephonyInfo.GeminiMethodNotFoundException {
        boolean state = false;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());
            Class<?>[] parameter = new Class[1];
            parameter[0] = int.class;
            Method getSimID = telephonyClass.getMethod(predictedMethodName, parameter);
            Object[] values = new Object[1];
            values[0] = slotID;
            Object result = getSimID.invoke(telephonyManager, values);
            // The result is parsed through its string form; a non-numeric value throws
            // NumberFormatException, which is caught and reported as a method failure.
            state = result != null && Integer.parseInt(result.toString()) == TelephonyManager.SIM_STATE_READY;

        } catch (Exception e) {
            throw new GeminiMethodNotFoundException(predictedMethodName);
        }
        return state;

    }

    /**
     * Checked exception carrying the method name that failed, used only to step through the
     * fallback names.
     */
    private static class GeminiMethodNotFoundException extends Exception {

        private static final long serialVersionUID = -996812356902545308L;

        public GeminiMethodNotFoundException(String info) {
            super(info);
        }
    }

}
