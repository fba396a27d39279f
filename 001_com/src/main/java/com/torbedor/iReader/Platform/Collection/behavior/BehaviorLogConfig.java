/*
 * Holds the key names for behavior-log configuration values, and builds the serial numbers and
 * file paths that name log files.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import android.annotation.SuppressLint;

import java.util.Calendar;
import java.util.Random;

public class BehaviorLogConfig {

	public static final String KEY_UPLOAD_URL = "uploadUrl";	// 行为日志上传URL
	public static final String KEY_MESSAGE_SIZE = "messageSize";// 一次行为日志上传长度
	public static final String KEY_RESERVE_DAYS = "reserveDays";// 行为日志保留时长
	public static final String KEY_NETWORK_TYPE = "networkType";// 行为日志上传时网络类型
	public static final String KEY_UPLOAD_TIME = "uploadTime";	// 行为日志上传时间段
	public static final String KEY_MASTER = "master";			// 行为日志主设备
	public static final String KEY_SLAVE = "slave";				// 行为日志次设备
	public static final String KEY_DATA_POINTS = "dataPoints";	// 数据采集点
	public static final String KEY_STATIC_DATA = "staticData";	// 常规数据
	public static final String KEY_LOGS_DATA = "logsData";		// 行为统计数据
	
	/**
     * 生成序列号
     * 
     * @return 序列号
     */
	@SuppressLint("DefaultLocale")
	static String generateSerialNumber() {
		// The result is twelve digits of two-digit year, month, day, hour, minute and second, then
		// six random digits, 18 characters in all; MONTH is zero-based, hence the +1.
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR) % 100;
		int month = calendar.get(Calendar.MONTH) + 1;
		int date = calendar.get(Calendar.DATE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		Random random = new Random(System.currentTimeMillis());
		// Keeps the last six digits, padded by %06d: 1234567 gives 234567, and 42 gives 000042.
		int num = Math.abs(random.nextInt()) % 1000000;
		return String.format("%02d%02d%02d%02d%02d%02d%06d", year, month, date, hour, minute, second, num);
	}
	
	/**
	 * The result is the start of every path that buildLogFilePath makes for the same root, uid and
	 * session, so it can match all of that session's files.
	 */
	static String buildLogPathPrefix(String root, String uid, String session) {
		return root + uid + "_" + session;
	}
	
	/**
	 * Nothing is inserted after root, so a directory root needs its own trailing separator: root
	 * "logs/", uid "u1", session "s1" and serial "x" give "logs/u1_s1_x".
	 */
	static String buildLogFilePath(String root, String uid, String session, String serialnumber) {
		return root + uid + "_" + session + "_" + serialnumber;
	}
}
