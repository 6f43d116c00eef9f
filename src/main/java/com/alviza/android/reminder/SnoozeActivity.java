/*
 * Shows the snooze picker and, when a delay is chosen, schedules an alarm that later opens or
 * starts a target intent. The target is either an intent passed in the launch extras or a
 * CallReminderActivity intent built from those extras. Before showing the picker, the activity
 * checks that the target resolves to a component in this app's package, and finishes otherwise.
 * Dismissing the picker always finishes the activity.
 */
package com.alviza.android.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import com.alviza.android.lib.R;
import com.alviza.android.utils.LogUtils;
import com.alviza.android.utils.theme.BaseThemeUtils;

/**
 * Wrapper activity that shows the snooze-picker dialog and schedules the chosen reminder.
 */
public class SnoozeActivity extends FragmentActivity {

    /**
     * Used only to label the log line after a delay is picked; an empty value skips the log.
     */
    private String source = "";
    // 2 = schedule an activity, 1 = schedule a service
    private int popupIntentType = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        BaseThemeUtils.applyTheme(this, R.style.Theme_Dialog_Base);

        Intent intent;
        // The launch intent must carry extras, because every branch below reads them.
        Bundle extras = getIntent().getExtras();
        // A ready-made target intent in the data extra is used as it is. Otherwise all extras are
        // copied into a new call reminder intent and source becomes Call, unless a source extra
        // overrides it.
        if (extras.containsKey("com.alviza.android.data")) {
            intent = (Intent) extras.getParcelable("com.alviza.android.data");
        } else {
            intent = new Intent(this, CallReminderActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtras(extras);
            source = "Call";
        }
        if (extras.containsKey("com.alviza.android.source")) {
            source = extras.getString("com.alviza.android.source");
        }
        // The type extra decides both how the target is resolved here and whether the alarm starts
        // an activity or a service.
        if (extras.containsKey("com.alviza.android.popup_intent_type")) {
            popupIntentType = extras.getInt("com.alviza.android.popup_intent_type");
        }

        if (!targetsOwnPackage(intent)) {
            LogUtils.error("SnoozeActivity with a target outside this package");
            finish();
            return;
        }

        showSnoozePicker(intent);
    }

    /**
     * Type 1 resolves the target as a service, and any other type as an activity. An unresolved
     * target gives a null package and so returns false.
     */
    private boolean targetsOwnPackage(Intent target) {
        if (target == null) {
            return false;
        }
        String targetPackage = null;
        if (popupIntentType == 1) {
            ResolveInfo info = getPackageManager().resolveService(target, 0);
            if (info != null && info.serviceInfo != null) {
                targetPackage = info.serviceInfo.packageName;
            }
        } else {
            ComponentName component = target.resolveActivity(getPackageManager());
            if (component != null) {
                targetPackage = component.getPackageName();
            }
        }
        return getPackageName().equals(targetPackage);
    }

    private void showSnoozePicker(final Intent intent) {
        FragmentManager manager = getSupportFragmentManager();
        SnoozerDialog dialog = SnoozerDialog.newInstance();
        dialog.setOnDelaySelectedListener(new SnoozerDialog.OnDelaySelectedListener() {
            @Override
            public void onDelaySelected(long time, String humanized) {
                // The chosen delay's text is stored on the target, so the reopened reminder
                // reports it as its snooze time.
                intent.putExtra("com.alviza.android.msg_no_popup", humanized);
                scheduleSnooze(intent, time);
                if (!TextUtils.isEmpty(source)) {
                    LogUtils.silentLog("Snooze & Reminder - " + source + " snooze selected (" + humanized + ")");
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show(manager, "snooze-dialog");
    }

    private void scheduleSnooze(Intent pending, long time) {
        Toast.makeText(this, R.string.snooze_reminder_set, Toast.LENGTH_SHORT).show();

        LogUtils.silentLog("scheduling reminder " + pending + " in " + time);
        PendingIntent pendingIntent = createSnoozePendingIntent(pending);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The alarm fires time milliseconds after now and wakes the device; for example, a delay
        // of 3600000 fires an hour later.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, pendingIntent);
    }

    private PendingIntent createSnoozePendingIntent(Intent pending) {
        PendingIntent pi = null;
        // Using the current time as the request code keeps each snooze separate. Activity targets
        // are one-shot, while service targets use no flags.
        if (popupIntentType == 2) {
            pi = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), pending, PendingIntent.FLAG_ONE_SHOT);
        } else if (popupIntentType == 1) {
            pi = PendingIntent.getService(this, (int) System.currentTimeMillis(), pending, 0);
        }
        return pi;
    }
}
