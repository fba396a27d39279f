/*
 * Supplies the 27 fixed index labels to a list view as centred TextViews and leaves the lookup of
 * each label to subclasses, disabling any label with no matching position.
 */
package com.torbedor.iReader.local.fileindex;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * 快速定位对话框里的字母表：#、A-Z，点击后跳到列表中对应的标题
 */
public abstract class SideIndexBase extends BaseAdapter {
    private static final String[] LABELS = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    private Context context;

    public SideIndexBase(Context context) {
        this.context = context;
    }

    /** 标题在列表中的位置，没有时返回 -1 */
    public abstract int getPositionForLabel(String label);

    @Override
    public int getCount() {
        return LABELS.length;
    }

    @Override
    public Object getItem(int position) {
        return LABELS[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * getPositionForLabel runs again each time a row is bound; for example a Q with no heading
     * gets -1 and its view is disabled.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is a TextView; otherwise a new one is built with
        // the stored context.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setText(LABELS[position]);
        view.setEnabled(getPositionForLabel(LABELS[position]) >= 0);
        return view;
    }
}
