/*
 * A settings row built on Preference with a title, a summary, a right-side icon and an optional
 * divider line, laid out from preference_right_icon. The constructor reads the first values from
 * the ItemLineViewStyleable attributes into fields. onBindView finds the row's views and pushes
 * those fields back through the setters. A setter called before binding therefore only stores its
 * value, and the value shows at the next bind. After that an optional OnBindListener runs, and on
 * API 27 and later the background and title colour are overwritten last.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.View.box.ZyCompatTextView;

import resource.AppResources;

public class PreferenceRightIcon extends Preference {
    /**
     * Called at the end of each bind, once the stored values are on the views, so it can change
     * them further.
     */
    public OnBindListener bindListener;
    Context context;
    private View contentView;
    private ZyCompatTextView titleView;
    private TextView summaryView;
    private ImageView iconView;
    private View lineView;

    private String title;
    private String summary;
    private int iconResId;
    private boolean lineShown;

    interface OnBindListener {
        void onBind();
    }

    public PreferenceRightIcon(Context context) {
        this(context, null);
    }

    public PreferenceRightIcon(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreferenceRightIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Resolves the custom row attributes from XML and the given default style.
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                AppResources.ItemLineViewStyleable.attrs, defStyle, 0);

        // attribute indexes: 0 title, 1 summary, 2 icon, 3 line shown
        final int N = typedArray.getIndexCount();
        // Only attributes actually present are visited, so an unset one keeps its field default:
        // null text, icon id 0, line hidden.
        for (int i = 0; i < N; i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                case 0:
                    title = typedArray.getString(0);
                    break;
                case 1:
                    summary = typedArray.getString(1);
                    break;
                case 2:
                    // The arrow drawable is the fallback only when the icon attribute is present
                    // but gives no resource id.
                    iconResId = typedArray.getResourceId(2, R.drawable.setting_right_arrow);
                    break;
                case 3:
                    lineShown = typedArray.getBoolean(attr, false);
                    break;
                default:
                    break;
            }
        }
        // The TypedArray must be recycled after reading, and every value has already been copied
        // into fields.
        typedArray.recycle();
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        setLayoutResource(R.layout.preference_right_icon);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        contentView = view.findViewById(R.id.item_content);
        titleView = (ZyCompatTextView) view.findViewById(R.id.item_title);
        summaryView = (TextView) view.findViewById(R.id.item_summary);
        iconView = (ImageView) view.findViewById(R.id.item_icon);
        lineView = view.findViewById(R.id.item_line);

        // The text setters ignore null or empty values, so a missing title or summary leaves the
        // layout's own text.
        setTitleText(title);
        setSummaryText(summary);
        setIconResId(iconResId);
        setLineVisible(lineShown);

        if (bindListener != null) {
            bindListener.onBind();
        }

        // API 27+: force the common theme background and primary text colour
        if (Build.VERSION.SDK_INT >= 27) {
            // Runs after the listener, so on these API levels the theme background and primary
            // title colour win over anything the listener set.
            contentView.setBackgroundResource(R.drawable.drawable_common_theme_background);
            titleView.setTextColor(contentView.getResources().getColor(R.color.color_common_text_primary));
        }
    }

    public void setTitleText(String title) {
        // Null or empty text is ignored, so a title cannot be cleared through this method.
        if (TextUtils.isEmpty(title)) {
            return;
        }
        this.title = title;
        // Before the first bind the view is null and only the field is kept, to be applied in
        // onBindView.
        if (titleView != null) {
            titleView.setText(this.title);
        }
    }

    public void setSummaryText(String summary) {
        if (TextUtils.isEmpty(summary)) {
            return;
        }
        this.summary = summary;
        if (summaryView != null) {
            summaryView.setText(this.summary);
        }
    }

    public void setIconResId(int id) {
        this.iconResId = id;
        // The id is stored even when unbound, so the next bind shows this icon.
        if (iconView != null) {
            iconView.setImageResource(iconResId);
        }
    }

    public void setLineVisible(boolean show) {
        lineShown = show;
        if (lineView != null) {
            if (lineShown) {
                lineView.setVisibility(View.VISIBLE);
            } else {
                // GONE removes the line's space from the layout, not just its drawing.
                lineView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Keeps the Preference's own title and the custom title view in step.
        super.setTitle(title);
        setTitleText(title.toString());
    }

    @Override
    public void setSummary(CharSequence summary) {
        super.setSummary(summary);
        setSummaryText(summary.toString());
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Also enables or disables the title view, so its look follows the row's state.
        super.setEnabled(enabled);
        if (titleView != null) {
            titleView.setEnabled(enabled);
        }
    }

    public void setTitleColor(int color) {
        if (titleView != null) {
            // Takes effect only on a bound view and is not stored, so a later bind, and the forced
            // primary colour on API 27 and later, replace it.
            titleView.setTextColorForce(color);
        }
    }

    public void setBindListener(OnBindListener listener) {
        this.bindListener = listener;
    }
}
