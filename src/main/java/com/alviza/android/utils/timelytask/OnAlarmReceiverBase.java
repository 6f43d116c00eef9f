/*
 * Receives alarm broadcasts and starts the service class named in the TASK_TYPE extra, copying
 * every extra onto the new intent. It starts the service through
 * WakefulIntentService.startWakefulService, so the shared wake lock is held. A class that can't be
 * found or loaded, or any runtime failure while starting, is logged and the broadcast is dropped.
 */
package com.alviza.android.utils.timelytask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alviza.android.utils.LogUtils;

public class OnAlarmReceiverBase extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String className = intent.getStringExtra("TASK_TYPE");
            LogUtils.verbose("Alarm Received for " + className);
            Class<?> cls = Class.forName(className);
            Intent startService = new Intent(context, cls);
            startService.putExtras(intent.getExtras());
            WakefulIntentService.startWakefulService(context, startService);
        } catch (ClassNotFoundException e) {
            LogUtils.error("Could not find class to start ", e);
        } catch (ClassCastException e) {
            LogUtils.error("Could not find class to start ", e);
        } catch (RuntimeException e) {
            LogUtils.error("Could not find class to start ", e);
        }
    }
}
