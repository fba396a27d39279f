/*
 * A centred red text button labelled for delete, with no behaviour of its own; clicks are handled
 * by whatever adds it.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 管理下载时底部的删除按钮
 */
public class DeleteView extends TextView {
    public DeleteView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.parseColor("#e8554d"));
        setText("删除");
    }
}
