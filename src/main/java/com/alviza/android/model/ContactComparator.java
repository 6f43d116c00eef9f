/*
 * Orders GridContact items for the contact board: by favorite flag, by contact count, or by name
 * using LangUtils.collator. Shared single instances of each comparator are created once, and
 * MultiMatchComparator chains several of them, using later ones only to break ties. The name
 * comparators switch to the contact's default search key when the search language read at class
 * load is "Chinese", and otherwise sort names that begin with a digit or '+' after all other
 * names.
 */
package com.alviza.android.model;

import com.alviza.android.Settings;
import com.alviza.android.board.GridContact;
import com.alviza.android.utils.LangUtils;

import java.util.Comparator;

public abstract class ContactComparator implements Comparator<GridContact> {
    public static final ContactComparator timesSortComparator = new TimesSortComparator();
    public static final ContactComparator firstNameSortComparator = new FirstNameSortComparator();
    public static final ContactComparator lastNameSortComparator = new LastNameSortComparator();
    public static final ContactComparator starredSortComparator = new StarredSortComparator();
    /**
     * Orders by contact count, highest first, and breaks ties by display name.
     */
    public static final ContactComparator multiMatchComparator =
            new MultiMatchComparator(timesSortComparator, firstNameSortComparator);

    /**
     * Read once when the class loads, so later changes to the search language do not affect these
     * comparators.
     */
    private static final boolean isChineseLocale = "Chinese".equals(Settings.getSearchLang());

    public static class MultiMatchComparator extends ContactComparator {
        private ContactComparator[] comparators;

        @Override
        public int compare(GridContact lhs, GridContact rhs) {
            return compareInOrder(lhs, rhs);
        }

        public MultiMatchComparator(ContactComparator... comparators) {
            this.comparators = comparators;
        }

        /**
         * Returns the first nonzero result in constructor order, and 0 only when every comparator
         * ties.
         */
        public int compareInOrder(GridContact lhs, GridContact rhs) {
            for (ContactComparator c : comparators) {
                int ret = c.compare(lhs, rhs);
                if (ret != 0) return ret;
            }
            return 0;
        }

        @Override
        public String toString() {
            StringBuilder ret = new StringBuilder("<MultiMatchComparator: ");
            for (ContactComparator comparator : comparators) {
                ret.append(comparator.getClass().getSimpleName()).append(", ");
            }
            // Leaves a trailing ", " before ">", e.g. "<MultiMatchComparator: TimesSortComparator,
            // FirstNameSortComparator, >".
            return ret.append(">").toString();
        }
    }

    public static class StarredSortComparator extends ContactComparator {
        @Override
        public int compare(GridContact lhs, GridContact rhs) {
            return compareStarred(lhs, rhs);
        }

        public int compareStarred(GridContact lhs, GridContact rhs) {
            // Favorites first: with lhs a favorite and rhs not, 0 - 1 = -1, so lhs sorts ahead.
            return (rhs.favorite ? 1 : 0) - (lhs.favorite ? 1 : 0);
        }
    }

    public static class LastNameSortComparator extends ContactComparator {
        @Override
        public int compare(GridContact lhs, GridContact rhs) {
            return compareLastName(lhs, rhs);
        }

        /**
         * Compares whole display names, not a separate last-name field. "+1555" against "Anna"
         * returns 1, so the number sorts after the letter name. When either name is empty, the
         * digit check is skipped and the collator decides.
         */
        public int compareLastName(GridContact lhs, GridContact rhs) {
            int compare;

            if (isChineseLocale) {
                compare = LangUtils.collator.compare(lhs.getDefaultSearchKey(), rhs.getDefaultSearchKey());
            } else {
                if (lhs.getDisplayName().length() > 0 && rhs.getDisplayName().length() > 0) {
                    int l = lhs.getDisplayName().charAt(0);
                    int r = rhs.getDisplayName().charAt(0);

                    boolean lIsDigit = (l <= '9' && l >= '0') || (l == '+');
                    boolean rIsDigit = (r <= '9' && r >= '0') || (r == '+');

                    if (lIsDigit && !rIsDigit) {
                        return 1;
                    }
                    if (!lIsDigit && rIsDigit) {
                        return -1;
                    }
                }

                compare = LangUtils.collator.compare(lhs.getDisplayName(), rhs.getDisplayName());
            }

            return compare;
        }
    }

    public static class FirstNameSortComparator extends ContactComparator {
        @Override
        public int compare(GridContact lhs, GridContact rhs) {
            return compareFirstName(lhs, rhs);
        }

        public int compareFirstName(GridContact lhs, GridContact rhs) {
            int compare;

            if (isChineseLocale) {
                compare = LangUtils.collator.compare(lhs.getDefaultSearchKey(), rhs.getDefaultSearchKey());
            } else {
                String leftName = lhs.getDisplayName();
                String rightName = rhs.getDisplayName();

                // An empty name is treated like a digit name, so it sorts after letter names. Two
                // empty names, or an empty name and a digit name, fall through to the collator.
                boolean leftIsEmpty = leftName.length() == 0;
                boolean rightIsEmpty = rightName.length() == 0;
                boolean leftIsDigit, rightIsDigit;

                if (leftIsEmpty && rightIsEmpty) {
                    leftIsDigit = rightIsDigit = false;
                } else if (leftIsEmpty) {
                    leftIsDigit = true;
                    rightIsDigit = false;
                } else if (rightIsEmpty) {
                    leftIsDigit = false;
                    rightIsDigit = true;
                } else {
                    int l = leftName.charAt(0);
                    int r = rightName.charAt(0);

                    leftIsDigit = (l <= '9' && l >= '0') || (l == '+');
                    rightIsDigit = (r <= '9' && r >= '0') || (r == '+');
                }

                if (leftIsDigit && !rightIsDigit) {
                    compare = 1;
                } else if (!leftIsDigit && rightIsDigit) {
                    compare = -1;
                } else {
                    compare = LangUtils.collator.compare(leftName, rightName);
                }
            }

            return compare;
        }
    }

    public static class TimesSortComparator extends ContactComparator {
        @Override
        public int compare(GridContact lhs, GridContact rhs) {
            return compareTimes(lhs, rhs);
        }

        public int compareTimes(GridContact lhs, GridContact rhs) {
            // Higher timesContacted sorts first: 10 against 3 gives -7 when the 10 is on the left.
            return rhs.timesContacted - lhs.timesContacted;
        }
    }
}
