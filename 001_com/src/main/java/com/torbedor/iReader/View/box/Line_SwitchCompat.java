/*
 * A settings row with a text label and a SwitchCompat on the right. A click anywhere on the row
 * flips the switch, and every change of the switch's state is reported to the ListenerCheck
 * together with this row. Because CompoundButton calls its listener whenever the state actually
 * changes, setChecked with a new value reports the change too.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.View.box.listener.ListenerCheck;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;

public class Line_SwitchCompat extends RelativeLayout {
    private TextView subjectView;
    private SwitchCompat switchButton;
    private ListenerCheck checkListener;
    public Line_SwitchCompat(Context context) {
        super(context);
        initView(context);
    }
    public Line_SwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }
    public Line_SwitchCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public Line_SwitchCompat(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }
    /**
     * Every constructor ends here, so the inflated children and both listeners exist whichever
     * constructor the framework uses. The background is set to color 0, which makes the row
     * transparent.
     */
    private void initView(Context context) {
        APP.getLayoutInflater(context).inflate(R.layout.swithcompat_view_check_line, this, true);
        subjectView = (TextView) findViewById(R.id.subject);

        switchButton = (SwitchCompat) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(checkedChangeListener);

        setOnClickListener(toggleClickListener);
        setBackgroundColor(0);
    }
    public void setSubjectText(String text) {
        subjectView.setText(text);
    }
    public void setSubjectTextId(int resId) {
        subjectView.setText(resId);
    }
    /**
     * Bounds are set to the bitmap size because setCompoundDrawables uses the drawable's bounds as
     * given; an id of 0 leaves the label unchanged.
     */
    public void setIcon(int srcId) {
        if (srcId != 0) {
            Bitmap bitmap = VolleyLoader.getInstance().get(getContext(), srcId);
            Drawable drawable = new BitmapDrawable(bitmap);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            subjectView.setCompoundDrawables(drawable, null, null, null);
        }
    }
    public void setSubjectColor(int textColor) {
        subjectView.setTextColor(textColor);
    }
    /**
     * Same effect as setSubjectText; both write to the label.
     */
    public void setText(String text) {
        subjectView.setText(text);
    }
    public void setTextId(int resId) {
        subjectView.setText(resId);
    }
    public void setChecked(boolean rc) {
        switchButton.setChecked(rc);
    }
    public void setListenerCheck(ListenerCheck listen) {
        checkListener = listen;
    }
    public boolean isChecked() {
        return switchButton.isChecked();
    }
    /**
     * The row toggles through the switch rather than calling the listener itself, so a click goes
     * through checkedChangeListener like any other change and is reported once.
     */
    private OnClickListener toggleClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switchButton.setChecked(!switchButton.isChecked());
        }
    };
    /**
     * Reports the new state; nothing is sent when no listener has been set.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton view, boolean rc) {
            if (checkListener != null) {
                checkListener.onCheck(Line_SwitchCompat.this, rc);
            }
        }
    };
}
