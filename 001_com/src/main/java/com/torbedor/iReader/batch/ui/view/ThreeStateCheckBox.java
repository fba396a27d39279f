/*
 * Draws a rounded square whose look follows a three-way status, and flips that status between 0
 * and 1 on each click while reporting the new checked state to one listener. Status 2 ignores
 * clicks; it is entered only through setCheckStatus, which also redraws the box.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * 批量下载列表的勾选框：0 未选，1 已选，2 已下载（不可选）
 */
public class ThreeStateCheckBox extends View {

    public interface CheckedChangeListener {
        void onCheckedChanged(boolean isChecked);
    }

    /**
     * Holds 0, 1 or 2. Any other value set from outside draws a filled gray box and counts as
     * neither checked nor disabled, and a click then sets it to 1.
     */
    private int checkStatus;
    private CheckedChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();

    public ThreeStateCheckBox(Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isDisabled()) {
                    toggleCheck();
                    if (listener != null) {
                        // Called after the toggle, so true means the box has just become checked.
                        listener.onCheckedChanged(checkStatus == 1);
                    }
                }
            }
        });
    }

    public void setOnActionClickedListener(CheckedChangeListener listener) {
        this.listener = listener;
    }

    public int getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(int status) {
        checkStatus = status;
        invalidate();
    }

    public boolean isDisabled() {
        return checkStatus == 2;
    }

    public void toggleCheck() {
        if (!isDisabled()) {
            setCheckStatus(checkStatus == 1 ? 0 : 1);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The box takes 60% of the shorter side and is centred. For example, a 100x50 view gives a
        // 30-pixel square from (35,10) to (65,40), with stroke width 3 and corner radius 5.
        float size = Math.min(getWidth(), getHeight()) * 0.6f;
        box.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
        paint.setStyle(checkStatus == 0 ? Paint.Style.STROKE : Paint.Style.FILL);
        paint.setStrokeWidth(size / 10);
        paint.setColor(checkStatus == 2 ? Color.LTGRAY : (checkStatus == 1 ? Color.parseColor("#e8554d") : Color.GRAY));
        canvas.drawRoundRect(box, size / 6, size / 6, paint);
    }
}
