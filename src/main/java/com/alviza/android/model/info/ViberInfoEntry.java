/*
 * Messaging entry whose MIME type and analytics app name target one messaging app's number action.
 */
package com.alviza.android.model.info;

public class ViberInfoEntry extends MessagingAppInfoEntry {
    @Override
    protected String getMimeType() {
        return "vnd.android.cursor.item/vnd.com.viber.voip.viber_number_message";
    }

    @Override
    protected String getAppName() {
        return "Viber";
    }
}
