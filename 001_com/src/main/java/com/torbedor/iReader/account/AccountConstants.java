/*
 * Holds shared constants for account reading data. These are integer submit modes, string keys
 * used as JSON field names (ReadRecord reads and writes several of them), and the two experience
 * sync file paths. The paths are plain static fields that must be assigned before use.
 */
package com.torbedor.iReader.account;

import com.torbedor.iReader.tools.FILE;

public final class AccountConstants {
	/**
	 * 单个提交
	 */
	public static final int MODE_SINGLE = 1;
	/**
	 * 批量提交
	 */
	public static final int MODE_BATCH = 2;
	/**
	 * 同步数据
	 */
	public static final int MODE_SYNC = 2;

	/**
	 * Neither final nor initialized here; resetExpFile acts on whatever value this holds when it
	 * is called.
	 */
	public static String expSynFilePath;

	public static String expSynTempPath;
	
	public static final String EXP_SYN_DATE_KEY = "Exp_Syn_Date";
	
	public static final String EXP_SYN_DATE_ORDER_ID = "Exp_Syn_Date_OrderId";
	
	public static final String EXP_SYN_DATE_LENGTH = "Exp_Syn_Date_Length";	
	public static final String BOOK_ID = "bookId";
	public static final String BOOK_NAME = "bookName";
	public static final String FILE_TYPE = "fileType";
	public static final String END_FLAG = "endFlag";
	public static final String OPEN_DATE = "openDate";
	public static final String CLOSE_DATE = "closeDate";
	public static final String READ_ACTIONS = "readActions";
	public static final String ORDER_ID = "orderId";
	public static final String UPLOAD_ITEMS = "uploadItems";
	public static final String USER_NAME = "userName";
	public static final String READ_NUM = "readNum";
	public static final String READ_COMPLETE_NUM = "readCompleteNum";
	public static final String DAY_NUM = "dayNum";
	public static final String SECOND_NUM = "secondNum";
	public static final String BEAT_RATE = "beatRate";
	public static final String FIRST_READ_TIME = "firstReadTime";
	public static final String BOOK_TYPE_STAT = "bookTypeStat";
	public static final String KEY_TYPE_NAME = "typeName";
	public static final String KEY_COUNT = "count";
	public static final String KEY_HOURS = "hours";
	public static final String TIMELINE = "timeline";

	/**
	 * Deletes and then recreates the file, which leaves an empty file at expSynFilePath whether or
	 * not one existed before.
	 */
	public static final void resetExpFile() {
		FILE.delete(expSynFilePath);
		FILE.createEmptyFile(expSynFilePath);
	}
}
