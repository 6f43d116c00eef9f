/*
 * Starts an internet call for the entry and picks the intent by its label. Two exact labels each
 * view the contacts data row under their own app-specific MIME type. Any other label places a SIP
 * call to the value. The chosen kind is then recorded as the call type of an analytics event
 * sourced from the profile info tab.
 */
package com.alviza.android.model.info;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import com.alviza.android.utils.ContextUtils;
import com.alviza.android.utils.analytics.Analytics;

public class SIPInfoEntry extends InfoEntry {

	protected SIPInfoEntry() {
		super(0, null, null, false, false);
	}

	@Override
	protected void performAction(Context context, String trigger) {
    	Intent intent;
        String className;
        // Matching uses equals, so it is exact and case-sensitive; a null label falls through to
        // the SIP branch.
        if ("skype".equals(getLabel())) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(ContactsContract.Data.CONTENT_URI.buildUpon().
                    appendPath(String.valueOf(getDataId())).build(),
                    "vnd.android.cursor.item/com.skype.android.skypecall.action");
            className = "Skype";
        } else if ("Hangouts".equals(getLabel())) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(ContactsContract.Data.CONTENT_URI.buildUpon().
                    appendPath(String.valueOf(getDataId())).build(),
                    "vnd.android.cursor.item/vnd.googleplus.profile.comm");
            className = "Hangouts";
        } else {
            // Builds sip:<value>, so user@host becomes sip:user@host; ACTION_CALL needs the
            // CALL_PHONE permission.
            intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("sip", value, null));
            className = "SIP";
        }
        intent.putExtra("AnalyticsEvent", "Internet call from info");
        ContextUtils.startActivity(context, intent);
        Analytics.createEventParams(context, "Dialer & Messaging", "Actions",
                "Outgoing call").addParam("Call Type", className).setSource("ProfileInfoTab");
	}

}
