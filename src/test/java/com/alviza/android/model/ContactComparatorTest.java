/*
 * Checks how the four ContactComparator instances order the same small set of GridContact values,
 * comparing only the resulting display names. Each assertion sorts a copy, so every comparator
 * starts from the same input order.
 */
package com.alviza.android.model;

import static org.junit.Assert.assertEquals;

import com.alviza.android.board.GridContact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactComparatorTest {

    /**
     * Builds a contact whose id is the name's hash and whose name fills both string arguments;
     * only the name, the favorite flag and the contact count differ between test contacts.
     */
    private static GridContact contact(String name, int timesContacted, boolean favorite) {
        return new GridContact(name.hashCode(), name, name, -1, favorite, timesContacted, 0);
    }

    private static List<String> sorted(List<GridContact> contacts, ContactComparator comparator) {
        // Sorting a copy leaves the shared input list in its original order for the next
        // comparator.
        List<GridContact> list = new ArrayList<>(contacts);
        Collections.sort(list, comparator);
        List<String> names = new ArrayList<>();
        for (GridContact c : list) {
            names.add(c.getDisplayName());
        }
        return names;
    }

    @Test
    public void comparatorsOrderAList() {
        List<GridContact> contacts = Arrays.asList(contact("Émile", 2, false), contact("bob", 5, true),
                contact("Anna", 2, false), contact("Carl", 9, true));

        assertEquals(Arrays.asList("Anna", "bob", "Carl", "Émile"), sorted(contacts, ContactComparator.firstNameSortComparator));
        assertEquals(Arrays.asList("Anna", "bob", "Carl", "Émile"), sorted(contacts, ContactComparator.lastNameSortComparator));
        // Most contacted first, ties by first name, as SortType.FREQUENTLY_USED orders.
        assertEquals(Arrays.asList("Carl", "bob", "Anna", "Émile"), sorted(contacts, ContactComparator.multiMatchComparator));
        // Favorites bob and Carl come first; the expected order then puts Émile ahead of Anna
        // among the rest.
        assertEquals(Arrays.asList("bob", "Carl", "Émile", "Anna"), sorted(contacts, ContactComparator.starredSortComparator));
    }

    @Test
    public void namesStartingWithADigitOrPlusGoAfterLettersAndEmptyNamesDifferByOrder() {
        List<GridContact> contacts = Arrays.asList(contact("5 Star", 0, false), contact("", 0, false),
                contact("+1 Pizza", 0, false), contact("Zoe", 0, false));

        // By first name, letters sort before a leading plus sign, that before a leading digit, and
        // the empty name goes last; by last name the empty name comes first.
        assertEquals(Arrays.asList("Zoe", "+1 Pizza", "5 Star", ""), sorted(contacts, ContactComparator.firstNameSortComparator));
        assertEquals(Arrays.asList("", "Zoe", "+1 Pizza", "5 Star"), sorted(contacts, ContactComparator.lastNameSortComparator));
    }
}
