/*
 * Chooses and caches one process-wide DualSim and supplies the shared base behaviour: reading
 * per-slot device ids and SIM-ready flags through TelephonyManager, and tagging call intents with
 * slot extras. getInstance picks a subclass by Android version first, then by device or brand. It
 * falls back to DefaultDualSim when the READ_PHONE_STATE check fails. The base constructor runs
 * detectDeviceIds, so every subclass attempts to fill deviceId, secondDeviceId, sim1Ready and
 * sim2Ready before its own constructor body runs. Subclasses then override isDualSim and may
 * extend putSlotExtras.
 */
package com.alviza.android.dualsim;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.alviza.android.ContactsPlusBaseApplication;
import com.alviza.android.GlobalSettings;
import com.alviza.android.Settings;
import com.alviza.android.permissions.BasePermissionsUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class DualSim {
	private static final String
		SLOT_EXTRA_KEY_ASUS_2 = "extra_asus_dial_use_dualsim",
		SLOT_EXTRA_KEY_HTC = "com.android.phone.extra.slot",
		SLOT_EXTRA_KEY_SLOT = "slot",
		SLOT_EXTRA_KEY_SONY = "simslot",
		SLOT_EXTRA_KEY_LG_1 = "sim_slot",
		SLOT_EXTRA_KEY_LG_2 = "subscription",
		SLOT_EXTRA_KEY_MOTOROLA = "Subscription",
		SLOT_EXTRA_KEY_ZTE = "phone",
		SLOT_EXTRA_KEY_XIAOMI = "com.android.phone.DialingMode",
		SLOT_EXTRA_KEY_HUAWEI = "simSlot",
        SLOT_EXTRA_KEY_ALCATEL = "slot_id",
        SLOT_EXTRA_KEY_ALCATEL_2 = "simId",
        SLOT_EXTRA_KEY_DEFAULT = "simnum",
        SLOT_EXTRA_KEY_ONE_PLUS = "phone_type",
        SLOT_EXTRA_KEY_HUAWEI_2 = "slotId",
        SLOT_EXTRA_KEY_HUAWEI_3 = "slotIdx"
		;

	/**
	 * putSlotExtras writes the slot index under every key in this array, so a key added here
	 * reaches every call intent.
	 */
	private static final String[] SLOT_EXTRA_KEYS = new String[]{
            SLOT_EXTRA_KEY_ASUS_2,
            SLOT_EXTRA_KEY_HTC,
            SLOT_EXTRA_KEY_SLOT,
            SLOT_EXTRA_KEY_SONY,
            SLOT_EXTRA_KEY_LG_1,
            SLOT_EXTRA_KEY_LG_2,
            SLOT_EXTRA_KEY_MOTOROLA,
            SLOT_EXTRA_KEY_ZTE,
            SLOT_EXTRA_KEY_XIAOMI,
            SLOT_EXTRA_KEY_HUAWEI,
            SLOT_EXTRA_KEY_ALCATEL,
            SLOT_EXTRA_KEY_ALCATEL_2,
            SLOT_EXTRA_KEY_DEFAULT, // default key
            SLOT_EXTRA_KEY_ONE_PLUS,
            SLOT_EXTRA_KEY_HUAWEI_2,
            SLOT_EXTRA_KEY_HUAWEI_3
			};

	private static DualSim instance;

	/**
	 * Returns the cached instance and rebuilds it only when none exists or the cached one is the
	 * permission fallback, so granting READ_PHONE_STATE later lets the next call pick a real
	 * implementation.
	 */
	public static DualSim getInstance() {
		if (instance == null || (instance instanceof DefaultDualSim && ((DefaultDualSim)instance).fallback)) {
			// Without the permission, a flagged DefaultDualSim is created only if nothing is
			// cached yet; an existing fallback is returned unchanged.
			if (!BasePermissionsUtil.checkPermissions(ContactsPlusBaseApplication.getInstance(), null, new String[]{Manifest.permission.READ_PHONE_STATE})) {
				if (instance == null) {
					instance = new DefaultDualSim();
					((DefaultDualSim)instance).fallback = true;
				}
				return instance;
			}
			// Version checks run newest first, so a Samsung phone on Marshmallow gets
			// MarshmallowDualSim, not SamsungDualSim; the device and brand checks apply only below
			// Lollipop.
			if (GlobalSettings.isAtLeastNougat) {
				instance = new NougatDualSim();
			} else if (GlobalSettings.isAtLeastMarshmallow) {
				instance = new MarshmallowDualSim();
			} else if (GlobalSettings.isAtLeastLollipopMr1) {
				instance = new LollipopDualSim_5_1();
			} else if (GlobalSettings.isAtLeastLollipop) {
				instance = new LollipopDualSim();
			} else if ("msm8x25q_i6p".equals(Build.DEVICE)) { // Special considerations for Android Live
				instance = new AndroidLiveDualSim();
			} else if ("samsung".equals(Build.BRAND)) {
				instance = new SamsungDualSim();
			} else if ("motorola".equals(Build.BRAND)) {
					instance = new MotorolaDualSim();
				} else {
					instance = new DefaultDualSim();
				}
		}
		return instance;
	}

	static private Map<String, Integer> slotIndexes = null;
	/**
	 * Set by detectDeviceIds; they stay null when the permission check fails.
	 */
	String deviceId = null, secondDeviceId = null;
	
	boolean
		sim1Ready = false,
		sim2Ready = false
		;

	private int defaultSlot = -1;
	
	DualSim() {
		detectDeviceIds();
	}
	
	@SuppressLint("HardwareIds")
    public void detectDeviceIds() {
		// Returning here keeps the defaults: null ids and both ready flags false.
		if (!BasePermissionsUtil.checkPermissions(ContactsPlusBaseApplication.getInstance(), null, new String[]{Manifest.permission.READ_PHONE_STATE})) {
			return;
		}
		TelephonyManager telephony = (TelephonyManager) ContactsPlusBaseApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		deviceId = telephony.getDeviceId();
		secondDeviceId = null;
		// Three method names are tried in turn, slot 0 then slot 1. An exception from either call
		// moves on to the next name. Values assigned before a failure are overwritten by the next
		// successful call, or remain if every name fails.
		try {
			deviceId = invokeStringMethod(telephony, "getDeviceIdGemini", 0);
			secondDeviceId = invokeStringMethod(telephony, "getDeviceIdGemini", 1);
		} catch (Exception e) {
			try {
				deviceId = invokeStringMethod(telephony, "getDeviceId", 0);
				secondDeviceId = invokeStringMethod(telephony, "getDeviceId", 1);
			} catch (Exception e1) {
				try {
					deviceId = invokeStringMethod(telephony, "getDeviceIdDs", 0);
					secondDeviceId = invokeStringMethod(telephony, "getDeviceIdDs", 1);
				} catch (Exception e2) {
					//what else is there?
				}

			}
		}
		// SIM states are read whichever id lookup answered.
		sim1Ready = (telephony.getSimState() == TelephonyManager.SIM_STATE_READY) ? true : false;
		// Stays false unless a reflective per-slot call succeeds.
		sim2Ready = false;
		try {
			sim1Ready = isSimStateReady(telephony, "getSimStateGemini", 0);
			sim2Ready = isSimStateReady(telephony, "getSimStateGemini", 1);
		} catch (Exception e1) {
			try {
				sim1Ready = isSimStateReady(telephony, "getSimState", 0);
				sim2Ready = isSimStateReady(telephony, "getSimState", 1);
			} catch (Exception e2) {
				//what else is there?
			}
		}
	}
	
	private String invokeStringMethod(TelephonyManager tm, String methodName, int index) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException{
	        // The method is looked up on the runtime class of the TelephonyManager with one int
	        // parameter; a NoSuchMethodException here is what moves the caller to its next
	        // fallback name.
	        Method method = Class.forName(tm.getClass().getName()).getMethod(methodName, int.class);
	        Object ob_phone = method.invoke(tm, index);
	        return ob_phone != null ? ob_phone.toString() : null;
	}
	
	private boolean isSimStateReady(TelephonyManager tm, String methodName, int index) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException{
        Method method = Class.forName(tm.getClass().getName()).getMethod(methodName, int.class);
        Object ob_state = method.invoke(tm, index);
        // The result is parsed from its string form, so a non-numeric value throws
        // NumberFormatException, which the callers' catch (Exception) treats as a failed lookup. A
        // null result gives false.
        return ob_state != null ? Integer.parseInt(ob_state.toString()) == TelephonyManager.SIM_STATE_READY : false;
	}

	/**
	 * Adds to whatever extras the intent already has. For example, slot 1 puts 1 under all sixteen
	 * keys, plus the two boolean flags.
	 */
	public void putSlotExtras(Intent telephonyIntent, int slotIndex) {
		telephonyIntent.putExtra("com.android.phone.force.slot", true);
		telephonyIntent.putExtra("Cdma_Supp", true);
		for (String slotExtraKey : SLOT_EXTRA_KEYS) {
			telephonyIntent.putExtra(slotExtraKey, slotIndex);
		}
	}

	/**
	 * Depends only on the stored setting, not on the detected SIMs.
	 */
	public boolean isDualSimEnabled() {
		return Settings.isShowCallIcons(true);
	}

	public abstract boolean isDualSim();
}
