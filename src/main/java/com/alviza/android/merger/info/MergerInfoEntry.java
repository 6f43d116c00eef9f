/*
 * Base for one piece of contact data tied to a contact id, serializable and comparable. Subclasses
 * supply the label, the value and the ordering.
 */
package com.alviza.android.merger.info;

import android.content.Context;

import com.alviza.android.merger.R;

import java.io.Serializable;

public abstract class MergerInfoEntry implements Serializable, Comparable<MergerInfoEntry> {

	private static final long serialVersionUID = 1L;
	
	private long id;

    protected MergerInfoEntry(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

	/**
	 * Final, so every kind renders through the same info_entry_formatted resource, with the label
	 * first and then the value.
	 */
	public final String format(Context context) {
		return context.getString(R.string.info_entry_formatted, getTypeLabel(context), getValue(context));
	}

    protected abstract String getTypeLabel(Context context);

    protected abstract String getValue(Context context);
}
