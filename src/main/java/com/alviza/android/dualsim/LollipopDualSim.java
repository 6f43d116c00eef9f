/*
 * Detects dual SIM through SubscriptionManager by reflection, using the older getActiveSubInfoList
 * name and long subscription ids. When more than one subscription is active, it records per slot
 * the subscription info, an SmsManager, and lookups from ICC id and from subscription id to slot.
 * The constructor calls initArrays, then initSubscriptions. Subclasses override both, and
 * initSubscriptions relies on the arrays and maps already existing. isDualSim then asks
 * TelephonyManager for the SIM state of slots 0 and 1.
 */
package com.alviza.android.dualsim;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.alviza.android.ContactsPlusBaseApplication;
import com.alviza.android.utils.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@TargetApi(21)
class LollipopDualSim extends DualSim {

    /**
     * Indexed by slot id, with room for two slots.
     */
    private SubscriptionInfo[] subscriptions;
    LongSparseArray<Integer> slotBySubId;
    /**
     * Keys are ICC ids read from each subscription.
     */
    Map<String, Integer> slotBySubscriberId;
    Object subscriptionManager;
    SmsManager[] smsManagers;
    /**
     * Like the setter below, this stays null if initialization fails before its lookup.
     */
    Method getDefaultDataSubIdMethod;
    Method setDefaultDataSubIdMethod;
    Method getSimStateMethod = null;

    TelephonyManager telephonyManager;

    /**
     * Has an initializer, but it runs before the constructor body, so the value set by
     * initSubscriptions is kept; it stays false unless more than one subscription is active.
     */
    Boolean multiSim = false;

    LollipopDualSim() {
        initArrays();
        initSubscriptions();
    }

    protected void initArrays() {
        subscriptions = new SubscriptionInfo[2];
        slotBySubscriberId = new HashMap<>(2);
        slotBySubId = new LongSparseArray<>(2);
        smsManagers = new SmsManager[2];
    }

    protected void initSubscriptions() {
        telephonyManager = (TelephonyManager) ContactsPlusBaseApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);

        try {
            Class<?> subscriptionManagerClass = Class.forName("android.telephony.SubscriptionManager");
            Constructor<?> subscriptionManagerConstructor = subscriptionManagerClass.getConstructor();
            if (!subscriptionManagerConstructor.isAccessible())
                subscriptionManagerConstructor.setAccessible(true);

            subscriptionManager = subscriptionManagerConstructor.newInstance();

            getDefaultDataSubIdMethod = subscriptionManagerClass.getMethod("getDefaultDataSubId");
            setDefaultDataSubIdMethod = subscriptionManagerClass.getMethod("setDefaultDataSubId", Long.TYPE);

            // A null list throws NullPointerException at size(), which the last catch logs,
            // leaving multiSim false.
            ArrayList<?> subscriptionInfos = (ArrayList<?>) subscriptionManagerClass.getMethod("getActiveSubInfoList").invoke(subscriptionManager);

            // For example, a single active SIM gives size 1, so multiSim is false and no per-slot
            // data is recorded.
            multiSim = subscriptionInfos.size() > 1;

            if (multiSim) {
                getSimStateMethod = telephonyManager.getClass().getMethod("getSimState", int.class);
                // Invoked below with a null receiver, so it is used as a static method taking the
                // long subscription id.
                Method getSmsManagerForSubscriber = SmsManager.getDefault().getClass().getMethod("getSmsManagerForSubscriber", Long.TYPE);

                for (Object subInfoObject: subscriptionInfos) {
                    SubscriptionInfo sInfo = new SubscriptionInfo(subInfoObject);
                    // slotId must be 0 or 1 to fit the two-entry arrays. If SubscriptionInfo could
                    // not read its fields, slotId is null, and unboxing it throws
                    // NullPointerException, which ends the loop through the last catch.
                    subscriptions[sInfo.slotId] = sInfo;
                    slotBySubscriberId.put(sInfo.iccId, sInfo.slotId);
                    SmsManager smsManager = (SmsManager) getSmsManagerForSubscriber.invoke(null, sInfo.subId);
                    smsManagers[sInfo.slotId] = smsManager;
                    slotBySubId.put(sInfo.subId, sInfo.slotId);
                }
            }
        } catch (ClassNotFoundException e) {
            // Each catch only logs. Entries filled before the failure stay in place, and multiSim
            // may already be true.
            LogUtils.error("error while initializing LollipopDualSim", e);
        } catch (NoSuchMethodException e) {
            LogUtils.error("error while initializing LollipopDualSim", e);
        } catch (InvocationTargetException e) {
            LogUtils.error("error while initializing LollipopDualSim", e);
        } catch (InstantiationException e) {
            LogUtils.error("error while initializing LollipopDualSim", e);
        } catch (IllegalAccessException e) {
            LogUtils.error("error while initializing LollipopDualSim", e);
        } catch (NullPointerException e) {
            LogUtils.error("error while initializing LollipopDualSim", e);
        }
    }

    public boolean isMultiSim() {
        return multiSim;
    }

    @Override
    public boolean isDualSim() {
        if (isMultiSim()) {
            try {
                // If getSimStateMethod was never resolved, this throws NullPointerException, which
                // is logged below, and the result is false.
                Integer simState1 = (Integer) getSimStateMethod.invoke(telephonyManager, 0);
                Integer simState2 = (Integer) getSimStateMethod.invoke(telephonyManager, 1);
                // Both slots must be ready; for example, slot 0 ready and slot 1 absent gives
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

    /**
     * Copies fields from the platform subscription record by name, without changing their
     * accessibility. A missing or inaccessible field logs an error and leaves that field and every
     * later one null.
     */
    private class SubscriptionInfo {
        private String iccId;
        private Long subId;
        private Integer slotId, mcc, mnc;

        private SubscriptionInfo(Object subInfoObject) {
            try {
                iccId = (String) subInfoObject.getClass().getDeclaredField("iccId").get(subInfoObject);
                subId = subInfoObject.getClass().getDeclaredField("subId").getLong(subInfoObject);
                slotId = subInfoObject.getClass().getDeclaredField("slotId").getInt(subInfoObject);
                mcc = subInfoObject.getClass().getDeclaredField("mcc").getInt(subInfoObject);
                mnc = subInfoObject.getClass().getDeclaredField("mnc").getInt(subInfoObject);
            } catch (NoSuchFieldException e) {
                LogUtils.error("Error while extracting subscription info", e);
            } catch (IllegalAccessException e) {
                LogUtils.error("Error while extracting subscription info", e);
            }
        }
    }


}
