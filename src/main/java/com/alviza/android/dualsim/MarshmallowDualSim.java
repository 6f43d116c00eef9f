/*
 * Adds Telecom phone accounts on top of the 5.1 subscription setup, so dial intents also carry a
 * PhoneAccountHandle for the chosen slot.
 */
package com.alviza.android.dualsim;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.alviza.android.ContactsPlusBaseApplication;
import com.alviza.android.utils.LogUtils;

import java.util.List;

@TargetApi(23)
class MarshmallowDualSim extends LollipopDualSim_5_1 {

    /**
     * Has no initializer on purpose: adding one would erase the value assigned by
     * initSubscriptions, which runs during the parent constructor.
     */
    private List<PhoneAccountHandle> phoneAccountHandles;

    @Override
    protected void initSubscriptions() {
        super.initSubscriptions();
        try {
            TelecomManager telecomManager = (TelecomManager) ContactsPlusBaseApplication.getInstance().getSystemService(Context.TELECOM_SERVICE);
            // On failure the list stays null, which putSlotExtras tolerates.
            phoneAccountHandles = telecomManager.getCallCapablePhoneAccounts();
        } catch (Exception e) {
            LogUtils.error("Couldn't init MarshmallowDualSim", e);
        }
    }


    @Override
    public void putSlotExtras(Intent intent, int slot) {
        super.putSlotExtras(intent, slot);
        // The slot number is used directly as the list index; for example, slot 1 with only one
        // account adds no handle, just the generic extras.
        if (phoneAccountHandles != null && phoneAccountHandles.size() > slot) {
            intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandles.get(slot));
        }
    }

    @Override
    protected String getLogTag() {
        return "MarshmallowDualSim";
    }
}
