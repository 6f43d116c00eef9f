/*
 * Lazily chosen singleton that writes the SIM slot into an Intent in the form an implementation
 * expects. getInstance chooses by Build.DEVICE and Build.BRAND. Every branch ends up with
 * SamsungDualSIMManager behaviour, because AndroidLiveDualSIMManager inherits it without changes.
 */
package com.alviza.android.utils;

import android.content.Intent;
import android.os.Build;
import android.util.SparseArray;

public abstract class DualSIMManager {

    private static DualSIMManager instance;
    private SparseArray simSlotCache = new SparseArray(2);

    /**
     * The choice is made on the first call; later calls return the same object.
     */
    public static DualSIMManager getInstance() {
        if (instance == null) {
            if ("msm8x25q_i6p".equals(Build.DEVICE)) {
                instance = new AndroidLiveDualSIMManager();
            } else if ("samsung".equals(Build.BRAND)) {
                instance = new SamsungDualSIMManager();
            } else {
                instance = new SamsungDualSIMManager();
            }
        }
        return instance;
    }

    /**
     * Package-private, so the private nested subclasses are the only implementations in this file.
     */
    DualSIMManager() {
    }

    public abstract void putSimSlotExtra(Intent targetIntent, int simSlot);

    /**
     * Writes the slot under both "simSlot" and "simId" with the same value.
     */
    private static class SamsungDualSIMManager extends DualSIMManager {
        @Override
        public void putSimSlotExtra(Intent targetIntent, int simSlot) {
            targetIntent.putExtra("simSlot", simSlot);
            targetIntent.putExtra("simId", simSlot);
        }
    }

    private static class AndroidLiveDualSIMManager extends SamsungDualSIMManager {
    }

}
