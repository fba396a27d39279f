/*
 * Three static flags hold the shared state, and every change runs applyAll, which pushes
 * visibility and animation to each registered view; a newly added view gets the current state at
 * once. Views stay in the static list until removeView is called.
 */
package app.trends;

import android.os.Bundle;
import android.view.View;

import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.voice.media.VoicePlayManager;

import java.util.ArrayList;

/**
 * The "now playing" entries shown on pages while an audiobook plays: every page registers its
 * entry view here, and all of them show and animate together with the player's state.
 */
public class AudioPlayEntryUtils {
    private static final ArrayList<PlayTrendsView> sViews = new ArrayList<PlayTrendsView>();
    private static boolean sShowing;
    private static boolean sPlaying;
    private static boolean sAnimating;

    public static void addView(PlayTrendsView view) {
        // Null and duplicate views are ignored.
        if (view != null && !sViews.contains(view)) {
            sViews.add(view);
            apply(view);
        }
    }

    public static void removeView(PlayTrendsView view) {
        sViews.remove(view);
    }

    /** An audiobook (type, bookId) was chosen: the entries show. */
    public static void showEntry(int type, int bookId) {
        // A bookId of 0 or less hides the entries again.
        sShowing = bookId > 0;
        applyAll();
    }

    /** The player started (or stopped) playing the chapter in task. */
    public static void setPlayState(boolean playing, Bundle task) {
        // Once shown, the entries stay shown when playback stops or task is null; only showEntry
        // can hide them.
        sShowing = sShowing || task != null;
        sPlaying = playing;
        applyAll();
    }

    /** Takes the state over from the player. */
    public static void refresh() {
        // Only player state 3 is taken as playing.
        sPlaying = VoicePlayManager.getInstance().getPlayerState() == 3;
        sShowing = sShowing || sPlaying;
        applyAll();
    }

    /** No animation while a page slides in or out. */
    public static void setFragmentAnimating(boolean animating) {
        sAnimating = animating;
        applyAll();
    }

    private static void applyAll() {
        // Iterates over a copy, so addView or removeView called during apply cannot break the
        // loop.
        for (PlayTrendsView view : new ArrayList<PlayTrendsView>(sViews)) {
            apply(view);
        }
    }

    private static void apply(PlayTrendsView view) {
        view.setVisibility(sShowing ? View.VISIBLE : View.GONE);
        // A hidden view also has its animation ended, so nothing animates off screen.
        if (sShowing && sPlaying && !sAnimating) {
            view.startAnim();
        } else {
            view.endAnim();
        }
    }
}
