/*
 * Phone number entry. A click opens a confirmation dialog for the number when both the app setting
 * and the device instance report dual SIM. Otherwise it calls through ContactAction with this
 * entry alone and the trigger.
 */
package com.alviza.android.model.info;

import android.content.Context;

import com.alviza.android.Settings;
import com.alviza.android.board.CallConfirmDialog;
import com.alviza.android.dualsim.DualSim;
import com.alviza.android.utils.ContactAction;

import java.util.Collections;

public class PhoneInfoEntry extends InfoEntry {

	public PhoneInfoEntry(long entryId, String label, String simNumber, boolean primary, boolean editable) {
		super(entryId, label, simNumber, primary, editable);
	}

	@Override
	protected void performAction(Context context, String trigger) {
		if (Settings.isDualSimEnabled() && DualSim.getInstance().isDualSimEnabled())
			new CallConfirmDialog(context, "PhoneInfoEntry").confirmCall(value);
		else new ContactAction(Collections.singletonList((InfoEntry) this),trigger).call(context);
	}

}
