/*
 * Same as MarshmallowDualSim, except for its log tag and trying getDefaultDataSubscriptionId
 * first.
 */
package com.alviza.android.dualsim;

class NougatDualSim extends MarshmallowDualSim {
    @Override
    protected String getLogTag() {
        return "NougatDualSim";
    }

    @Override
    protected String getDefaultDataSubIdMethodName() {
        return "getDefaultDataSubscriptionId";
    }
}
