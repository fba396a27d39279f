/*
 * A switch settings row built on SwitchPreference, with its own layout preference_switch and a
 * SwitchCompat from that layout in place of the platform switch. The constructor reads the title
 * and the divider flag from ItemLineViewStyleable. onBindView copies the checked state and those
 * values onto the views and attaches one shared listener. When the user flips the SwitchCompat,
 * callChangeListener is asked first. If it refuses, the switch is turned back; if it accepts,
 * setChecked stores the new state in the preference.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.SwitchPreference;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;

import resource.AppResources;

public class PreferenceSwitch extends SwitchPreference {
    /**
     * One listener instance, reused on every bind.
     */
    private final CheckedChangeListener checkListener = new CheckedChangeListener();
    Context context;
    private String title;
    private String summary;

    private TextView titleView;
    private View contentView;
    private SwitchCompat switchButton;
    private View lineView;
    /**
     * Read only in onBindView, so setShowCheck takes effect at the next bind.
     */
    private boolean showCheckBox = true;
    private boolean lineShown;
    private int flags;

    public PreferenceSwitch(Context context) {
        this(context, null);
    }

    public PreferenceSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreferenceSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(
                attrs, AppResources.ItemLineViewStyleable.attrs, defStyle, 0);
        // attribute indexes: 0 title, 3 line shown
        final int N = typedArray.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                case 0:
                    title = typedArray.getString(0);
                    break;
                case 3:
                    lineShown = typedArray.getBoolean(attr, false);
                    break;
                default:
                    break;
            }
        }
        // Recycled once the values are copied into fields.
        typedArray.recycle();
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        setLayoutResource(R.layout.preference_switch);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        contentView = view.findViewById(R.id.item_content);
        titleView = (TextView) view.findViewById(R.id.item_title);
        switchButton = (SwitchCompat) view.findViewById(R.id.switch_button);
        // INVISIBLE hides the switch but keeps its space in the row.
        switchButton.setVisibility(showCheckBox ? View.VISIBLE : View.INVISIBLE);
        lineView = view.findViewById(R.id.item_line);

        setTitleText(title);
        // The view starts from the preference's stored checked state on each bind.
        switchButton.setChecked(isChecked());
        setLineVisible(lineShown);
        switchButton.setOnCheckedChangeListener(checkListener);

        // API 27+: force the common theme background and primary text colour
        if (Build.VERSION.SDK_INT >= 27) {
            // Overrides the layout's own background and title colour on API 27 and later.
            contentView.setBackgroundResource(R.drawable.drawable_common_theme_background);
            titleView.setTextColor(contentView.getResources().getColor(R.color.color_common_text_primary));
        }
    }

    public void setTitleText(String title) {
        // Null or empty titles are ignored, so the previous title stays.
        if (TextUtils.isEmpty(title)) {
            return;
        }
        this.title = title;
        if (titleView != null) {
            titleView.setText(this.title);
        }
    }

    public void setLineVisible(boolean show) {
        lineShown = show;
        if (lineView != null) {
            if (lineShown) {
                lineView.setVisibility(View.VISIBLE);
            } else {
                // GONE removes the divider's space from the layout.
                lineView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public CharSequence getSummary() {
        // Returns only this class's summary field, which nothing in this class assigns.
        return summary;
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Keeps the Preference's title and the custom title view in step.
        setTitleText(title.toString());
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        boolean myChecked = (isChecked() != checked);
        if (myChecked) {
            switchButton.setChecked(checked);
        }
    }

    public void setShowCheck(boolean isShowCheck) {
        showCheckBox = isShowCheck;
    }

    private class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        /**
         * Receives every SwitchCompat change made while the listener is attached.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Call the listener
            if (!callChangeListener(isChecked)) {
                // A refused change sets the switch back to the opposite of the new value.
                buttonView.setChecked(!isChecked);
            } else {
                // An accepted change goes through setChecked, so SwitchPreference stores and
                // persists it.
                setChecked(isChecked);
            }
        }
    }

    /**
     * Null until the row has been bound once.
     */
    public SwitchCompat getSwitchButton() {
        return switchButton;
    }
}
