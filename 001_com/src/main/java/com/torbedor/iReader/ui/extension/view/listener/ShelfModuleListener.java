/*
 * Callback delivering the clicked view and its DisplayItem when a shelf book item is clicked.
 */
package com.torbedor.iReader.ui.extension.view.listener;

import android.view.View;

import com.torbedor.iReader.bookshelf.item.DisplayItem;

public interface ShelfModuleListener {
    void onBookItemClick(View view, DisplayItem bookItem);
}
