/*
 * Shared click action for entries backed by a messaging app. It views the contacts data row with
 * this entry's id under the subclass's MIME type, so the app registered for that type opens. It
 * then builds an analytics event tagged with the subclass's app name.
 */
package com.alviza.android.model.info;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;

import com.alviza.android.utils.ContextUtils;
import com.alviza.android.utils.analytics.Analytics;

public abstract class MessagingAppInfoEntry extends InfoEntry {

    protected MessagingAppInfoEntry() {
        super(0, null, null, false, false);
    }

    protected abstract String getMimeType();

    protected abstract String getAppName();

    @Override
    protected void performAction(Context context, String trigger) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(ContactsContract.Data.CONTENT_URI.buildUpon().
                appendPath(String.valueOf(getDataId())).build(), getMimeType());
        ContextUtils.startActivity(context, intent);
        Analytics.createEventParams(context, "Dialer & Messaging", "Actions", "Open 3rd party app").
                addParam("App",getAppName());
    }
}
