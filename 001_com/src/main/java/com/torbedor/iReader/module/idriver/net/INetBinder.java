/*
 * Network module contract used through NetProxy: the request methods take a URL and an
 * IHttpListener, return an int and report results through the listener, while cancelHttpChannel
 * takes a request id.
 */
package com.torbedor.iReader.module.idriver.net;

import com.torbedor.iReader.module.idriver.IBinder;
import com.torbedor.iReader.reject.VersionCode;

import java.util.Map;

public interface INetBinder extends IBinder {
	/**
	 * requestType takes the values produced by NetProxy.CacheMode.getRequstType.
	 */
	int getUrlString(String oriUrl, byte[] args, int requestType, IHttpListener listener);
	
	@VersionCode( 790 )
	int getUrlString(String oriUrl, Map map, IHttpListener listener);
	
	int getUrlByteArray(String oriUrl, byte[] args, IHttpListener listener);
	
	int getUrlFile(String oriUrl, String fileNamePath, IHttpListener listener);
	
	int onPost(String oriUrl, Map<String,String> parms, IHttpListener listener);

	void cancelHttpChannel(int requestId);
	
	void addSignParam(Map<String, String> map);
	
	String appendURLParamNoSign(String url);
	
	String getPhpBaseUrl();

}
