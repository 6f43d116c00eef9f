/*
 * Treats the device as dual SIM when the base class found two different non-null device ids, both
 * SIMs reported ready, and the brand, device or forced-dual-SIM setting check passes.
 */
package com.alviza.android.dualsim;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.alviza.android.ContactsPlusBaseApplication;
import com.alviza.android.Settings;

class SamsungDualSim extends DualSim {

	private SparseArray<String> simOperators = new SparseArray<>(2);
	private final TelephonyManager telephonyManager = 
			(TelephonyManager) ContactsPlusBaseApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
	
	public boolean hasDistinctDeviceIds() {
		// For example, both slots returning the same device id gives false even when both SIMs are
		// ready.
		return deviceId != null &&
			   secondDeviceId != null &&
			   !deviceId.equals(secondDeviceId) &&
			   ("samsung".equals(Build.BRAND) || "msm8x25q_i6p".equals(Build.DEVICE) || Settings.isForceDualSim());
	}

	@Override
	public boolean isDualSim() {
		return hasDistinctDeviceIds() &&
				sim1Ready && sim2Ready;
	}


}
