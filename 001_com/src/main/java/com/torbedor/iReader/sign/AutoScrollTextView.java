/*
 * A single-line ticker view that shows one string at a time. When it holds two or more, it slides
 * the current line up and out while the next fades in from below. setStrList stores the strings,
 * truncates each to the measured width with an ellipsis, and starts a delayed loop: ScrollHandler
 * starts ScrollAnimation every delayTime ms, applyTransformation moves both baselines and alphas,
 * and the end listener advances index and resets positions. Scrolling stops when the view is
 * hidden or loses window focus, and resumes when it returns. After each advance, the tip at the
 * new index may be reported as an exposure.
 */
package com.torbedor.iReader.sign;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.torbedor.iReader.Platform.Collection.behavior.PageEventReporter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AutoScrollTextView extends View {

    private static final int SCROLL_MSG = 1;
    private List<SignData.SignTip> eventTips;
    private Paint curPaint;
    private int viewWidth;
    /**
     * Position in lines of the text on screen; it wraps to 0 after the last entry.
     */
    private int index = 0;
    private int textX;
    private int baseline;
    private int textSize = Util.spToPixel(APP.getAppContext(), 13);
    private int textColor = Color.parseColor("#A6222222");
    /**
     * Full alpha captured from the paint at init, used as the 100% value during fades.
     */
    private int alpha;
    private int delayTime = 3000;
    private int duration = 600;
    private int currentY;
    private Paint nextPaint;
    /**
     * Set in onMeasure to baseline plus one view height, so the next line starts just below the
     * visible area.
     */
    private int nextBaseline;
    private int nextY;
    private ScrollAnimation scrollAnim;
    private ScrollHandler handler;
    /**
     * While true, layoutLines rebuilds wrappedLines from its input; otherwise it reuses the cached
     * wrappedLines.
     */
    private boolean needsRewrap = true;
    private int viewHeight;
    private List<String> wrappedLines;
    private boolean animating;
    /**
     * Strings actually drawn. Once the view has a width, they are replaced by their truncated
     * copies from wrappedLines.
     */
    private List<String> lines;
    private Rect textBounds;
    private int ellipsisWidth;
    private String ellipsis = "...";
    /**
     * Extra height added on top of the text bounds when the height is not exact.
     */
    private int verticalPadding = Util.dipToPixelRounded(APP.getAppContext(), 20);
    private Paint.FontMetricsInt fontMetrics;
    // logger
    private boolean debugEnabled = false;

    public AutoScrollTextView(Context context) {
        super(context);
        initView(context);
    }

    public AutoScrollTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AutoScrollTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        curPaint = new TextPaint();
        curPaint.setTextSize(textSize);
        curPaint.setColor(textColor);
        curPaint.setAntiAlias(true);
        // Both paints share one text size, so these metrics from curPaint serve the baselines of
        // both lines.
        fontMetrics = curPaint.getFontMetricsInt();

        nextPaint = new TextPaint();
        nextPaint.setTextSize(textSize);
        nextPaint.setColor(textColor);
        nextPaint.setAntiAlias(true);

        alpha = curPaint.getAlpha();

        textBounds = new Rect();
        lines = new ArrayList<>();
        wrappedLines = new ArrayList<>();

        scrollAnim = new ScrollAnimation();

        scrollAnim.setDuration(duration);
        scrollAnim.setInterpolator(new LinearInterpolator());
        scrollAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The order matters here. Positions and alpha are reset and index advanced before
                // invalidate, so the next frame draws the former next line at the resting
                // baseline. Clearing animating stops onDraw from drawing the next line.
                resetPositions();
                advanceIndex();
                resetAlpha();

                animating = false;
                invalidate();

                logDebug("onAnimationEnd");

                reportEvent();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

        });

        handler = new ScrollHandler(this);
    }

    private void resetAlpha() {
        curPaint.setAlpha(alpha);
        nextPaint.setAlpha(alpha);

    }

    private void resetPositions() {
        currentY = baseline;
        nextY = nextBaseline;
    }

    /**
     * With three lines the index runs 0, 1, 2, 0.
     */
    private void advanceIndex() {
        if (lines != null) {
            if (index >= lines.size() - 1) {
                index = 0;
            } else {
                index++;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int tempWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewWidth = tempWidth;
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        int heightMeasureSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        // For wrap_content or unspecified height, the height becomes the first line's text bounds
        // plus padding plus verticalPadding; an exact height is kept.
        switch (heightMeasureSpecMode) {
            case MeasureSpec.UNSPECIFIED:
            case MeasureSpec.AT_MOST:
                if (lines != null && lines.size() != 0) {
                    curPaint.getTextBounds(lines.get(0), 0, lines.get(0).length(), textBounds);
                    viewHeight = textBounds.height()    // 内容高度
                        + getPaddingTop() + getPaddingBottom() // padding
                        + verticalPadding; // 补偿了多少
                }
                break;
            case MeasureSpec.EXACTLY:
                break;
        }

        textX = getPaddingLeft();

        // Centers the text vertically. For example, viewHeight 60, ascent -20 and descent 5 give
        // 30 + 25/2 - 5 = 30 + 12 - 5 = 37.
        baseline = viewHeight / 2 + (fontMetrics.descent - fontMetrics.ascent) / 2 - fontMetrics.descent;

        nextBaseline = viewHeight / 2 + (fontMetrics.descent - fontMetrics.ascent) / 2 - fontMetrics.descent + viewHeight;

        currentY = baseline;
        nextY = nextBaseline;

        setMeasuredDimension(viewWidth, viewHeight);

        if (viewWidth != 0) {
            // wrap text
            if (viewWidth != tempWidth) {
                needsRewrap = true;
            }
        }

        // measureEllipsis also runs layoutLines, so text set before the first measure, when
        // viewWidth was 0, gets truncated here.
        measureEllipsis();
    }

    public String getCurrentText() {
        // Returns "" when there are no lines or index is out of range, for example after lines
        // shrank.
        return lines == null || lines.size() == 0 || index >= lines.size() ? "" : lines.get(index);
    }

    public String getNextText() {
        // Wraps to the first line after the last, so with a single line it returns that same line.
        return lines == null || lines.size() == 0 ? "" : index + 1 >= lines.size() ? lines.get(0) : lines.get(index + 1);
    }

    private void logDebug(String string) {
        if (!TextUtils.isEmpty(string) && debugEnabled) {
            Log.e("AutoScrollTextView", string);
        }
    }

    private void reportEvent() {
        // Only tips whose tipId is "-1" are reported. eventTips is read with the same index as
        // lines, so the two lists are paired by position.
        if (eventTips != null && index < eventTips.size() && eventTips.get(index) != null && "-1".equals(eventTips.get(index).tipId)) {
            PageEventReporter.showDigestTipExpose("", "", eventTips.get(index));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final String curStr = getCurrentText();
        if (!TextUtils.isEmpty(curStr)) {
            canvas.drawText(curStr,
                0,
                curStr.length(),
                textX,
                currentY,
                curPaint);

            logDebug("onDraw : " + currentY);
        }

        final String nexStr = getNextText();
		// The next line is drawn only while animating; between steps only the current line
		// appears.
		if (!TextUtils.isEmpty(nexStr) && animating) {
			canvas.drawText(nexStr,
				0,
				nexStr.length(),
				textX,
				nextY,
				nextPaint);
		}
	}

	/**
	 * Null or empty input is ignored and the old lines stay. With one resulting line, scrolling
	 * stops and index resets to 0; with more, startScroll queues the first step.
	 */
	public void setStrList(List<String> strList) {
        if (strList == null || strList.size() == 0) {
            return;
        }
        if (lines == null) {
            lines = new ArrayList<>();
        }
        lines.clear();
        lines.addAll(strList);
        needsRewrap = true;
        layoutLines(strList);
        // layoutLines drops empty strings once the view has a width, so lines can be empty here
        // even though strList was not.
        if (lines == null || lines.size() == 0) {
            return;
        }
        requestLayout();
        if (lines.size() == 1) {
            index = 0;
            stopScroll();
            invalidate();
        } else {
            startScroll();
        }
    }

    public void setEventData(List<SignData.SignTip> tips) {
        this.eventTips = tips;
    }

    /**
     * Before the first measure, viewWidth is 0 and lines stay untruncated until measureEllipsis
     * calls this again.
     */
    private void layoutLines(List<String> list) {
        if (viewWidth == 0) {
            return;

        } else {

            // 文本换行处理
            if (list != null && list.size() > 0 && needsRewrap) {
                wrappedLines.clear();

                for (String str : list) {
                    if (!TextUtils.isEmpty(str)) {
                        wrappedLines.add(wrapText(str));
                    }
                }

            }

            // This runs even when nothing was rewrapped, replacing lines with the cached
            // wrappedLines.
            lines.clear();
            lines.addAll(wrappedLines);

            needsRewrap = false;

        }
    }

    private String wrapText(String string) {
        if (!TextUtils.isEmpty(string)) {
            int end;

            boolean needsEllipsis = false;
            // breakText returns how many characters fit in viewWidth. If not all fit, the string
            // is cut repeatedly to what fits in viewWidth minus the ellipsis width, then "..." is
            // appended. For example, with 40 characters where 30 fit, the string is cut to 30,
            // then to 28 that fit beside the ellipsis, and the loop ends with 28 characters plus
            // "...".
            if ((end = curPaint.breakText(string, true, viewWidth, null)) < string.length()) {
                needsEllipsis = true;
                while (end < string.length()) {
                    string = string.substring(0, end);
                    end = curPaint.breakText(string, true, viewWidth - ellipsisWidth, null);
                }
            }
            if (needsEllipsis) {
                string = string + ellipsis;
            }
        }
        return string;
    }

    private boolean canAnimate() {
        return lines != null && lines.size() > 1;
    }

    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

    public void setTextSize(int textSize) {
        if (this.textSize != textSize) {
            this.textSize = textSize;
            curPaint.setTextSize(this.textSize);
            nextPaint.setTextSize(this.textSize);
            // Metrics are refreshed because baselines come from them; requestLayout then
            // recomputes baselines and runs layoutLines again.
            fontMetrics = curPaint.getFontMetricsInt();
            needsRewrap = true;
            requestLayout();
        }
    }

    private void measureEllipsis() {

        if (viewWidth == 0) {
            return;
        } else {
            curPaint.getTextBounds(ellipsis, 0, ellipsis.length(), textBounds);
            // ellipsisWidth must be set before layoutLines so that wrapText reserves room for
            // "...".
            ellipsisWidth = textBounds.width();
            layoutLines(lines);
        }
    }

    public void setTextColor(int textColor) {
        if (this.textColor != textColor) {
            this.textColor = textColor;
            curPaint.setColor(this.textColor);
            nextPaint.setColor(this.textColor);
            invalidate();
        }
    }

    public String getVisibleText() {
        return getCurrentText();
    }

    public int getCurrentIndex() {
        return this.index;
    }

    /**
     * Holds the view weakly so that queued messages do not keep a detached view alive. Each
     * SCROLL_MSG starts one animation and queues the next after delayTime, so the loop runs until
     * stopScroll removes the pending message.
     */
    private static class ScrollHandler extends Handler {
        private WeakReference<AutoScrollTextView> viewRef;

        public ScrollHandler(AutoScrollTextView autoScrollTextView) {
            viewRef = new WeakReference<>(autoScrollTextView);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SCROLL_MSG:
                    AutoScrollTextView v = viewRef.get();
                    if (v != null) {
                        v.startAnimation(v.scrollAnim);
                        sendEmptyMessageDelayed(SCROLL_MSG, (long) v.delayTime);
                    }
                    break;
            }
        }
    }

    public void stopScroll() {
        if (handler != null) {
            handler.removeMessages(SCROLL_MSG);
        }
    }

    public void startScroll() {
        if (handler != null && canAnimate() &&
                !animating && !handler.hasMessages(SCROLL_MSG)) {
            handler.sendEmptyMessageDelayed(SCROLL_MSG, (long) delayTime);
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            // Full alpha is restored in case a fade was left partway when the view was hidden.
            resetAlpha();
            startScroll();
        } else {
            stopScroll();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            resetAlpha();
            startScroll();
        } else {
            stopScroll();
        }
    }

    class ScrollAnimation extends Animation {

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);

            // animating is set by onAnimationStart and cleared by onAnimationEnd, so frames
            // outside that window leave positions alone.
            if (animating) {
                logDebug(interpolatedTime + "");

                currentY = baseline;
                nextY = nextBaseline;

                // Both lines move up by viewHeight times progress from their resting baselines. At
                // 0.5 with height 60, the current line rises 30 px and the next sits 30 px below
                // the resting baseline.
                currentY = (int) (currentY - viewHeight * interpolatedTime);
                nextY = (int) (nextY - viewHeight * interpolatedTime);

                // The current line fades out as the next fades in. With alpha 255 at progress 0.4,
                // they get 153 and 102.
                curPaint.setAlpha((int) (alpha * (1 - interpolatedTime)));
                nextPaint.setAlpha((int) (alpha * interpolatedTime));

                invalidate();
            }
        }
    }
}
