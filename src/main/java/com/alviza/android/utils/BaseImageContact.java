/*
 * Carries a contact's id, its photo id and the photo's type; both ids start at -1 and the type at
 * THUMBNAIL.
 */
package com.alviza.android.utils;

public class BaseImageContact {

    public long contactId = -1;
    public long photoId = -1;
    public PhotoType photoType = PhotoType.THUMBNAIL;

    @Override
    public String toString() {
        return contactId + " " + photoId;
    }

    /**
     * The type of photo, low /high res.
     */
    public enum PhotoType {
        HIGH_RES, THUMBNAIL
    }
}
