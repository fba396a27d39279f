/*
 * Lays out a left button, a weighted seek bar and a right button in one horizontal row. The inner
 * bar's progress runs from 0 to max minus min, and getProgress and setProgress shift by min, so
 * callers only see values in min..max. initSeekParam wires the buttons and sets the range, so it
 * must run before use; the listeners can be set at any time and are checked for null on every
 * event.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.tools.Util;

import app.reader.util.ThemeColors;

/**
 * A seek bar over min..max between a step-down and a step-up button (two Aliquots whose
 * mAliquotValue is the step). While the thumb is dragged the seek listener's adjust hears each
 * value and the bar carries the tag id_read_menu_seekbar_tracking = true; onSeek hears the value
 * chosen, on release (or on each change when seekOnRelease is off). A step button moves the value
 * by its step, tells adjust and onSeek, and tells the button listener the value before the step,
 * the step, and whether the step pushed past the maximum or below the minimum.
 */
public class Line_SeekBar extends LinearLayout {

    private TextView leftButton;
    private TextView rightButton;
    private ThumbSeekBar seekBar;
    /**
     * max and min are the caller's range; the inner bar only knows their difference.
     */
    private int max;
    private int min;
    private boolean seekOnRelease;
    private ListenerSeek listenerSeek;
    private ListenerSeekBtnClick listenerBtnSeek;

    public Line_SeekBar(Context context) {
        this(context, null);
    }

    public Line_SeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 10 dp, used doubled as the inner bar's left and right padding.
        int pad = Util.dipToPixel(context, 10);
        leftButton = new TextView(context);
        leftButton.setGravity(Gravity.CENTER);
        seekBar = new ThumbSeekBar(context);
        seekBar.setPadding(pad * 2, 0, pad * 2, 0);
        rightButton = new TextView(context);
        rightButton.setGravity(Gravity.CENTER);
        addView(leftButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(rightButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only drags count here. setProgress called from code reports fromUser as false
                // and stays silent, which is why step calls the listeners itself.
                if (fromUser) {
                    if (listenerSeek != null) {
                        listenerSeek.adjust(Line_SeekBar.this, getProgress(), max);
                        if (!seekOnRelease) {
                            listenerSeek.onSeek(Line_SeekBar.this, getProgress(), max);
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // The tag is set on this view, not on the inner bar, so callers read it from the
                // Line_SeekBar.
                setTag(R.id.id_read_menu_seekbar_tracking, Boolean.TRUE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                setTag(R.id.id_read_menu_seekbar_tracking, Boolean.FALSE);
                if (listenerSeek != null && seekOnRelease) {
                    listenerSeek.onSeek(Line_SeekBar.this, getProgress(), max);
                }
            }
        });
    }

    /**
     * seekOnRelease: onSeek hears only the value where the thumb is let go.
     */
    public void initSeekParam(int max, int min, int cur, Aliquot left, Aliquot right, boolean seekOnRelease) {
        this.seekOnRelease = seekOnRelease;
        // Both Aliquots must be non-null, because setupButton reads their fields directly.
        setupButton(leftButton, left);
        setupButton(rightButton, right);
        setSeekParam(max, min, cur);
    }

    private void setupButton(TextView button, final Aliquot aliquot) {
        // Background and text are applied only when given, so a 0 id or an empty label keeps the
        // button's current look.
        if (aliquot.mBackgroundId != 0) {
            button.setBackgroundResource(aliquot.mBackgroundId);
        }
        if (!TextUtils.isEmpty(aliquot.mContent)) {
            button.setText(aliquot.mContent);
        }
        button.setTag(aliquot);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // isEnabled is the state of the whole row, which setEnabled also passes down to
                // the buttons.
                if (isEnabled()) {
                    step(aliquot.mAliquotValue);
                }
            }
        });
    }

    private void step(int change) {
        int before = getProgress();
        // The past flags look at the value before the step. With min 0, max 10 and step 3, a step
        // from 9 is clamped to 10 and pastMax is false; from 10 the value stays 10 and pastMax is
        // true.
        boolean pastMax = change > 0 && before >= max;
        boolean pastMin = change < 0 && before <= min;
        setProgress(before + change);
        // Unlike a drag, a step always calls onSeek at once, whatever seekOnRelease says.
        if (listenerSeek != null) {
            listenerSeek.adjust(this, getProgress(), max);
            listenerSeek.onSeek(this, getProgress(), max);
        }
        if (listenerBtnSeek != null) {
            listenerBtnSeek.onClick(before, change, pastMax, pastMin);
        }
    }

    public void setSeekParam(int max, int min, int cur) {
        this.max = max;
        this.min = min;
        // The bar counts from 0: with min 12 and max 30 its max is 18, and a max below min makes
        // it 0.
        seekBar.setMax(Math.max(0, max - min));
        setProgress(cur);
    }

    public int getProgress() {
        // Adds min back: bar progress 8 with min 12 reads as 20.
        return seekBar.getProgress() + min;
    }

    /**
     * Moves the thumb without telling the listeners; values outside min..max are clamped.
     */
    public void setProgress(int progress) {
        // Clamps before shifting: with min 12 and max 30, a value of 40 becomes 30 and the bar
        // gets 18, and 5 becomes 12 and the bar gets 0.
        seekBar.setProgress(Math.max(min, Math.min(max, progress)) - min);
    }

    public void setSeekProgress(int progress) {
        setProgress(progress);
    }

    public View getLeftButton() {
        return leftButton;
    }

    public View getRightButton() {
        return rightButton;
    }

    /**
     * Only a touch that starts on the thumb moves it; a tap elsewhere on the track is ignored.
     */
    public void setIsJustDownThumb(boolean justDownThumb) {
        seekBar.justDownThumb = justDownThumb;
    }

    /**
     * Swaps the progress and thumb drawables for tinted ones from ThemeColors and tints both
     * button labels; a missing drawable is skipped.
     */
    public void setSeekBarTheme() {
        Drawable progress = seekBar.getProgressDrawable();
        if (progress != null) {
            seekBar.setProgressDrawable(ThemeColors.tintDrawable(progress));
        }
        Drawable thumb = seekBar.getThumb();
        if (thumb != null) {
            seekBar.setThumb(ThemeColors.tintDrawable(thumb));
        }
        ThemeColors.tintTextView(leftButton);
        ThemeColors.tintTextView(rightButton);
    }

    public void setListenerSeek(ListenerSeek listener) {
        listenerSeek = listener;
    }

    public void setListenerBtnSeek(ListenerSeekBtnClick listener) {
        listenerBtnSeek = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Passes the state to all three children, so neither drags nor button taps act while the
        // row is disabled.
        super.setEnabled(enabled);
        seekBar.setEnabled(enabled);
        leftButton.setEnabled(enabled);
        rightButton.setEnabled(enabled);
    }

    private static class ThumbSeekBar extends SeekBar {
        boolean justDownThumb;

        ThumbSeekBar(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Applies only to ACTION_DOWN; returning false there means the bar gets none of the
            // rest of that gesture.
            if (justDownThumb && event.getAction() == MotionEvent.ACTION_DOWN) {
                if (getThumb() == null) {
                    return false;
                }
                Rect bounds = new Rect(getThumb().getBounds());
                // Thumb bounds are relative to the track, so they are moved by the padding, less
                // the thumb offset, into view coordinates.
                bounds.offset(getPaddingLeft() - getThumbOffset(), getPaddingTop());
                int slop = bounds.height();
                // Grows the hit box by the thumb's height on every side: a 20 px thumb accepts
                // touches up to 20 px outside it.
                bounds.inset(-slop, -slop);
                if (!bounds.contains((int) event.getX(), (int) event.getY())) {
                    return false;
                }
            }
            return super.onTouchEvent(event);
        }
    }
}
