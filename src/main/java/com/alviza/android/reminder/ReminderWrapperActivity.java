/*
 * Hosts a reminder dialog on a dialog-themed activity with no title. Each launch or new intent
 * either runs the reminder action straight away or shows the dialog built by createDialog.
 */
package com.alviza.android.reminder;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Window;

import com.alviza.android.lib.R;
import com.alviza.android.utils.theme.BaseThemeUtils;

public abstract class ReminderWrapperActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before any content is added to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        } else {
            // The fragment manager shows the restored dialog again; only the theme is reapplied.
            BaseThemeUtils.applyTheme(this, R.style.Theme_Dialog_Base);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }


    private void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // A notification tap that has perform_action and a number runs the action with
        // fromNotification true and then finishes. With an empty number nothing happens and the
        // activity stays open.
        if (extras != null && extras.getBoolean("perform_action")) {
            String number = extras.getString("com.alviza.android.phone_number");
            if (!TextUtils.isEmpty(number)) {
                AbstractReminderDialog dialog = createDialog(intent);
                if (dialog != null) dialog.performAction(this, number, true);
                finish();
            }
        } else {
            BaseThemeUtils.applyTheme(this, R.style.Theme_Dialog_Base);
            FragmentManager fm = getSupportFragmentManager();
            AbstractReminderDialog dialog = createDialog(intent);
            if (dialog != null) {
                // The dialog's class name is used as the fragment tag.
                dialog.show(fm, dialog.getClass().getSimpleName());
            }
        }
    }

    protected abstract AbstractReminderDialog createDialog(Intent intent);

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Setting both animations to 0 removes the exit transition.
        overridePendingTransition(0, 0);
    }
}
