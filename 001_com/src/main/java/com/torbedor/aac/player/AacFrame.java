/*
 * Holds one decoded frame's bytes and its decoder timestamp.
 */
package com.torbedor.aac.player;

public class AacFrame
{
	public byte[] frameData;
	public long frameTimeStamp;
}
