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
		// Only spaces become '+', so "1 Main St" gives "geo:0,0?q=1+Main+St". The chooser lets the
		// user pick a map app.
		openMapLocation(context, getValue(), trigger);
	}

	private void openMapLocation(Context context, String value, String callSource) {
		ContextUtils.startActivity(context, Intent.createChooser(new Intent(Intent.ACTION_VIEW,
				Uri.parse("geo:0,0?q=" + value.replace(" ", "+"))), null));
	}
}
