/*
 * Shows a sleep-timer picker with four fixed durations and an off choice. Tapping one reports 15,
 * 30, 60 or 90 minutes, or -1 for off, to the ListenerTTSTimeout and then closes the window.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.ui.extension.view.listener.ListenerTTSTimeout;

public class WindowReadTTSTimeOut extends WindowBase {

    private ListenerTTSTimeout timeoutListener;
    private int currentTimeout;
    private TextView timeout15View;
    private TextView timeout30View;
    private TextView timeout60View;
    private TextView timeout90View;
    private TextView timeoutOffView;

    public WindowReadTTSTimeOut(Context context) {
        super(context);
    }

    public void init(int currentTimeout) {
        this.currentTimeout = currentTimeout;
    }

    /**
     * All five rows share one click listener, which tells them apart by view identity.
     */
    @Override
    public void build(int style) {
        super.build(style);
        enableAnimation();
        ViewGroup view = (ViewGroup) mInflater.inflate(R.layout.pop_read_tts_timeout, null);

        timeout15View = (TextView) view.findViewById(R.id.tts_timeout_value1);
        timeout30View = (TextView) view.findViewById(R.id.tts_timeout_value2);
        timeout60View = (TextView) view.findViewById(R.id.tts_timeout_value3);
        timeout90View = (TextView) view.findViewById(R.id.tts_timeout_value4);
        timeoutOffView = (TextView) view.findViewById(R.id.tts_timeout_value5);

        timeout15View.setOnClickListener(timeoutClickListener);
        timeout30View.setOnClickListener(timeoutClickListener);
        timeout60View.setOnClickListener(timeoutClickListener);
        timeout90View.setOnClickListener(timeoutClickListener);
        timeoutOffView.setOnClickListener(timeoutClickListener);

        addButtom(view);
    }

    /**
     * Taps are ignored and the window stays open when no listener is set. A view that matches none
     * of the rows keeps value 0, which means no choice, so nothing is reported.
     */
    private View.OnClickListener timeoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == null) {
                return;
            }
            if (timeoutListener == null) {
                return;
            }

            int value = 0;
            if (v.equals(timeout15View)) {
                value = 15;
            } else if (v.equals(timeout30View)) {
                value = 30;
            } else if (v.equals(timeout60View)) {
                value = 60;
            } else if (v.equals(timeout90View)) {
                value = 90;
            } else if (v.equals(timeoutOffView)) {
                // Off is -1 instead of 0 because 0 already means no match, and 0 would fail the
                // value != 0 check below.
                value = -1;
            }

            if (value != 0) {
                timeoutListener.onChangeTTSTimeout(value);
                close();
            }
        }
    };

    public void setListener(ListenerTTSTimeout listener) {
        this.timeoutListener = listener;
    }
}
