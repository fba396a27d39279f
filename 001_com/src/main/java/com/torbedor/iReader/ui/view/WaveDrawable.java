/*
 * An animated drawable that fills from the top of its bounds down to two overlapping wave curves
 * near the bottom: an opaque front wave and a translucent back wave. onBoundsChange places control
 * points a quarter wavelength apart, and each WaveAnimation step moves them right by speed, snaps
 * them back after a full wavelength and rebuilds both paths, which draw then paints. Until start
 * runs and the first step executes, the paths are empty and nothing is drawn.
 */
package com.torbedor.iReader.ui.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.animation.TimedAnimation;

import java.util.ArrayList;
import java.util.List;

public class WaveDrawable extends Drawable {
    private static final int SPEED_SLOW = 1;
    private static final int SPEED_MEDIUM = 3;
    private static final int SPEED_FAST = 5;

    private static final int ANIMATION_DURATION = 2000;

    /**
     * 默认波浪高度 dp
     */
    private static final int DEFAULT_WAVE_HEIGHT = 14;

    private static final int DEFAULT_WAVE_COLOR = Color.parseColor("#ffddebe5");

    /**
     * 正前方的水波
     */
    private List<WavePoint> frontPoints;

    /**
     * 侧面的水波
     */
    private List<WavePoint> backPoints;

    private Path frontPath, backPath;

    private Paint frontPaint, backPaint;

    /**
     * 波浪颜色
     */
    private int waveColor;

    /**
     * 波浪高度px
     */
    private int waveHeight;

    private WaveAnimation animator;

    private int width, height;

    /**
     * 波浪路径最左侧的x坐标
     * 为负值即波浪有部分画在控件左边
     */
    private float leftEdge;

    /**
     * 开关动画
     */
    private boolean animate;

    /**
     * 每次刷新时移动的像素
     */
    private float speed;

    private float waveLength;

    /**
     * Y of the wave's midline, waveHeight above the bottom of the bounds.
     */
    private float baseY;

    /**
     * 累计相移量
     */
    private float phaseOffset;

    public WaveDrawable() {
        this(DEFAULT_WAVE_COLOR);
    }

    public WaveDrawable(int color) {
        this(true,
                color,
                Util.dipToPixelRounded(APP.getAppContext(), DEFAULT_WAVE_HEIGHT),
                SPEED_FAST);
    }

    public WaveDrawable(boolean animate, int waveColor, int waveHeight, int speed) {
        this.animate = animate;
        this.waveColor = waveColor;
        this.waveHeight = waveHeight;
        // SPEED_SLOW maps to 5 dp per step, SPEED_MEDIUM to 1 dp, SPEED_FAST to 2 px, and any
        // other value to 1 px.
        switch (speed) {
            case SPEED_SLOW:
                this.speed = Util.dipToPixel(APP.getAppContext(), 5);
                break;

            case SPEED_MEDIUM:
                this.speed = Util.dipToPixel(APP.getAppContext(), 1);
                break;

            case SPEED_FAST:
                this.speed = 2.0f;
                break;

            default:
                this.speed = 1;
                break;
        }
        initPaints();
    }

    private void initPaints() {
        frontPoints = new ArrayList<>();
        backPoints = new ArrayList<>();

        frontPaint = new Paint();
        frontPaint.setAntiAlias(true);
        frontPaint.setStyle(Paint.Style.FILL);
        frontPaint.setColor(waveColor);

        backPaint = new Paint();
        backPaint.setAntiAlias(true);
        backPaint.setColor(waveColor);
        // The back wave is drawn at alpha 76 of 255, about 30%, so the front shows through it.
        backPaint.setAlpha(76);

        frontPath = new Path();
        backPath = new Path();

        animator = new WaveAnimation();
        animator.setDuration(ANIMATION_DURATION);
    }

    /**
     * 调整水波位置(其实是扯回来)
     */
    private void rewindWaves() {
        // Front x positions return to their onBoundsChange layout; since the y pattern repeats
        // every four points, moving a full wavelength and snapping back leaves the curve
        // unchanged. The back x values set here are overwritten from the front points on every
        // step.
        leftEdge = -waveLength;
        for (int i = 0; i < frontPoints.size(); i++) {
            frontPoints.get(i).setPointX(i * waveLength / 4 - waveLength);
        }
        for (int i = 0; i < backPoints.size(); i++) {
            backPoints.get(i).setPointX(i * waveLength / 4 - waveLength);
        }
    }

    private Path buildPath(Path path, List<WavePoint> points) {
        // With no points this returns null; the caller stores that null in the path field, draw
        // then skips painting, and the next animation step recreates the paths.
        if (points == null || points.size() == 0 || frontPath == null || backPath == null) {
            path = null;
            return path;
        }

        path.reset();
        int i;
        path.moveTo(points.get(0).getPointX(), points.get(0).getPointY());
        // Odd-indexed points are control points and even-indexed points are curve ends; with an
        // odd point count such as 9, the loop ends with i at the last index, 8.
        for (i = 0; i < points.size() - 2; i += 2) {
            path.quadTo(points.get(i + 1).getPointX(), points.get(i + 1).getPointY(),
                    points.get(i + 2).getPointX(), points.get(i + 2).getPointY());
        }
        // Closes the shape along the top edge, from the last point's x back to leftEdge, so the
        // fill covers the area above the wave.
        path.lineTo(points.get(i).getPointX(), 0);
        path.lineTo(leftEdge, 0);
        path.close();
        return path;
    }

    @Override
    public void draw(Canvas canvas) {
        if (frontPath != null && backPath != null) {
            canvas.drawPath(frontPath, frontPaint);
            canvas.drawPath(backPath, backPaint);
        }
        animator.invalidateDrawable(this);
    }

    public void start() {
        // Cancels an animation still running, so start always restarts from the beginning.
        if (!animator.isDone()) {
            animator.cancel();
        }
        // With animate false nothing is scheduled, and applyTransformation would return early
        // anyway.
        if (animate) {
            animator.startOnNextFrame();
            invalidateSelf();
        }
    }

    @Override
    public void setAlpha(int i) {
        frontPaint.setAlpha(i);
        backPaint.setAlpha(i);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        width = Math.abs(bounds.width());
        height = Math.abs(bounds.height());
        // For bounds 300 px high and a 42 px wave height, baseY is 258.
        baseY = height - waveHeight;
        // 波长为控件宽度的1.5倍
        waveLength = width * 3 / 2;
        //最左侧一个波浪画在控件左侧
        leftEdge = -waveLength;
        //每四分之一波长一个控制点
        int waveCount = (int) Math.round(width / waveLength + 0.5);
        // waveCount * 4 + 1 points cover waveCount wavelengths; the four extra points add one more
        // wavelength on the left, from -waveLength. Old points are cleared first, so each bounds
        // change builds a fresh set.
        frontPoints.clear();
        backPoints.clear();
        // width / waveLength is about 2/3 for any width of 2 px or more, so waveCount is 1 and
        // each list holds 9 points; for a width of 1080, x runs from -1620 to 1620 in steps of
        // 405.
        for (int i = 0; i < waveCount * 4 + 5; i++) {
            float x = i * waveLength / 4 - waveLength;
            float y = 0.0f;
            // Points 0 and 2 sit on the midline, point 1 dips below it and point 3 rises above it;
            // the back wave at 852 inverts this pattern.
            switch (i % 4) {
                case 0:
                case 2:
                    y = baseY;
                    break;
                case 1:
                    y = baseY + waveHeight;
                    break;
                case 3:
                    y = baseY - waveHeight;
                    break;
                default:
                    break;
            }
            frontPoints.add(new WavePoint(x, y));
        }
        //同上
        for (int i = 0; i < waveCount * 4 + 5; i++) {
            // The back wave starts a third of a wavelength further left, but the first animation
            // step replaces these x values.
            float x = i * waveLength / 4 - waveLength - waveLength / 3;
            float y = 0.0f;
            switch (i % 4) {
                case 0:
                case 2:
                    y = baseY;
                    break;
                case 1:
                    y = baseY - waveHeight;
                    break;
                case 3:
                    y = baseY + waveHeight;
                    break;
                default:
                    break;
            }
            backPoints.add(new WavePoint(x, y));
        }
    }

    private class WaveAnimation extends TimedAnimation {
        @Override
        protected void applyTransformation(float interpolatedTime) {
            if (!animate) {
                return;
            }
            //控制点整体右移
            phaseOffset += speed;
            if(baseY < 0){
                baseY = 0;
            }
            leftEdge += speed;
            for (int i = 0; i < frontPoints.size(); i++) {
                frontPoints.get(i).setPointX(frontPoints.get(i).getPointX() + speed);
            }
            for (int i = 0; i < backPoints.size(); i++) {
                // Back x is derived from the front point that has already moved this step, plus
                // speed and a quarter wavelength, so after one step the back wave keeps a fixed
                // offset from the front wave whatever its starting layout.
                backPoints.get(i).setPointX(frontPoints.get(i).getPointX() + speed + waveLength / 4);
            }
            //一个波浪周期重置偏移量
            if (phaseOffset >= waveLength) {
                phaseOffset = 0;
                rewindWaves();
            }
            // Recreates the paths if buildPath had nulled them.
            if(frontPath == null){
                frontPath = new Path();
                backPath = new Path();
            }
            //重绘波形路径
            frontPath = buildPath(frontPath, frontPoints);
            backPath = buildPath(backPath, backPoints);
        }
    }

    /**
     * A mutable point whose y is fixed when the points are laid out and whose x moves on each
     * animation step.
     */
    class WavePoint {
        public float getPointX() {
            return pointX;
        }

        public void setPointX(float pointX) {
            this.pointX = pointX;
        }

        public float getPointY() {
            return pointY;
        }

        public void setPointY(float pointY) {
            this.pointY = pointY;
        }

        private float pointX;
        private float pointY;

        public WavePoint(float x, float y) {
            pointX = x;
            pointY = y;
        }
    }

    public void setWaveColor(int color) {
        // The paints take the new color; the back wave keeps its lighter alpha.
        waveColor = color;
        frontPaint.setColor(color);
        backPaint.setColor(color);
        backPaint.setAlpha(76);
        invalidateSelf();
    }

    public int getWaveColor() {
        return waveColor;
    }

    public void setWaveHeight(int height) {
        // Point y values are computed only in onBoundsChange, so the new height takes effect on
        // the next bounds change; the invalidate only redraws the current paths.
        waveHeight = height;
        invalidateSelf();
    }

    public int getWaveHeight() {
        return waveHeight;
    }
}
