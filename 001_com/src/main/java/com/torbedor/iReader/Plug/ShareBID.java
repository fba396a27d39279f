/*
 * Holds shared string ID constants, such as the scan series ID.
 */
package com.torbedor.iReader.Plug;

public final class ShareBID {

	public static final String ID_SCAN_SD05 = "sd05";//扫描系列
}
