/*
 * Declares the input modes a search can run in.
 */
package com.alviza.android.model;

public interface ISearchable {
	public enum SearchMode {
		NONE,
		KEYBOARD,
		DIALER;
	}
}
