/*
 * Shows the auto-scroll control panel, which lets the user raise or lower the scroll speed within
 * bounds set by init. A tap changes the speed by one step, and a long press repeats that step
 * every 100ms while the button stays pressed. The displayed speed updates immediately, but
 * ListenerAutoScroll hears of the change through a message delivered 100ms later that carries the
 * current speed and a direction. init and setAutoScrollListener must come before build, because
 * build reads the speed and the page-type click listener.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.DisplayUtil;

public class WindowAutoScroll extends WindowBase {
    private View decelerateButton, accelerateButton, scrollStateButton;
    private TextView scrollSizeText;
    private TextView pageTypeText;
    public static final int SCROLL_MAX_SPPEED = 100;
    public static final int SCROLL_MIN_SPPEED = 1;
    private int maxSpeed, minSpeed, currentSpeed;

    private ListenerAutoScroll autoScrollListener;
    private static final int SCROLL_MSG = 2;
    private OnClickListener autoScrollClickListener;

    public WindowAutoScroll(Context context) {
        super(context);
    }

    public WindowAutoScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowAutoScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the speed bounds and the starting speed read by build and onAjust; nothing checks that
     * min is at most max.
     */
    public void init(int maxSppeed, int minSpeed, int currentSpeed) {
        this.maxSpeed = maxSppeed;
        this.minSpeed = minSpeed;
        this.currentSpeed = currentSpeed;
    }

    @Override
    public void build(int id) {
        super.build(id);
        enableAnimation();
        ViewGroup viewGroup = (ViewGroup) mInflater.inflate(
                R.layout.pop_auto_scroll, null);
        // Left and right padding come from entries 0 and 2 of DisplayUtil.getSafeInsets.
        viewGroup.setPadding(DisplayUtil.getSafeInsets()[0], 0,
                DisplayUtil.getSafeInsets()[2], 0);

        decelerateButton = viewGroup.findViewById(R.id.tv_decelerate);
        accelerateButton = viewGroup.findViewById(R.id.tv_accelerate);
        decelerateButton.setOnClickListener(clickListener);
        accelerateButton.setOnClickListener(clickListener);
        decelerateButton.setOnLongClickListener(longClickListener);
        accelerateButton.setOnLongClickListener(longClickListener);
        scrollStateButton = viewGroup.findViewById(R.id.run_scroll_state);
        scrollStateButton.setOnClickListener(clickListener);
        scrollSizeText = (TextView) viewGroup
                .findViewById(R.id.run_scroll_size);
        scrollSizeText.setText(APP.getString(R.string.tip_scroll_speed) + " "
                + currentSpeed);

        pageTypeText = (TextView) viewGroup.findViewById(R.id.menu_auto_scroll_page_type_id);
        pageTypeText.setText(Html.fromHtml(APP.getString(R.string.menu_auto_scroll_page_type1)));
        // The listener is taken at build time, so setAutoScrollListener must be called before
        // build.
        pageTypeText.setOnClickListener(autoScrollClickListener);

        addButtom(viewGroup);
    }

    private android.view.View.OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == scrollStateButton) {
                if (autoScrollListener != null)
                    autoScrollListener.changeScrollStatus(true);
            } else if (v == decelerateButton) {
                // When the step is clamped at a limit, no speed message is sent. Example: with min
                // 1 and speed 1, 1 - 1 = 0 is clamped back to 1, onAjust returns true, and the
                // listener is not called.
                boolean superMin = onAjust(-1);
                if (!superMin)
                    scheduleSpeedChange(false);
            } else if (v == accelerateButton) {
                boolean superMax = onAjust(1);
                if (!superMax)
                    scheduleSpeedChange(true);
            }
        }
    };

    private OnLongClickListener longClickListener = new OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            if (v == decelerateButton) {
                autoAdjustSpeed(v, -1);
            } else if (v == accelerateButton) {
                autoAdjustSpeed(v, 1);
            }
            // Returning true consumes the long click, so the normal click handler does not also
            // fire on release.
            return true;
        }
    };

    /**
     * Clamps speed plus the step into the min..max range and returns true when clamping happened.
     * Example: max 100, speed 100, step +1 gives 101, which becomes 100 and returns true. The
     * label updates in every case.
     */
    protected boolean onAjust(int value) {
        int currentResult = value + currentSpeed;
        boolean superLimit = false;
        if (currentResult > maxSpeed) {
            currentResult = maxSpeed;
            superLimit = true;
        } else if (currentResult < minSpeed) {
            currentResult = minSpeed;
            superLimit = true;
        }
        currentSpeed = currentResult;
        scrollSizeText.setText(APP.getString(R.string.tip_scroll_speed) + " "
                + currentSpeed);
        return superLimit;
    }

    public void setAotoScrollText(int type) {
        // Type 1 and type 0 select the two labels; any other value leaves the text unchanged.
        if (type == 1) {
            pageTypeText.setText(Html.fromHtml(APP
                    .getString(R.string.menu_auto_scroll_page_type1)));
        } else if (type == 0) {
            pageTypeText.setText(Html.fromHtml(APP
                    .getString(R.string.menu_auto_scroll_page_type2)));
        }
    }

    public void setAutoScrollListener(OnClickListener listener) {
        autoScrollClickListener = listener;
    }

    /**
     * Created with no Looper argument, so it handles messages on the thread that constructs this
     * window.
     */
    private Handler speedHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SCROLL_MSG:
                    if (autoScrollListener != null)
                        autoScrollListener
                                .changeSpeed(currentSpeed, msg.arg1);
                    break;
            }
        }
    };

    /**
     * Makes one step per call and schedules itself again after 100ms while the view is still
     * pressed. After release it sends one speed message; for example, a one-second hold gives
     * about ten steps and then a single notification, even if the speed hit a limit.
     */
    private void autoAdjustSpeed(final View view, final int aliquot) {
        onAjust(aliquot);
        if (view.isPressed()) {
            speedHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    autoAdjustSpeed(view, aliquot);
                }
            }, 100);
        } else
            scheduleSpeedChange(aliquot > 0);
    }

    private void scheduleSpeedChange(boolean acc) {
        Message message = speedHandler.obtainMessage();
        message.what = SCROLL_MSG;
        message.arg1 = acc ? 1 : -1;
        // Each tap queues its own message, so several quick taps produce several listener calls.
        speedHandler.sendMessageDelayed(message, 100);
    }

    public void setListenerAutoScroll(ListenerAutoScroll autoScrollListener) {
        this.autoScrollListener = autoScrollListener;
    }
}
