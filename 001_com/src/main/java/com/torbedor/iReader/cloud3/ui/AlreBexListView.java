/*
 * A ListView that inflates a separate label view and turns a single tap on that label into a
 * callback. setListenerLabelCall must run first, because it creates the gesture detector and
 * attaches it to the label's touch listener. The tap handler fires labelCall.onFinished only when
 * the tap falls within the label's height and the list has an adapter with at least one item. Any
 * other tap gets the default SimpleOnGestureListener result. Touches on the list itself go through
 * the normal ListView path and never reach the detector.
 */
package com.torbedor.iReader.cloud3.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.cloud3.vo.AlreBexBase;

import app.bookshelf.OnFinishListener;

public class AlreBexListView extends ListView {

    private View labelView;
    private TextView labelText;
    /**
     * Public and read at tap time, so replacing it, directly or through setListenerLabelCall,
     * takes effect on the next tap; null makes label taps fall through to the default result.
     */
    public OnFinishListener labelCall;
    /**
     * Starts at -1, but each single tap overwrites it with the label's current height before
     * comparing, so the initial value is never used in the test.
     */
    private int labelHeight = -1;
    private LayoutInflater inflater = null;
    private Rect rect = new Rect();
    private AlreBexBase bookBase;
    private int labelTop;
    private TouchDetector touchDetector;
    private int scrollTop, scrollLeft, scrollRight, scrollBottom, scrollOffset;

    public AlreBexListView(Context context) {
        super(context);
        initLabel(context);
    }

    public AlreBexListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLabel(context);
    }

    public AlreBexListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLabel(context);
    }

    /**
     * The label is inflated with a null parent, so it is not attached to this list; the lint
     * suppression covers that null root.
     */
    @SuppressLint("InflateParams")
    private void initLabel(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        labelView = inflater.inflate(R.layout.file_browser_label_listview_layout, null);
        labelText = (TextView) labelView.findViewById(R.id.file_list_label_text);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    /**
     * Each call swaps the listener, but the detector and touch listener are created only on the
     * first call, guarded by touchDetector being null, so repeated calls never stack handlers.
     */
    public void setListenerLabelCall(OnFinishListener listLabelCall) {
        labelCall = listLabelCall;
        if (touchDetector == null) {
            touchDetector = new TouchDetector(new TapGestureListener());
            labelView.setClickable(true);
            labelView.setOnTouchListener(new View.OnTouchListener() {
                // Returning true for every event, including ACTION_DOWN, keeps the rest of the
                // gesture coming to this listener; without it the detector would never see the UP
                // that triggers onSingleTapUp.
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    touchDetector.onTouchEvent(event);
                    return true;
                }
            });
        }
    }

    class TouchDetector extends GestureDetector {

        public TouchDetector(OnGestureListener listener) {
            super(listener);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return super.onTouchEvent(ev);
        }

    }

    class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            boolean handled = false;
            Adapter adapter = getAdapter();
            // labelHeight follows the label's laid-out height, so this test holds for taps that
            // land inside the label.
            labelHeight = labelView.getHeight();
            // The event comes from the label's own touch listener, so getY is measured from the
            // label's top. Example: label 48 px tall, tap at y=30 with 5 items calls onFinished
            // and returns true; the same tap with an empty or missing adapter falls through to
            // super.
            if (e.getY() < labelHeight) {
                if (labelCall != null && adapter != null && adapter.getCount() > 0) {
                    labelCall.onFinished();
                    handled = true;
                }
            }
            if (!handled) {
                handled = super.onSingleTapUp(e);
            }
            return handled;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

    }

    /**
     * Pass-through overrides: list touches are not sent to touchDetector, only touches delivered
     * to labelView are.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

}
