/*
 * Data item for backup records: it reads the kind of change from its bundle under "_action", and
 * its nested enums name the change types and the record types.
 */
package com.alviza.android.data;

public class BackupItem extends DataItem {
    public static enum Action {
        Insert,
        Update,
        Delete
    }

    public static enum ItemType {
        Call,
        Message,
        Contact,
        Group,
        Blob,
        UserData,
        SpamList
    }

    public String getAction() {
        return data.getString("_action");
    }

    @Override
    public String toString() {
        return "<" + getClass().getSimpleName() + ": " + getAction() + ", " + getData() + ">";
    }

    /**
     * Passes a zero timestamp and no tag or bundle to the parent constructor.
     */
    protected BackupItem() {
        super(0L, null, null);
    }
}
