/*
 * Reaches MSimTelephonyManager and MSimSmsManager by reflection for pre-Lollipop Motorola devices,
 * after the base constructor has already read device ids. The constructor asks the default manager
 * whether multi-SIM is enabled. Only if it is does it look up the per-slot SIM state, serial
 * number and operator methods and the SMS send methods. isDualSim uses the state method for slots
 * 0 and 1.
 */
package com.alviza.android.dualsim;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.telephony.TelephonyManager;

import com.alviza.android.utils.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@TargetApi(19)
class MotorolaDualSim extends DualSim {

    /**
     * These handles stay null unless multi-SIM is enabled and their lookups succeed.
     */
    private Object msimTelephonyManager = null;
    private Method getSimStateMethod = null;
    private Method getSimSerialNumberMethod = null;
    private Method getSimOperatorMethod = null;
    private Object msmSmsManager = null;
    private Method sendMultipartTextMessageMethod = null;
    private Method sendTextMessageMethod = null;

    private Boolean multiSimEnabled = false;

    private ArrayList<String> simSerialNumbers = new ArrayList<>(2);
    private Map<String, Integer> simSlotMap = new HashMap<>(2);

    MotorolaDualSim() {
        try {
            Class<?> msimTelephonyManagerClass = Class.forName("android.telephony.MSimTelephonyManager");

            msimTelephonyManager = msimTelephonyManagerClass.getMethod("getDefault").invoke(null);
            multiSimEnabled = (Boolean) msimTelephonyManagerClass.getMethod("isMultiSimEnabled").invoke(msimTelephonyManager);
            if (multiSimEnabled) {
                getSimStateMethod = msimTelephonyManagerClass.getMethod("getSimState", int.class);
                getSimSerialNumberMethod = msimTelephonyManagerClass.getMethod("getSimSerialNumber", int.class);
                getSimOperatorMethod = msimTelephonyManagerClass.getMethod("getSimOperator", int.class);
                Class<?> msimSmsManagerClass = Class.forName("android.telephony.MSimSmsManager");
                msmSmsManager = msimSmsManagerClass.getMethod("getDefault").invoke(null);
                // Both send methods are looked up with exactly these parameter types, ending in an
                // int. Any other signature throws NoSuchMethodException, leaving the remaining
                // handles null.
                sendMultipartTextMessageMethod = msimSmsManagerClass.getMethod("sendMultipartTextMessage", String.class, String.class, ArrayList.class, ArrayList.class, ArrayList.class, int.class);
                sendTextMessageMethod = msimSmsManagerClass.getMethod("sendTextMessage", String.class, String.class, String.class, PendingIntent.class, PendingIntent.class, int.class);
            }
        } catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
            // A failure partway through can leave multiSimEnabled true while the later handles
            // stay null.
            LogUtils.warn("error while initializing MotorolaDualSim", e);
        }
    }

    public boolean isMultiSim() {
        return multiSimEnabled;
    }

    @Override
    public boolean isDualSim() {
        if (isMultiSim()) {
            try {
                // A null getSimStateMethod throws NullPointerException here, which is logged, and
                // the result is false.
                Integer simState1 = (Integer) getSimStateMethod.invoke(msimTelephonyManager, 0);
                Integer simState2 = (Integer) getSimStateMethod.invoke(msimTelephonyManager, 1);
                // Both slots must report ready; for example, slot 0 ready and slot 1 absent gives
                // false.
                return simState1.equals(TelephonyManager.SIM_STATE_READY) && simState2.equals(TelephonyManager.SIM_STATE_READY);
            } catch (NullPointerException e) {
                LogUtils.error("error while checking dual sim", e);
            } catch (InvocationTargetException e) {
                LogUtils.error("error while checking dual sim", e);
            } catch (IllegalAccessException e) {
                LogUtils.error("error while checking dual sim", e);
            }
        }
        return false;
    }


}
