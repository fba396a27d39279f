package com.torbedor.aac.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Build;

/**
 * Shared constants for audio formats, stream types and unset values.
 */
public final class C {

	/**
	 * One above Long.MIN_VALUE, so it still differs from that value when used as a sentinel.
	 */
	public static final long TIME_UNSET = Long.MIN_VALUE + 1;

	public static final long MICROS_PER_SECOND = 1000000L;

	public static final int AUDIO_SESSION_ID_UNSET = 0;

	/**
	 * A type for PCM 16-bit signed audio.
	 */
	public static final int ENCODING_PCM_16BIT = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * A type for PCM 24-bit audio.
	 */
	public static final int ENCODING_PCM_24BIT = Integer.MIN_VALUE;
	/**
	 * A type for PCM 32-bit signed audio.
	 */
	public static final int ENCODING_PCM_32BIT = 0x40000000;
	/**
	 * A type for (Dolby) AC-3 audio.
	 */
	public static final int ENCODING_AC3 = AudioFormat.ENCODING_AC3;
	/**
	 * A type for Enhanced (Dolby) AC-3 audio.
	 */
	public static final int ENCODING_E_AC3 = AudioFormat.ENCODING_E_AC3;

	public static final int STREAM_TYPE_DEFAULT = AudioManager.STREAM_MUSIC;
	public static final int STREAM_TYPE_MUSIC = AudioManager.STREAM_MUSIC;


	/**
	 * The 7.1 surround constant is used from API 23 on; older levels use CHANNEL_OUT_7POINT1.
	 */
	public static final int CHANNEL_OUT_7POINT1_SURROUND = Build.VERSION.SDK_INT < 23 ? AudioFormat.CHANNEL_OUT_7POINT1
			: AudioFormat.CHANNEL_OUT_7POINT1_SURROUND;
	public static final int NO_VALUE = -1;
	public static final int INDEX_UNSET = -1;

	private C()
	{

	}
}
