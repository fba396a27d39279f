/*
 * A centred text view that shows one upload state as a label, looked up by index in a fixed table.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 传书条目的上传状态：1 上传中，3 等待上传，4 上传失败，5 上传完成
 */
public class UploadStatusView extends TextView {
    /**
     * Indexed directly by state. Codes 0 and 2 map to empty text, and setState also gives empty
     * text for any index outside 0–5.
     */
    private static final String[] STATES = {"", "上传中", "", "等待上传", "上传失败", "上传完成"};

    public UploadStatusView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public UploadStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setState(int state) {
        setText(state >= 0 && state < STATES.length ? STATES[state] : "");
    }
}
