/*
 * Dual-SIM implementation that always reports a single SIM and rejects slot extras and the enabled
 * check.
 */
package com.alviza.android.dualsim;

import android.content.Intent;

class DefaultDualSim extends DualSim {
	/**
	 * getInstance sets this to true when it creates the instance without READ_PHONE_STATE, so a
	 * later call builds a real implementation in its place.
	 */
	boolean fallback = false;
	
	@Override
	public boolean isDualSim() {
		return false;
	}

	@Override
	public void putSlotExtras(Intent intent, int slotIndex) {
		throw new UnsupportedOperationException("not implemented");
	}

	@Override
	public boolean isDualSimEnabled() {
		throw new UnsupportedOperationException("not implemented");
	}

}
