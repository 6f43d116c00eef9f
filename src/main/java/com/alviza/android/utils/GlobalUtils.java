/*
 * Static helpers for an Android app. They post a notification that opens an activity when tapped,
 * detect a Samsung-branded device, build a quoted SQL list from values, fetch product IDs through
 * a reflective call into BillingHelper, and show a toast that can fall back to the UI thread. The
 * methods share no mutable state and need no call order. The short showNotification overload
 * forwards to the long one with no sound and no default flags.
 */
package com.alviza.android.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.alviza.android.billing.BillingHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Random;

public class GlobalUtils {
	private static Random random = null;
	
	private static final String[] trackingNames = { "last_real_use", "incoming_call", "outgoing_call", "incoming_sms", "outgoing_sms", "contact_added", 
		"number_blocked", "merge_duplicates", "share_app", "search", "UpgradeActivity", "ThemeChooser", "ScreenLockActivity", "BackupPreferenceFragment",
		"AccountInfo", "BackupRestoreFragment", "BackupSignInActivity", "MessagingPreferenceFragment", "SmsThemeChooser"
	};

	public static void showNotification(Context context, String tag, int id,
			String title, final String text, Intent intent, int icon) {
		showNotification(context, tag, id, title, text, intent, icon, null, 0);
	}
	
	public static void showNotification(final Context context, final String tag, final int id,
			final String title, final String text, final Intent intent,
			final int icon, Uri alarm, int defaults) {
		
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder n = new NotificationCompat.Builder(context);
		n.setSmallIcon(icon);
		n.setContentTitle(title);
		n.setContentText(text);
		n.setTicker(title);
		// The timestamp is taken when the notification is built, just before it is posted.
		n.setWhen(System.currentTimeMillis());
		
		if (alarm != null)
			n.setSound(alarm);
		
		// Request code 0: an intent equal under filterEquals to one behind a live PendingIntent
		// shares it, and its extras are replaced with the new ones.
		n.setContentIntent(PendingIntent
				.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		// Tapping the notification dismisses it as well as launching the intent.
		n.setAutoCancel(true);
		n.setDefaults(defaults);
		Notification notification = n.build();

		// Posting again with the same tag and id replaces the notification already shown rather
		// than adding a second one.
		notificationManager.notify(tag, id, notification);
	}
	
	public static boolean isSamsung() {
		// Comparisons ignore case. A device whose manufacturer is Samsung but whose brand is
		// Google counts as not Samsung.
		return "samsung".equalsIgnoreCase(android.os.Build.BRAND) || 
				("samsung".equalsIgnoreCase(android.os.Build.MANUFACTURER) && !"google".equalsIgnoreCase(android.os.Build.BRAND));
	}

	/**
	 * Each element's toString is wrapped in single quotes, with any embedded quote doubled, and
	 * the results are joined by commas inside parentheses. For example, {"a", "O'Neil"} becomes
	 * ('a','O''Neil'). A null element fails at toString.
	 */
	public static String toSqlList(Object[] cr) {
		StringBuilder sb = new StringBuilder("(");
		
		for (Object n: cr) {
			sb.append("'").append(n.toString().replace("'", "''")).append("'").append(",");
		}
		
		// A length above 1 means at least one element was appended, so the last character is a
		// trailing comma, which becomes the closing parenthesis. Empty input yields "()".
		if (sb.length() > 1) {
			sb.replace(sb.length() - 1, sb.length(), ")");
			return sb.toString();
		} else
			return "()";
	}
	
	/**
	 * Same output as the array overload, for any Iterable.
	 */
	public static String toSqlList(Iterable<?> cr) {
		StringBuilder sb = new StringBuilder("(");
		
		for (Object n: cr)
			sb.append("'").append(n.toString().replace("'", "''")).append("'").append(",");
		
		if (sb.length() > 1) {
			sb.replace(sb.length() - 1, sb.length(), ")");
			return sb.toString();
		} else
			return "()";
	}
	
	/**
	 * Looks up BillingHelper.combineKeyParts(String[]) and invokes it with the fixed strings.
	 * Any lookup or invocation failure is logged and returns an empty array.
	 */
	public static String[] getProductIds() {
		Method m = null;
		try {
			// getMethod finds only public methods, so combineKeyParts must be public and take a
			// single String[].
			m = BillingHelper.class.getMethod("combineKeyParts", new Class<?>[] { String[].class });
		} catch (NoSuchMethodException e1) {
			LogUtils.verbose("NoSuchMethodException getting product IDs");
			return new String[0];
		}
		try {
			// The receiver is null, so the target must be static. The String[] is wrapped in an
			// Object[] so that it reaches the method as its one argument instead of being spread
			// as separate arguments.
			return (String[]) m.invoke(null, new Object[] { new String[] { "Q29udGFjdHMrb3BsYXRreQ", 
					"c+1vVlFucnoB6TjqlnlqeEJqbnfjYntzG+1xZmP2anhD4CiRpkXyEwcA0uQoOSlhzLzN2cWV14D5YeWkNfVeW8X11EFBMbN2t1",
				"+AGyBAqrv4kO/CuDl7UjOQiH3Yz9qDdOWD7qKvhWU70DM8I7xw3I72sWid1sdMPXA32jbWsZgpKM7Scrl5TzFWRJfkS4zOqs4i", 
				"3sxE8d10Pgqf8Qer1ay3tfx2e83N9/+eEsswf1YvX4vOv+0X8619e9RuOCD0iIcvjQs6taLfcZ5nXdIITaZ56qdEvB+8Yd8fNu", 
				"BvZDuLPJIyoe+S/7dZItQPyPVNXvRIwy9i6Idd8sTLQMqGzUkVc8whntucWI/ouThSQ5UzRc2Nq2aCyC/M6Wfq1Z5XJm1tdWFi" } });
		} catch (IllegalAccessException e) {
			LogUtils.verbose("IllegalAccessException getting product IDs");
		} catch (IllegalArgumentException e) {
			LogUtils.verbose("IllegalArgumentException getting product IDs");
		} catch (InvocationTargetException e) {
			LogUtils.verbose("InvocationTargetException getting product IDs");
		}
		
		// Reached only after one of the caught invocation failures.
		return new String[0];
	}

	/**
	 * The first attempt shows the toast on the calling thread. If that throws and the context is
	 * an Activity, the same toast is posted to its UI thread; for any other context the failure is
	 * dropped silently.
	 */
	public static void showToast(final Context context, final String message, final int duration) {
        try {
            Toast.makeText(context, message, duration).show();
        } catch (Exception e) {
            if (context instanceof Activity)
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, message, duration).show();
                    }
                });
        }
	}
}
