/*
 * Android 5.1 variant that reads subscriptions through the public SubscriptionManager API instead
 * of building that class by reflection. It fills the same per-slot maps and SMS managers as its
 * parent and also keeps each platform SubscriptionInfo by slot. A null or single-entry
 * subscription list leaves dual SIM disabled.
 */
package com.alviza.android.dualsim;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.alviza.android.ContactsPlusBaseApplication;
import com.alviza.android.utils.LogUtils;

import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
class LollipopDualSIMManager_5_1 extends LollipopDualSIMManager {

    /**
     * Assigned in initCollections while the parent constructor runs. Because this field has no
     * initializer, that array is not reset once the parent constructor returns.
     */
    private SubscriptionInfo[] platformSubscriptionInfos;

    @Override
    protected void initCollections() {
        super.initCollections();
        platformSubscriptionInfos = new SubscriptionInfo[2];
    }

    @Override
    protected void initSubscriptions() {
        telephonyManager = (TelephonyManager) ContactsPlusBaseApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        try {
            subscriptionManager = SubscriptionManager.from(ContactsPlusBaseApplication.getContext());
            getDefaultDataSubIdMethod = subscriptionManager.getClass().getMethod("getDefaultDataSubId");
            // On 5.1 this method takes an int subscription ID, where the parent matched a long.
            setDefaultDataSubIdMethod = subscriptionManager.getClass().getMethod("setDefaultDataSubId", int.class);
            List<SubscriptionInfo> subInfoList = ((SubscriptionManager) subscriptionManager).getActiveSubscriptionInfoList();
            dualSimEnabled = (subInfoList != null && subInfoList.size() > 1);
            if (dualSimEnabled) {
                getSimStateMethod = telephonyManager.getClass().getMethod("getSimState", int.class);
                for (SubscriptionInfo subInfo : subInfoList) {
                    // getSimSlotIndex is used directly as the array index, so it must be 0 or 1.
                    platformSubscriptionInfos[subInfo.getSimSlotIndex()] = subInfo;
                    iccIdToSlot.put(subInfo.getIccId(), subInfo.getSimSlotIndex());
                    // The public static factory returns a per-subscription SmsManager without
                    // reflection.
                    SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(subInfo.getSubscriptionId());
                    smsManagers[subInfo.getSimSlotIndex()] = smsManager;
                    subIdToSlot.put(subInfo.getSubscriptionId(), subInfo.getSimSlotIndex());
                }
            }
        } catch (NoSuchMethodException | NullPointerException e) {
            LogUtils.logError("error while initializing LollipopDualSIMManager_5_1", e);
        }
    }

}
