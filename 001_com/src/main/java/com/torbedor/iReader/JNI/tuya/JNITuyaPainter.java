/*
 * Drawing callback handed to native rendering through JNITuyaRowTrack.draw, with begin and end
 * hooks for a page and for a canvas.
 */
package com.torbedor.iReader.JNI.tuya;

import android.graphics.Canvas;
import android.graphics.RectF;

public interface JNITuyaPainter {
    public void beginPage(RectF pageRect);
    
    public void endPage();
    
    public void beginPaint(Canvas c);
    
    public void endPaint();
    
    public void drawTrack(JNITuyaSingleTrack track);
    
    public RectF drawFolderIcon(float x, float y);
}
