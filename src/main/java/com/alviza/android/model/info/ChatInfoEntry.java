/*
 * An info entry created with no id, label or value, whose click action does nothing.
 */
package com.alviza.android.model.info;

import android.content.Context;

public class ChatInfoEntry extends InfoEntry {

	protected ChatInfoEntry() {
		super(0, null, null, false, false);
	}

	@Override
	protected void performAction(Context context, String trigger) {
	}

}
