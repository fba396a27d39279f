/*
 * Contract through which the engine sets the paint colour and font size and draws the info bars of
 * a JNIInformation onto a canvas.
 */
package com.torbedor.iReader.JNI.graphics;

import android.graphics.Canvas;

import com.torbedor.iReader.JNI.ui.JNIInformation;
import com.torbedor.iReader.JNI.ui.JNIInformationbarArea;

/** Draws the reading page's information bars (chapter, page, time, battery) for the engine. */
public interface IJNIPaintInfoBar {
	void setPaintParam(int color, float fsize);

	void drawToCanvas(JNIInformation jniInfo, Canvas canvas, JNIInformationbarArea jniInfobarArea, boolean drawBkImage);
}
