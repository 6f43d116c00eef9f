/*
 * Pairs each board sort choice with a string key and the comparator that performs it.
 * FREQUENTLY_USED builds its own chain with the same order as
 * ContactComparator.multiMatchComparator: contact count, then first name. Frequency is the
 * default.
 */
package com.alviza.android.model;

public enum SortType {
    ALPHABETICALLY_FIRST_NAME("alphabetically-first", ContactComparator.firstNameSortComparator),
    ALPHABETICALLY_LAST_NAME("alphabetically-last", ContactComparator.lastNameSortComparator),
    FREQUENTLY_USED("frequent", new ContactComparator.MultiMatchComparator(ContactComparator.timesSortComparator, ContactComparator.firstNameSortComparator));

    private String key;
    private ContactComparator comparator;

    SortType(String key, ContactComparator comparator) {
        this.key = key;
        this.comparator = comparator;
    }

    public static final SortType DEFAULT = FREQUENTLY_USED;
}
