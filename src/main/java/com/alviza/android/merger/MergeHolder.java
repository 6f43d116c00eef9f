/*
 * A Serializable group of contacts found to be duplicates of each other, which is written to a
 * file and later joined by JoinerService. Each contact added brings its own set of info entries. A
 * contact id already in the group is ignored, so the entry-set list and the id set always grow
 * together and have the same size. The display name is built on first request from the first name
 * entry and is then cached.
 */
package com.alviza.android.merger;

import com.alviza.android.merger.info.MergerInfoEntry;
import com.alviza.android.merger.info.NameLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MergeHolder implements Serializable {
    private static final long serialVersionUID = 1L;

    public boolean joinable = false;
    private String name;
    private final List<Set<MergerInfoEntry>> entrySets;
    /**
     * The live set returned by getContactIds. JoinerService removes SIM ids from it in place.
     */
    private final Set<Long> contactIds;

    public MergeHolder() {
        entrySets = new ArrayList<>();
        // The first name entry found in insertion order is used, followed by the group size.
        // Example: "Ann Lee (3)" for three contacts.
        contactIds = new HashSet<>(7);
    }

    public Set<Long> getContactIds() {
        return contactIds;
    }

    public String getName() {
        if (name == null)
            computeName();

        return name;
    }

    private void computeName() {
        // the first name entry found wins
        outer:
        for (Set<MergerInfoEntry> entries : entrySets) {
            for (MergerInfoEntry entry : entries) {
                if (entry instanceof NameLoader.NameInfoEntry) {
                    name = ((NameLoader.NameInfoEntry) entry).getName();
                    break outer;
                }
            }
        }
        name = name + " (" + getContactIds().size() + ")";
    }

    public void addEntries(List<MergerInfoEntry> set, long contId) {
        if (!contactIds.contains(contId)) {
            // Copying the list into a HashSet drops repeated entries for the same contact.
            Set<MergerInfoEntry> newSet = new HashSet<>(set);
            entrySets.add(newSet);
            contactIds.add(contId);
        }
    }

    public int getEntrySetCount() {
        return entrySets.size();
    }

    public Set<MergerInfoEntry> getEntrySet(int i) {
        return entrySets.get(i);
    }

    public boolean isJoinable() {
        return joinable;
    }

    public void setJoinable(boolean joinable) {
        this.joinable = joinable;
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        // Prints the raw name field, which stays null until getName() has been called.
        ret.append("<MergeHolder name=").append(name).append(", entries=\n");
        for (Set<MergerInfoEntry> set : entrySets) {
            ret.append("\t").append(Arrays.toString(set.toArray())).append(",\n");
        }
        ret.append(">");

        return ret.toString();
    }

}
