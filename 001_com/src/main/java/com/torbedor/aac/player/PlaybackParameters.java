/*
 * An immutable speed and pitch pair compared by value; DEFAULT sets both speed and pitch to 1.
 */
package com.torbedor.aac.player;

public final class PlaybackParameters {

	public static final PlaybackParameters DEFAULT = new PlaybackParameters(1f, 1f);

	public final float speed;
	public final float pitch;

	private final int scaledUsPerMs;

	public PlaybackParameters(float speed, float pitch) {
		this.speed = speed;
		this.pitch = pitch;
		this.scaledUsPerMs = Math.round(speed * 1000f);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		PlaybackParameters other = (PlaybackParameters) obj;
		return speed == other.speed && pitch == other.pitch;
	}

	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + Float.floatToRawIntBits(speed);
		result = 31 * result + Float.floatToRawIntBits(pitch);
		return result;
	}

}
