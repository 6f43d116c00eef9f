/*
 * Messaging entry whose MIME type and analytics app name select one specific messaging app's
 * profile.
 */
package com.alviza.android.model.info;

public class TelegramInfoEntry extends MessagingAppInfoEntry {
    @Override
    protected String getMimeType() {
        return "vnd.android.cursor.item/vnd.org.telegram.messenger.android.profile";
    }

    @Override
    protected String getAppName() {
        return "Telegram";
    }
}
