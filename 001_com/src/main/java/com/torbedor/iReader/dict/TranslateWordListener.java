package com.torbedor.iReader.dict;

import android.view.View;

/**
 *  查词典回掉函数 接口
 */
public interface TranslateWordListener {

	/**
	 * 通知接口
	 * 结果是一个自定义的view 直接嵌入界面中
	 * 
	 */
	void TranslateOk(View translationView);
	
	/**
	 * 通知接口
	 * 结果是  DictParaphrasisInfo 中定义数据格式
	 * 需要view自行显示的放置
	 * */
	void TranslateOk(DictParaphrasisInfo translateInfo);
	
	/**
	 * 查词典失败
	 * */
	void TranslateError();

}
