/*
 * Serializable payload describing what a start-shelf push should open. mType holds one of the
 * START_* codes 1 to 9, mAuto defaults to 0, and mPushBookInfos stays null until a caller assigns
 * a list.
 */
package com.torbedor.iReader.thirdplatform.push;

import java.io.Serializable;
import java.util.ArrayList;


public class PushStartShelfInfo implements Serializable {

	private static final long serialVersionUID = -8681903838482349235L;
	
	public static final int START_SHELF = 1;
	public static final int START_SHELF_CHECKSOFTUPDATE = 2;
	public static final int START_SHELF_CHECKBOOKUPDATE = 3;
	public static final int START_SHELF_ADDBOOK = 4;
	public static final int START_PLUGIN = 5;
	public static final int START_YUELI = 6;
	public static final int START_LBS = 7;
	public static final int START_SCAN = 8;
	public static final int START_CLOUD = 9;
	
	public int mType;
	public int mAuto = 0;
	
	public ArrayList<PushBookInfo> mPushBookInfos;
}
