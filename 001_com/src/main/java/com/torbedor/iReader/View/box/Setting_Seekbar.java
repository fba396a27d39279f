/*
 * A settings row with a title, a SeekBar and a value label, inflated from a layout. It maps the
 * caller's range [min, max] onto the SeekBar's zero-based progress by offsetting by min, and it
 * forwards touch and change events to a ZYSeekListener. Call setupWithTitle or setupWithTitleId
 * before setProgress, because min is only stored there. A listener must be supplied, since the
 * callbacks invoke it without a null check.
 */
package com.torbedor.iReader.View.box;

import resource.AppResources;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;

/**
 * 设置SEEKBAR界面
 */
public class Setting_Seekbar extends ABSPluginView {
    private SeekBar seekBar;
    /**
     * Set by setupSeekBar. min is the offset added to raw SeekBar progress, and it is 0 until
     * setup runs.
     */
    private int max;
    private int min;
    private TextView titleView;
    private TextView valueView;
    private ZYSeekListener listener;

    public Setting_Seekbar(Context context) {
        this(context, null);
    }

    public Setting_Seekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context, AttributeSet attrs, int defStyle) {
        // The child views are inflated into this view, so the findViewById calls below can locate
        // them.
        LayoutInflater.from(getContext()).inflate(R.layout.setting_seekbar_layout, this, true);
        super.init(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                AppResources.ItemLineViewStyleable.settingSeekbarAttrs);
        titleView = (TextView) findViewById(R.id.setting_seekbar_detail);
        seekBar = (SeekBar) findViewById(R.id.setting_seekbar_seek);
        valueView = (TextView) findViewById(R.id.setting_seekbar_show);
        // A subject colour of 0 means none was set, so the title keeps its layout colour.
        if (mSubjectColor != 0) {
            titleView.setTextColor(mSubjectColor);
        }
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        typedArray.recycle();
    }

    private void setupSeekBar(int max, int min, int curr, ZYSeekListener listener) {
        this.max = max;
        this.min = min;
        setonZYSeekListener(listener);
        // For min 10 and max 30, the SeekBar range is 0 to 20, and a raw progress of 5 is reported
        // as 15.
        seekBar.setMax(max - min);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Setting_Seekbar.this.listener.onSeekStart(Setting_Seekbar.this);
            }

            @Override
            public void onProgressChanged(SeekBar view, int value, boolean fromUser) {
                if (fromUser) {
                    // onUserSeek fires only for changes made by touch. onSeekChanged fires for
                    // every change, including those from setProgress.
                    Setting_Seekbar.this.listener.onUserSeek(Setting_Seekbar.this, Setting_Seekbar.this.min + value, Setting_Seekbar.this.max);
                }
                Setting_Seekbar.this.listener.onSeekChanged(Setting_Seekbar.this, Setting_Seekbar.this.min + value);
            }
        });
        // setProgress fires onProgressChanged only if the progress actually moves. The explicit
        // onSeekChanged call makes sure the listener always receives the initial value, for
        // example when curr equals min on a fresh bar. When the progress does move, the listener
        // hears the value twice.
        seekBar.setProgress(curr - this.min);
        this.listener.onSeekChanged(this, curr);
    }


    public void setValueText(String text) {
        valueView.setText(text);
    }

    /**
     * Takes a value in the caller's range, not raw progress.
     */
    public void setProgress(int progress) {
        seekBar.setProgress(progress - this.min);
    }

    public void setupWithTitle(String title, int max, int min, int curr, ZYSeekListener listener) {
        applyBackground();
        titleView.setText(title);
        setupSeekBar(max, min, curr, listener);
    }

    public void setupWithTitleId(int strId, int max, int min, int curr, ZYSeekListener listener) {
        applyBackground();
        titleView.setText(strId);
        setupSeekBar(max, min, curr, listener);
    }

    private void applyBackground() {
        if (mBackgroundId != 0)
            setBackgroundResource(mBackgroundId);
    }

    public void setText(String text) {
        titleView.setText(text);
    }

    public void setTextId(int strId) {
        titleView.setText(strId);
    }

    public void setonZYSeekListener(ZYSeekListener listener) {
        this.listener = listener;
    }

    @Override
    public void setSubjectColor(int color) {
        super.setSubjectColor(color);
        if (mSubjectColor != 0) {
            titleView.setTextColor(mSubjectColor);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Each touch that reaches this row disables scroll-to-right through APP before
        // interception proceeds as normal.
        APP.setEnableScrollToRight(false);
        return super.onInterceptTouchEvent(ev);
    }

    public interface ZYSeekListener {
        void onSeekStart(View view);

        void onSeekChanged(View view, int value);

        void onUserSeek(View view, int value, int max);
    }
}
