/*
 * Checks application startup: the test application is ContactsPlusMergerApplication and registers
 * itself as the base instance, the Facebook SDK is initialized, and the theme defaults to light.
 * Startup also posts work to an AppInit thread that logs crash keys under the Crashlytics tag,
 * including the list of missing permissions. finishAppInit drains that thread's looper on demand
 * and crashKeys gathers the logged messages, so the tests can read the keys.
 */
package com.alviza.android.merger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.alviza.android.ContactsPlusBaseApplication;
import com.alviza.android.Settings;
import com.facebook.FacebookSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Runs what onCreate posted to the "AppInit" thread: the crash keys. Threads of other
     * sandboxes (tests of another graphics mode) are another class's instances and are skipped.
     */
    private static void finishAppInit() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("AppInit".equals(thread.getName()) && thread instanceof android.os.HandlerThread) {
                // Idling the HandlerThread's looper runs the tasks posted to it right now, on the
                // calling thread's terms.
                shadowOf(((android.os.HandlerThread) thread).getLooper()).idle();
            }
        }
    }

    private static String crashKeys() {
        StringBuilder keys = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            // One message per line, so each contains check matches a single key's text.
            keys.append(item.msg).append('\n');
        }
        return keys.toString();
    }

    @Test
    public void startWithoutContactsPermissionReportsItMissing() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ContactsPlusMergerApplication);
        assertEquals(app, ContactsPlusBaseApplication.getInstance());
        finishAppInit();

        String keys = crashKeys();
        assertTrue(keys, keys.contains("key theme=light"));
        assertTrue(keys, keys.contains("key bar-theme=blue"));
        // No contacts permission was granted, so contacts is among the missing ones.
        assertTrue(keys, keys.contains("key missing-permissions=") && keys.contains("contacts"));
        assertTrue(FacebookSdk.isInitialized());
        assertEquals("light", Settings.getTheme());
    }

    @Test
    public void startWithContactsPermissionLeavesContactsOutOfTheReport() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // onCreate reported before the grant, so the report is run again to reflect the granted
        // permissions.
        ContactsPlusBaseApplication.reportMissingPermissions(app);
        finishAppInit();

        String keys = crashKeys();
        // Only the last report, made after the grant, is checked; the one from onCreate still
        // lists contacts.
        String last = keys.substring(keys.lastIndexOf("key missing-permissions="));
        assertTrue(last, !last.contains("contacts"));
    }
}
