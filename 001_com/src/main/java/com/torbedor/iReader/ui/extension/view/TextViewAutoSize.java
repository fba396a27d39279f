/*
 * Shrinks single-line text during measuring, one pixel at a time, until its first line is no
 * longer cut off by an ellipsis or the minimum size is reached. The mode stays off until
 * setAutoSizeText turns it on, forces a single line with an end ellipsis and sets the text; until
 * then, measuring works as in a plain TextView.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;

public class TextViewAutoSize extends TextView {

    /** 文字大小是否自动调整 */
    private boolean mAutoSize;
    /** 文本默认尺寸 */
    private float mDefaultSize;
    /** 文本最小尺寸 */
    private float mMinimumSize;

    public TextViewAutoSize(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TextViewAutoSize(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextViewAutoSize(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Text size in pixels at construction; each auto-sizing pass starts again from this value.
        mDefaultSize = this.getTextSize();
        mMinimumSize = getResources().getDimension(R.dimen.autosize_textview_min_size);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mAutoSize) {
            float tempSize = mDefaultSize;
            int ellipseCount = 1;
            // 测量宽度前，先将字体调到最大
            setTextSize(TypedValue.COMPLEX_UNIT_PX, tempSize);
            // The layout exists after measuring, and getEllipsisCount(0) gives how many characters
            // of the first line were replaced by the ellipsis.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            ellipseCount = getLayout().getEllipsisCount(0);
            // Example: a default of 40 px and a minimum of 24 px allow at most 16 shrink steps,
            // each with a full measure pass.
            while (ellipseCount > 0 && tempSize > mMinimumSize) {
                tempSize--;
                setTextSize(TypedValue.COMPLEX_UNIT_PX, tempSize);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                ellipseCount = getLayout().getEllipsisCount(0);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * 文字大小自动调整
     */
    public void setAutoSizeText(CharSequence text) {
        mAutoSize = true;
        this.setSingleLine();
        this.setEllipsize(TextUtils.TruncateAt.END);
        this.setTextSize(mDefaultSize);
        super.setText(text);
    }
}
