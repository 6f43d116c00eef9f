/*
 * On each broadcast it receives, checks whether the device is on AC or USB power. If it is, and
 * backups are set to manual or automatic while the first sync has not finished, it records a
 * "plugged" timestamp. It then asks the system for an expedited, manual contacts sync on the app's
 * sync account. Unplugged states are only logged.
 */
package com.alviza.android.utils;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.alviza.android.Settings;
import com.alviza.android.sync.AccountUtils;

public class BatteryStateReceiver extends BroadcastReceiver {
    /**
     * Looked up once and reused; a null lookup result is retried on the next broadcast.
     */
    private static Account syncAccount;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isPlugged(context)) {
            LogUtils.verbose("Battery state changed (plugged)");//NON-NLS
            Settings.BackupStatus backupStatus = Settings.getBackupStatus();
            if ((backupStatus == Settings.BackupStatus.MANUAL || backupStatus == Settings.BackupStatus.AUTOMATIC) && !Settings.isFirstSyncDone()) {
                Settings.markTimestamp("plugged");//NON-NLS
                if (syncAccount == null) {
                    syncAccount = AccountUtils.getAccount(context, "com.alviza.android.sync.account");
                }
                Bundle b = new Bundle();
                // The manual and expedited extras ask the sync framework to run now instead of
                // waiting for its own schedule.
                b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                ContentResolver.requestSync(syncAccount, ContactsContract.AUTHORITY, b);
            }
        } else {
            LogUtils.verbose("Battery state changed (unplugged)");//NON-NLS
        }
    }

    /**
     * Registering a null receiver for the sticky battery broadcast only returns the latest battery
     * intent, without subscribing to future ones.
     */
    public static boolean isPlugged(Context context) {
        boolean result = false;
        Intent intent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent != null) {
            // A missing extra reads as -1, and wireless or other power sources also count as
            // unplugged here.
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            result |= (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB);
        }
        return result;
    }
}
