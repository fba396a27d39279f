/*
 * Acts as a ListView whose child drawing is wrapped so an IndexOutOfBoundsException is logged
 * instead of being thrown out of the draw pass.
 */
package com.torbedor.iReader.ui.view.message;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ListView;

/** 绘制时忽略 IndexOutOfBoundsException */
public class MsgListView extends ListView {

    public MsgListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MsgListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MsgListView(Context context) {
        super(context);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // If the exception is thrown, children not yet drawn in this pass are skipped, and the
        // next redraw tries again.
        try {
            super.dispatchDraw(canvas);
        } catch (IndexOutOfBoundsException e) {
            Log.d("TAG", "dispathDraw error " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

}
