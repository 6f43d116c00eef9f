/*
 * Checks that PermissionGrantedBroadcastReceiver runs only the callbacks registered for the
 * permission group named in its broadcast.
 */
package com.alviza.android.permissions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PermissionGrantedBroadcastReceiverTest {

    @Test
    public void listenerRunsWhenItsGroupIsGranted() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        final CountDownLatch contacts = new CountDownLatch(1);
        final CountDownLatch phone = new CountDownLatch(1);
        // Both permissions are missing, so checkPermissions returns false and holds each latch's
        // countDown as a pending callback.
        assertFalse(BasePermissionsUtil.checkPermissions(app, contacts::countDown, Manifest.permission.READ_CONTACTS));
        assertFalse(BasePermissionsUtil.checkPermissions(app, phone::countDown, Manifest.permission.CALL_PHONE));

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        app.sendBroadcast(new Intent(app, PermissionGrantedBroadcastReceiver.class)
                .putStringArrayListExtra("permissions", new ArrayList<>(Arrays.asList("CONTACTS"))));
        // The receiver runs on the main looper, so the looper must be idled before the latches are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(contacts.await(5, TimeUnit.SECONDS));
        // The CALL_PHONE callback must still be waiting; 200 ms is a short window that would catch
        // a wrongly run callback.
        assertFalse(phone.await(200, TimeUnit.MILLISECONDS));
    }
}
