/*
 * Base for contact info items. It holds a data id, a label and a value, and sends a click either
 * to a listener the caller supplies or to the subclass's performAction. Equality and hashing use
 * only the data id, label and value.
 */
package com.alviza.android.model.info;

import android.content.Context;

import java.io.Serializable;

public abstract class InfoEntry implements Serializable {

	private static final long serialVersionUID = 1;

	private final long dataId;
	private final String label;

	protected String value;

	private int rank = -1;
	private String subtitle = null;

	private boolean primary, editable, hidden = false;

	public InfoEntry(long dataId, String label, String value, boolean primary, boolean editable) {
		this.label = label;
		this.value = value;
		this.dataId = dataId;
		this.primary = primary;
		this.editable = editable;
	}

	/**
	 * A listener that returns true consumes the click. With no listener, or with one that returns
	 * false, performAction runs.
	 */
	public final void onClick(final Context context, final String trigger,
							  InfoClickListener listener) {
		if (listener == null || !listener.onClick(this))
			performAction(context, trigger);
	}

	protected abstract void performAction(final Context context, String trigger);

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}

	public boolean isPrimary() {
		return primary;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public long getDataId() {
		return dataId;
	}

	@Override
	public String toString() {
		return getValue();
	}

	/**
	 * Subclass and the primary and editable flags are ignored, so entries of different subclasses
	 * with equal id, label and value are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		return this == obj || obj instanceof InfoEntry
				&& dataId == ((InfoEntry) obj).dataId
				&& (label == null ? ((InfoEntry) obj).label == null : label.equals(((InfoEntry) obj).label))
				&& (value == null ? ((InfoEntry) obj).value == null : value.equals(((InfoEntry) obj).value));

	}

	/**
	 * Uses the same three fields as equals. Example with dataId 5 and a null label and value:
	 * 31*17+5 gives 532, then 31*532 gives 16492, then 31*16492 gives 511252.
	 */
	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + (int) (dataId ^ (dataId >>> 32));
		result = 31 * result + ((label == null) ? 0 : label.hashCode());
		result = 31 * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}
}
