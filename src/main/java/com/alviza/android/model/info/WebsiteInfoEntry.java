package com.alviza.android.model.info;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alviza.android.utils.ContextUtils;

public class WebsiteInfoEntry extends InfoEntry {

	protected WebsiteInfoEntry() {
		super(0, null, null, false, false);
	}

	@Override
	protected void performAction(Context context, String trigger) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		final String value = getValue();
		intent.setData(Uri.parse(value.startsWith("http://") || value.startsWith("https://") ? value :
				"http://" + value));
		ContextUtils.startActivity( context, intent );
	}

}
