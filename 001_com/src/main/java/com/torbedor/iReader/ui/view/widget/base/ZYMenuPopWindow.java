/*
 * A focusable pop-up whose content is a ListView. setMenuItems copies the visible items into the
 * window's own list and refreshes the inner adapter, and the adapter draws each item as one
 * TextView row. A row click first closes the window, then passes the click on to the listener set
 * with setOnItemClickListener.
 */
package com.torbedor.iReader.ui.view.widget.base;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

import java.util.ArrayList;

/**
 * Small pop-up menu: one row per visible MenuItem (icon and name); a click reports the item's mId
 * as the row id and closes the menu.
 */
public class ZYMenuPopWindow extends BasePopup {

    private ListView listView;
    private final ArrayList<MenuItem> items = new ArrayList<>();
    private AdapterView.OnItemClickListener itemClickListener;

    public ZYMenuPopWindow(View contentView, int width, int height) {
        // With no content view, a ListView on the application context is made; a content view
        // supplied by the caller must itself be a ListView, since initView casts it.
        super(contentView == null ? new ListView(APP.getAppContext()) : contentView, width, height, true);
        // This runs after the field initializers, so the adapter it attaches already exists;
        // BasePopup's constructor never calls initView itself.
        initView(getContentView());
    }

    @Override
    public void initView(View contentView) {
        setBackgroundDrawable(new ColorDrawable(APP.getResources().getColor(R.color.color_common_window_background)));
        // Together with the background set just above, this lets the window be told of touches
        // outside it.
        setOutsideTouchable(true);
        listView = (ListView) contentView;
        listView.setDivider(null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The menu is closed before the listener runs; the id handed on is the item's mId,
                // taken from getItemId.
                dismiss();
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(parent, view, position, id);
                }
            }
        });
    }

    public void setMenuItems(ArrayList<MenuItem> menuItems) {
        items.clear();
        for (MenuItem item : menuItems) {
            // Only items whose mVISIBLE equals View.VISIBLE are kept; the caller's list is not
            // stored, so later changes to it appear only after another setMenuItems call.
            if (item.mVISIBLE == View.VISIBLE) {
                items.add(item);
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * x and y are screen coordinates of the window's corner given by gravity.
     */
    public void showAtPosition(View anchor, int gravity, int x, int y) {
        showAtLocation(anchor, gravity, x, y);
    }

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id the list passes to click listeners, so a click reports mId rather than
            // the position.
            return items.get(position).mId;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows whose item has mEnable false report not enabled, and the list then delivers no
            // item click for them.
            return items.get(position).mEnable;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            // Reuses a recycled row when it is a TextView; every property is set again below, so a
            // reused row never keeps another item's text, icon or enabled state.
            TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
            MenuItem item = items.get(position);
            int pad = Util.dipToPixel(context, 12);
            row.setPadding(pad, pad, pad, pad);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setTextSize(15);
            row.setTextColor(context.getResources().getColor(R.color.color_common_text_primary));
            row.setText(item.mName);
            row.setCompoundDrawablePadding(pad);
            // The icon goes on the left; an mImageId of 0 leaves the row without an icon.
            row.setCompoundDrawablesWithIntrinsicBounds(item.mImageId, 0, 0, 0);
            row.setEnabled(item.mEnable);
            return row;
        }
    };
}
