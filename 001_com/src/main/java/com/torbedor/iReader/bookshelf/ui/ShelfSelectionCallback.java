package com.torbedor.iReader.bookshelf.ui;

/**
 * A callback interface to support shelf item selection
 */
public interface ShelfSelectionCallback {

    boolean isSelectable(int position);

    boolean isChecked(int position);

    void setChecked(int position, boolean isChecked);

    int getSelectedCount();

}
