package com.torbedor.iReader.Plug.Tts;

public interface ITtsPlayProgressListener {

	/**
	 * 播放进度通知
	 * 
	 * @param content 音频内容 
	 * @param percent 播放百分比
	 */
	void onSpeakProgress(TTSContent content, float percent);
	
}
