/*
 * An info entry that, when clicked, hands itself as a one-item list, with the trigger, to
 * ContactAction to send an email.
 */
package com.alviza.android.model.info;

import android.content.Context;

import com.alviza.android.utils.ContactAction;

import java.util.Collections;

public class EmailInfoEntry extends InfoEntry {

	protected EmailInfoEntry() {
		super(0, null, null, false, false);
	}

	@Override
	protected void performAction(Context context, String trigger) {
		new ContactAction(Collections.singletonList((InfoEntry) this), trigger).sendEmail(context);
	}

}
