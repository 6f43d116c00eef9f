/*
 * Samsung-style dual-SIM checks that use the device IDs and ready flags read by the base
 * constructor, and that pass the slot through two intent extras.
 */
package com.alviza.android.dualsim;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.alviza.android.ContactsPlusBaseApplication;

class SamsungDualSIMManager extends DualSIMManager {

	private SparseArray<String> slotDeviceIds = new SparseArray<String>(2);
	private final TelephonyManager telephonyManager = (TelephonyManager) ContactsPlusBaseApplication
			.getContext().getSystemService(Context.TELEPHONY_SERVICE);

	public boolean isDualSimSupported() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(ContactsPlusBaseApplication.getContext());
		// Needs two distinct non-null device IDs and one of: Samsung brand, the forcedualsim
		// preference, or the specific device code. For example, IDs "A" and "A" give false on any
		// device.
		return !(deviceId == null || secondDeviceId == null || deviceId
				.equals(secondDeviceId))
				&& ("samsung".equals(Build.BRAND)
						|| preferences.getBoolean("forcedualsim", false) || "msm8x25q_i6p"
							.equals(Build.DEVICE));
	}

	@Override
	public boolean isDualSimActive() {
		return isDualSimSupported() && simReady && secondSimReady;
	}

	@Override
	public void putSlotExtra(Intent intent, int slot) {
		// The same slot value is written under both extra keys.
		intent.putExtra("simSlot", slot);
		intent.putExtra("simId", slot);
	}
}
