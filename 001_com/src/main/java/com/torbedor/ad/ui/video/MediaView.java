/*
 * Wraps VideoView to keep a paused flag and to reach the MediaPlayer at each prepare, where the
 * buffering listener is attached before the caller's prepared listener runs.
 */
package com.torbedor.ad.ui.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

/**
 * VideoView of the video ad: knows whether it was paused, seeks once prepared, and hands the
 * player's buffering progress to a listener.
 */
public class MediaView extends VideoView
{
	/**
	 * Follows only calls made through start, pause and stopVideo.
	 */
	private boolean paused;
	private MediaPlayer.OnPreparedListener preparedListener;
	private MediaPlayer.OnBufferingUpdateListener bufferingListener;

	public MediaView(Context context)
	{
		super(context);
		// The internal listener is registered through super once, and the override below only
		// stores the caller's listener, so the internal one is never replaced.
		super.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				// A buffering listener set after this point reaches the player only at the next
				// prepare.
				if (bufferingListener != null)
				{
					mp.setOnBufferingUpdateListener(bufferingListener);
				}
				if (preparedListener != null)
				{
					preparedListener.onPrepared(mp);
				}
			}
		});
	}

	@Override
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l)
	{
		preparedListener = l;
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l)
	{
		bufferingListener = l;
	}

	@Override
	public void start()
	{
		paused = false;
		super.start();
	}

	@Override
	public void pause()
	{
		paused = true;
		super.pause();
	}

	public boolean isPaused()
	{
		return paused;
	}

	/**
	 * Position (ms) to play from once the video is prepared again.
	 */
	public void setSeekWhenPrepared(int msec)
	{
		seekTo(msec);
	}

	public void stopVideo()
	{
		paused = false;
		stopPlayback();
	}
}
