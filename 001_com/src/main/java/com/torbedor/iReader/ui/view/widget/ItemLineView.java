/*
 * Builds a one-line row in code, adding children left to right: icon, title, red point, "new"
 * badge, right text, arrow, and later a switch appended at the end. Setters flip each child
 * between GONE and VISIBLE, so only what a caller supplies takes room. A row click goes either to
 * the switch or to the listener, never both. Text and switch colours come from ThemeManager and
 * are reapplied whenever onThemeChanged runs.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.SwitchButton;

/**
 * A row of a settings-like list: icon, title (the layout's lineTitle), right text, a red point (or
 * a "new" point), and an arrow or, once setChecked is used, a switch. Clicks on the row and switch changes go to the
 * OnItemListener.
 */
public class ItemLineView extends LinearLayout implements OnThemeChangedListener {

    public interface OnItemListener {
        void onClick(View v);

        void onSwitchChanged(View v, boolean isChecked);
    }

    private final ImageView iconView;
    private final TextView titleView;
    private final TextView rightTextView;
    private final View redPointView;
    private final TextView newRedPointView;
    private final ImageView arrowView;
    private SwitchButton switchButton;
    private OnItemListener onItemListener;

    public ItemLineView(Context context) {
        this(context, null);
    }

    public ItemLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Sizes are given in dp and turned into pixels by Util.dipToPixel; gap is the spacing
        // reused for the icon, dot, badge and, halved and rounded down, the arrow margin.
        setMinimumHeight(Util.dipToPixel(context, 56));
        int gap = Util.dipToPixel(context, 10);
        setPadding(Util.dipToPixel(context, 16), 0, Util.dipToPixel(context, 16), 0);
        iconView = new ImageView(context);
        iconView.setVisibility(GONE);
        LayoutParams iconLp = new LayoutParams(Util.dipToPixel(context, 24), Util.dipToPixel(context, 24));
        iconLp.rightMargin = gap;
        addView(iconView, iconLp);
        titleView = new TextView(context);
        titleView.setTextSize(16);
        titleView.setSingleLine();
        // Zero width with weight 1 lets the title take all leftover width, which pushes every
        // later child to the right edge.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // Only the lineTitle attribute is read from XML; the array is recycled at once because
        // nothing else is taken from it.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ItemLineViewStyleable);
        titleView.setText(a.getString(R.styleable.ItemLineViewStyleable_lineTitle));
        a.recycle();
        redPointView = new View(context);
        redPointView.setBackgroundResource(R.drawable.redpoint_one);
        redPointView.setVisibility(GONE);
        int dot = Util.dipToPixel(context, 7);
        LayoutParams dotLp = new LayoutParams(dot, dot);
        dotLp.rightMargin = gap;
        addView(redPointView, dotLp);
        newRedPointView = new TextView(context);
        newRedPointView.setText("new");
        newRedPointView.setTextSize(10);
        newRedPointView.setTextColor(0xffffffff);
        // Shares the red point's background but wraps its content, so the badge grows around the
        // word.
        newRedPointView.setBackgroundResource(R.drawable.redpoint_one);
        newRedPointView.setVisibility(GONE);
        LayoutParams newLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        newLp.rightMargin = gap;
        addView(newRedPointView, newLp);
        rightTextView = new TextView(context);
        rightTextView.setTextSize(13);
        addView(rightTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        arrowView = new ImageView(context);
        LayoutParams arrowLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        arrowLp.leftMargin = gap / 2;
        addView(arrowView, arrowLp);
        // Once a switch exists the click only toggles it, and the listener hears of that through
        // onSwitchChanged, not onClick; rows without a switch report the click, and nothing
        // happens while no listener is set.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (switchButton != null) {
                    switchButton.toggle();
                } else if (onItemListener != null) {
                    onItemListener.onClick(ItemLineView.this);
                }
            }
        });
        // Applies theme colours once at build time; no switch exists yet, so only the two text
        // colours are set here.
        onThemeChanged(true);
    }

    public void setOnItemListener(OnItemListener listener) {
        onItemListener = listener;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setIconDrawable(Drawable drawable) {
        iconView.setImageDrawable(drawable);
        // A null drawable hides the icon, so its 24dp box and margin no longer take space.
        iconView.setVisibility(drawable == null ? GONE : VISIBLE);
    }

    public void setArrowDrawable(Drawable drawable) {
        arrowView.setImageDrawable(drawable);
    }

    public void setRightText(String text) {
        rightTextView.setText(text);
        // Null or empty text hides the right text entirely instead of leaving an empty view.
        rightTextView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    public void setRedPoint(boolean visible) {
        redPointView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setNewRedPointVisibility(boolean visible) {
        newRedPointView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void clearIndicators() {
        setRedPoint(false);
        setNewRedPointVisibility(false);
    }

    /**
     * Turns the row into a switch row. animated also tells the listener (as a user's change).
     */
    public void setChecked(boolean checked, boolean animated) {
        // The switch is created only on the first call: the arrow is hidden for good, the switch
        // is appended as the last child, and its listener is wired before its first state is set.
        // Later calls only change the state.
        if (switchButton == null) {
            switchButton = new SwitchButton(getContext());
            arrowView.setVisibility(GONE);
            addView(switchButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (onItemListener != null) {
                        onItemListener.onSwitchChanged(ItemLineView.this, isChecked);
                    }
                }
            });
        }
        switchButton.setChecked(checked, animated);
    }

    /**
     * Reapplies primary and tertiary text colours from the current theme and forwards the same
     * flag to the switch when one exists; the icon, arrow and dots are not touched.
     */
    @Override
    public void onThemeChanged(boolean refreshAll) {
        titleView.setTextColor(ThemeManager.getInstance().getColor(R.color.color_common_text_primary));
        rightTextView.setTextColor(ThemeManager.getInstance().getColor(R.color.color_common_text_tertiary));
        if (switchButton != null) {
            switchButton.onThemeChanged(refreshAll);
        }
    }
}
