/*
 * Reads dual-SIM state on devices that provide MSimTelephonyManager and MSimSmsManager, both
 * reached only by reflection. The constructor gets the default telephony instance and asks
 * isMultiSimEnabled. Only if that is true does it look up per-slot state, serial, subscriber and
 * operator methods, plus the SMS manager and its two send methods. A failed lookup is reported and
 * leaves the remaining handles null. isDualSimActive reads slots 0 and 1 through the cached
 * getSimState handle.
 */
package com.alviza.android.dualsim;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.alviza.android.utils.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.KITKAT)
class MotorolaDualSIMManager extends DualSIMManager {

	Class msimTelephonyClass = null;
	Object msimTelephonyManager = null;
	Method getSimStateMethod = null;
	Method getSimSerialNumberMethod = null;
	Method getSubscriberIdMethod = null;
	Method getSimOperatorMethod = null;

	Class msimSmsManagerClass = null;
	Object msimSmsManager = null;
	Method sendMultipartTextMessageMethod = null;
	Method sendTextMessageMethod = null;

	Boolean dualSimEnabled = false;
	ArrayList<String> simIdList = new ArrayList<String>(2);
	Map<String, Integer> simIdToSlot = new HashMap<String, Integer>(2);

	MotorolaDualSIMManager() {
		// The base constructor runs readSimInfo first, then this class's field initializers reset
		// dualSimEnabled and the lists, then this body runs.
		super();

		try {
			msimTelephonyClass = Class
					.forName("android.telephony.MSimTelephonyManager");
			// getDefault is invoked with a null target, so it is called as a static factory.
			msimTelephonyManager = msimTelephonyClass.getMethod("getDefault")
					.invoke(null);

			dualSimEnabled = (Boolean) msimTelephonyClass.getMethod(
					"isMultiSimEnabled").invoke(msimTelephonyManager);
			// The result is unboxed here; every handle below stays null unless multi-SIM is
			// reported.
			if (dualSimEnabled) {
				getSimStateMethod = msimTelephonyClass.getMethod("getSimState",
						int.class);
				getSimSerialNumberMethod = msimTelephonyClass.getMethod(
						"getSimSerialNumber", int.class);
				getSubscriberIdMethod = msimTelephonyClass.getMethod(
						"getSubscriberId", int.class);
				getSimOperatorMethod = msimTelephonyClass.getMethod(
						"getSimOperator", int.class);

				msimSmsManagerClass = Class
						.forName("android.telephony.MSimSmsManager");
				msimSmsManager = msimSmsManagerClass.getMethod("getDefault")
						.invoke(null);

				// Matched by exact parameter types, including a trailing int argument that the
				// standard SmsManager signature does not have.
				sendMultipartTextMessageMethod = msimSmsManagerClass
						.getMethod("sendMultipartTextMessage", String.class,
								String.class, ArrayList.class, ArrayList.class,
								ArrayList.class, int.class);
				sendTextMessageMethod = msimSmsManagerClass.getMethod(
						"sendTextMessage", String.class, String.class,
						String.class, PendingIntent.class, PendingIntent.class,
						int.class);
			}
		} catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
			LogUtils.reportError("error while initializing MotorolaDualSIMManager", e);
		}
	}

	public boolean isDualSimEnabled() {
		return dualSimEnabled;
	}

	@Override
	public boolean isDualSimActive() {
		if (isDualSimEnabled()) {
			try {
				Integer simState0 = (Integer) getSimStateMethod.invoke(
						msimTelephonyManager, 0);
				Integer simState1 = (Integer) getSimStateMethod.invoke(
						msimTelephonyManager, 1);

				// Both slots must equal SIM_STATE_READY. A null state from invoke throws
				// NullPointerException, which is caught and ends in false.
				return simState0.equals(TelephonyManager.SIM_STATE_READY)
						&& simState1.equals(TelephonyManager.SIM_STATE_READY);
			} catch (NullPointerException | InvocationTargetException | IllegalAccessException e) {
				LogUtils.logError("error while checking dual sim", e);
			}
		}
		return false;
	}

	@Override
	public void putSlotExtra(Intent intent, int slot) {
		intent.putExtra("com.android.phone.extra.slot", slot);
	}
}
