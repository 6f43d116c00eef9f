package com.alviza.android.model.info;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alviza.android.utils.ContextUtils;

public class AddressInfoEntry extends InfoEntry {

	protected AddressInfoEntry() {
		super(0, null, null, false, false);
	}

	@Override
	protected void performAction(Context context, String trigger) {
		// Spaces become '+' and other reserved characters are encoded, so "1 Main St #2" gives
		// "geo:0,0?q=1+Main+St+%232". The chooser lets the user pick a map app.
		openMapLocation(context, getValue(), trigger);
	}

	private void openMapLocation(Context context, String value, String callSource) {
		ContextUtils.startActivity(context, Intent.createChooser(new Intent(Intent.ACTION_VIEW,
				Uri.parse("geo:0,0?q=" + Uri.encode(value, " ").replace(" ", "+"))), null));
	}
}
