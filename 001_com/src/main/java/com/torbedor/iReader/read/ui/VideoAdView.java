/*
 * Shows a VideoView at a fixed rectangle inside a container and plays a URL there. play attaches
 * and starts the view. hide pauses it and makes it gone while it stays attached. dismiss stops
 * playback and detaches it. The optional listener hears of start, completion and close. The two
 * key methods turn a BACK press into dismiss while the video is visible.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.torbedor.iReader.read.Book.BaseBook;

/** Plays the video a book page links to, in the page's video box; BACK closes it. */
public class VideoAdView {
    private final ViewGroup mContainer;
    private final Rect mRect;
    private VideoView mVideoView;
    private VideoAdListener mListener;

    public VideoAdView(Activity activity, BaseBook book, ViewGroup container, Rect rect) {
        mContainer = container;
        mRect = rect;
        mVideoView = new VideoView(activity);
    }

    public void setListener(VideoAdListener listener) {
        mListener = listener;
    }

    public void play(String url) {
        // Layout params go on before addView, so the view joins the container already at the box
        // with no offset.
        relayout(0);
        mContainer.addView(mVideoView);
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mListener != null) {
                    mListener.onVideoComplete();
                }
            }
        });
        mVideoView.setVideoURI(Uri.parse(url));
        mVideoView.start();
        if (mListener != null) {
            // onVideoShow fires right after start is requested. It does not wait for the first
            // frame.
            mListener.onVideoShow();
        }
    }

    /** Places the video in its box, offset by top pixels. */
    public void relayout(int top) {
        // Example: a box from (20,100) to (340,280) with top 30 gives a 320×180 view at left
        // margin 20 and top margin 130.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mRect.width(), mRect.height());
        lp.leftMargin = mRect.left;
        lp.topMargin = mRect.top + top;
        mVideoView.setLayoutParams(lp);
    }

    public boolean isShowing() {
        // After hide the view is still attached but GONE, so it counts as not showing and BACK is
        // no longer taken.
        return mVideoView.getParent() != null && mVideoView.getVisibility() == View.VISIBLE;
    }

    public void hide() {
        mVideoView.pause();
        mVideoView.setVisibility(View.GONE);
    }

    public void dismiss() {
        mVideoView.stopPlayback();
        mContainer.removeView(mVideoView);
        if (mListener != null) {
            mListener.onVideoClose();
        }
    }

    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // The BACK down is taken while the video shows, so the matching key up can close it. A
        // hidden or detached video lets BACK through to the caller.
        return keyCode == KeyEvent.KEYCODE_BACK && isShowing();
    }

    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && isShowing()) {
            dismiss();
            return true;
        }
        return false;
    }
}
