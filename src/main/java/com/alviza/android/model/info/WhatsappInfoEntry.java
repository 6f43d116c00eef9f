/*
 * Messaging entry whose MIME type and app name point at one messaging app's profile.
 */
package com.alviza.android.model.info;

public class WhatsappInfoEntry extends MessagingAppInfoEntry {
    @Override
    protected String getMimeType() {
        return "vnd.android.cursor.item/vnd.com.whatsapp.profile";
    }

    @Override
    protected String getAppName() {
        return "Whatsapp";
    }
}
