/*
 * Shows a two-option panel for choosing between TTS reading and human reading, inflated from
 * dialog_read_tts_select. A tap on either option starts a short scale animation on that option's
 * background layer, marks the option's image and text as selected, and leaves only that option's
 * background visible. When the animation ends, the choice is passed to the OnTypeSelectedListener
 * 200 ms later on the app's current handler. The isAnimating flag ties onClick and
 * animateAndNotify together, so taps that arrive while an animation runs are dropped.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;

/**
 * 朗读方式选择界面（TTS朗读 / 真人朗读）
 */
public class ReadTypeDialogView extends LinearLayout implements View.OnClickListener {

    private ImageView ttsImage;
    private TextView ttsText;       // tts，人工两者文字
    private View ttsLayout;
    private ImageView personImage;
    private TextView personText;
    private View personLayout;
    private ImageView ttsBackground;    // tts，人工两者背景动画层
    private ImageView personBackground;

    /**
     * Set to true by animateAndNotify and cleared by the animation's end callback; while it is
     * true, onClick ignores every tap.
     */
    private boolean isAnimating = false;    // 是否正在显示动画
    private OnTypeSelectedListener listener;

    /**
     * 朗读方式选择监听
     */
    interface OnTypeSelectedListener {
        /**
         * These are the type codes passed to onTypeSelected: 1 when the TTS option was tapped and
         * 2 when the person option was tapped.
         */
        static final int TYPE_TTS = 1;
        static final int TYPE_PERSON = 2;

        void onTypeSelected(int type);
    }

    public ReadTypeDialogView(Context context, OnTypeSelectedListener listener) {
        super(context);
        // Views are inflated and wired before the listener is stored. This order causes no problem
        // because the listener is read only when an animation ends, and that cannot happen during
        // construction.
        initViews(context);
        this.listener = listener;
    }

    private void initViews(Context context) {
        inflate(context, R.layout.dialog_read_tts_select, this);
        ttsLayout = findViewById(R.id.read_by_tts_layout);
        personLayout = findViewById(R.id.read_by_person_layout);

        ttsImage = (ImageView) findViewById(R.id.read_by_tts_image);
        ttsText = (TextView) findViewById(R.id.read_by_tts_text);
        personImage = (ImageView) findViewById(R.id.read_by_person_image);
        personText = (TextView) findViewById(R.id.read_by_person_text);
        ttsBackground = (ImageView) findViewById(R.id.read_by_tts_bg);
        personBackground = (ImageView) findViewById(R.id.read_by_person_bg);
        // Both background layers start hidden, and each click in onClick makes exactly one of them
        // visible.
        ttsBackground.setVisibility(INVISIBLE);
        personBackground.setVisibility(INVISIBLE);

        ttsLayout.setOnClickListener(this);
        personLayout.setOnClickListener(this);
    }


    /**
     * 清除之前所有角标
     */
    public void clearSelection() {
        // Only the selected state of the images and texts is reset here; the background visibility
        // stays as the last click left it.
        ttsImage.setSelected(false);
        ttsText.setSelected(false);
        personImage.setSelected(false);
        personText.setSelected(false);
    }

    @Override
    public void onClick(View v) {
        // A tap here would start a second animation and queue a second listener callback, so it is
        // discarded.
        if (isAnimating) { // 防止重复点击
            return;
        }
        if (v == ttsLayout) {
            animateAndNotify(OnTypeSelectedListener.TYPE_TTS);
            selectTts();
            // 背景
            personBackground.setVisibility(INVISIBLE);
            ttsBackground.setVisibility(VISIBLE);

        } else if (v == personLayout) {
            animateAndNotify(OnTypeSelectedListener.TYPE_PERSON);
            selectPerson();
            // 背景
            personBackground.setVisibility(VISIBLE);
            ttsBackground.setVisibility(INVISIBLE);
        }
    }

    // tts选中
    private void selectTts() {
        ttsImage.setSelected(true);
        ttsText.setSelected(true);
        personImage.setSelected(false);
        personText.setSelected(false);
    }

    // 人工选中
    private void selectPerson() {
        ttsImage.setSelected(false);
        ttsText.setSelected(false);
        personImage.setSelected(true);
        personText.setSelected(true);
    }

    /**
     * Builds a pop effect for the chosen background layer: it grows from 0.7 to 1.1 around its
     * center, and a second scale starting 100 ms in brings it back from 1.1 to 1.0. Fill-after
     * keeps the final size on screen. The listener call waits for the whole set to end and then
     * another 200 ms.
     */
    private void animateAndNotify(final int type) {
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setFillAfter(true);
        animationSet.setDuration(150);

        ScaleAnimation showAnimation = new ScaleAnimation(0.7F, 1.1F, 0.7F,
                1.1F, ScaleAnimation.RELATIVE_TO_SELF, 0.5F,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5F);
        showAnimation.setDuration(100);
        showAnimation.setInterpolator(new OvershootInterpolator());
        animationSet.addAnimation(showAnimation);

        ScaleAnimation showAnimation2 = new ScaleAnimation(1.1F, 1.0F, 1.1F,
                1.0F, ScaleAnimation.RELATIVE_TO_SELF, 0.5F,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5F);
        showAnimation2.setDuration(50);
        showAnimation2.setStartOffset(100);
        showAnimation2.setInterpolator(new AccelerateInterpolator());
        showAnimation2.setFillAfter(true);
        animationSet.addAnimation(showAnimation2);

        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The flag is cleared before the delayed callback is posted, so taps are accepted
                // again during the 200 ms wait.
                isAnimating = false;
                if (listener != null) {
                    APP.getCurrHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTypeSelected(type);
                        }
                    }, 200);

                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        if (type == OnTypeSelectedListener.TYPE_TTS) {
            ttsBackground.startAnimation(animationSet);
        } else {
            personBackground.startAnimation(animationSet);
        }

        // This runs after startAnimation, which only schedules the animation. The end callback
        // that clears the flag therefore cannot run before this line sets it.
        isAnimating = true;
    }
}
