/*
 * Exercises the app icon bottom sheet, which lists 20 icons, each tied to a board component named
 * after its id, and enables the chosen one. The sheet is shown in a plain activity and its
 * GridView is driven through the adapter; grid positions and item ids differ, and the ids are the
 * alias numbers. Choosing an icon enables the new component at once, while disabling the others
 * and requesting a home-screen shortcut wait for a package-changed broadcast that names the new
 * component.
 */
package com.alviza.android.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alviza.android.Settings;
import com.alviza.android.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppIconBottomSheetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppIconBottomSheet sheet;
    private GridView grid;

    private void show() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        sheet = new AppIconBottomSheet();
        Bundle args = new Bundle();
        args.putString("title", "App icon");
        args.putInt("positive-btn", R.string.done);
        sheet.setArguments(args);
        sheet.show(host.getFragmentManager(), "icons");
        // Runs the show transaction now, so the dialog and its grid exist before the view is
        // looked up.
        host.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        grid = (GridView) sheet.getDialog().findViewById(R.id.list);
    }

    private View item(int position) {
        // Builds a fresh view with no convert view, so the lock state read from it comes straight
        // from the adapter.
        return grid.getAdapter().getView(position, null, grid);
    }

    private void tap(int position) {
        // Passes the adapter's id for the position, as a real click would; position 10, for
        // example, carries id 8.
        grid.performItemClick(item(position), position, grid.getAdapter().getItemId(position));
        ShadowLooper.idleMainLooper();
    }

    private int state(String component) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app.getPackageName(), component));
    }

    @Test
    public void freeUserSeesPremiumIconsLockedAndALockedOneOpensTheUpgrade() {
        show();
        ListAdapter adapter = grid.getAdapter();
        assertEquals(20, adapter.getCount());
        StringBuilder free = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (item(i).findViewById(R.id.lock).getVisibility() != View.VISIBLE) free.append(adapter.getItemId(i)).append(' ');
        }
        // Unlocked icons listed by id in grid order; every other icon shows its lock for a free
        // user.
        assertEquals("0 19 18 8 12 ", free.toString());

        // Position 3 is locked, so tapping it opens the upgrade screen, closes the sheet and
        // leaves the enabled alias at 0.
        tap(3);
        Intent upgrade = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, upgrade.getAction());
        assertEquals(Uri.parse("cplus://upgrade"), upgrade.getData());
        assertEquals("App Icon", upgrade.getStringExtra("com.alviza.android.source"));
        assertFalse(AppIconBottomSheet.isShowing());
        assertEquals(0, Settings.getBoardEnabledActivityAlias());
    }

    @Test
    public void aFreeIconIsEnabledThenTheOthersGoAndTheShortcutIsAskedForOnceTheChangeArrives() {
        show();
        tap(10);
        assertEquals(8, grid.getAdapter().getItemId(10));
        TextView done = (TextView) sheet.getDialog().findViewById(AppIconBottomSheet.positiveButtonId);
        assertEquals("Done", done.getText().toString());
        done.performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(8, Settings.getBoardEnabledActivityAlias());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("com.alviza.android.AlvizaBoard8"));
        // Before the change broadcast arrives, icon 0, which is checked through the base
        // component, is still enabled alongside 8.
        assertTrue(AppIconBottomSheet.isIconEnabled(app, 0));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("App icon replaced"));

        // The package-changed broadcast naming the new component is what the sheet waits for
        // before it finishes the switch.
        Intent changed = new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:" + app.getPackageName()))
                .putExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME, "com.alviza.android.AlvizaBoard8");
        app.sendBroadcast(changed);
        ShadowLooper.idleMainLooper();

        // After the broadcast, the base component is disabled and icon 8 is the only one of the 20
        // still enabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("com.alviza.android.AlvizaBoard"));
        for (int i = 0; i < 20; i++) assertEquals(i == 8, AppIconBottomSheet.isIconEnabled(app, i));
        Intent shortcut = null;
        // Keeps the last shortcut request sent; the test needs at least one.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) shortcut = sent;
        }
        assertNotNull(shortcut);
        Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("com.alviza.android.AlvizaBoard8", launch.getComponent().getClassName());
        assertEquals("Merger", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("shortcutAddedContacts", false));

        // The receiver went with the change: a later one asks for nothing.
        int sent = shadowOf(app).getBroadcastIntents().size();
        app.sendBroadcast(changed);
        ShadowLooper.idleMainLooper();
        // The only new broadcast is the resent intent itself, so the listener was unregistered
        // after the first change and no second shortcut request went out.
        assertEquals(sent + 1, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void twoQuickIconChangesLeaveNoReceiverBehind() {
        // Two switches in a row, with only the second one's change arriving, must not leave a
        // package-changed listener registered by the first.
        AppIconBottomSheet.setAppIcon(app, 12, true);
        AppIconBottomSheet.setAppIcon(app, 8, true);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:" + app.getPackageName()))
                .putExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME, "com.alviza.android.AlvizaBoard8"));
        ShadowLooper.idleMainLooper();

        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(receiver.getIntentFilter().hasAction(Intent.ACTION_PACKAGE_CHANGED));
        }
    }
}
