/*
 * Base list adapter that serves its count, items and position-based ids from one growable list,
 * and holds the book list id and an inflater for subclasses to use. On a configuration change in
 * multi-window mode it dismisses the alert dialog of dialogHelper, if one has been set.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;

import java.util.ArrayList;

public abstract class BaseDetailAdapter<T> extends BaseAdapter {
    protected Context context;
    protected ArrayList<T> items;
    protected LayoutInflater inflater;
    protected String bookListId;
    protected ListDialogHelper dialogHelper;

    public BaseDetailAdapter(Context context, ArrayList<T> detailBookBeanList, String bookListId) {
        this.context = context;
        items = detailBookBeanList;
        this.bookListId = bookListId;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Null or empty input does nothing; otherwise the items are appended at the end. The
     * constructor keeps the caller's list itself, so appends also show up there, and a null list
     * is created here on the first add.
     */
    public void addItems(ArrayList<T> detailBookList) {
        if (detailBookList == null || detailBookList.isEmpty()) {
            return;
        }
        if (items == null) {
            items = new ArrayList<T>();
        }
        items.addAll(items.size(), detailBookList);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
    
    /**
     * Does nothing outside multi-window mode or while dialogHelper is unset.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (APP.isInMultiWindowMode) {
            if (dialogHelper != null) {
                dialogHelper.tryDimissAlertDialog();
            }
        }
    } 
}
