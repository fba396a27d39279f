/*
 * Process-wide behavior-log settings held in static fields; they stay null until init runs, and
 * each later init call replaces all three.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

public class BehaviorLogSettings {
	
	/**
	 * 用户唯一标识
	 */
	protected static String uniqueId;
	
	/**
	 * 行为日志文件根目录
	 */
	protected static String behaviorLogPath;
	
	/**
	 * 客户端版本
	 */
	protected static String clientVersion;
	
	public static void init(String uniqueId, String root, String clientVersion) {
		BehaviorLogSettings.uniqueId = uniqueId;
		BehaviorLogSettings.behaviorLogPath = root;
		BehaviorLogSettings.clientVersion = clientVersion;
	}
}
