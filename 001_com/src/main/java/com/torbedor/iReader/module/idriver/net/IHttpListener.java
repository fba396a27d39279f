/*
 * Single callback for HTTP results: onHttpEvent gets one of the EVENT_ codes below, paired with an
 * event-specific data object.
 */
package com.torbedor.iReader.module.idriver.net;

public interface IHttpListener {
	int EVENT_ON_ERROR = 0;  		//获取数据失败
	int EVENT_ON_FINISH_STRING = 5; //获取数据成功,返回文本内容
	int EVENT_ON_FINISH_BYTE_ARRAY = 6; //获取数据成功，返回数据字节内容
	int EVENT_ON_FINISH_FILE = 7;	//获取数据成功，写入文件
	int EVENT_ON_FILE_WRITE = 8;	//写入文件进度回调
	int EVENT_ON_CACHE_STRING = 12;	//获取数据成功,从缓存读取返回文本内容

	void onHttpEvent(int event, Object data);
}
