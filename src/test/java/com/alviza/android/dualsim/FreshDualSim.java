/*
 * Resets by reflection the two static caches that make dual-SIM detection run once per process,
 * Settings' cached flag and the DualSim singleton, so the next lookup detects again; a reflection
 * failure becomes an AssertionError that fails the calling test.
 */
package com.alviza.android.dualsim;

import com.alviza.android.Settings;

import java.lang.reflect.Field;

/**
 * Forgets the dual-SIM detection a test before made, as a new process would.
 */
public class FreshDualSim {
    public static void reset() {
        try {
            Field cache = Settings.class.getDeclaredField("dualSimEnabledCache");
            cache.setAccessible(true);
            cache.set(null, null);
            Field instance = DualSim.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
