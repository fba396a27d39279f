/*
 * Wraps a linear 0-to-1 value animator that runs for about 24.9 days and uses it as a clock: on
 * each frame it passes the elapsed play time in milliseconds to the callback's onUpdate. start
 * resumes a paused animator or starts a fresh one. restart cancels and starts again from zero with
 * no delay. pause stops the clock and drops the callback, so the next start or restart supplies it
 * again. Only onUpdate of the callback is invoked here.
 */
package app.danmu.view;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import danmuutil.DanmuValueAnimator;

class DanmuAnimator{

    /**
     * Integer.MAX_VALUE ms, about 24.9 days, so the animation in effect never ends and its play
     * time serves as elapsed time.
     */
    private static final long MAX_DURATION = Integer.MAX_VALUE;
    private DanmuValueAnimator animator;
    private AnimationCallback callback;

    DanmuAnimator(long startDelay) {
        animator = DanmuValueAnimator.ofFloat(new float[]{0, 1});
        animator.setDuration(MAX_DURATION);
        animator.setStartDelay(startDelay);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(updateListener);
    }

    private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            if (callback != null) {
                callback.onUpdate(valueAnimator.getCurrentPlayTime());//当前已经动画了多长时间
            }
        }
    };

    public void start(AnimationCallback callback) {
        // A callback that is already set is kept. The argument only fills an empty slot, for
        // example after pause or reset has cleared it.
        if (this.callback == null) {
            this.callback = callback;
        }
        if (animator.isPaused()) {
            animator.addUpdateListener(updateListener);
            animator.resume();
        } else if (!animator.isStarted()){
            animator.addUpdateListener(updateListener);
            animator.start();
        }
    }



    public void restart(AnimationCallback callback) {
        animator.cancel();
        // Drops the constructor's start delay so this replay begins at once, and every later start
        // does too.
        animator.setStartDelay(0);
        if (this.callback == null) {
            this.callback = callback;
        }
        animator.addUpdateListener(updateListener);
        animator.start();
    }

    public boolean isRunning() {
        return animator.isRunning();
    }

    public boolean isPaused() {
        return animator.isPaused();
    }

    public void pause() {
        if (!animator.isPaused()) {
            animator.pause();
            // With the callback cleared, frames delivered while paused reach no one until start or
            // restart installs a callback again.
            callback = null;
        }
    }

    public void cancel() {
        animator.cancel();
    }

    public void reset() {
        animator.cancel();
        callback = null;
    }

    public void setCallback(AnimationCallback callback) {
        this.callback = callback;
    }

    public interface AnimationCallback {
        void onFractionChanged(float fraction);

        void onUpdate(long duration);

        void onFractionReset(float fraction);
    }
}
