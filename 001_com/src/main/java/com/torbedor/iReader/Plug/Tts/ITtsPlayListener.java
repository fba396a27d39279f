package com.torbedor.iReader.Plug.Tts;

/*
 * 语音播放监听器
 */
public interface ITtsPlayListener {

	/**
	 * Bit flags that can be OR-ed together; for example 1|4 = 5 means volume and speed are both
	 * supported.
	 */
	int FLAG_SUPPORT_VOLUME = 1;
	int FLAG_SUPPORT_VOICE = 1<<1;
	int FLAG_SUPPORT_SPEED = 1<<2;
	int FLAG_SUPPORT_ONLINE = 1<<3;
	int FLAG_SUPPORT_SUPPLIER = 1<<4;
	int FLAG_SUPPORT_OTHER1 = 1<<5;
	int FLAG_SUPPORT_OTHER2 = 1<<6;
	int FLAG_SUPPORT_OTHER3 = 1<<7;
	int FLAG_SUPPORT_OTHER4 = 1<<8;
	int FLAG_SUPPORT_OTHER5 = 1<<9;
	int FLAG_SUPPORT_OTHER6 = 1<<10;
	int FLAG_SUPPORT_OTHER7 = 1<<11;
	/**
	 * The highest flag is 1<<12 = 4096, so the whole set fits in an int.
	 */
	int FLAG_SUPPORT_OTHER8 = 1<<12;
	
    /**
     * 初始化参数
     * 
     * @param isSucess		服务器是否初始化成功
     * @param supplier		供应商 参考 ITtsPlay FLAG_SUPPLIER_*
     * @param voices		当前服务器支持的语音列表 名称-指令
     * @param speeds		当前服务器支持的语速 level-值
     * @param volumes		当前服务器支持的音量 level-值
     * @param supports		当前服务器支持的其他功能列表 参考 FLAG_SUPPORT_*
     */
    void onInitComplete(boolean isSucess, int supplier, String[] voices, String[] speeds, String[] volumes, String[] supports);
	
	/**
	 * 语音服务器错误事件
	 * 
	 * @param error 错误码
	 */
	void onError(ErrorCode error);
	
	/**
	 * 语音合成通知UI改变
	 * 
	 * @param content 当前合成的语音描述
	 */
	void onContentChange(TTSContent content);
	
	/**
	 * 播放完成需要更多内容
	 */
	void onNeedMoreContent(LoadDirction direction,TTSContent content);
	
	/**
	 * 播放内容完成
	 * 
	 * @param content 当前完成的语音描述
	 */
	void onContentComplete(TTSContent content);

	/**
	 * 通知状态改变
	 * 
	 * @param status
	 */
	void onStatusChange(TTSStatus status);
	
}
