/*
 * Runs intent work on an IntentService worker thread while one process-wide, reference-counted
 * partial wake lock keeps the CPU awake. startWakefulService takes a count on the lock before
 * starting the service. onStartCommand takes a timed count when the lock isn't held or the intent
 * is redelivered, and onHandleIntent releases one count after handleIntentWork, even if it throws.
 * When base permissions are missing, the service releases the lock and stops without handling the
 * intent. Start and finish times are stored in "timestamps.prefs.file" under each subclass's name.
 */
package com.alviza.android.utils.timelytask;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.format.DateUtils;

import com.alviza.android.permissions.BasePermissionsUtil;
import com.alviza.android.utils.LogUtils;

public abstract class WakefulIntentService extends IntentService {
	
	/**
	 * Created once by getWakeLock and shared by every subclass and by startWakefulService.
	 */
	private volatile static WakeLock wakeLock=null;

    protected abstract void handleIntentWork(Intent intent);

    public WakefulIntentService(String name) {
		super(name);
        // If the process dies before onHandleIntent returns, the system restarts the service with
        // the same intent, and onStartCommand then sees START_FLAG_REDELIVERY.
        setIntentRedelivery(true);
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (requiresPermissions() && !BasePermissionsUtil.checkBasePermissions(this, false, false, null)) {
            LogUtils.warn("stopping service " + getClass().getSimpleName() + " - missing base permissions");
            // The intent is not handled, so the lock the receiver took for it is released here.
            WakeLock wakeLock = getWakeLock(this.getApplicationContext());
            if (wakeLock.isHeld())
                wakeLock.release();
            stopSelf();
            return START_NOT_STICKY;
        } else {
            WakeLock wakeLock = getWakeLock(this.getApplicationContext());

            // On redelivery, the count taken before the first start was lost with the old process,
            // so a new one is taken. The timeout limits how long it can stay held.
            if (!wakeLock.isHeld() || (flags & START_FLAG_REDELIVERY) != 0)
                wakeLock.acquire(getWakeLockTimeout());

            final String timeStamp = DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);

            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("timestamps.prefs.file", MODE_PRIVATE).edit();
            editor.putString(getClass().getSimpleName() + "_lockAcquired", timeStamp);
            editor.apply();

            // The superclass queues the intent for onHandleIntent. Its return value is replaced so
            // that redelivery stays on.
            super.onStartCommand(intent, flags, startId);
            return START_REDELIVER_INTENT;
        }
    }

    /**
     * Subclasses return false to skip the base permission check.
     */
    protected boolean requiresPermissions() {
        return true;
    }

    @Override
	final protected void onHandleIntent(Intent intent) {
		try {
			handleIntentWork(intent);
		} finally {
			WakeLock wakeLock=getWakeLock(this.getApplicationContext());
			
			// Releasing a reference-counted lock that has no count left throws, so release only
			// runs while the lock is held.
			if (wakeLock.isHeld()) {
				try {
					wakeLock.release();
				} catch (Exception e) {
					// ignored
				}
			}

            final String timeStamp = DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);

            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("timestamps.prefs.file", MODE_PRIVATE).edit();
            editor.putString(getClass().getSimpleName() + "_lockReleased", timeStamp);
            editor.apply();
		}
	}
	
	synchronized private static PowerManager.WakeLock getWakeLock(Context context) {
		if (wakeLock==null) {
			PowerManager mgr=(PowerManager)context.getSystemService(Context.POWER_SERVICE);
					wakeLock=mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.alviza.android.dailyTask.WakefulIntentService");
					// Reference counted, so each acquire needs its own release, and the lock stays
					// held while any count remains.
					wakeLock.setReferenceCounted(true);
		}		
		return(wakeLock);
	}

    protected int getWakeLockTimeout() {
        // 1000 * 60 * 120 = 7,200,000 ms, which is two hours.
        return 1000*60*120;
    }

    public static void startWakefulService(Context context, Intent intent) {
		// Acquired with no timeout before startService, so the device stays awake until
		// onHandleIntent releases it, or until startService fails.
		getWakeLock(context.getApplicationContext()).acquire();
		try {
			context.startService(intent);
		} catch (RuntimeException e) {
			getWakeLock(context.getApplicationContext()).release();
			throw e;
		}
	}

    /**
     * Calls listener.setAlarm with a broadcast PendingIntent for AlarmReceiver in three cases: no
     * "lastAlarm" time is stored, override is true, or more than getAlarmInterval() ms have passed
     * since the stored time. A stored time in the future never counts as elapsed.
     */
    public static void ensureAlarmScheduled(AlarmListener listener, Context context, boolean override) {
        SharedPreferences lastCheck = context.getSharedPreferences("com.alviza.android.dailyTask.WakefulIntentService", Context.MODE_PRIVATE);
        long lastCallTime = lastCheck.getLong("lastAlarm", 0);
        if (lastCallTime == 0 || override || System.currentTimeMillis() > lastCallTime &&
                System.currentTimeMillis() - lastCallTime > listener.getAlarmInterval()) {
            listener.setAlarm((AlarmManager) context.getSystemService(Context.ALARM_SERVICE),
                    PendingIntent.getBroadcast(context, 0, new Intent(context,
                                    AlarmReceiver.class),
                            PendingIntent.FLAG_UPDATE_CURRENT), context);
        }
    }
	
	/**
	 * Supplies the alarm setup and the interval that ensureAlarmScheduled uses.
	 */
	public interface AlarmListener {
        void setAlarm(AlarmManager alarmManager, PendingIntent pendingIntent, Context context);

        long getAlarmInterval();

        void onAlarmCheck(Context context);
    }
}
