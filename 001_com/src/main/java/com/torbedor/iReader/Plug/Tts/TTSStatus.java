package com.torbedor.iReader.Plug.Tts;

/**
 * 语音服务器当前状态
 */
public enum TTSStatus {
	/**
	 * The engine state returned by getStatus and reported through onStatusChange.
	 */
	Uninit,	// 未初始化
	Inited,	// 已初始化
	Play,	// 播放中
	Pause,	// 暂停
	Stop	// 停止
}
