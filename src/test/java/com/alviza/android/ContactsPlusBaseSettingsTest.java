/*
 * Robolectric tests for ContactsPlusBaseSettings. After initPreferences, the theme and backup URL
 * getters return their defaults, and a theme stored with the wrong type is rewritten to the
 * default. With two ready SIMs, dual-SIM detection follows the forcedualsim preference.
 */
package com.alviza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class ContactsPlusBaseSettingsTest {

    @Test
    public void olderSettingsAnswer() {
        Application app = RuntimeEnvironment.getApplication();
        // The static getters are only used after initPreferences has been given the application.
        ContactsPlusBaseSettings.initPreferences(app);

        assertEquals("light", ContactsPlusBaseSettings.getTheme());
        assertEquals("https://sync.example/", ContactsPlusBaseSettings.getBackupBaseUrl());
        // A theme stored with another type is reset to the default.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("theme", 2).commit();
        assertEquals("light", ContactsPlusBaseSettings.getTheme());
        // Checks the stored value and not just the returned one: the int has been replaced by the
        // string default.
        assertEquals("light", PreferenceManager.getDefaultSharedPreferences(app).getString("theme", null));
    }

    @Test
    public void dualSimNeedsBothSimsReadyAndAKnownOrForcedDevice() {
        Application app = RuntimeEnvironment.getApplication();
        ContactsPlusBaseSettings.initPreferences(app);
        // Device ids and SIM states are only readable with READ_PHONE_STATE, so the permission is
        // granted before the shadow telephony is configured.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setDeviceId(0, "350000000000001");
        phone.setDeviceId(1, "350000000000002");
        phone.setSimState(0, TelephonyManager.SIM_STATE_READY);
        phone.setSimState(1, TelephonyManager.SIM_STATE_READY);

        // With both SIMs ready and identifiable, the preference alone decides the result: forced
        // gives true and unforced gives false, because the shadow device is not a known dual-SIM
        // model.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("forcedualsim", true).commit();
        assertTrue(ContactsPlusBaseSettings.detectDualSim());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("forcedualsim", false).commit();
        assertTrue(!ContactsPlusBaseSettings.detectDualSim());
    }
}
