/*
 * Holds four fully opaque ARGB highlight line colors as constants; the constructor does nothing.
 */
package com.torbedor.iReader.JNI.highlight;

public class HighLighter {
	// 绿色
	public static final int LINE_COLOR_GREEN = 0xff56bb36;
	// 紫色
	public static final int LINE_COLOR_PURPLE = 0xffa45fdf;
	// 蓝色
	public final static int LINE_COLOR_BLUE = 0xff42a9f1;
	// 橙色
	public static final int LINE_COLOR_ORANGE = 0xffff7200;
	public HighLighter() {

	}
}
