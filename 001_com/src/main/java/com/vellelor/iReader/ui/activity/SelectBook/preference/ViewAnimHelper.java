/*
 * Builds and starts the property animations used on the preference page. Each method creates
 * ObjectAnimators for x/y, translation, scale or alpha, puts them in an AnimatorSet that plays
 * them together after an optional start delay, and starts it at once. Nothing is returned or
 * stored, so callers cannot cancel a set once it has started. The expand methods move an
 * ExpandViewContainer's item views by PrefConfig.expandOffsetsX/Y, so PrefConfig.initLayoutMetrics
 * must already have run, and the container must hold no more items than those arrays' 8 entries.
 */
package com.vellelor.iReader.ui.activity.SelectBook.preference;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * 视图动画辅助类
 * 封装偏好选择页的动画执行逻辑
 */
public class ViewAnimHelper {

    /**
     * 播放平移+缩放动画
     *
     * @param target      目标视图
     * @param delay     延迟时间(ms)
     * @param fromX      起始X坐标
     * @param toX        结束X坐标
     * @param fromY      起始Y坐标
     * @param toY        结束Y坐标
     * @param repeatMode 重复模式
     * @param repeatCount 重复次数
     * @param listener   动画监听器
     * @param scaleFromX X方向起始缩放
     * @param scaleToX   X方向结束缩放
     * @param scaleFromY Y方向起始缩放
     * @param scaleToY   Y方向结束缩放
     */
    public static void playTranslateScaleAnimations(View target, int delay,
                                                    double fromX, double toX,
                                                    double fromY, double toY,
                                                    int repeatMode, int repeatCount,
                                                    AnimatorListenerAdapter listener,
                                                    float scaleFromX, float scaleToX,
                                                    float scaleFromY, float scaleToY) {
        List<Animator> anims = new ArrayList<Animator>();

        // 平移动画
        ObjectAnimator posXAnim = ObjectAnimator.ofFloat(target, "x", new float[]{(float) fromX, (float) toX});
        posXAnim.setDuration(300);
        // Repeat settings go on each animator separately, because the AnimatorSet itself is never
        // set to repeat.
        posXAnim.setRepeatCount(repeatCount);
        posXAnim.setRepeatMode(repeatMode);
        anims.add(posXAnim);

        ObjectAnimator posYAnim = ObjectAnimator.ofFloat(target, "y", new float[]{(float) fromY, (float) toY});
        posYAnim.setDuration(300);
        posYAnim.setRepeatCount(repeatCount);
        posYAnim.setRepeatMode(repeatMode);
        anims.add(posYAnim);

        // 缩放动画
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(target, "scaleX", new float[]{scaleFromX, scaleToX});
        scaleXAnim.setDuration(300);
        scaleXAnim.setRepeatCount(repeatCount);
        scaleXAnim.setRepeatMode(repeatMode);
        anims.add(scaleXAnim);

        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(target, "scaleY", new float[]{scaleFromY, scaleToY});
        scaleYAnim.setDuration(300);
        scaleYAnim.setRepeatCount(repeatCount);
        scaleYAnim.setRepeatMode(repeatMode);
        anims.add(scaleYAnim);

        // The listener is attached only to the X animator, so its start, repeat and end callbacks
        // come from that animator alone. The other three share its duration and repeat settings.
        if (listener != null) {
            posXAnim.addListener(listener);
        }

        AnimatorSet set = new AnimatorSet();
        set.playTogether(anims);
        // The delay holds back the whole set, so all four animators start together once it has
        // passed.
        set.setStartDelay(delay);
        set.start();
    }

    /**
     * 播放缩放+透明度回弹动画
     *
     * @param target  目标视图
     * @param delay 延迟时间(ms)
     * @param fromX   起始X缩放
     * @param toX     结束X缩放
     * @param fromY   起始Y缩放
     * @param toY     结束Y缩放
     * @param fromA   起始透明度
     * @param toA     结束透明度
     */
    public static void playScaleAlphaOvershoot(View target, int delay,
                                               float fromX, float toX,
                                               float fromY, float toY,
                                               float fromA, float toA) {
        List<Animator> anims = new ArrayList<Animator>();

        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(target, "scaleX", new float[]{fromX, toX});
        scaleXAnim.setDuration(300);
        anims.add(scaleXAnim);

        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(target, "scaleY", new float[]{fromY, toY});
        scaleYAnim.setDuration(300);
        anims.add(scaleYAnim);

        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(target, "alpha", new float[]{fromA, toA});
        // The alpha change ends after 70 ms while the scale runs for 300 ms, so the view reaches
        // its target opacity well before it reaches its target size.
        alphaAnim.setDuration(70);
        anims.add(alphaAnim);

        AnimatorSet set = new AnimatorSet();
        // An interpolator set on the AnimatorSet applies to every child animator, so scale and
        // alpha both overshoot the target value before settling back.
        set.setInterpolator(new OvershootInterpolator());
        set.playTogether(anims);
        set.setStartDelay(delay);
        set.start();
    }

    /**
     * 播放缩放+透明度动画（带监听器）
     *
     * @param target   目标视图
     * @param delay  延迟时间(ms)
     * @param fromZoom 起始缩放
     * @param toZoom   结束缩放
     * @param fromA    起始透明度
     * @param toA      结束透明度
     * @param listener 动画监听器
     */
    public static void playScaleAlphaWithListener(View target, int delay,
                                                  float fromZoom, float toZoom,
                                                  float fromA, float toA,
                                                  AnimatorListenerAdapter listener) {
        List<Animator> anims = new ArrayList<Animator>();

        // The same from and to values drive both axes, so the view scales uniformly.
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(target, "scaleX", new float[]{fromZoom, toZoom});
        scaleXAnim.setDuration(300);
        anims.add(scaleXAnim);

        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(target, "scaleY", new float[]{fromZoom, toZoom});
        scaleYAnim.setDuration(300);
        anims.add(scaleYAnim);

        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(target, "alpha", new float[]{fromA, toA});
        scaleXAnim.setDuration(300);
        anims.add(alphaAnim);

        // Here the listener goes on the Y-scale animator only, so its callbacks follow that
        // animator's timing.
        if (listener != null) {
            scaleYAnim.addListener(listener);
        }

        AnimatorSet set = new AnimatorSet();
        set.playTogether(anims);
        set.setStartDelay(delay);
        set.start();
    }

    /**
     * 播放透明度淡入淡出动画
     *
     * @param target 目标视图
     * @param fromA  起始透明度
     * @param toA    结束透明度
     */
    public static void fadeAlpha(View target, float fromA, float toA) {
        // This runs a single animator with no set and no delay, so it starts at once.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(target, "alpha", new float[]{fromA, toA});
        alpha.setDuration(300);
        alpha.start();
    }

    /**
     * 播放无限循环的往返平移动画
     *
     * @param target     目标视图
     * @param delay    延迟时间(ms)
     * @param translationX X坐标组
     * @param translationY Y坐标组
     */
    public static void playLoopingTranslation(View target, int delay,
                                              int[] translationX, int[] translationY) {
        List<Animator> list = new ArrayList<Animator>();

        // Each array must hold at least 5 entries, or indexing throws; only the first 5 are used.
        // The view passes through those five translation values over 11 s.
        ObjectAnimator transX = ObjectAnimator.ofFloat(target, "translationX",
                new float[]{translationX[0], translationX[1], translationX[2], translationX[3], translationX[4]});
        transX.setDuration(11000);
        // -1 equals ValueAnimator.INFINITE. Combined with REVERSE, the view keeps moving back and
        // forth along the path, and because no reference is kept, the loop never stops from this
        // code.
        transX.setRepeatCount(-1);
        transX.setRepeatMode(ValueAnimator.REVERSE);
        list.add(transX);

        ObjectAnimator transY = ObjectAnimator.ofFloat(target, "translationY",
                new float[]{translationY[0], translationY[1], translationY[2], translationY[3], translationY[4]});
        transY.setDuration(11000);
        transY.setRepeatCount(-1);
        transY.setRepeatMode(ValueAnimator.REVERSE);
        list.add(transY);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(list);
        set.setStartDelay(delay);
        set.start();
    }

    /**
     * 播放扩展布局入场动画
     *
     * @param expandContainer 扩展容器
     */
    public static void playExpandEntrance(ExpandViewContainer expandContainer) {
        ArrayList<View> views = expandContainer.getItemViews();
        // xfer is the growing per-view start delay; startDelay stays 0, so every collapse runs at
        // once.
        int xfer = 0;
        int startDelay = 0;

        // 先缩放第一个子项
        View cir = views.get(0);
        // Each view first snaps to scale 0 over 1 ms, then grows back to 1 over 300 ms after its
        // delay. The first item's grow delay is 0.
        playScaleWithDuration(cir, startDelay, 1, 0, 1, 0, 1);
        playScaleWithDuration(cir, xfer, 0, 1, 0, 1, 300);
        xfer += 100;

        // 再从末尾倒序依次缩放其余子项（不含下标1）
        for (int i = views.size() - 1; i >= 2; i--) {
            View v = views.get(i);
            playScaleWithDuration(v, startDelay, 1, 0, 1, 0, 1);
            playScaleWithDuration(v, xfer, 0, 1, 0, 1, 300);
            xfer += 100;
        }
    }

    /**
     * 显示展开后的布局
     *
     * @param expandContainer 扩展容器
     */
    public static void showExpandedLayout(ExpandViewContainer expandContainer) {
        ArrayList<View> views = expandContainer.getItemViews();
        for (int i = 0; i < views.size(); i++) {
            // Each item moves outward from its layout position (translation 0) to its ring offset.
            // The arrays are indexed by item position, so more than 8 views would throw.
            playTranslation(views.get(i), 0, 0, PrefConfig.expandOffsetsX[i], 0, PrefConfig.expandOffsetsY[i], 0, 0);
        }

        CirqueView cir = expandContainer.getCirqueView();
        // The CirqueView grows from 0 to full size over the same 300 ms as the items move out.
        playScaleWithDuration(cir, 0, 0, 1, 0, 1, 300);
    }

    /**
     * 播放展开项收回动画，监听器只挂在第一个子项上
     *
     * @param expandContainer 扩展容器
     * @param moreListener    动画监听器
     */
    public static void animateExpandedItems(ExpandViewContainer expandContainer, AnimatorListenerAdapter moreListener) {
        ArrayList<View> views = expandContainer.getItemViews();
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            // Only item 0 gets the listener, so the caller receives a single callback for the
            // whole collapse rather than one per item.
            AnimatorListenerAdapter listener = i > 0 ? null : moreListener;
            // This reverses showExpandedLayout: each item travels from its ring offset back to
            // translation 0, with no repeat.
            playTranslateWithListener(v, 0, PrefConfig.expandOffsetsX[i], 0, PrefConfig.expandOffsetsY[i], 0, 0, 0, listener);
        }
        // Together with the items' return, the CirqueView shrinks from full size to 0.
        playScaleWithDuration(expandContainer.getCirqueView(), 0, 1, 0, 1, 0, 300);
    }

    /**
     * 播放缩放动画（指定时长）
     */
    private static void playScaleWithDuration(View target, int delay,
                                              float fromX, float toX,
                                              float fromY, float toY,
                                              long duration) {
        List<Animator> anims = new ArrayList<Animator>();

        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(target, "scaleX", new float[]{fromX, toX});
        // The duration is passed in by the caller: playExpandEntrance uses 1 ms for an instant
        // snap, and the other callers use 300 ms.
        scaleXAnim.setDuration(duration);
        anims.add(scaleXAnim);

        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(target, "scaleY", new float[]{fromY, toY});
        scaleYAnim.setDuration(duration);
        anims.add(scaleYAnim);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(anims);
        set.setStartDelay(delay);
        set.start();
    }

    /**
     * 播放带监听器的平移动画
     */
    private static void playTranslateWithListener(View target, int delay,
                                                  double fromX, double toX,
                                                  double fromY, double toY,
                                                  int repeatMode, int repeatCount,
                                                  AnimatorListenerAdapter listener) {
        List<Animator> anims = new ArrayList<Animator>();

        // translationX and translationY are offsets from the layout position, so 0 puts the view
        // back where layout placed it.
        ObjectAnimator transX = ObjectAnimator.ofFloat(target, "translationX", new float[]{(float) fromX, (float) toX});
        transX.setDuration(300);
        transX.setRepeatCount(repeatCount);
        transX.setRepeatMode(repeatMode);
        anims.add(transX);

        ObjectAnimator transY = ObjectAnimator.ofFloat(target, "translationY", new float[]{(float) fromY, (float) toY});
        transY.setDuration(300);
        transY.setRepeatCount(repeatCount);
        transY.setRepeatMode(repeatMode);
        anims.add(transY);

        if (listener != null) {
            // The listener is attached only to the X animator; the Y animator has the same
            // duration and ends at the same time.
            transX.addListener(listener);
        }

        AnimatorSet set = new AnimatorSet();
        set.playTogether(anims);
        set.setStartDelay(delay);
        set.start();
    }

    /**
     * 播放基础平移动画
     */
    private static void playTranslation(View target, int delay,
                                        float fromX, float toX,
                                        float fromY, float toY,
                                        int repeatMode, int repeatCount) {
        List<Animator> anims = new ArrayList<Animator>();

        ObjectAnimator transX = ObjectAnimator.ofFloat(target, "translationX", new float[]{fromX, toX});
        transX.setDuration(300);
        transX.setRepeatCount(repeatCount);
        transX.setRepeatMode(repeatMode);
        anims.add(transX);

        ObjectAnimator transY = ObjectAnimator.ofFloat(target, "translationY", new float[]{fromY, toY});
        transY.setDuration(300);
        transY.setRepeatCount(repeatCount);
        transY.setRepeatMode(repeatMode);
        anims.add(transY);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(anims);
        set.setStartDelay(delay);
        set.start();
    }
}
