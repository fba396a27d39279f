package com.torbedor.iReader.Plug.Tts;

public enum ErrorCode {
	/**
	 * Passed to ITtsPlayListener.onError when the engine fails to start.
	 */
	init_Fail,		// 初始化失败
	Uninited_Fail	// 未初始化
}
