/*
 * Builds a small tooltip that shows an arrow image above a padded bubble of white guide text, then
 * fades itself in once it is first laid out. onMeasure and onLayout stack the two children by
 * hand: the arrow goes at index 0 and the bubble at index 1, and the arrow's x position depends on
 * the bubble's measured width. A two-step AnimatorSet is built in initView and started from
 * onLayout. cancelAnimation stops it, and onDetachedFromWindow calls cancelAnimation. The inner
 * SpeakerAnimView draws a speaker bitmap scaled about its centre and a voice bitmap clipped to a
 * growing circle, both driven by fractions set from outside.
 */
package com.torbedor.iReader.ui.view.booklibrary;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

public class VoiceChannelGuideView extends LinearLayout {

    private ImageView arrowView;
    private RelativeLayout bubbleLayout;
    private TextView guideText;

    private AnimatorSet animatorSet;

    private boolean animStarted;

    private int xOffset;


    /**
     * Base duration in milliseconds: the fade runs 1000 ms and the follow-up step runs 1000 / 3 =
     * 333 ms (integer division), about 1333 ms in total.
     */
    private static int animDuration = 1000;


    public VoiceChannelGuideView(Context context) {
        this(context, null);
    }

    public VoiceChannelGuideView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoiceChannelGuideView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // Children may draw outside this view's bounds and padding, so the arrow or the
        // overshooting fade is not cut off at the edges.
        setClipChildren(false);
        setClipToPadding(false);

        setOrientation(VERTICAL);

        // Both -2 values are WRAP_CONTENT, so the parent sizes the tooltip from what onMeasure
        // reports.
        setLayoutParams(new ViewGroup.LayoutParams(-2, -2));

        // 箭头
        arrowView = new ImageView(context);
        arrowView.setImageBitmap(VolleyLoader.getInstance().get(context, R.drawable.guide_voice_channel_arrow));
        LayoutParams llpArrow = new LayoutParams(Util.dipToPixel(context, 9), Util.dipToPixel(context, 5));

        xOffset = Util.dipToPixel(context, 6);
        // The arrow must be added first, because onLayout treats child 0 as the arrow and child 1
        // as the bubble.
        addView(arrowView, llpArrow);


        // The bubble pads its text by 8dp on every side.
        int padding = Util.dipToPixel(context, 8);
        int w = Util.dipToPixel(context, 9);
        int h = Util.dipToPixel(context, 5);


        bubbleLayout = new RelativeLayout(context);

        bubbleLayout.setBackgroundResource(R.drawable.guide_voice_channel_bg);
        bubbleLayout.setPadding(padding, padding, padding, padding);
        addView(bubbleLayout, new LinearLayout.LayoutParams(-2, -2));

        // 说明文字

        guideText = new TextView(context);
        guideText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        // Adds no extra spacing and uses a 1.3 multiplier between lines of the guide text.
        guideText.setLineSpacing(0.0f, 1.3f);
        guideText.setIncludeFontPadding(true);
        guideText.setText(Html.fromHtml(getGuideText()));

        RelativeLayout.LayoutParams rlpTvGuide = new RelativeLayout.LayoutParams(-2, -2);

        bubbleLayout.addView(guideText, rlpTvGuide);


        // 动画
        animatorSet = new AnimatorSet();


        ValueAnimator animator1 = ValueAnimator.ofFloat(0, 1);
        animator1.setDuration(animDuration);
        animator1.setInterpolator(new AnticipateOvershootInterpolator());
        animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // AnticipateOvershootInterpolator pulls the fraction below 0 at the start and
                // above 1 near the end; max clamps the dip so alpha never goes negative, but the
                // overshoot is passed through.
                setAlpha(Math.max(valueAnimator.getAnimatedFraction(), 0));
            }
        });


        ValueAnimator animator2 = ValueAnimator.ofFloat(0.7f, 1f);
        // Runs for a third of the fade, and the set below starts it only after animator1 ends.
        animator2.setDuration(animDuration / 3);
        animator2.setInterpolator(new LinearInterpolator());
        animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
            }
        });


        animatorSet.play(animator2).after(animator1);
    }

    public void setXOffset(int offset) {
        this.xOffset = offset;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Each child may be as wide as the offered width, and the tooltip takes the widest one.
        // For example, a 9dp arrow beside a 120px bubble gives a width of 120px.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST), heightMeasureSpec);
            width = Math.max(width, getChildAt(i).getMeasuredWidth());
        }

        // The children are measured again with the same specs and their heights added, because
        // they stack vertically. The height spec's size and mode are passed on unchanged rather
        // than used to cap the total.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST), heightMeasureSpec);
            height += getChildAt(i).getMeasuredHeight();
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Depends on the child order set in initView; getChildAt(1) assumes the bubble is present.
        for (int i = 0; i < getChildCount(); i++) {

            View child = getChildAt(i);
            if (i == 0) {
                // Arrow sits 17dp in from the bubble's right edge, e.g. a 120px bubble at density
                // 2 puts it at 86.
                int left = getChildAt(1).getMeasuredWidth() - Util.dipToPixel(getContext(), 17);
                child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
            } else {
                // The bubble starts at x 0, directly below the arrow's measured height.
                child.layout(0, getChildAt(0).getMeasuredHeight(), child.getMeasuredWidth(),
                        getChildAt(0).getMeasuredHeight() + child.getMeasuredHeight());
            }
        }

        // Layout can run many times; the fade-in is started only on the first layout.
        if (animatorSet != null && !animStarted) {
            animStarted = true;
            animatorSet.start();
        }
    }

    private String getGuideText() {
        // Html.fromHtml turns the font tag into a white colour span over the whole message.
        return "<font color=\"#ffffff\">书城里有「免费」频道哦～</font>";
    }

    public void cancelAnimation() {
        // clearAnimation only stops a view Animation. The AnimatorSet is cancelled and dropped
        // only while it is running. Because animStarted stays true, a later layout does not
        // restart it either way.
        clearAnimation();
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.cancel();
            animatorSet = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the set so it does not keep changing this view's alpha after detachment.
        cancelAnimation();
    }

    /**
     * Draws a voice bitmap at the top right behind a speaker bitmap at the bottom left. Both
     * fractions default to 0, so the speaker is drawn at zero scale until setScaleFraction is
     * called.
     */
    private class SpeakerAnimView extends View {

        private Bitmap speakerBitmap, voiceBitmap;

        private Rect viewRect, speakerRect, voiceRect;

        private Path clipPath;

        private float scaleFraction, circleFraction;

        /**
         * Pixel sizes come from the application context, not the constructor's context, and are
         * computed once per instance.
         */
        private final int speakerWidthPx = Util.dipToPixel(PluginRely.getAppContext(), 20);
        private final int speakerHeightPx = Util.dipToPixel(PluginRely.getAppContext(), 19);
        private final int voiceInsetPx = Util.dipToPixel(PluginRely.getAppContext(), 10);
        private final int voiceSizePx = Util.dipToPixel(PluginRely.getAppContext(), 20);


        public SpeakerAnimView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);

            init(context);
        }

        public SpeakerAnimView(Context context) {
            this(context, null);
        }

        public SpeakerAnimView(Context context, @Nullable AttributeSet attrs) {
            this(context, attrs, 0);
        }


        private void init(Context context) {
            speakerBitmap = VolleyLoader.getInstance().get(context, R.drawable.guide_voice_channel_speaker);
            voiceBitmap = VolleyLoader.getInstance().get(context, R.drawable.guide_voice_channel_voice);
            clipPath = new Path();
            viewRect = new Rect();
            speakerRect = new Rect();
            voiceRect = new Rect();
            // Software layer so that canvas.clipPath in drawVoice is handled by the software
            // renderer.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }


        @Override
        protected void onDraw(Canvas canvas) {
            // The voice is drawn before the speaker, so the speaker overlaps it.
            updateRects(canvas);
            drawVoice(canvas);
            drawSpeaker(canvas);
        }

        private void updateRects(Canvas canvas) {
            viewRect.set(0, 0, getWidth(), getHeight());
            // For example, at density 2 on an 80x80 view, the speaker rect is (0,42,40,80) and the
            // voice rect is (60,0,80,40).
            speakerRect.set(viewRect.left, viewRect.bottom - speakerHeightPx, viewRect.left + speakerWidthPx, viewRect.bottom);
            voiceRect.set(viewRect.right - voiceInsetPx, viewRect.top, viewRect.right, viewRect.top + voiceSizePx);
        }


        private void drawSpeaker(Canvas canvas) {
            canvas.save();
            // The scale is taken about the speaker's centre, so it grows in place from 0 up to
            // full size at a fraction of 1.
            canvas.scale(scaleFraction, scaleFraction, speakerRect.centerX(), speakerRect.centerY());
            canvas.drawBitmap(speakerBitmap, null, speakerRect, null);
            canvas.restore();
        }

        private void drawVoice(Canvas canvas) {
            canvas.save();
            clipPath.reset();
            canvas.clipPath(clipPath);
            // Radius is circleFraction times width plus width / 3 (integer division). For an 80px
            // view at fraction 0.5, that is 40 + 26 = 66px around the speaker centre.
            clipPath.addCircle(speakerRect.centerX(), speakerRect.centerY(), circleFraction * viewRect.width() + viewRect.width() / 3, Path.Direction.CCW);
            // REPLACE discards the earlier empty-path clip, so only the circle limits how much of
            // the voice bitmap shows.
            canvas.clipPath(clipPath, Region.Op.REPLACE);
            canvas.drawBitmap(voiceBitmap, null, voiceRect, null);
            canvas.restore();
        }


        public void setScaleFraction(float scaleFraction) {
            this.scaleFraction = scaleFraction;
            invalidate();
        }

        public void setCircleFraction(float circleFraction) {
            this.circleFraction = circleFraction;
            invalidate();
        }
    }
}
