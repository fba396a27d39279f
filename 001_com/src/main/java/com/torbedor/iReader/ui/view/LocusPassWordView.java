/*
 * Turns touches into an ordered list of point indexes on a 3 x 3 grid centred in the view, draws
 * that list live, and reports it as a digit string when the finger lifts. ACTION_DOWN starts a new
 * pattern, moves add each newly touched point once, and lifting or cancelling hands the pattern to
 * the listener. The stored lock value lives in the general config; verifyPassword and savePassword
 * compare and store MD5 hashes of pattern strings, and markError and clearPassword only change how
 * the current pattern is drawn.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.MD5;

import java.util.ArrayList;

/**
 * Gesture lock pad: nine points in a 3 x 3 grid joined by one stroke. The pattern is the string of
 * the points' indexes (0-8) in the order touched; a pattern of fewer than four points is reported
 * as "-1". The app lock keeps only the pattern's MD5 (general config AppLockPassword).
 */
public class LocusPassWordView extends View {

    public interface OnCompleteListener {
        void onComplete(String password);
    }

    /**
     * Patterns shorter than this are reported as "-1" instead of their digits.
     */
    private static final int MIN_POINTS = 4;

    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Indexes in the order touched, each at most once, so the list never holds more than nine
     * entries.
     */
    private final ArrayList<Integer> selected = new ArrayList<Integer>();
    private float touchX;
    private float touchY;
    /**
     * True from ACTION_DOWN until the finger lifts; moves outside a stroke are ignored, and the
     * line to the finger is drawn only while this is set.
     */
    private boolean drawing;
    /**
     * Reset by every new stroke and by clearPassword.
     */
    private boolean error;
    private OnCompleteListener onCompleteListener;

    public LocusPassWordView(Context context) {
        this(context, null);
    }

    public LocusPassWordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        // 4 dp wide, converted to pixels for the screen density.
        linePaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        onCompleteListener = listener;
    }

    public boolean isPasswordEmpty() {
        // Read from the config on every call, so a change saved elsewhere shows up at once.
        return TextUtils.isEmpty(ConfigMgr.getInstance().getGeneralConfig().mAppLockPassword);
    }

    public boolean verifyPassword(String password) {
        // Nothing ever matches while no password is stored.
        return !isPasswordEmpty() && MD5.getMD5(password).equals(ConfigMgr.getInstance().getGeneralConfig().mAppLockPassword);
    }

    public void savePassword(String password) {
        ConfigMgr.getInstance().getGeneralConfig().changeAppLockPassword(MD5.getMD5(password));
    }

    public void clearPassword() {
        selected.clear();
        drawing = false;
        error = false;
        invalidate();
    }

    /**
     * Shows the pattern just drawn in the error colour until it is cleared or redrawn.
     */
    public void markError() {
        error = true;
        invalidate();
    }

    private float cellSize() {
        // The grid is a square sized by the shorter side: a 600 x 900 view gets 200 px cells.
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float centerX(int index) {
        // The grid is centred: in a 600 x 900 view, index 5 (column 2, row 1) sits at x = 0 + 200
        // * 2.5 = 500 and y = 150 + 200 * 1.5 = 450.
        return (getWidth() - cellSize() * 3) / 2 + cellSize() * (index % 3 + 0.5f);
    }

    private float centerY(int index) {
        return (getHeight() - cellSize() * 3) / 2 + cellSize() * (index / 3 + 0.5f);
    }

    /**
     * The point whose circle (a third of the cell wide) holds (x, y), or -1.
     */
    private int pointAt(float x, float y) {
        // With 200 px cells the hit radius is about 66.7 px, twice the 33.3 px radius of the drawn
        // dot.
        float radius = cellSize() / 3;
        for (int i = 0; i < 9; i++) {
            float dx = x - centerX(i);
            float dy = y - centerY(i);
            if (dx * dx + dy * dy <= radius * radius) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each touch-down starts a new pattern and clears any error colour.
                selected.clear();
                error = false;
                drawing = true;
                addPoint(pointAt(touchX, touchY));
                break;
            case MotionEvent.ACTION_MOVE:
                if (drawing) {
                    // Only points the finger actually enters are added; a point crossed between
                    // two touched ones is not filled in.
                    addPoint(pointAt(touchX, touchY));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (drawing) {
                    drawing = false;
                    finishPattern();
                }
                break;
            default:
                break;
        }
        invalidate();
        // Always consuming the event keeps the move and up events of the stroke coming to this
        // view.
        return true;
    }

    private void addPoint(int index) {
        // -1 (no point hit) and repeats are dropped, so revisiting a point does not change the
        // pattern.
        if (index >= 0 && !selected.contains(index)) {
            selected.add(index);
        }
    }

    private void finishPattern() {
        // A stroke that touched no point reports nothing at all.
        if (selected.isEmpty() || onCompleteListener == null) {
            return;
        }
        StringBuilder pattern = new StringBuilder();
        for (Integer index : selected) {
            pattern.append(index);
        }
        // Points 0, 4, 8 and 5 give "0485"; three points or fewer give "-1".
        onCompleteListener.onComplete(selected.size() < MIN_POINTS ? "-1" : pattern.toString());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The colours are read on every draw, so a theme change shows on the next invalidate.
        int normal = getResources().getColor(R.color.color_common_text_tertiary);
        int active = getResources().getColor(error ? R.color.theme_red_font_color : R.color.color_common_text_accent);
        float radius = cellSize() / 6;
        for (int i = 0; i < 9; i++) {
            pointPaint.setColor(selected.contains(i) ? active : normal);
            canvas.drawCircle(centerX(i), centerY(i), radius, pointPaint);
        }
        linePaint.setColor(active);
        // Consecutive selected points are joined in touch order.
        for (int i = 1; i < selected.size(); i++) {
            canvas.drawLine(centerX(selected.get(i - 1)), centerY(selected.get(i - 1)),
                    centerX(selected.get(i)), centerY(selected.get(i)), linePaint);
        }
        if (drawing && !selected.isEmpty()) {
            int last = selected.get(selected.size() - 1);
            // A loose line follows the finger from the last point while the stroke is in progress.
            canvas.drawLine(centerX(last), centerY(last), touchX, touchY, linePaint);
        }
    }
}
