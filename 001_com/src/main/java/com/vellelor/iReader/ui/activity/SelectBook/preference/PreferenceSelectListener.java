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

    public void clear() {
        selectedIds.clear();
    }
}
