/*
 * Wraps one MediaPlayer. play creates the player, prepares the source in the background and starts
 * it when ready; stop releases it. isShowing reports whether a player exists. The callback hears
 * onShow when playback is requested, and onDismiss when the clip ends, setup throws, or BACK stops
 * it.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.torbedor.iReader.read.Book.BaseBook;

/** Plays the audio clip a book page links to; BACK stops it. */
public class AudioAdView {
    public interface AudioAdCallback {
        void onShow();

        void onDismiss();
    }

    private MediaPlayer mPlayer;
    private AudioAdCallback mCallback;

    public AudioAdView(Activity activity, ViewGroup container, BaseBook book) {
    }

    public void setCallback(AudioAdCallback callback) {
        mCallback = callback;
    }

    public void play(String url) {
        try {
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(url);
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stop();
                }
            });
            mPlayer.prepareAsync();
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            // onShow fires as soon as preparation starts, before any sound plays.
            if (mCallback != null) {
                mCallback.onShow();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any setup failure releases the player; onDismiss may then come without an earlier
            // onShow.
            stop();
        }
    }

    public boolean isShowing() {
        return mPlayer != null;
    }

    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Consumes BACK only while a player exists, so otherwise BACK still reaches the reader.
        if (keyCode == KeyEvent.KEYCODE_BACK && isShowing()) {
            stop();
            return true;
        }
        return false;
    }

    private void stop() {
        // A second call finds no player and does nothing, so onDismiss fires once per player.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            if (mCallback != null) {
                mCallback.onDismiss();
            }
        }
    }
}
