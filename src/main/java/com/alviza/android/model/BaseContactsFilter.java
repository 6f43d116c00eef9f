/*
 * Gives filters value equality on their type and value, so two instances of different subclasses
 * with the same pair are equal, with a hash code that agrees.
 */
package com.alviza.android.model;

public abstract class BaseContactsFilter implements BoardFilter {
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BaseContactsFilter)) return false;
        
        BaseContactsFilter other = (BaseContactsFilter) o;
        return getType() == other.getType() && getValue().equals(other.getValue());
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal filters always hash alike.
        return getValue().hashCode() * 31 + getType();
    }
}
