/*
 * Receives view clicks at a position and declares normal and edit mode codes.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.view.View;

public interface ItemClickListener {

    public final int MODE_NORMAL = 0;
    public final int MODE_EDIT = 1;

    public void onItemClick(View view, int pos);

}
