/*
 * Checks that StartIntentService starts the intent wrapped in EXTRA_INTENT after a delay of at
 * least 100 ms, with its own flags applied. The service's work runs on a worker thread, which the
 * test finds by name and idles. The started activity's flags show that the original CLEAR_TOP has
 * been replaced by the service's launch flags.
 */
package com.alviza.android.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.alviza.android.merger.MergerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartIntentServiceTest {

    @Test
    public void startsTheGivenIntentAfterItsDelay() {
        Application app = RuntimeEnvironment.getApplication();
        Intent target = new Intent(app, MergerActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent start = new Intent(app, StartIntentService.class).putExtra(Intent.EXTRA_INTENT, target);
        long before = SystemClock.uptimeMillis();
        Robolectric.buildService(StartIntentService.class, start).create().startCommand(0, 1);

        // The intent service's worker thread handles the intent.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("IntentService[StartBoardService]".equals(thread.getName())) {
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }

        // Uptime that has advanced by at least 100 ms shows the service waited before starting the
        // activity.
        assertTrue(SystemClock.uptimeMillis() - before >= 100);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MergerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_TASK_ON_HOME, started.getFlags());
    }
}
