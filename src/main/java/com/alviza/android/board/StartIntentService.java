/*
 * Relaunches an activity from a background service after a pause of 500 ms on Samsung devices and
 * 100 ms elsewhere. The target Intent is started as a new, single-top task without animation; if
 * it is missing, the service logs an error and stops itself.
 */
package com.alviza.android.board;

import android.content.Intent;
import android.os.SystemClock;

import com.alviza.android.permissions.BaseIntentService;
import com.alviza.android.utils.GlobalUtils;
import com.alviza.android.utils.LogUtils;

/**
 * This intent service sleeps briefly, then starts the intent passed
 * in its EXTRA_INTENT extra.
 */
public class StartIntentService extends BaseIntentService {
    public StartIntentService() {
        super("StartBoardService", false);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        LogUtils.verbose("Returning to Contacts+");

        if (GlobalUtils.isSamsung()) {
            SystemClock.sleep(500);
        } else {
            SystemClock.sleep(100);
        }

        final Intent targetIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);

        if (targetIntent != null) {
            // FLAG_ACTIVITY_NEW_TASK is required because a service has no activity task to start
            // into.
            targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

            startActivity(targetIntent);
        } else {
            LogUtils.error("StartIntentService with no extra");
            stopSelf();
        }
    }
}
