/*
 * A HashSet holds the ids, so selecting an id twice counts once and removing an id that is not
 * selected does nothing.
 */
package com.vellelor.iReader.ui.activity.SelectBook.preference;

import java.util.HashSet;

/**
 * Keeps the ids of the preference categories the user has selected.
 */
public class PreferenceSelectListener {

    private final HashSet<Integer> selectedIds = new HashSet<Integer>();

    public void addSelected(int id) {
        selectedIds.add(id);
    }

    public void removeSelected(int id) {
        selectedIds.remove(id);
    }

    public int getCount() {
        return selectedIds.size();
    }

    /** The chosen ids as one bit flag: each category id is a bit of its own (8, 4, 1, 16, 2). */
    public int getFlag() {
        // ORs the ids together: 8 and 1 give 9, and an empty selection gives 0.
        int flag = 0;
        for (int id : selectedIds) {
            flag |= id;
        }
        return flag;
    }

    public void clear() {
        selectedIds.clear();
    }
}
