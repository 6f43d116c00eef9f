/*
 * Copies iccId, subId, slotId, mcc and mnc out of a platform subscription object by reading its
 * declared fields through reflection, and keeps a reference to the owning manager. If a field is
 * missing or cannot be read, the error is logged, and that field and all later ones stay null.
 */
package com.alviza.android.dualsim;

import com.alviza.android.utils.LogUtils;

class LollipopDualSIMManager$SubscriptionInfo {

    String iccId;
    Long subId;
    private Integer mnc;
    private Integer mcc;
    Integer slotId;
    final LollipopDualSIMManager owner;

    LollipopDualSIMManager$SubscriptionInfo(LollipopDualSIMManager owner, Object subscriptionInfo) {
        this.owner = owner;
        try {
            // getDeclaredField only looks at the object's own class, not at fields inherited from
            // superclasses.
            iccId = (String) subscriptionInfo.getClass().getDeclaredField("iccId").get(subscriptionInfo);
            subId = subscriptionInfo.getClass().getDeclaredField("subId").getLong(subscriptionInfo);
            slotId = subscriptionInfo.getClass().getDeclaredField("slotId").getInt(subscriptionInfo);
            mcc = subscriptionInfo.getClass().getDeclaredField("mcc").getInt(subscriptionInfo);
            mnc = subscriptionInfo.getClass().getDeclaredField("mnc").getInt(subscriptionInfo);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            LogUtils.logError("Error while extracting subscription info", e);
        }
    }
}
