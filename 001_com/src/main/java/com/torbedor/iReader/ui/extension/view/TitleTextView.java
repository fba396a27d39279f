/*
 * A TextView that takes its text color from APP.mITheme's loadColor whenever that object is
 * non-null, and otherwise leaves the color as TextView set it.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;

public class TitleTextView extends TextView {

    public TitleTextView(Context context) {
        super(context);
    }

    public TitleTextView(Context context, AttributeSet attrs) {
        // Passes defStyle -1 on to the themed constructor, so views inflated from XML get the
        // theme color; the single-argument constructor never calls setTheme.
        this(context, attrs, -1);
    }

    public TitleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTheme();
    }

    /**
     * Has the same effect as setTheme.
     */
    public void setTextColor() {
        if (APP.mITheme != null)
            super.setTextColor(APP.mITheme.loadColor(R.color.color_common_text_tertiary));
    }

    public void setTheme() {
        if (APP.mITheme != null)
            super.setTextColor(APP.mITheme.loadColor(R.color.color_common_text_tertiary));
    }

    public void setColor(int colorID) {
        if (APP.mITheme != null)
            super.setTextColor(APP.mITheme.loadColor(colorID));
    }
}
