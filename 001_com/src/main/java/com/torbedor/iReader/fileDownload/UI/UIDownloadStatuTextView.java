/*
 * Provides a rectangular download button. setDownload picks a label and color from the status and
 * applies them to the TextView, which draws the normal label. draw then adds a rectangular border,
 * a progress fill with a white copy of the label over the filled part, and a pressed shade. Here
 * "in use" replaces the label whenever isUseing is true, regardless of progress.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;

public class UIDownloadStatuTextView extends TextView {
    public static final int DEFAULT_STATUS = 10000;
    private double progress;
    private String text;
    private int status;
    private int strokeColor;
    private Paint strokePaint;
    private TextPaint textPaint;
    private boolean selected;
    /**
     * Labels keyed by status; setStatusText can replace any entry, including the default one.
     */
    private SparseArray<String> statusTexts;
    private boolean pressed;

    public UIDownloadStatuTextView(Context context) {
        super(context);
        initPaints();
    }

    public UIDownloadStatuTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public UIDownloadStatuTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private void initPaints() {
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        // Stroke width is 3 raw pixels, not scaled by screen density.
        strokePaint.setStrokeWidth(3);

        Context ctx = getContext();
        statusTexts = new SparseArray<>();
        statusTexts.put(4, ctx.getString(R.string.skin_list_use));
        statusTexts.put(2, ctx.getString(R.string.skin_list_resume));
        statusTexts.put(1, ctx.getString(R.string.skin_list_pause));
        statusTexts.put(6, ctx.getString(R.string.plugin_installed));
        statusTexts.put(7, ctx.getString(R.string.plugin_Update));
        statusTexts.put(5, ctx.getString(R.string.plugin_install));
        statusTexts.put(DEFAULT_STATUS, ctx.getString(R.string.skin_list_free_download));
    }

    /**
     * 设置不同状态对应的文本
     */
    public void setStatusText(int status, String value) {
        statusTexts.put(status, value);
    }

    /**
     * Status 6 takes the secondary color and then falls through to share the label lookup with 5,
     * 1, 2, 4 and 7, which keep colorOther4. Any other status gets the default label and accent
     * color. isUseing overrides both. setText runs only for a non-empty label, so a missing label
     * keeps the previous text.
     */
    public void setDownload(int status, double progress, boolean isUseing) {
        selected = isUseing;
        Context ctx = getContext();
        Resources resources = ctx.getResources();
        strokeColor = resources.getColor(R.color.colorOther4);
        switch (status) {
            case 6: // 已安装
                strokeColor = resources.getColor(R.color.color_common_text_secondary);
            case 5:
            case 1:
            case 2:
            case 4:
            case 7:
                text = statusTexts.get(status);
                break;
            default:
                text = statusTexts.get(DEFAULT_STATUS);
                strokeColor = resources.getColor(R.color.color_common_accent);
                break;
        }

        if (selected) {
            text = ctx.getString(R.string.skin_list_useing);
            strokeColor = resources.getColor(R.color.color_common_text_secondary);
        }

        this.status = status;
        this.progress = progress;
        setGravity(Gravity.CENTER);
        setTextColor(strokeColor);
        if (!TextUtils.isEmpty(text)) {
            setText(text);
        }
        invalidate();
    }

    /**
     * 设置边框的颜色
     *
     * @param color 边框的颜色
     */
    public void setStokeColor(int color) {
        this.strokeColor = color;
    }

    @Override public void draw(Canvas canvas) {
        super.draw(canvas);
        TextPaint tPaint = getPaint();
        Rect rect = canvas.getClipBounds();
        textPaint.setTextSize(tPaint.getTextSize());
        // Color and style are reset at the start of each pass because the fill and pressed shade
        // below change them on the shared paint.
        strokePaint.setColor(strokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        canvas.save();
        canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom, strokePaint);
        canvas.restore();

        //下载进度：按进度填充背景，并用白色绘制已填充部分的文字
        if (progress != 0
                && !TextUtils.isEmpty(text)
                && status != 4
                && status != 6
                && status != 7
                && status != 0
                ) {
            // The fill uses strokeColor, the border's color. For example, progress 0.5 on a clip
            // 0..120 fills 0..60, and only that half of the white label shows.
            strokePaint.setStyle(Paint.Style.FILL);
            canvas.save();
            int left = (int) (rect.left + rect.width() * progress);
            canvas.clipRect(rect.left, rect.top, left, rect.bottom);
            canvas.drawRect(rect.left, rect.top, left, rect.bottom, strokePaint);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            float textY = rect.top + (rect.bottom - rect.top) / 2 - ((fm.bottom - fm.top) / 2) - fm.top;
            textPaint.setColor(Color.WHITE);
            canvas.drawText(text, rect.centerX(), textY, textPaint);
            canvas.restore();
        }

        // The shade is drawn last, over the border, fill and label, in black at alpha 30 of 255.
        if (pressed) {
            strokePaint.setARGB(30, 0, 0, 0);
            strokePaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom, strokePaint);
        }
    }

    @Override public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        this.pressed = pressed;
        postInvalidate();
    }

}
