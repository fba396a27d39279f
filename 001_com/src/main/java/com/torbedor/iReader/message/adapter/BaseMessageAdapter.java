/*
 * Base list adapter for message rows backed by a list of string-keyed maps. It inflates or reuses
 * a row view from one layout resource, then hands it to the subclass, first to initViewHolder and
 * then to bindView for that position. A null list counts as empty. It also holds an edit-mode flag
 * and an item-check listener that subclasses read while binding.
 */
package com.torbedor.iReader.message.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public abstract class BaseMessageAdapter extends BaseAdapter {

    private List<? extends Map<String, ?>> data;
    private int layoutRes;
    private LayoutInflater inflater;
    /**
     * Read by subclasses in bindView, so a change shows only when rows are bound again.
     */
    public boolean editMode;
    ItemCheckListener listener;

    public BaseMessageAdapter(Context context, List<? extends Map<String, ?>> data, int resource) {
        this.data = data;
        this.layoutRes = resource;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data == null ? null : data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return obtainView(position, convertView, parent, layoutRes);
    }

    public List<? extends Map<String, ?>> getData() {
        return data;
    }

    public void setData(List<? extends Map<String, ?>> data) {
        this.data = data;
    }

    /**
     * Hides the view with GONE and returns true when its text is empty or made only of spaces,
     * since length 0 matches a space count of 0; a null view also returns true. Example: "  "
     * counts 2 of 2 and is hidden, "a b" counts 1 of 3 and returns false. It never makes a view
     * visible again.
     */
    public boolean hideIfBlank(TextView tv) {
        boolean b = true;
        if (tv != null) {
            String s = tv.getText().toString();
            int len = s.length();
            int count = 0;
            for (int i = 0; i < len; i++) {
                if (s.charAt(i) == ' ')
                    count++;
            }

            if (count == len) {
                tv.setVisibility(View.GONE);
            } else {
                b = false;
            }
        }
        return b;
    }

    private View obtainView(int position, View convertView, ViewGroup parent, int resource) {
        View view;
        if (convertView == null) {
            view = inflater.inflate(resource, null);
        } else
            view = convertView;

        // initViewHolder must come first, because subclasses store the holder it prepares and
        // bindView reads it.
        initViewHolder(view);
        bindView(position, view);

        return view;
    }

    public void setEditMode(boolean isEdit) {
        this.editMode = isEdit;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setListener(ItemCheckListener onCheckBoxClickListener) {
        this.listener = onCheckBoxClickListener;
    }

    public interface ItemCheckListener {
        void onItemChecked(int position);
    }

    public abstract void initViewHolder(View view);

    public abstract void bindView(int position, View view);
}
