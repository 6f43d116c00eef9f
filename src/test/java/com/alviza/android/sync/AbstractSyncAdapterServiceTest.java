/*
 * Tests that AbstractSyncAdapterService returns a platform sync adapter binder and passes each
 * startSync to the adapter a subclass returns from getSyncAdapter. That adapter receives the
 * service as its context, the extras, and a SyncResult that is then reported to the sync context's
 * onFinished. The test acts as the sync manager: it calls startSync through the binder's stub
 * interface with its own ISyncContext and blocks on a latch until onFinished arrives.
 */
package com.alviza.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.Context;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.provider.ContactsContract;

import com.alviza.android.host.ContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AbstractSyncAdapterServiceTest {

    /** The example caller: a sync service whose adapter counts what it is handed. */
    public static class BackupSyncService extends AbstractSyncAdapterService {
        /**
         * Static, because the adapter is an anonymous object created inside the service, so the
         * test can read afterwards what it was handed.
         */
        static Bundle extras;
        static Context context;

        @Override
        public ISyncAdapter getSyncAdapter() {
            return new ISyncAdapter() {
                @Override
                public void performSync(Context context, Bundle extras, SyncResult syncResult) {
                    BackupSyncService.context = context;
                    BackupSyncService.extras = extras;
                    // Three inserts is the marker the test looks for in the result that reaches
                    // onFinished.
                    syncResult.stats.numInserts = 3;
                }
            };
        }
    }

    @Test
    public void eachSyncIsHandedToTheCallersAdapter() throws Exception {
        // Registers the test contacts provider under the same authority that startSync names.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        BackupSyncService service = Robolectric.setupService(BackupSyncService.class);
        // The action the platform uses when it binds a sync adapter service.
        IBinder binder = service.onBind(new Intent("android.content.SyncAdapter"));

        // The sync manager, a system process, starts the sync and waits for its end.
        final SyncResult[] finished = new SyncResult[1];
        // The sync may end on another thread, so the test waits on a latch; await returns false
        // after 5 seconds instead of hanging.
        final CountDownLatch done = new CountDownLatch(1);
        // Makes the incoming binder call appear to come from the system uid.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        Bundle extras = new Bundle();
        extras.putString("reason", "charging");
        android.content.ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished[0] = result;
                done.countDown();
            }
        }, ContactsContract.AUTHORITY, new Account("backup", "com.alviza.android.sync.account"), extras);

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("charging", BackupSyncService.extras.getString("reason"));
        assertEquals(service, BackupSyncService.context);
        assertEquals(3, finished[0].stats.numInserts);
    }
}
