/*
 * Base class for per-vendor dual-SIM support. getInstance creates one subclass, chosen from the
 * platform level and the device identity, and keeps it in a static field for later calls. Every
 * subclass constructor first runs readSimInfo. That method fills the package-visible device IDs
 * and ready flags for two slots by probing vendor TelephonyManager methods through reflection.
 * Each subclass then answers isDualSimActive and writes its own slot extra onto intents.
 */
package com.alviza.android.dualsim;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.alviza.android.ContactsPlusBaseApplication;
import com.alviza.android.GlobalSettings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class DualSIMManager {

	private static DualSIMManager instance;

	String deviceId = null;
	String secondDeviceId = null;
	boolean simReady = false;
	boolean secondSimReady = false;

	private int simSlot = -1;

	DualSIMManager() {
		readSimInfo();
	}

	@SuppressWarnings("deprecation")
	public static DualSIMManager getInstance() {
		// The first matching branch wins, in this order: Lollipop flag, device code, Samsung
		// brand, Motorola brand, default. For example, a Samsung device with
		// GlobalSettings.isLollipop set gets a Lollipop manager, not the Samsung one.
		if (instance == null) {
			if (GlobalSettings.isLollipop) {
				if (android.os.Build.VERSION.SDK_INT >= 22) {
					instance = new LollipopDualSIMManager_5_1();
				} else {
					instance = new LollipopDualSIMManager();
				}
			} else if ("msm8x25q_i6p".equals(android.os.Build.DEVICE)) {
				instance = new AndroidLiveDualSIMManager();
			} else if ("samsung".equals(android.os.Build.BRAND)) {
				instance = new SamsungDualSIMManager();
			} else if ("motorola".equals(android.os.Build.BRAND)) {
				instance = new MotorolaDualSIMManager();
			} else {
				instance = new DefaultDualSIMManager();
			}
		}
		return instance;
	}

	public void readSimInfo() {
		TelephonyManager telephonyManager = (TelephonyManager) ContactsPlusBaseApplication
				.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		// Baseline comes from the standard single-slot getDeviceId(). secondDeviceId is reset to
		// null so that a repeat call does not keep a stale value.
		deviceId = telephonyManager.getDeviceId();
		secondDeviceId = null;

		// Variants are tried in order: Gemini, getDeviceId(int), then Ds. A variant that throws on
		// slot 1 has already overwritten deviceId with its slot 0 value, and that value stays
		// unless a later variant replaces it.
		try {
			deviceId = invokeStringMethod(telephonyManager, "getDeviceIdGemini",
					0);
			secondDeviceId = invokeStringMethod(telephonyManager,
					"getDeviceIdGemini", 1);
		} catch (Exception ex) {
			try {
				deviceId = invokeStringMethod(telephonyManager, "getDeviceId",
						0);
				secondDeviceId = invokeStringMethod(telephonyManager,
						"getDeviceId", 1);
			} catch (Exception e) {
				try {
					deviceId = invokeStringMethod(telephonyManager,
							"getDeviceIdDs", 0);
					secondDeviceId = invokeStringMethod(telephonyManager,
							"getDeviceIdDs", 1);
				} catch (Exception e2) {
				}
			}
		}

		// Slot 0 starts from the single-slot state compared with 5, and slot 1 starts false. The
		// same fallback chain then tries per-slot state methods.
		simReady = telephonyManager.getSimState() == 5;
		secondSimReady = false;

		try {
			simReady = invokeSimStateCheck(telephonyManager,
					"getSimStateGemini", 0);
			secondSimReady = invokeSimStateCheck(telephonyManager,
					"getSimStateGemini", 1);
		} catch (Exception e) {
			try {
				simReady = invokeSimStateCheck(telephonyManager,
						"getSimState", 0);
				secondSimReady = invokeSimStateCheck(telephonyManager,
						"getSimState", 1);
			} catch (Exception e2) {
			}
		}
	}

	private String invokeStringMethod(TelephonyManager telephonyManager,
									  String methodName, int slot) throws ClassNotFoundException,
			IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {
		Class telephonyManagerClass;
		Method getSimIdMethod;
		Object ret;
		// forName on the runtime class name reaches the concrete vendor class, so its extra public
		// methods can be found. getMethod only matches a public method that takes a single int.
		telephonyManagerClass = Class.forName(telephonyManager.getClass()
				.getName());
		getSimIdMethod = telephonyManagerClass.getMethod(methodName, int.class);
		ret = getSimIdMethod.invoke(telephonyManager, slot);
		if (ret == null)
			return null;
		return ret.toString();
	}

	private boolean invokeSimStateCheck(TelephonyManager telephonyManager,
										String methodName, int slot) throws ClassNotFoundException,
			IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {
		Class telephonyManagerClass;
		Method getSimIdMethod;
		Object ret;
		telephonyManagerClass = Class.forName(telephonyManager.getClass()
				.getName());
		getSimIdMethod = telephonyManagerClass.getMethod(methodName, int.class);
		ret = getSimIdMethod.invoke(telephonyManager, slot);
		if (ret != null) {
			// A non-numeric result throws NumberFormatException, which readSimInfo's catch handles
			// in the same way as a missing method.
			return Integer.parseInt(ret.toString()) == 5;
		} else {
			return false;
		}
	}

	public abstract void putSlotExtra(Intent intent, int slot);

	public abstract boolean isDualSimActive();
}
