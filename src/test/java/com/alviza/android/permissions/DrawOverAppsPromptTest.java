/*
 * Drives the prompt shown when drawing over other apps is denied: a permission check starts
 * DrawOverOtherAppsAlerter, whose dialog fragment offers a fix or a dismissal. Robolectric records
 * started activities without launching them, so each one is built from its captured intent before
 * use. The fix path opens the system overlay settings, starts a highlight screen after a delay,
 * and finishes the alerter once a result arrives with the permission granted.
 */
package com.alviza.android.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.alviza.android.Settings;
import com.alviza.android.help.HighlightSetting;
import com.alviza.android.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DrawOverAppsPromptTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DrawOverOtherAppsAlerter alerter;
    private Dialog sheet;

    @Before
    public void askWithoutThePermission() {
        // Each test begins with the permission denied, so the check both returns false and starts
        // the alerter.
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(BasePermissionsUtil.canDrawOverlays(app, true));
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(DrawOverOtherAppsAlerter.class.getName(), alert.getComponent().getClassName());
        alerter = Robolectric.buildActivity(DrawOverOtherAppsAlerter.class, alert).setup().get();
        // The dialog fragment is added by a transaction that runs on the looper, so the looper
        // must be idled before the fragment can be found by its tag.
        ShadowLooper.idleMainLooper();
        sheet = ((DialogFragment) alerter.getSupportFragmentManager().findFragmentByTag("DrawOverOtherAppsAlerter")).getDialog();
        assertTrue(sheet.isShowing());
        assertEquals("Allow display over other apps", ((TextView) sheet.findViewById(R.id.title)).getText().toString());
    }

    private void tap(int button, String text) {
        // The label is asserted before the click, so a swapped button id fails here instead of
        // quietly taking the other path.
        TextView view = (TextView) sheet.findViewById(button);
        assertEquals(text, view.getText().toString());
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the latest log message that starts with the missing-permissions key, or null when
     * none was logged; later reports replace earlier ones.
     */
    private static String lastMissingPermissions() {
        String last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            if (item.msg.startsWith("key missing-permissions=")) last = item.msg;
        }
        return last;
    }

    @Test
    public void fixThisOpensOverlaySettingsAndTheHighlightThenReportsTheGrant() {
        tap(R.id.button2, "Fix this");
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Advancing the looper by 500 ms releases the delayed start of the highlight screen.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Intent highlight = shadowOf(app).getNextStartedActivity();
        assertEquals(HighlightSetting.class.getName(), highlight.getComponent().getClassName());
        assertEquals(R.layout.draw_overlays_highlight, highlight.getIntExtra("layout_id", 0));
        Activity hint = Robolectric.buildActivity(HighlightSetting.class, highlight).setup().get();
        // Tapping anywhere on the highlight closes it but leaves the alerter open, waiting for the
        // settings result.
        hint.getWindow().getDecorView().performClick();
        assertTrue(hint.isFinishing());
        assertFalse(alerter.isFinishing());

        ShadowSettings.setCanDrawOverlays(true);
        // The result code is RESULT_CANCELED, yet the alerter finishes, so it acts on the granted
        // permission rather than on the code.
        shadowOf(alerter).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(alerter.isFinishing());
        assertFalse(Settings.isCantDrawOverAppsAlerted());
        // Once the permission is granted, the alerted flag is cleared and the latest
        // missing-permissions report no longer names draw-overlays.
        assertFalse(lastMissingPermissions(), lastMissingPermissions().contains("draw-overlays"));
    }

    @Test
    public void okThanksClosesAndTheAlertIsNotRepeated() {
        tap(R.id.button3, "OK, thanks");
        assertTrue(alerter.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        // After a dismissal, a second denied check starts no new alerter.
        assertFalse(BasePermissionsUtil.canDrawOverlays(app, true));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
