/*
 * Runs a frame loop on the main-thread Handler. start splits the distance into steps of a tenth
 * and posts the frame runnable. Each run moves one step, or the remainder, until the distance is
 * used up, the listener reports the thumb out of the track, or cancel clears running. The listener
 * gets a start callback, one signed pixel delta per frame, and an end callback; cancel sends no
 * end.
 */
package com.torbedor.iReader.ui.extension.view;

import android.os.Handler;
import android.os.Looper;

/**
 * Moves a SwitchButton's thumb from one position to another in frames of about 16 ms; each frame
 * hands the listener the distance to move, and the slide ends at the target or once the thumb
 * leaves the track.
 */
public class SlideAnimator {

    public interface SlideListener {
        boolean isThumbInTrack();

        void onAnimationStart();

        void onAnimationFrame(int frame);

        void onAnimationEnd();
    }

    private static final int FRAME_MS = 16;
    private static final int FRAMES = 10;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private SlideListener listener;
    private int remaining;
    private int step;
    /**
     * Checked by each frame, so a cancel also stops a callback that was already queued.
     */
    private boolean running;

    public static SlideAnimator create() {
        return new SlideAnimator();
    }

    public SlideAnimator setListener(SlideListener listener) {
        this.listener = listener;
        return this;
    }

    public void start(int from, int to) {
        remaining = to - from;
        // Example: from 0 to 47 gives a step of 4, so there are eleven frames of 4 and a last
        // frame of 3.
        step = remaining / FRAMES;
        if (step == 0) {
            // Distances under ten pixels would give a zero step that never finishes, so the step
            // is at least one pixel in the direction of travel; a zero distance ends after one
            // frame of 0.
            step = remaining >= 0 ? 1 : -1;
        }
        running = true;
        if (listener != null) {
            listener.onAnimationStart();
        }
        handler.post(frame);
    }

    public void cancel() {
        if (running) {
            running = false;
            handler.removeCallbacks(frame);
        }
    }

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            // The last frame moves only the remainder, so the moves always add up to exactly to
            // minus from.
            int move = Math.abs(step) < Math.abs(remaining) ? step : remaining;
            remaining -= move;
            if (listener != null) {
                listener.onAnimationFrame(move);
            }
            // isThumbInTrack is asked after the move, so a frame that pushes the thumb out is
            // still delivered before the slide ends.
            if (remaining != 0 && (listener == null || listener.isThumbInTrack())) {
                handler.postDelayed(this, FRAME_MS);
            } else {
                running = false;
                if (listener != null) {
                    listener.onAnimationEnd();
                }
            }
        }
    };
}
