/*
 * Detects dual SIM on Android 5.0 by reaching SubscriptionManager through reflection, then builds
 * per-slot lookups from its active subscriptions. The constructor sizes two-slot containers in
 * initCollections before initSubscriptions fills them, and subclasses override both hooks. The
 * SIM-state method and the per-slot SMS managers are looked up only when more than one
 * subscription is active. Without that, isDualSimActive reports false. Intents carry the slot
 * index under a single phone extra.
 */
package com.alviza.android.dualsim;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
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

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class LollipopDualSIMManager extends DualSIMManager {

    /**
     * Stays false unless more than one active subscription is seen, and it guards every reflective
     * call in isDualSimActive.
     */
    Boolean dualSimEnabled = false;
    TelephonyManager telephonyManager;
    Method getSimStateMethod = null;
    /**
     * Keyed by ICC ID to a slot index. subIdToSlot does the same for subscription IDs, and
     * smsManagers is indexed directly by slot.
     */
    Map<String, Integer> iccIdToSlot;
    LongSparseArray<Integer> subIdToSlot;
    SmsManager[] smsManagers;

    protected Method setDefaultDataSubIdMethod;
    protected Method getDefaultDataSubIdMethod;

    private LollipopDualSIMManager$SubscriptionInfo[] subscriptionInfos;
    protected Object subscriptionManager;

    /**
     * Runs after the base constructor has already called readSimInfo, and after this class's field
     * initializers.
     */
    LollipopDualSIMManager() {
        initCollections();
        initSubscriptions();
    }

    protected void initCollections() {
        // Arrays of length 2, so slot ids are expected to be 0 or 1 when used as indexes below.
        subscriptionInfos = new LollipopDualSIMManager$SubscriptionInfo[2];
        iccIdToSlot = new HashMap<>(2);
        subIdToSlot = new LongSparseArray<>(2);
        smsManagers = new SmsManager[2];
    }

    protected void initSubscriptions() {
        telephonyManager = (TelephonyManager) ContactsPlusBaseApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Class<?> subscriptionManagerClass = Class.forName("android.telephony.SubscriptionManager");
            Constructor<?> subscriptionManagerConstructor = subscriptionManagerClass.getConstructor();
            if (!subscriptionManagerConstructor.isAccessible())
                subscriptionManagerConstructor.setAccessible(true);
            subscriptionManager = subscriptionManagerConstructor.newInstance();
            getDefaultDataSubIdMethod = subscriptionManagerClass.getMethod("getDefaultDataSubId");
            // The 5.0 method takes a long subscription ID; the 5.1 subclass looks it up with int.
            setDefaultDataSubIdMethod = subscriptionManagerClass.getMethod("setDefaultDataSubId", long.class);
            Method getSubInfoListMethod = subscriptionManagerClass.getMethod("getActiveSubInfoList");
            // If the list is null, size() throws NullPointerException, which is caught below and
            // leaves dualSimEnabled false.
            ArrayList subInfoList = (ArrayList) getSubInfoListMethod.invoke(subscriptionManager);
            dualSimEnabled = subInfoList.size() > 1;
            if (dualSimEnabled) {
                getSimStateMethod = telephonyManager.getClass().getMethod("getSimState", int.class);
                // getSmsManagerForSubscriber is invoked below with a null target, so it is called
                // as a static method.
                Method getSmsManager = SmsManager.getDefault().getClass().getMethod("getSmsManagerForSubscriber", long.class);
                for (Object subInfo : subInfoList) {
                    LollipopDualSIMManager$SubscriptionInfo subscriptionInfo = new LollipopDualSIMManager$SubscriptionInfo(this, subInfo);
                    // Each wrapper goes to the index of its own slotId; for example, slotId 1
                    // fills index 1 in both arrays.
                    subscriptionInfos[subscriptionInfo.slotId] = subscriptionInfo;
                    iccIdToSlot.put(subscriptionInfo.iccId, subscriptionInfo.slotId);
                    SmsManager smsManager = (SmsManager) getSmsManager.invoke(null, subscriptionInfo.subId);
                    smsManagers[subscriptionInfo.slotId] = smsManager;
                    subIdToSlot.put(subscriptionInfo.subId, subscriptionInfo.slotId);
                }
            }
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException | NullPointerException e) {
            LogUtils.logError("error while initializing LollipopDualSIMManager", e);
        }
    }

    public boolean isDualSimEnabled() {
        return dualSimEnabled;
    }

	@Override
	public boolean isDualSimActive() {
        if (isDualSimEnabled()) {
            try {
                Integer simState0 = (Integer) getSimStateMethod.invoke(telephonyManager, 0);
                Integer simState1 = (Integer) getSimStateMethod.invoke(telephonyManager, 1);
                // Both slots must report SIM_STATE_READY; one absent or locked card makes the
                // result false.
                return simState0.equals(TelephonyManager.SIM_STATE_READY) && simState1.equals(TelephonyManager.SIM_STATE_READY);
            } catch (NullPointerException | InvocationTargetException | IllegalAccessException e) {
                LogUtils.logError("error while checking dual sim", e);
            }
        }
        return false;
	}

	@Override
	public void putSlotExtra(Intent intent, int slot) {
		intent.putExtra("com.android.phone.extra.slot", slot);
	}

}
