/*
 * Draws a TextView whose left or top compound drawable is centered together with the text, by
 * shifting the canvas before the normal draw.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

public class ViewCenterDrawableTV extends TextView {
    public ViewCenterDrawableTV(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ViewCenterDrawableTV(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewCenterDrawableTV(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable[] drawables = getCompoundDrawables();
        if (drawables != null) {
            Drawable drawableLeft = drawables[0];
            if (drawableLeft != null) {
                // The shift is half the leftover width: width 200, text 60, drawable 24 and
                // padding 8 give a body of 92 and a shift of 54.
                float textWidth = getPaint().measureText(getText().toString());
                int drawablePadding = getCompoundDrawablePadding();
                float bodyWidth = textWidth + drawableLeft.getIntrinsicWidth() + drawablePadding;
                canvas.translate((getWidth() - bodyWidth) / 2, 0);
            }
        }

        // Both shifts apply when a left and a top drawable are both set.
        if (drawables != null) {
            Drawable drawableTop = drawables[1];
            if (drawableTop != null) {
                // Text height is taken as the text size; the shift is half of the view height
                // minus text, drawable and padding.
                float textHeight = getTextSize();
                int drawablePadding = getCompoundDrawablePadding();
                float bodyHeight = textHeight + drawableTop.getIntrinsicHeight() + drawablePadding;
                canvas.translate(0, (getHeight() - bodyHeight) / 2);
            }
        }
        super.onDraw(canvas);
    }
}
