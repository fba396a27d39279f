package com.torbedor.iReader.ui.animation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

/**
 * Frame-driven animation that the caller advances each draw; subclasses render the progress in
 * applyTransformation.
 */
public abstract class TimedAnimation {

    public static final int INFINITE = -1;
    public static final int RESTART = 1;
    public static final int REVERSE = 2;
    /**
     * Sentinel start times: -1 means start on the next advance, and -2 means the animation was
     * never scheduled.
     */
    public static final int START_ON_FIRST_FRAME = -1;
    public static final int NO_START_TIME = -2;

    boolean ended = false;
    boolean started = false;
    boolean startRequested = false;
    boolean reversing = false;
    boolean initialized = false;

    long startOffset;
    long startTime = NO_START_TIME;

    long duration;

    int repeatCount = 0;
    int repeatedCount = 0;
    int repeatMode = RESTART;

    Interpolator interpolator;
    AnimationListener listener;

    private boolean needsMoreFrames = true;
    private boolean pendingFinalFrame = true;

    public TimedAnimation() {
        ensureInterpolator();
    }

    /**
     * Resets the initialization and repeat state.
     */

    public void reset() {
        initialized = false;
        reversing = false;
        repeatedCount = 0;
        needsMoreFrames = true;
        pendingFinalFrame = true;
    }

    /**
     * Cancels the animation, notifying the listener if it was running.
     */

    public void cancel() {
        if (started && !ended) {
            if (listener != null) {
                listener.onAnimationCancel(this);
            }
            ended = true;
        }
        // NO_START_TIME makes advance request no frames and skip applyTransformation.
        startTime = NO_START_TIME;
        pendingFinalFrame = false;
        needsMoreFrames = false;
        startRequested = false;
    }

    /**
     * Terminates the animation.
     */

    public void end() {
        if (started && !ended) {
            ended = true;
            if (listener != null) {
                listener.onAnimationEnd(this);
            }
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Initialize the animation.
     */

    public void begin() {
        reset();
        initialized = true;
    }

    /**
     * Loads an Interpolator from an application resource.
     *
     * @param context  Application context used to access resources
     * @param resID The resource identifier of the interpolator to load
     * @see Interpolator
     */

    public void setInterpolatorResource(Context context, int resID) {
        setInterpolator(AnimationUtils.loadInterpolator(context, resID));
    }

    /**
     * Sets the acceleration curve for this animation.
     *
     * @param i The interpolator which defines the acceleration curve
     * @see Interpolator
     */

    public void setInterpolator(Interpolator i) {
        interpolator = i;
    }

    /**
     * When this animation should start, relative to the start time.
     *
     * @param startOffset Delay in milliseconds before the animation runs, once start time
     * is reached
     */

    public void setStartOffset(long startOffset) {
        this.startOffset = startOffset;
    }

    /**
     * How long this animation should last. The duration must not be negative.
     *
     * @param durationMillis Duration of the animation in milliseconds
     * @throws IllegalArgumentException if the duration is &lt; 0
     */

    public void setDuration(long durationMillis) {
        if (durationMillis < 0) {
            throw new IllegalArgumentException("Animation duration cannot be negative");
        }
        duration = durationMillis;
    }

    /**
     * Sets the animation's start time to a given value in milliseconds.
     *
     * @param startTimeMillis The desired start time of this animation in milliseconds
     */

    public void setStartTime(long startTimeMillis) {
        startTime = startTimeMillis;
        ended = false;
        started = false;
        reversing = false;
        repeatedCount = 0;
        needsMoreFrames = true;
        startRequested = true;
    }

    /**
     * Makes the animation start the next time {@link #advance(long)} is invoked.
     *
     * @see #setStartTime(long)
     */

    public void startOnNextFrame() {
        setStartTime(START_ON_FIRST_FRAME);
    }

    /**
     * Sets the start time to the current animation time.
     */

    public void startNow() {
        setStartTime(AnimationUtils.currentAnimationTimeMillis());
    }

    /**
     * Sets the animation's repeat mode. If the repeat mode is {@link #RESTART}
     * (the default), the animation will start from the beginning on every new
     * cycle. If the repeat mode is {@link #REVERSE}, the animation will start
     * from the end on every new cycle.
     *
     * @param repeatMode {@link #RESTART} or {@link #REVERSE}
     */

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    /**
     * Sets how many times the animation should be repeated. If the repeat
     * count is 0, the animation is never repeated. A negative count is stored
     * as {@link #INFINITE}. The repeat count is 0 by default.
     *
     * @param repeatCount the number of times the animation should be repeated
     */

    public void setRepeatCount(int repeatCount) {
        // Every negative input is stored as INFINITE (-1).
        this.repeatCount = repeatCount < 0 ? -1 : repeatCount;
    }

    /**
     * @return The interpolator associated to this animation
     */

    public Interpolator getInterpolator() {
        return interpolator;
    }

    /**
     * When this animation should start, in milliseconds. This is
     * only valid after the animation is started.
     *
     * @return The time in milliseconds when the animation should start or,
     * if the animation has not yet been started, one of the following values:
     * <ul>
     * <li>{@link #START_ON_FIRST_FRAME}: the animation
     * should start the next time {@link #advance(long)} is
     * invoked</li>
     * <li>{@link #NO_START_TIME}: the start
     * time has not yet been set</li>
     * </ul>
     */

    public long getStartTime() {
        return startTime;
    }

    /**
     * How long this animation should last, in milliseconds.
     *
     * @return the duration in milliseconds of the animation
     */

    public long getDuration() {
        return duration;
    }

    /**
     * When this animation should start relative to the start time.
     *
     * @return the delay in milliseconds before the animation runs, once the
     * start time is reached
     */

    public long getStartOffset() {
        return startOffset;
    }

    /**
     * Defines what this animation should do when it reaches the end. This
     * setting is applied only when the repeat count is either greater than
     * 0 or {@link #INFINITE}. Defaults to {@link #RESTART}.
     *
     * @return {@link #RESTART} or {@link #REVERSE}
     */

    public int getRepeatMode() {
        return repeatMode;
    }

    /**
     * Defines how many times the animation should repeat. The default value
     * is 0.
     *
     * @return the number of times the animation should repeat, or {@link #INFINITE}
     */

    public int getRepeatCount() {
        return repeatCount;
    }

    /**
     * Sets the animation listener to be notified of animation events.
     *
     * @param listener the animation listener to be notified
     */

    public void setAnimationListener(AnimationListener listener) {
        this.listener = listener;
    }

    /**
     * Gurantees that this animation has an interpolator. Will use
     * a AccelerateDecelerateInterpolator if nothing else was specified.
     */

    protected void ensureInterpolator() {
        if (interpolator == null) {
            interpolator = new AccelerateDecelerateInterpolator();
        }
    }

    /**
     * Advances the animation and posts an invalidation of the view if more
     * frames are needed.
     */

    public void invalidateView(View view) {
        // The clock here must be the same time base as startTime; startNow uses AnimationUtils
        // time, which is based on uptime.
        if (advance(SystemClock.uptimeMillis())) {
            ViewCompat.postInvalidateOnAnimation(view);
        }
    }

    public void invalidateDrawable(Drawable drawable) {
        if (advance(SystemClock.uptimeMillis())) {
            drawable.invalidateSelf();
        }
    }

    /**
     * Advances the animation to the given time.
     *
     * @return true if more frames are needed
     */
    public boolean advance(long currentTime) {
        boolean more = needsMoreFrames;

        // An animation that was never scheduled is never applied and requests no frames.
        if (startTime == NO_START_TIME) {
            more = false;
        } else {
            if (startTime == START_ON_FIRST_FRAME) {
                startTime = currentTime;
            }
            if (!isInitialized()) {
                begin();
            }
            float normalizedTime;
            long offset = getStartOffset();
            long durationMS = duration;

            // e.g. start 1000, offset 100, duration 400, now 1300 gives (1300-1100)/400 = 0.5.
            if (durationMS != 0) {
                normalizedTime = ((float) (currentTime - (startTime + offset))) / durationMS;
            } else {
                // time is a step-change with a zero duration
                normalizedTime = currentTime < startTime ? 0.0f : 1.0f;
            }

            boolean expired = normalizedTime >= 1.0f;
            needsMoreFrames = !expired;

            // Frames before the offset (negative time) are skipped and do not fire
            // onAnimationStart.
            if (normalizedTime >= 0.0f && normalizedTime <= 1.0f) {
                if (!this.started) {
                    if (listener != null) {
                        listener.onAnimationStart(this);
                    }

                    this.started = true;
                }

                if (reversing) {
                    normalizedTime = 1.0f - normalizedTime;
                }

                float interpolatedTime =
                        interpolator.getInterpolation(normalizedTime);
                applyTransformation(interpolatedTime);
            }

            if (expired) {
                // With INFINITE (-1) this never equals repeatedCount, which only grows for
                // positive counts, so the animation repeats forever.
                if (repeatCount == repeatedCount) {
                    if (!ended) {
                        ended = true;
                        if (listener != null) {
                            listener.onAnimationEnd(this);
                        }
                    }
                } else {
                    if (repeatCount > 0) {
                        repeatedCount++;
                    }

                    if (repeatMode == REVERSE) {
                        reversing = !reversing;
                    }

                    // -1 is START_ON_FIRST_FRAME, so the next cycle starts at the next advance
                    // time and idle time between frames is dropped.
                    startTime = -1;
                    needsMoreFrames = true;

                    if (listener != null) {
                        listener.onAnimationRepeat(this);
                    }
                }
            }

            // One extra frame is requested after expiry so the final state gets drawn once.
            if (!needsMoreFrames && pendingFinalFrame) {
                pendingFinalFrame = false;
                more = true;
            } else {
                more = needsMoreFrames;
            }
        }

        return more;
    }

    /**
     * Indicates whether the animation has started.
     *
     * @return {@code true} if the animation has started, {@code false} otherwise
     */

    public boolean hasStarted() {
        return started;
    }

    /**
     * Indicates whether the animation has ended.
     *
     * @return {@code true} if the animation has ended, {@code false} otherwise
     */

    public boolean hasEnded() {
        return ended;
    }

    /**
     * Subclasses should override this method to apply the animation at the
     * given interpolated time.
     *
     * @param interpolatedTime the interpolated value of the normalized time
     */

    protected void applyTransformation(float interpolatedTime) {
    }



    /**
     * Returns true if the animation has not started, has ended, or its
     * duration has elapsed since the start time.
     *
     * @return True if the animation is not running.
     */

    public boolean isDone() {
        // Compares uptime with startTime, so the sentinels or a start offset can make this result
        // misleading.
        return !hasStarted()
                || hasEnded()
                || (SystemClock.uptimeMillis() - startTime >= duration);
    }

    public interface AnimationListener {

        public void onAnimationStart(TimedAnimation animation);

        public void onAnimationEnd(TimedAnimation animation);

        public void onAnimationRepeat(TimedAnimation animation);

        public void onAnimationCancel(TimedAnimation animation);
    }
}
