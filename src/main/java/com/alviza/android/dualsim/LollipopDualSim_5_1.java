/*
 * Replaces the reflective setup with the public SubscriptionManager API, which uses int
 * subscription ids and SubscriptionInfo objects, while keeping the parent's fields and isDualSim.
 * It fills the same per-slot maps and SmsManagers, but stores the platform SubscriptionInfo in its
 * own array, so the parent's subscriptions array stays empty. getLogTag and
 * getDefaultDataSubIdMethodName are hooks that later versions override.
 */
package com.alviza.android.dualsim;

import android.annotation.TargetApi;
import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.alviza.android.ContactsPlusBaseApplication;
import com.alviza.android.utils.LogUtils;

import java.util.List;

@TargetApi(22)
class LollipopDualSim_5_1 extends LollipopDualSim {

    /**
     * Has no initializer, so the array created by initArrays during the parent constructor is not
     * reset afterwards.
     */
    private android.telephony.SubscriptionInfo[] subscriptionInfos;

    @Override
    protected void initArrays() {
        super.initArrays();
        subscriptionInfos = new android.telephony.SubscriptionInfo[2];
    }

    @Override
    protected void initSubscriptions() {
        telephonyManager = (TelephonyManager) ContactsPlusBaseApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        try {
            subscriptionManager = SubscriptionManager.from(ContactsPlusBaseApplication.getInstance());

            try {
                // Tries the name given by the hook first and falls back to
                // getDefaultDataSubscriptionId when that method is missing.
                getDefaultDataSubIdMethod = subscriptionManager.getClass().getMethod(getDefaultDataSubIdMethodName());
            } catch (NoSuchMethodException e) {
                getDefaultDataSubIdMethod = subscriptionManager.getClass().getMethod("getDefaultDataSubscriptionId");
            }

            // Looked up with an int parameter here, unlike the long used by the parent.
            setDefaultDataSubIdMethod = subscriptionManager.getClass().getMethod("setDefaultDataSubId", Integer.TYPE);

            List<android.telephony.SubscriptionInfo> sInfos = ((SubscriptionManager) subscriptionManager).getActiveSubscriptionInfoList();

            // A null list, as well as one with a single entry, leaves multiSim false.
            multiSim = (sInfos != null) && sInfos.size() > 1;

            if (multiSim) {
                getSimStateMethod = telephonyManager.getClass().getMethod("getSimState", int.class);

                for (android.telephony.SubscriptionInfo sInfo: sInfos) {
                    int slotId = sInfo.getSimSlotIndex();
                    // A slot index outside 0 and 1 throws here. The inner catch logs every
                    // subscription at level 3 and rethrows, and the outer catch ends the loop,
                    // keeping any slots recorded earlier.
                    try {
                        subscriptionInfos[slotId] = sInfo;
                        slotBySubscriberId.put(sInfo.getIccId(), slotId);
                        smsManagers[slotId] = SmsManager.getSmsManagerForSubscriptionId(sInfo.getSubscriptionId());
                        // Widened to long so it shares the parent's LongSparseArray.
                        slotBySubId.put((long)sInfo.getSubscriptionId(), slotId);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        for (int i = 0; i < sInfos.size(); i++) {
                            LogUtils.log(3, i + ": sub info: " + sInfos.get(i));
                        }
                        throw e;
                    }

                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            LogUtils.error("error while initializing " + getLogTag(), e);
        } catch (NoSuchMethodException e) {
            LogUtils.error("error while initializing " + getLogTag(), e);
        }
        catch (NullPointerException e) {
            LogUtils.error("error while initializing " + getLogTag(), e);
        }
    }

    /**
     * Used only in the error messages above; subclasses return their own name.
     */
    protected String getLogTag() {
        return "LollipopDualSim_5_1";
    }

    protected String getDefaultDataSubIdMethodName() {
        return "getDefaultDataSubId";
    }


}
