/*
 * Maps an index letter to the row of the first label item in the source adapter whose title
 * matches it, ignoring case.
 */
package com.torbedor.iReader.local.ui;

import android.content.Context;

import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.local.fileindex.SideIndexBase;

import app.bookshelf.FileListAdapter;

import java.util.ArrayList;

/**
 * 文件夹页快速定位：字母对应列表中同名标题行的位置
 */
public class LocalFastIndexAdapter extends SideIndexBase {
    private FileListAdapter sourceAdapter;

    public LocalFastIndexAdapter(Context context) {
        super(context);
    }

    public void setSourceAdapter(FileListAdapter adapter) {
        sourceAdapter = adapter;
    }

    @Override
    public int getPositionForLabel(String label) {
        // Until setSourceAdapter is called, or while it has no items, every letter maps to -1 and
        // shows disabled.
        ArrayList<FileItem> items = sourceAdapter == null ? null : sourceAdapter.getItems();
        if (items == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            FileItem item = items.get(i);
            // For example the letter A matches a label titled a; plain file rows never match.
            if (item.isLabel() && item.mTitle.equalsIgnoreCase(label)) {
                return i;
            }
        }
        return -1;
    }
}
