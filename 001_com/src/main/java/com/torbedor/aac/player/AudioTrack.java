/*
 * Streams PCM through a lazily built platform AudioTrack. write creates, configures and starts the
 * track when none exists, while play, pause, release and the setters act on it only if it exists.
 * Volume and playback parameters are stored first, so values set while there is no track are
 * applied when write next builds one. One lock guards the track field and the stored settings.
 */
package com.torbedor.aac.player;

import android.content.Context;
import android.media.AudioFormat;
import android.media.PlaybackParams;
import android.os.Build;

/**
 * Plays the decoded 16-bit PCM frames through the platform AudioTrack. The platform track is
 * created by the first write after construction or release, and it takes the volume and speed
 * set before then.
 */
public class AudioTrack {
	/**
	 * Rate and channel layout are fixed, so every write must carry stereo frames at 44100 Hz.
	 */
	private static final int SAMPLE_RATE = 44100;
	private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_STEREO;

	private Context mContext;
	private android.media.AudioTrack mTrack;
	private float mVolume = 1.f;
	private PlaybackParameters mParameters = PlaybackParameters.DEFAULT;

	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * The write itself is made outside the lock: it blocks while a paused track is full, and
	 * play or release must still get through then.
	 */
	public int write(byte[] data, int offset, int size) {
		android.media.AudioTrack track;
		synchronized (this) {
			if (mTrack == null) {
				int bufferSize = android.media.AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, C.ENCODING_PCM_16BIT);
				// The buffer is at least as large as the first chunk: with a platform minimum of
				// 8192 bytes and a first write of 16384, 16384 is used.
				mTrack = new android.media.AudioTrack(C.STREAM_TYPE_DEFAULT, SAMPLE_RATE, CHANNEL_CONFIG,
						C.ENCODING_PCM_16BIT, Math.max(bufferSize, size), android.media.AudioTrack.MODE_STREAM);
				mTrack.setVolume(mVolume);
				applyParameters();
				mTrack.play();
			}
			// Taken under the lock so that the unlocked write below uses one consistent track
			// reference.
			track = mTrack;
		}
		return track.write(data, offset, size);
	}

	public synchronized void play() {
		if (mTrack != null) {
			mTrack.play();
		}
	}

	public synchronized void pause() {
		if (mTrack != null) {
			mTrack.pause();
		}
	}

	public synchronized void release() {
		if (mTrack != null) {
			mTrack.release();
			// Clearing the field makes the next write build a fresh track with the stored volume
			// and parameters.
			mTrack = null;
		}
	}

	public synchronized void setVolume(float volume) {
		mVolume = volume;
		if (mTrack != null) {
			mTrack.setVolume(volume);
		}
	}

	public synchronized void setPlaybackParameters(PlaybackParameters parameters) {
		mParameters = parameters;
		if (mTrack != null) {
			applyParameters();
		}
	}

	private void applyParameters() {
		// Below API 23 the speed and pitch are stored but never applied.
		if (Build.VERSION.SDK_INT >= 23) {
			mTrack.setPlaybackParams(new PlaybackParams().setSpeed(mParameters.speed).setPitch(mParameters.pitch));
		}
	}
}
