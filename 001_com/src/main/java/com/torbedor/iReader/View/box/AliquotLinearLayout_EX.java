/*
 * Builds a horizontal row of TextViews, one per DisplayItem, each tagged with its item so that
 * later lookups find the view by identity. initItems rebuilds the whole row. getItem, setItemColor
 * and refreshItem each reach a single view through that tag, and onNotify resets every view's
 * colour and text. Taps go to the listener set with setListener_Module.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.bookshelf.item.DisplayItem;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.ObjectListener;
import com.torbedor.iReader.ui.extension.view.listener.ShelfModuleListener;

import java.util.List;

/**
 * A row of equally wide buttons, one per DisplayItem. An item is found by its id, which menus keep
 * in DisplayItem.color (IMenu.MODULE_*); a tap reports the item to the ShelfModuleListener.
 */
public class AliquotLinearLayout_EX extends LinearLayout implements ObjectListener {

    /**
     * Normal text colour, which onNotify restores; COLOR_TEXT_DISABLED is the grey that
     * setItemColor applies.
     */
    private static final int COLOR_TEXT = Color.rgb(0x33, 0x33, 0x33);
    private static final int COLOR_TEXT_DISABLED = Color.rgb(0xb2, 0xb2, 0xb2);

    private List<DisplayItem> mItems;
    private ShelfModuleListener mListener;

    public AliquotLinearLayout_EX(Context context) {
        this(context, null);
    }

    public AliquotLinearLayout_EX(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** Builds the row; backgroundId 0 keeps the current background, hasDivider draws lines between items. */
    public void init(List<DisplayItem> items, int backgroundId, boolean hasDivider) {
        initItems(items, backgroundId, hasDivider);
    }

    public void initItems(List<DisplayItem> items, int backgroundId, boolean hasDivider) {
        mItems = items;
        // Old views are removed first, so calling this again replaces the row instead of appending
        // to it.
        removeAllViews();
        if (backgroundId != 0) {
            setBackgroundResource(backgroundId);
        }
        if (hasDivider) {
            // A plain ColorDrawable reports an intrinsic width of -1, and LinearLayout uses that
            // as the divider width; the override gives a 1 px line of black at alpha 0x1a.
            ColorDrawable divider = new ColorDrawable(Color.argb(0x1a, 0, 0, 0)) {
                @Override
                public int getIntrinsicWidth() {
                    return 1;
                }
            };
            setDividerDrawable(divider);
            setShowDividers(SHOW_DIVIDER_MIDDLE);
        } else {
            setShowDividers(SHOW_DIVIDER_NONE);
        }
        // With null items the row stays empty, and getItem returns null for every id.
        if (items == null) {
            return;
        }
        int height = Util.dipToPixel(getContext(), 48);
        for (final DisplayItem item : items) {
            TextView view = new TextView(getContext());
            view.setTag(item);
            // A gravity of 0 means unset and falls back to centred text.
            view.setGravity(item.gravity == 0 ? Gravity.CENTER : item.gravity);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            view.setTextColor(COLOR_TEXT);
            view.setPadding(item.padding, 0, item.padding, 0);
            // iconRes becomes the whole view's background, not an icon beside the text.
            if (item.iconRes != 0) {
                view.setBackgroundResource(item.iconRes);
            }
            view.setText(item.text);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap is dropped when the view is disabled or no listener is set.
                    if (mListener != null && v.isEnabled()) {
                        mListener.onBookItemClick(v, item);
                    }
                }
            });
            // Width 0 with weight 1 gives every item an equal share: four items in a 400 px row
            // get 100 px each, all 48 dp high.
            addView(view, new LayoutParams(0, height, 1));
        }
    }

    public void setListener_Module(ShelfModuleListener listener) {
        mListener = listener;
    }

    /** The item whose id (DisplayItem.color) is the given one, or null. */
    public DisplayItem getItem(int id) {
        if (mItems != null) {
            for (DisplayItem item : mItems) {
                // When ids repeat, the first matching item wins.
                if (item.color == id) {
                    return item;
                }
            }
        }
        return null;
    }

    /** Greys out the item with the given id (nothing to act on). */
    public void setItemColor(int id) {
        View view = findItemView(getItem(id));
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(COLOR_TEXT_DISABLED);
        }
    }

    /** Shows the item's current text again, in the normal color. */
    public void refreshItem(DisplayItem item) {
        // The item must be the same instance that is in the list, because findItemView compares
        // tags by reference.
        View view = findItemView(item);
        if (view instanceof TextView) {
            ((TextView) view).setText(item.text);
        }
    }

    private View findItemView(DisplayItem item) {
        if (item == null) {
            return null;
        }
        for (int i = 0; i < getChildCount(); i++) {
            // Comparison is by reference, not equals, so a copy of an item matches nothing and the
            // callers do nothing.
            if (getChildAt(i).getTag() == item) {
                return getChildAt(i);
            }
        }
        return null;
    }

    @Override
    public void onNotify(Object data) {
        if (mItems == null) {
            return;
        }
        // Restores COLOR_TEXT on every view, which undoes setItemColor, then reads each item's
        // text again; the data argument is never read.
        for (DisplayItem item : mItems) {
            View view = findItemView(item);
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(COLOR_TEXT);
            }
            refreshItem(item);
        }
    }
}
