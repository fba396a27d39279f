/*
 * Static helpers that animate a view. The Animation-based ones (typed translate, custom
 * Y-translate, plain translate, scale, fade) set a duration, a listener and usually fill-after,
 * then call startAnimation, which moves only the drawing and leaves the layout position alone. The
 * two AnimatorSet helpers instead animate real view properties with paired ObjectAnimators played
 * together. playFadeTranslateSet starts its set, while playTranslateSet returns its set unstarted
 * with no duration.
 */
package animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.torbedor.iReader.ui.animation.TranslateYAnimation;

public class AnimationHelper {
    /**
     * Each from/to value is read by its type (Animation.ABSOLUTE, RELATIVE_TO_SELF or
     * RELATIVE_TO_PARENT); for example RELATIVE_TO_SELF with tox 1.0 slides the view one full
     * width. No fill-after is set, so the view snaps back at the end.
     */
    public static void startTranslateWithTypes(final View target, int fromxType, float fromx, int toxType, float tox,
            int formyType, float fromy, int toyType, float toy, long duration, Animation.AnimationListener animListener){
        TranslateAnimation translateAnimation = new TranslateAnimation(fromxType, fromx, toxType, tox,
                formyType, fromy, toyType, toy);
        translateAnimation.setDuration(duration);
        translateAnimation.setAnimationListener(animListener);
        target.startAnimation(translateAnimation);
    }
    
    /**
     * fillafter is unboxed into setFillAfter, so a null argument throws before the animation
     * starts.
     */
    public static void startCustomAnimation(View view, float fromy, float toy, long duration, Boolean fillafter, Animation.AnimationListener animListener) {
        TranslateYAnimation customAnimation = new TranslateYAnimation(view, fromy, toy);
        customAnimation.setDuration(duration);
        customAnimation.setFillAfter(fillafter);
        customAnimation.setAnimationListener(animListener);
        view.startAnimation(customAnimation);
    }
    
    /**
     * Both animators share the set's timing; the caller must call start and may set a duration
     * first.
     */
    public static AnimatorSet playTranslateSet (View target, float startX, float endX,
            float startY, float endY, Boolean fillafter) {
        ObjectAnimator xMove = ObjectAnimator.ofFloat(target, "translationX", startX, endX);
        ObjectAnimator yMove = ObjectAnimator.ofFloat(target, "translationY", startY, endY);
        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.playTogether(xMove, yMove);
        
        return animSetXY;
    }
    
    /**
     * Alpha and translationY share one duration; a null listener is simply not registered, and the
     * set is already running when returned.
     */
    public static AnimatorSet playFadeTranslateSet (View target, float startAlpha, float endAlpha,
            float startY, float endY, long duration, Animator.AnimatorListener listener) {
        ObjectAnimator alphaXformer = ObjectAnimator.ofFloat(target, "alpha", startAlpha, endAlpha);
        ObjectAnimator yMove = ObjectAnimator.ofFloat(target, "translationY", startY, endY);
        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.playTogether(alphaXformer, yMove);
        animSetXY.setDuration(duration);
        if(listener!=null){
            animSetXY.addListener(listener);
        }
        animSetXY.start();
        
        return animSetXY;
    }
    
    /**
     * This constructor takes absolute pixel deltas from the view's current position, so toy 100
     * ends 100 px below it.
     */
    public static void startTranslate(View view, float fromx, float tox, float fromy, float toy, long duration, final Boolean fillafter, Animation.AnimationListener animListener) {
        TranslateAnimation translateAnimation = new TranslateAnimation(fromx, tox, fromy, toy);
        translateAnimation.setDuration(duration);
        translateAnimation.setFillAfter(fillafter);
        translateAnimation.setAnimationListener(animListener);
        view.startAnimation(translateAnimation);
    }
    
    /**
     * Pivots at 0.5 of the view's own width and height, so scaling from 1 to 0 shrinks toward the
     * centre.
     */
    public static void startScale(View view, float fromx, float tox, float fromy, float toy, long duration, final Boolean fillafter, Animation.AnimationListener animListener) {
        ScaleAnimation scaleAnimation = new ScaleAnimation(
                  fromx, tox, fromy, toy,
                  Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(duration);
        scaleAnimation.setFillAfter(fillafter);
        scaleAnimation.setAnimationListener(animListener);
        view.startAnimation(scaleAnimation);
    }
    
    /**
     * Alpha runs from 0 (transparent) to 1 (opaque); without fillafter the view returns to its
     * original opacity at the end.
     */
    public static void startFade(View view, float fromalpha, float toalpha, long duration, final Boolean fillafter, Animation.AnimationListener animListener) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(fromalpha, toalpha);
        alphaAnimation.setDuration(duration);
        alphaAnimation.setFillAfter(fillafter);
        alphaAnimation.setAnimationListener(animListener);
        view.startAnimation(alphaAnimation);
    }
}
