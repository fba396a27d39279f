/*
 * Holds a mutable pair of points, such as the start and end of a drag. It compares them along one
 * axis and measures the straight distance between them, so (0,0) to (3,4) gives 5.
 */
package com.torbedor.iReader.read.Core.Class;

import android.graphics.PointF;

import com.torbedor.iReader.tools.LOG;

public class TwoPointF {
	public PointF mPoint1 = new PointF();
	public PointF mPoint2 = new PointF();
	/**
	 * True when the second point lies before the first on the chosen axis: x when bSubX is set,
	 * else y.
	 */
	public boolean isForward(boolean bSubX) {
		if (bSubX)
			return mPoint2.x < mPoint1.x;
		return mPoint2.y < mPoint1.y;
	}
	public float getDistance() {
		return (float) Math.hypot(mPoint2.x - mPoint1.x, mPoint2.y - mPoint1.y);
	}
	public static float getDistanceOf(float x1, float y1, float x2, float y2) {
		return (float) Math.hypot(x2 - x1, y2 - y1);
	}
	public void printInfo(){
		LOG.E("LOG","Point1:["+mPoint1.x+","+mPoint1.y+"],Point2:["+mPoint2.x+","+mPoint2.y+"]");
	}
}
