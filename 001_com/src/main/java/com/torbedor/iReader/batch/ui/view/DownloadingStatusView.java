/*
 * A text view that shows a download state as one of four labels, centred by both constructors.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 下载中条目的状态：1 下载中，2 暂停，3 等待，4 失败
 */
public class DownloadingStatusView extends TextView {
    private static final String[] STATES = {"", "下载中", "已暂停", "等待中", "下载失败"};

    public DownloadingStatusView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public DownloadingStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setState(int state) {
        // Index 0 and any value outside the table show an empty label, so an unknown state never
        // throws.
        setText(state >= 0 && state < STATES.length ? STATES[state] : "");
    }
}
