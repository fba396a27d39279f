/*
 * A settings row with a title, a value text and a seek bar covering minValue to maxValue. The bar
 * itself runs from 0 to maxValue - minValue, and the stored progress uses that offset scale, while
 * values given to OnSeekChangeListener add minValue back. For example, with min 10 and max 50 the
 * bar max is 40, setProgress(30) stores 20, and events report 30. onBindView wires up the views,
 * the range and the callbacks, then fires EVENT_BIND. The SeekBar callbacks then report start,
 * change and stop events and copy the bar's position into progress. When the preference is not
 * persistent, progress and max are kept across instance-state saves through SavedState.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.tools.Util;

public class PreferenceSeekBar extends Preference implements SeekBar.OnSeekBarChangeListener {
    /**
     * Event codes passed as the event argument of onSeekEvent.
     */
    public static final int EVENT_BIND = 0;
    public static final int EVENT_START_TRACKING = 1;
    public static final int EVENT_PROGRESS_CHANGED = 2;
    public static final int EVENT_STOP_TRACKING = 3;
    private TextView titleView;
    private TextView valueView;
    private AppCompatSeekBar seekBar;
    private String title;
    private String value;
    private int maxValue = 0;
    private int minValue = 0;
    /**
     * Cached bar maximum, never negative, recomputed whenever min or max changes while bound.
     */
    private int progressRange = 0;
    private int progress;
    /**
     * True between start and stop of a drag, and used to put off updating progress until the drag
     * ends.
     */
    private boolean tracking;
    private OnSeekChangeListener listener = null;
    private Context context;

    public PreferenceSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.preference_seekbar);
        this.context = context;
    }

    public PreferenceSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreferenceSeekBar(Context context) {
        this(context, null);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        titleView = (TextView) view.findViewById(R.id.seekbarpreference_title);
        valueView = (TextView) view.findViewById(R.id.seekbarpreference_value);
        seekBar = (AppCompatSeekBar) view.findViewById(R.id.seekbarpreference_seek);
        // The tag lets onProgressChanged reach the value text through the bar it receives.
        seekBar.setTag(valueView);
        if (title != null && !TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        if (value != null && !TextUtils.isEmpty(value)) {
            valueView.setText(value);
        }

        // An inverted range, with max below min, becomes 0 rather than a negative maximum.
        progressRange = (maxValue - minValue) < 0 ? 0 : maxValue - minValue;
        seekBar.setMax(progressRange);
        seekBar.setProgress(progress);
        seekBar.setEnabled(isEnabled());
        seekBar.setOnSeekBarChangeListener(this);

        // Uses 3dp of horizontal padding above API 19 and 9dp on API 19 and below.
        if (Build.VERSION.SDK_INT > 19) {
            seekBar.setPadding(Util.dipToPixel(context, 3),
                    0,
                    Util.dipToPixel(context, 3),
                    0);
        } else {
            seekBar.setPadding(Util.dipToPixel(context, 9),
                    0,
                    Util.dipToPixel(context, 9),
                    0);
        }


        // report touch down / up to the listener
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (null != listener) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        listener.onTouchChanged(true);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        listener.onTouchChanged(false);
                    }

                }

                // Returning false leaves the touch to the seek bar, so dragging still works after
                // reporting.
                return false;
            }
        });

        if (null != listener) {
            // Tells the listener the bound value on the real scale, with fromUser false.
            listener.onSeekEvent(this, EVENT_BIND, progress + minValue, false);
        }
    }

    public void setTitleText(String title) {
        if (title == null || TextUtils.isEmpty(title))
            return;
        this.title = title;
        if (titleView != null) {
            titleView.setText(this.title);
        }
    }

    public void setValueText(String value) {
        if (value == null || TextUtils.isEmpty(value))
            return;
        this.value = value;
        if (valueView != null) {
            valueView.setText(this.value);
        }
    }

    public void setMaxValue(int max) {
        // An unchanged max returns at once, and before binding only the field changes, since
        // onBindView recomputes the range.
        if (max == this.maxValue)
            return;
        this.maxValue = max;
        if (seekBar != null) {
            progressRange = (maxValue - minValue) < 0 ? 0 : maxValue - minValue;
            seekBar.setMax(progressRange);
        }

    }

    public void setMinValue(int min) {
        // Negative minimums become 0, and an unchanged value returns at once.
        if (min < 0) {
            min = 0;
        }
        if (min == this.minValue)
            return;
        this.minValue = min;
        if (seekBar != null) {
            progressRange = (maxValue - minValue) < 0 ? 0 : maxValue - minValue;
            seekBar.setMax(progressRange);
        }

    }

    public void setProgress(int progress) {
        // Converts a real value to the bar's offset scale before storing it.
        updateProgress(progress - minValue, true);
    }

    public int getProgress() {
        // Returns the offset value, not the real one; add minValue to get the real value.
        return progress;
    }

    public void setListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }

    private void updateProgress(int progress, boolean notifyChanged) {
        if (progress > maxValue) {
            progress = maxValue;
        }
        if (progress < 0) {
            progress = minValue;
        }
        if (progress != this.progress) {
            this.progress = progress;
        }
        // With notifyChanged false, as used by the bar's callbacks, only the field changes, since
        // the bar already shows the position. With true, and only once bound, the bar is moved and
        // the preference is told to refresh.
        if (notifyChanged && seekBar != null) {
            seekBar.setProgress(this.progress);
            notifyChanged();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (null != listener) {
            listener.onSeekEvent(this, EVENT_START_TRACKING, progress + minValue, false);
        }
        tracking = true;

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (null != listener) {
            listener.onSeekEvent(this, EVENT_PROGRESS_CHANGED, minValue + progress, fromUser);
        }
        // Runs after the listener, so text the listener set through setValueText is what the value
        // view shows.
        Object valueView = seekBar.getTag();
        if (valueView != null) {
            TextView txtView = (TextView) valueView;
            txtView.setText(value);
        }
        // During a drag the field is left alone and synced at stop, while taps or key moves
        // outside tracking update it here.
        if (fromUser && !tracking) {
            updateProgress(seekBar.getProgress(), false);
        }

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (null != listener) {
            listener.onSeekEvent(this, EVENT_STOP_TRACKING, progress + minValue, false);
        }
        tracking = false;
        // Saves the final dragged position when it differs from the stored one.
        if (seekBar.getProgress() != progress) {
            updateProgress(seekBar.getProgress(), false);
        }

    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent preference restores from its stored value, so only the parent state is
        // returned.
        if (isPersistent()) {
            return superState;
        }
        final SavedState myState = new SavedState(superState);
        myState.savedProgress = progress;
        myState.savedMax = maxValue;
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State of any other class belongs to the parent and is passed on unchanged.
        if (!state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        progress = myState.savedProgress;
        maxValue = myState.savedMax;
        // Asks for a rebind so the restored progress and max reach the views.
        notifyChanged();
    }

    private static class SavedState extends BaseSavedState {
        int savedProgress;
        int savedMax;

        /**
         * Fields are read in the same order writeToParcel writes them, progress then max.
         */
        public SavedState(Parcel source) {
            super(source);
            savedProgress = source.readInt();
            savedMax = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(savedProgress);
            dest.writeInt(savedMax);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    /**
     * onTouchChanged gets true on touch down and false on touch up; onSeekEvent gets an event code
     * and a value on the real scale.
     */
    public interface OnSeekChangeListener {
        void onTouchChanged(boolean touchChanged);

        void onSeekEvent(Preference preference, int event, int value, boolean fromUser);
    }
}
