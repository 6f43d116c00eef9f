/*
 * Fallback for devices with no dual-SIM support: it is never active, and asking it for a slot
 * extra throws.
 */
package com.alviza.android.dualsim;

import android.content.Intent;

public class DefaultDualSIMManager extends DualSIMManager {

	@Override
	public boolean isDualSimActive() {
		return false;
	}

	@Override
	public void putSlotExtra(Intent intent, int slot) {
		throw new UnsupportedOperationException("not implemented");
	}

}
