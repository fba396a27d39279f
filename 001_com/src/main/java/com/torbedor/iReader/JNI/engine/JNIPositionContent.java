/*
 * Pairs a TTS text piece with its start and end positions, all kept as strings in public mutable
 * fields.
 */
package com.torbedor.iReader.JNI.engine;

/** A piece of book text for TTS with the positions where it starts and ends. */
public class JNIPositionContent {
	public String posStart;
	public String posEnd;
	public String content;

	public JNIPositionContent(String posStart, String posEnd, String content) {
		this.posStart = posStart;
		this.posEnd = posEnd;
		this.content = content;
	}
}
