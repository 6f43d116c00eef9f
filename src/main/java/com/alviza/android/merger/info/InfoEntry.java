/*
 * Abstract serializable base for an entry that holds a long value and renders itself as one
 * localized string from a label and a detail supplied by subclasses.
 */
package com.alviza.android.merger.info;

import android.content.Context;

import com.alviza.android.merger.R;

import java.io.Serializable;

public abstract class InfoEntry implements Serializable, Comparable {
    private static final long serialVersionUID = 1L;
    private long value;

    protected InfoEntry(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    /**
     * Final, so every subclass is shown through the same format resource and only the label and
     * detail parts vary.
     */
    public final String describe(Context context) {
        return context.getString(R.string.info_entry_formatted,
                getLabel(context), getDetail(context));
    }

    protected abstract String getLabel(Context context);

    protected abstract String getDetail(Context context);
}
