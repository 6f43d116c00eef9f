/*
 * Hosts the call reminder: builds a CallReminderDialog from the launch intent's extras, or logs an
 * error and returns null when there are none.
 */
package com.alviza.android.reminder;

import android.content.Intent;

import com.alviza.android.utils.LogUtils;

public class CallReminderActivity extends ReminderWrapperActivity {

    @Override
    protected AbstractReminderDialog createDialog(Intent intent) {
        if (intent != null && intent.getExtras() != null)
            return CallReminderDialog.newInstance(intent.getExtras());
        else
            LogUtils.error("CallReminderActivity with no extras");

        return null;
    }


}
