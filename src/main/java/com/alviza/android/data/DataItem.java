/*
 * One timestamped, tagged record whose payload is an Android Bundle; the logger, the database
 * storage and the JSON upload all pass these around.
 */
package com.alviza.android.data;

import android.os.Bundle;

import java.util.Locale;

public class DataItem {
    protected static enum DataType {
        Event,
        Sync
    }

    private long timestamp;
    protected String tag;
    protected Bundle data;

    /**
     * Stamps the current time and builds the tag from the type, so Event gives "cplus.event";
     * Locale.ENGLISH keeps the lowercasing independent of the device locale.
     */
    protected DataItem(DataType type) {
        this.timestamp = System.currentTimeMillis();
        this.tag = "cplus." + type.toString().toLowerCase(Locale.ENGLISH);
        this.data = new Bundle();
    }

    /**
     * Rebuilds an item from stored values, as the database storage does when it loads rows.
     */
    public DataItem(long timestamp, String tag, Bundle data) {
        this.timestamp = timestamp;
        this.tag = tag;
        this.data = data;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTag() {
        return tag;
    }

    public Bundle getData() {
        return data;
    }
}
