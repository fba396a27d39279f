/*
 * Contract for a processor that applies speed and pitch to queued short samples and returns the
 * output.
 */
package com.torbedor.aac.player;

import java.nio.ShortBuffer;

public interface SonicInterface {
	void setSpeed(float speed);

	void setPitch(float pitch);

	void queueInput(ShortBuffer audioData);

	void queueEndOfStream();


	int getSamplesAvailable();

	void getOutput(ShortBuffer buffer);
}
