/*
 * Plain data holder for one stroke: integer codes for type, color and width, plus a point array
 * and its point count, filled together by set.
 */
package com.torbedor.iReader.JNI.tuya;

public class JNITuyaSingleTrack {
	// stroke type
	public static final int STROKE_TYPE_YUANZHUBI = 0;
	public static final int STROKE_TYPE_QIANBI = 1;
	public static final int STROKE_TYPE_GANGBI = 2;
	public static final int STROKE_TYPE_MAOBI = 3;
	public static final int STROKE_TYPE_BIAOCHI = 4;
	public static final int STROKE_TYPE_HUABI = 5;
	
	// stroke color
	public static final int STROKE_COLOR_BLACK = 0;
	public static final int STROKE_COLOR_GRAY = 1;
	public static final int STROKE_COLOR_WHITE = 2;

	public static final int STROKE_WIDTH_JIXI = 0;//Very fine
	public static final int STROKE_WIDTH_XI = 1;//Fine
	public static final int STROKE_WIDTH_ZHONG = 2;//Medium
	public static final int STROKE_WIDTH_CHU = 3;//thick
	public static final int STROKE_WIDTH_JICHU = 4;//Very thick
	
	// stroke width
	public int strokeWidth;
	
	/**
	 * Point count passed to set together with the array; nothing ties it to points.length, so the
	 * two need not match.
	 */
	public int pointLength;
	
	// stroke type
	public int strokeType;
	
	// stroke color
	public int strokeColor;
	
	// points
	public JNITuyaTrackPoint[] points;
	
	/**
	 * Assigns all five fields in one step; tpoints is stored by reference, not copied.
	 */
	public void set(int type, int color, int width, JNITuyaTrackPoint[] tpoints,int pointsLength) {
		strokeType = type;
		strokeColor = color;
		strokeWidth = width;
		points = tpoints;
		pointLength=pointsLength;
	}
}
