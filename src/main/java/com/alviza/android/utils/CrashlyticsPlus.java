/*
 * Forwards log messages and exceptions to Crashlytics only after setEnabled(true); until then, as
 * by default, every call is silently dropped.
 */
package com.alviza.android.utils;

import com.crashlytics.android.Crashlytics;

public class CrashlyticsPlus {
	private static boolean enabled = false;

	public static void log(String message) {
		if (enabled) {
			Crashlytics.log(message);
		}
	}

	public static void logException(String message, Throwable t) {
		if (enabled) {
			Crashlytics.log(message);
			Crashlytics.logException(t);
		}
	}

	public static void setEnabled(boolean enabled) {
		CrashlyticsPlus.enabled = enabled;
	}
}
