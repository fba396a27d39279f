/*
 * Maps a side-index label to the list position of its section header, by scanning the items of the
 * adapter passed to setAdapter for a title row whose title character matches the label, ignoring
 * case.
 */
package com.torbedor.iReader.local.fileindex;

import android.content.Context;

import java.util.ArrayList;

public class FileIndexBar extends SideIndexBase {

    private FileIndexAdapter adapter;

    public FileIndexBar(Context context) {
        super(context);
    }

    @Override
    public int getPositionForLabel(String title) {
        // Stays -1 when no adapter is set, the list is empty or no title row matches.
        int position = -1;
        if (adapter != null && adapter.getCount() > 0) {
            ArrayList<FileIndexItem> items = adapter.getItems();
            FileIndexItem item = null;
            for (int i = 0; i < items.size(); i++) {
                item = items.get(i);
                String titleStr = String.valueOf(item.mTitle);
                if (titleStr.equalsIgnoreCase(title) && item.isTitle()) {
                    position = i;
                    break;
                }
            }
        }

        return position;
    }

    public void setAdapter(FileIndexAdapter adapter) {
        this.adapter = adapter;
    }

}
