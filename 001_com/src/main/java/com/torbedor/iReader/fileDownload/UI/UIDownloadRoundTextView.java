/*
 * Provides a pill-shaped download button that paints its own fill, progress, border, label and
 * icon on top of the TextView. setDownload picks the label from statusTexts and the color from
 * status, progress and whether the theme is in use. draw then runs fixed steps sharing clipBounds,
 * bounds, textX and the two paints: applyTextPaint, drawProgress, drawBorder, drawText, drawIcon.
 * drawIcon reads textX set by drawText, so that order must hold. setDownload must have set text
 * before the first draw, since draw calls text.equals.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

public class UIDownloadRoundTextView extends TextView {
    /**
     * Key of the label used for any status the switch in setDownload does not list.
     */
    public static final int DEFAULT_STATUS = 10000;
    /**
     * Filled fraction of the width, expected from 0 to 1. For example, 0.4 on a clip 200 px wide
     * fills the left 80 px.
     */
    private double progress;
    private String text;
    private int status;
    private int strokeColor;
    private Paint strokePaint;
    private TextPaint textPaint;
    private boolean selected;
    private RectF bounds = new RectF();
    private Rect textBounds = new Rect();
    private SparseArray<String> statusTexts;
    private Bitmap icon;
    /**
     * Clip rectangle captured in applyTextPaint and reused by the later steps of the same draw
     * pass.
     */
    private Rect clipBounds;
    /**
     * Label center x, set by drawText and read by drawIcon.
     */
    private float textX;
    private boolean pressed;
    /**
     * Both sizes are computed once from the application context and shared by all instances.
     */
    private static int strokeWidth = Util.dipToPixel(APP.getAppContext(), 1);
    private static int iconPadding = Util.dipToPixel(APP.getAppContext(), 8);

    public UIDownloadRoundTextView(Context context) {
        super(context);
        initPaints();
    }

    public UIDownloadRoundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public UIDownloadRoundTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private void initPaints() {
        //使用软件绘制层
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);

        bounds = new RectF();
        textBounds = new Rect();
        icon = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.using);
        Context ctx = getContext();
        // Labels keyed by status. setStatusText and setDownload overwrite entries, so every
        // instance keeps its own map.
        statusTexts = new SparseArray<>();
        statusTexts.put(4, ctx.getString(R.string.skin_list_use));
        statusTexts.put(2, ctx.getString(R.string.theme_list_resume));
        statusTexts.put(1, ctx.getString(R.string.skin_list_pause));
        statusTexts.put(6, ctx.getString(R.string.plugin_installed));
        statusTexts.put(7, ctx.getString(R.string.plugin_Update));
        statusTexts.put(5, ctx.getString(R.string.plugin_install));
        statusTexts.put(DEFAULT_STATUS, ctx.getString(R.string.skin_download_now));
    }

    /**
     * 设置不同状态对应的文本
     */
    public void setStatusText(int status, String value) {
        statusTexts.put(status, value);
    }

    /**
     * Cases fall through. Statuses 6, 1, 2 and 4 first store progressText as the label under key
     * 1. Those statuses, plus 7 and 5, then read the label for their own key, so status 1 shows
     * progressText. Any other status shows the download label. When isUseing is true and progress
     * is exactly 0 or 1, the "in use" label replaces it whatever the status.
     */
    public void setDownload(int status, double progress, String progressText, boolean isUseing) {
        selected = isUseing;
        Context ctx = getContext();
        Resources resources = ctx.getResources();
        strokeColor = resources.getColor(R.color.color_theme_download_state);
        switch (status) {
            case 6: // 已安装
                strokeColor = resources.getColor(R.color.color_theme_download_state);
            case 1:
            case 2:
            case 4:
                statusTexts.put(1, progressText);
            case 7:
            case 5:
                text = statusTexts.get(status);
                break;
            default:
                text = statusTexts.get(DEFAULT_STATUS);
                strokeColor = resources.getColor(R.color.color_theme_download_state);
                break;
        }

        if (selected && (progress == 0 || progress == 1)) {
            text = ctx.getString(R.string.skin_list_useing);
            strokeColor = resources.getColor(R.color.color_theme_download_state);
        }

        this.status = status;
        this.progress = progress;
        setGravity(Gravity.CENTER);
        setPadding(1,1,1,1);
        // The redraw is skipped when the looked-up label is null or empty.
        if (!TextUtils.isEmpty(text)) {
            invalidate();
        }
    }

    /**
     * 设置边框、描边和文字的颜色
     *
     * @param color 边框的颜色
     */
    public void setStokeColor(int color) {
        this.strokeColor = color;
    }

    /**
     * drawProgress relies on bounds set by applyTextPaint, and drawIcon relies on textX from
     * drawText. The pressed shade is laid over everything except the "in use" label.
     */
    @Override public void draw(Canvas canvas) {
        super.draw(canvas);
        applyTextPaint(canvas);
        drawProgress(canvas);
        drawBorder(canvas);
        drawText(canvas);
        drawIcon(canvas);

        if (pressed && !text.equals(APP.getString(R.string.skin_list_useing))) {
            strokePaint.setARGB(30, 0, 0, 0);
            strokePaint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(bounds, bounds.height() / 2, bounds.height() / 2, strokePaint);
        }
    }

    private void applyTextPaint(Canvas canvas) {
        TextPaint tPaint = getPaint();
        clipBounds = canvas.getClipBounds();
        // Inset by half a stroke on the left and top and a full stroke on the right and bottom so
        // the outline stays inside the clip.
        bounds.set(clipBounds.left + strokeWidth / 2,
                clipBounds.top + strokeWidth / 2,
                clipBounds.right - strokeWidth,
                clipBounds.bottom - strokeWidth);
        textPaint.setTextSize(tPaint.getTextSize());
        strokePaint.setColor(strokeColor);
        // Only the "in use" label with status 4 gets a solid pill with white text. Every other
        // case is an outline with text in strokeColor.
        if (text.equals(APP.getString(R.string.skin_list_useing)) && status == 4) {
            strokePaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(Color.WHITE);
            setTextColor(Color.WHITE);
        } else {
            strokePaint.setStyle(Paint.Style.STROKE);
            textPaint.setColor(strokeColor);
            setTextColor(strokeColor);
        }
    }

    private void drawBorder(Canvas canvas) {
        canvas.save();
        bounds.set(clipBounds.left + strokeWidth / 2,
                clipBounds.top + strokeWidth / 2,
                clipBounds.right - strokeWidth,
                clipBounds.bottom - strokeWidth);
        canvas.drawRoundRect(bounds, bounds.height() / 2, bounds.height() / 2, strokePaint);
        canvas.restore();
    }

    private void drawIcon(Canvas canvas) {
        if (text.equals(APP.getString(R.string.skin_list_useing))) {
            // The icon's right edge sits iconPadding left of the label: textX minus half the label
            // width, minus the padding, minus the icon width. It is centered vertically on the
            // clip.
            canvas.drawBitmap(icon, textX - (textPaint.measureText(text) / 2 + iconPadding) - icon.getWidth(), clipBounds.centerY() - icon.getHeight() / 2, strokePaint);
        }
    }

    /**
     * Runs only for in-progress states: nonzero progress, a label present, and status not default,
     * 0, 4, 6 or 7. On an offscreen layer it draws the pill in a dark color. SRC_IN then paints
     * strokeColor only where the pill already is, from the left edge to progress times the width,
     * so the fill keeps the rounded ends. For example, progress 0.25 on a clip 0..200 fills 0..50.
     */
    private void drawProgress(Canvas canvas) {
        Paint.Style preStyle = strokePaint.getStyle();
        if (status != DEFAULT_STATUS
                && status != 4
                && progress != 0
                && !TextUtils.isEmpty(text)
                && status != 6
                && status != 7
                && status != 0
                ) {
            int left = (int) (clipBounds.left + clipBounds.width() * progress);
            int layerId = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
            strokePaint.setStyle(Paint.Style.FILL);
            strokePaint.setColor(APP.getResources().getColor(R.color.color_dark_text_primary));
            canvas.drawRoundRect(bounds, bounds.height() / 2, bounds.height() / 2, strokePaint);
            strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            strokePaint.setColor(strokeColor);
            canvas.drawRect(clipBounds.left, clipBounds.top, left, clipBounds.bottom, strokePaint);
            // The xfermode and style are reset because strokePaint is reused by drawBorder and the
            // pressed shade in the same pass.
            strokePaint.setXfermode(null);
            strokePaint.setStyle(preStyle);
            canvas.restoreToCount(layerId);
        }
    }

    private void drawText(Canvas canvas) {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Baseline that centers the font box: the clip's middle, minus half of (bottom - top),
        // minus top, where fm.top is negative.
        float textY = clipBounds.top + (clipBounds.bottom - clipBounds.top) / 2 - ((fm.bottom - fm.top) / 2) - fm.top;
        // With the icon, the label shifts right by half of (icon width + padding) so icon and
        // label are centered together.
        textX = text.equals(APP.getString(R.string.skin_list_useing)) ? clipBounds.centerX() + (icon.getWidth() + iconPadding) / 2 : clipBounds.centerX();
        canvas.drawText(text, textX, textY, textPaint);
        int preTextColor = textPaint.getColor();
        // Same condition as drawProgress. The label is drawn again in white, clipped to the filled
        // part, so it stays readable on the fill.
        if (status != DEFAULT_STATUS
                && status != 4
                && progress != 0
                && !TextUtils.isEmpty(text)
                && status != 6
                && status != 7
                && status != 0
                ) {
            int left = (int) (clipBounds.left + clipBounds.width() * progress);
            canvas.save();
            canvas.clipRect(clipBounds.left, clipBounds.top, left, clipBounds.bottom);
            textPaint.setColor(Color.WHITE);
            canvas.drawText(text, textX, textY, textPaint);
            textPaint.setColor(preTextColor);
            canvas.restore();
        }
    }

    @Override public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        this.pressed = pressed;
        postInvalidate();
    }
}
