/*
 * Contract for a text-to-speech player that is initialized with a listener, set up for speed,
 * volume, voice and online mode, given TTSContent lists, and driven through play, pause, stop and
 * sentence moves; getStatus and getSupplier report its state and supplier code.
 */
package com.torbedor.iReader.Plug.Tts;

import java.util.List;

/*
 * 语音播放接口
 */
public interface ITtsPlay {

	/**
	 * Supplier codes run consecutively from 1 to 11.
	 */
	int FLAG_SUPPLIER_BAIDU = 1;
	int FLAG_SUPPLIER_XUNFEI = 2;
	int FLAG_SUPPLIER_OTHER1 = 3;
	int FLAG_SUPPLIER_OTHER2 = 4;
	int FLAG_SUPPLIER_OTHER3 = 5;
	int FLAG_SUPPLIER_OTHER4 = 6;
	int FLAG_SUPPLIER_OTHER5 = 7;
	int FLAG_SUPPLIER_OTHER6 = 8;
	int FLAG_SUPPLIER_OTHER7 = 9;
	int FLAG_SUPPLIER_OTHER8 = 10;
	int FLAG_SUPPLIER_OTHER9 = 11;
	
	void init(ITtsPlayListener listener);
	
	void setSpeed(int n);
	
	void setVolume(int n);
	
	void setVoice(String voice);
	
	void setTTSMode(boolean isOnline);
	
	/**
	 * 设置播放内容变化监听器
	 * @param listener
	 */
	void setPlayProgressListener(ITtsPlayProgressListener listener);
	
	/*
	 * 获取供应商 看 ITtsPlay FLAG_SUPPLIER_*
	 */
	int	getSupplier();
	
	/**
	 * 返回服务器当前状态
	 * @return
	 */
	TTSStatus getStatus();

	void play();
	
	void stop();
	
	void pause();
	
	void resume();
		
	void preSentence();
	
	void nextSentence();
	
	void notifyPlay();
	
	/*
	 * 取消合成
	 * 
	 * @param isPlaying 是否从合成队列中清除正在合成的?已经合成好的?
	 */
	void cancel(boolean isPlaying);
	
	void pushContent(List<TTSContent> list);
	
	void clear();

}
