/*
 * A 40dp round day/night badge centered at the top, with a moon and star layered over a sun and
 * two clouds. initViews shows one set depending on the night-mode flag in ConfigMgr. animateTheme
 * cross-fades the two sets and shifts the circle color between dayColor and nightColor over 300
 * ms, driven by a single progress value. playEnterAnimation and playExitAnimation slide and fade
 * the whole layout and return the Animation so the caller can listen for its end.
 */
package com.torbedor.iReader.View.box;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

public class NightAnimateLayout extends RelativeLayout {

    private ImageView moonView, starView, sunView, leftCloudView,
                      rightCloudView;
    private CircleView circleView;
    /**
     * 0 is the day look (moon and star shown) and 1 is the night look (sun and clouds shown); it
     * is written only by the animator in animateTheme.
     */
    private float progress;
    private int dayColor = 0xFF3C4B65;
    private int nightColor = 0xFF404373;

    /**
     * Fills a circle whose center and radius both come from the width, so it relies on a square
     * size; here it fills the 40dp by 40dp container.
     */
    public class CircleView extends View{
        private Paint paint;
        public CircleView(Context context){
            super(context);
            initPaint();
        }
        public CircleView(Context context, AttributeSet attrs){
            super(context,attrs);
            initPaint();
        }
        public CircleView(Context context, AttributeSet attrs, int defStyle){
            super(context,attrs,defStyle);
            initPaint();
        }
        private void initPaint(){
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
        }

        /**
         * postInvalidate schedules a redraw with the new color and is allowed from any thread.
         */
        public void setColor(int color){
            paint.setColor(color);
            postInvalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawCircle(getWidth() >> 1, getHeight() >> 1, getWidth() >> 1, paint);
        }
    }

    public NightAnimateLayout(Context context) {
        super(context);
        initViews();
    }

    public NightAnimateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public NightAnimateLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * The literal ids 1 and 2 given to the moon and sun are why ResourceType is suppressed. The
     * star and clouds are placed against those ids with RelativeLayout rules, and the ids only
     * need to be unique inside the inner container.
     */
    @SuppressLint("ResourceType")
    private void initViews(){
        setClipToPadding(false);
        setBackgroundResource(R.drawable.night_anim_shadow);
        RelativeLayout r = new RelativeLayout(getContext());
        r.setClipToPadding(false);
        LayoutParams params = new LayoutParams(Util.dipToPixelRounded(getContext(), 40), Util.dipToPixelRounded(getContext(), 40));
        params.addRule(CENTER_HORIZONTAL);
        addView(r, params);

        circleView = new CircleView(getContext());
        LayoutParams circleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        r.addView(circleView,circleParams);

        moonView = new ImageView(getContext());
        moonView.setId(1);
        moonView.setImageResource(R.drawable.night_anim_moon);
        LayoutParams moonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        moonParams.addRule(CENTER_IN_PARENT);
        r.addView(moonView, moonParams);

        starView = new ImageView(getContext());
        starView.setImageResource(R.drawable.night_anim_star);
        LayoutParams starParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        starParams.addRule(ALIGN_RIGHT, moonView.getId());
        starParams.addRule(ALIGN_TOP, moonView.getId());
        // Negative margins pull the star 3dp above and 5dp right of the moon's edges;
        // setClipToPadding(false) on both layouts lets it extend past the padded area.
        starParams.topMargin = -Util.dipToPixelRounded(getContext(), 3);
        starParams.rightMargin = -Util.dipToPixelRounded(getContext(), 5);
        r.addView(starView, starParams);

        sunView = new ImageView(getContext());
        sunView.setId(2);
        sunView.setImageResource(R.drawable.night_anim_sun);
        LayoutParams sunParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        sunParams.addRule(CENTER_IN_PARENT);
        r.addView(sunView, sunParams);

        leftCloudView = new ImageView(getContext());
        leftCloudView.setImageResource(R.drawable.night_anim_left_cloud);
        LayoutParams leftCloudParams = new LayoutParams(Util.dipToPixelRounded(getContext(), 8), Util.dipToPixelRounded(getContext(), 5));
        leftCloudParams.addRule(ALIGN_LEFT, sunView.getId());
        leftCloudParams.addRule(ALIGN_TOP, sunView.getId());
        leftCloudParams.leftMargin = -Util.dipToPixelRounded(getContext(), 2);
        r.addView(leftCloudView, leftCloudParams);

        rightCloudView = new ImageView(getContext());
        rightCloudView.setImageResource(R.drawable.night_anim_right_cloud);
        LayoutParams rightCloudParams = new LayoutParams(Util.dipToPixelRounded(getContext(), 14), Util.dipToPixelRounded(getContext(), 9));
        rightCloudParams.addRule(ALIGN_RIGHT, sunView.getId());
        rightCloudParams.addRule(ALIGN_BOTTOM, sunView.getId());
        rightCloudParams.rightMargin = -Util.dipToPixelRounded(getContext(), 6);
        r.addView(rightCloudView, rightCloudParams);

        // With night mode on, the moon and star are hidden and the sun and clouds are shown, which
        // matches progress 1 in animateTheme. With it off, the sun set is hidden, which matches
        // progress 0.
        if(ConfigMgr.getInstance().getGeneralConfig().mEnableNight){
            circleView.setColor(nightColor);
            moonView.setVisibility(INVISIBLE);
            starView.setVisibility(INVISIBLE);
        }else{
            circleView.setColor(dayColor);
            sunView.setVisibility(INVISIBLE);
            leftCloudView.setVisibility(INVISIBLE);
            rightCloudView.setVisibility(INVISIBLE);
        }
    }

    /**
     * All five icons are made visible first because initViews hid one set; from then on, alpha and
     * translation decide what shows. clearAnimation stops any running enter or exit animation on
     * this layout, not an earlier theme animator.
     */
    public void animateTheme(final boolean isNight){
        clearAnimation();
        moonView.setVisibility(VISIBLE);
        starView.setVisibility(VISIBLE);
        sunView.setVisibility(VISIBLE);
        leftCloudView.setVisibility(VISIBLE);
        rightCloudView.setVisibility(VISIBLE);
        ValueAnimator animator = ValueAnimator.ofFloat(0F,1F);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Going to night runs progress 0 to 1, and going to day runs it 1 to 0, so the
                // same formulas play in either direction.
                if(isNight){
                    progress = (float)animation.getAnimatedValue();
                }else{
                    progress = 1 - (float)animation.getAnimatedValue();
                }
                starView.setTranslationY(-(starView.getHeight() * 2) * progress);
                starView.setAlpha(1 - progress);
                moonView.setTranslationX(-(moonView.getWidth() * 2) * progress);
                // The moon and sun fade at double speed. At progress 0.25 the moon's alpha is 0.5
                // and the sun's is 0.5, and by progress 0.5 the moon is gone and the sun is at
                // full alpha.
                moonView.setAlpha(1 - progress * 2);

                sunView.setTranslationX((sunView.getWidth() * 2) * (1 - progress));
                sunView.setAlpha(progress * 2);
                leftCloudView.setTranslationX(-(leftCloudView.getWidth() * 2) * (1 - progress));
                leftCloudView.setAlpha(progress);
                // The right cloud starts 1.5 widths to the right at progress 0 and slides in to 0
                // at progress 1. The left cloud starts 2 widths to the left.
                rightCloudView.setTranslationX(rightCloudView.getWidth() * (1 - progress) * 3 / 2);
                rightCloudView.setAlpha(progress);

                // Util.getColor picks the circle color from progress, between dayColor and
                // nightColor.
                circleView.setColor(Util.getColor(progress,dayColor,nightColor));
            }
        });
        animator.start();
    }


    /**
     * Fades out while sliding down by one full parent height. fillAfter is not set, so when the
     * animation ends the layout returns to place unless the caller hides or removes it.
     */
    public Animation playExitAnimation(){
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setDuration(300);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1,0);
        animationSet.addAnimation(alphaAnimation);
        TranslateAnimation translateAnimation =
                new TranslateAnimation(Animation.RELATIVE_TO_PARENT,0,Animation.RELATIVE_TO_PARENT,0
                        ,Animation.RELATIVE_TO_PARENT,0,Animation.RELATIVE_TO_PARENT,1);
        animationSet.addAnimation(translateAnimation);
        this.startAnimation(animationSet);
        return animationSet;
    }

    /**
     * Starts 3 times its own height below its position, so a 60px tall layout begins 180px lower.
     * It rises with an overshoot of 1.3 while fading in.
     */
    public Animation playEnterAnimation(){
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setInterpolator(new OvershootInterpolator(1.3f));
        animationSet.setDuration(300);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0,1);
        animationSet.addAnimation(alphaAnimation);
        TranslateAnimation translateAnimation =
                new TranslateAnimation(Animation.RELATIVE_TO_PARENT,0,Animation.RELATIVE_TO_PARENT,0
                        ,Animation.RELATIVE_TO_SELF,3.0f,Animation.RELATIVE_TO_SELF,0);
        animationSet.addAnimation(translateAnimation);
        this.startAnimation(animationSet);
        return animationSet;
    }

}
