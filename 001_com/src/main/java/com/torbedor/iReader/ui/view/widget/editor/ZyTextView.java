package com.torbedor.iReader.ui.view.widget.editor;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * After each measure, when the last line is cut off, replaces the system ellipsis with its own
 * text: the visible prefix plus a "..." suffix. It keeps the caller's text so that the full text
 * can be restored after the orientation changes. onMeasure performs the truncation and restore.
 * setText uses originalText, ellipsizedText and restoringText to tell caller text from its own
 * internal rewrites.
 */
public class ZyTextView extends TextView {

    /**
     * Last text set by a caller, never the truncated copy.
     */
    private CharSequence originalText;
    /**
     * Reused buffer for the truncated text. It is empty when no truncation is in effect.
     */
    private SpannableStringBuilder ellipsizedText;
    /**
     * False until the first setText completes, so that first call is never skipped as a duplicate.
     */
    private boolean textSet;
    /**
     * One-shot flag that lets the restore call pass the same-text check in setText.
     */
    private boolean restoringText;
    private boolean landscape;
    /**
     * Posted so that requestLayout runs after the current measure pass instead of inside it.
     */
    private Runnable requestLayoutTask = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    public ZyTextView(Context context) {
        super(context);
        initState();
    }

    public ZyTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initState();
    }

    public ZyTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initState();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ZyTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr,
                      int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initState();
    }

    private void initState() {
        ellipsizedText = new SpannableStringBuilder();
        textSet = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int lineCount = getLineCount();
        if (lineCount > 0 && getLayout() != null) {
            //最后一行省略号开始的位置
            int ellipsisStart = getLayout().getEllipsisStart(lineCount - 1);
            if (ellipsisStart > 0) {
                //省略号在全文中的位置
                int indexEnd = getLayout().getLineStart(lineCount - 1) + ellipsisStart;
                ellipsizedText.clear();
                ellipsizedText.append(getText().subSequence(0, indexEnd));
                ellipsizedText.append("...\uFEFF\uFEFF\uFEFF\uFEFF\uFEFF\uFEFF\uFEFF\uFEFF\uFEFF\uFEFF\uFEFF\uFEFF\uFEFF\uFEFF\uFEFF");
                // This text equals ellipsizedText, so setText leaves originalText untouched.
                setText(ellipsizedText);
                //记录当前横竖屏状态
                landscape = ZyEditorHelper.isLandscape();
            } else {
                //重置文本信息
                if (ellipsizedText != null && ellipsizedText.length() > 0) {
                    //横竖屏状态改变时恢复原始文本
                    if (ZyEditorHelper.isLandscape() != landscape) {
                        //重置ellipsizeText
                        ellipsizedText.clear();
                        // The restore passes the same text as originalText, so without this flag
                        // setText would return early.
                        restoringText = true;
                        setText(originalText);
                        //恢复文本后重新布局
                        post(requestLayoutTask);
                    }
                }
            }
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null text is compared as an empty string.
        final String textString = text == null ? "" : text.toString();
        if (restoringText) {
            //文本恢复时直接放行，不做其他处理
            restoringText = false;
        } else {
            //如果原始文本相同并且textSet被设置为true，则不进行任何处理
            //textSet作用是用于在进行setText时将第一次进行setText的默认“”文字及设置过滤掉
            final String originalString = originalText == null ? "" : originalText.toString();
            // Skips a repeated caller text once something has been set, which avoids a relayout
            // loop.
            if (originalString.equals(textString) && textSet) {
                return;
            }
        }
        //自己setText时，ellipsizeText会记录当前的text信息，并且在进行省略号显示时也会有相应文字信息，需要进行区分
        if (ellipsizedText == null || !ellipsizedText.toString().equals(textString)) {
            //保存用户设置内容
            originalText = text;
        }
        super.setText(text, type);
        textSet = true;
        // Runs after every applied set, including truncated and restored text.
        ZyEditorHelper.initEmotDrawableCallback(text, this);
    }
}
