/*
 * On each broadcast it receives, schedules a new DuplicatesCatcher task through TimelyTaskUtils,
 * passing true as the third argument.
 */
package com.alviza.android.merger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alviza.android.utils.timelytask.TimelyTaskUtils;

public class MergerBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TimelyTaskUtils.scheduleTask(context, new DuplicatesCatcher(), true);
    }
}
