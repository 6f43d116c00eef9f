/*
 * Checks which plan Account reports from stored preferences, namely the subscription flag and the
 * ad variant. Robolectric gives each test fresh preferences, so both tests start with nothing
 * stored.
 */
package com.alviza.android.premium;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void freeUnlessSubscribed() {
        Account account = new Account();
        assertTrue(account.isFree());
        assertFalse(account.isPremium());

        // The same instance reflects the stored subscription without being recreated.
        prefs().edit().putBoolean("subscription", true).commit();
        assertFalse(account.isFree());
        assertTrue(account.isPremium());
    }

    @Test
    public void adVariantPicksTheVariant() {
        prefs().edit().putString("ad_variant", "2").commit();
        Account account = new Account();
        // With variant 2 stored, the account reports both premium and free.
        assertTrue(account.isPremium());
        assertTrue(account.isFree());

        prefs().edit().putString("ad_variant", "5").commit();
        // Each new variant is stored first, and selectVariant is called before the checks.
        account.selectVariant();
        assertTrue(account.isPremium() && account.isFree());

        prefs().edit().putString("ad_variant", "9").putBoolean("subscription", true).commit();
        account.selectVariant();
        assertTrue(account.isPremium());
        assertFalse(account.isFree());
    }
}
