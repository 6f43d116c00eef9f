/*
 * Tests the receiver for power-connected broadcasts. With backups set to automatic and the first
 * sync not yet done, AC charging requests an expedited, manual sync of the backup account on the
 * contacts authority and stores a plugged timestamp. Wireless charging requests nothing, and
 * neither does USB once the first sync is done or backups are disabled. setUp adds the account and
 * sets the automatic status. powerConnected sends the battery state followed by the
 * power-connected broadcast, idles the looper, and returns the number of sync requests.
 */
package com.alviza.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.ContactsContract;

import com.alviza.android.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class BatteryStateReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Account account = new Account("backup", "com.alviza.android.sync.account");

    @Before
    public void setUp() {
        shadowOf(AccountManager.get(app)).addAccount(account);
        Settings.getBackupPrefs().edit().putInt("backupStatus", Settings.BackupStatus.AUTOMATIC.ordinal()).commit();
    }

    private int powerConnected(int plugged) {
        // Sent sticky and before the power-connected broadcast, so the plug type is already there
        // when the receiver reads the latest battery state.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // Passing true makes getStatus create an empty status when none exists, so the absence of
        // a request reads as 0 rather than failing.
        return ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY, true).syncRequests;
    }

    @Test
    public void chargingRequestsAnExpeditedBackupSync() {
        assertEquals(1, powerConnected(BatteryManager.BATTERY_PLUGGED_AC));

        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY);
        assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED));
        assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
        assertTrue(Settings.getTimestamp("plugged", 0) > 0);
    }

    @Test
    public void noSyncOnWirelessChargingOrAfterTheFirstSync() {
        assertEquals(0, powerConnected(BatteryManager.BATTERY_PLUGGED_WIRELESS));

        // With the first sync recorded as done, even a wired USB connection requests nothing.
        Settings.getBackupPrefs().edit().putBoolean("firstSyncDone", true).commit();
        assertEquals(0, powerConnected(BatteryManager.BATTERY_PLUGGED_USB));

        // The first-sync flag is cleared again so that only the disabled status can be what blocks
        // this sync.
        Settings.getBackupPrefs().edit().putBoolean("firstSyncDone", false)
                .putInt("backupStatus", Settings.BackupStatus.DISABLED.ordinal()).commit();
        assertEquals(0, powerConnected(BatteryManager.BATTERY_PLUGGED_USB));
    }
}
