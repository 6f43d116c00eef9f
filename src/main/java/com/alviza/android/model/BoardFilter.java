/*
 * Describes a filter by an integer type and a string value, the pair BaseContactsFilter compares.
 */
package com.alviza.android.model;

public interface BoardFilter {
    public int getType();
    public String getValue();
}
