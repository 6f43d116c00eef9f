/*
 * Decides which account variant applies from the stored ad_variant setting and answers the premium
 * and free checks by asking that variant. One shared instance is created lazily. Its constructor
 * picks the variant at once, and each later selectVariant call picks again from the current
 * setting.
 */
package com.alviza.android.premium;

import android.text.TextUtils;

import com.alviza.android.Settings;
import com.alviza.android.data.SyncRemoteClient;

public class Account extends AccountVariant {

    private static Account instance;
    /**
     * Set only when a selection finds no setting. A later selection that lands on a variant other
     * than Variant1 then starts a sync once and clears the flag.
     */
    private boolean firstRun;

    private AccountVariant variant;

    public Account() {
        selectVariant();
    }

    public synchronized static Account getInstance() {
        if (instance == null) {
            instance = new Account();
        }

        return instance;
    }

    public static String getAdVariant() {
        String adVariant = "china".equals("") ? "5" : Settings.getStringSafe("ad_variant");
        return adVariant;
    }

    public AccountVariant selectVariant() {
        String adVariant = getAdVariant();
        if (TextUtils.isEmpty(adVariant)) {
            variant = new Variant1();
            firstRun = true;
        } else {
            // Unknown values fall back to Variant1, the same as "1". For example, "7" gives
            // Variant1 and so never triggers the sync.
            switch (adVariant) {
                case "1":
                    variant = new Variant1();
                    break;
                case "2":
                    variant = new Variant2();
                    break;
                case "3":
                    variant = new Variant3();
                    break;
                case "4":
                    variant = new Variant4();
                    break;
                case "5":
                    variant = new Variant5China();
                    break;
                default:
                    variant = new Variant1();
                    break;
            }
            if (firstRun) {
                if (!(variant instanceof Variant1)) {
                    triggerSync();
                    firstRun = false;
                }
            }
        }
        return variant;
    }

    @Override
    public boolean isPremium() {
        return variant.isPremium();
    }

    @Override
    public boolean isFree() {
        return variant.isFree();
    }

    private void triggerSync() {
        SyncRemoteClient.sync();
    }
}
