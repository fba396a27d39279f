/*
 * Forwards HTTP requests, cancellation and URL-signing helpers to the module bound as "net". While
 * unbound, each request method returns 0 without issuing a request, so its listener is never
 * called. The nested CacheMode enum maps cache policies onto the int requestType of the byte-array
 * getUrlString.
 */
package com.torbedor.iReader.module.proxy;

import com.torbedor.iReader.module.idriver.net.IHttpListener;
import com.torbedor.iReader.module.idriver.net.INetBinder;

import java.util.Map;

public class NetProxy extends Proxy<INetBinder> implements INetBinder {
	public NetProxy() {
	}
	
	@Override
	public String getModuleId() {
		return "net";
	}

	@Override
	public int getUrlString(String oriUrl, byte[] args, int requestType, IHttpListener listener) {
		return (mBinder != null) ? mBinder.getUrlString(oriUrl, args, requestType, listener) : 0;
	}
	
	@Override
	public int getUrlString(String oriUrl, Map map, IHttpListener listener) {
		return (mBinder != null) ? mBinder.getUrlString(oriUrl, map, listener) : 0;
	}

	@Override
	public int getUrlByteArray(String oriUrl, byte[] args, IHttpListener listener) {
		return (mBinder != null) ? mBinder.getUrlByteArray(oriUrl, args, listener) : 0;
	}

	@Override
	public int getUrlFile(String oriUrl, String fileNamePath, IHttpListener listener) {
		return (mBinder != null) ? mBinder.getUrlFile(oriUrl, fileNamePath, listener) : 0;
	}
	
	@Override
	public int onPost(String oriUrl, Map<String,String> parms, IHttpListener listener) {
		return (mBinder != null) ? mBinder.onPost(oriUrl, parms, listener) : 0;
	}

	@Override
	public void cancelHttpChannel(int requestId) {
		if (mBinder != null) {
			mBinder.cancelHttpChannel(requestId);
		}
	}

	@Override
	public void addSignParam(Map<String, String> map) {
		// The module may change the caller's map; while unbound, the map is left exactly as it
		// was.
		if (mBinder != null) {
			mBinder.addSignParam(map);
		}
	}

	@Override
	public String appendURLParamNoSign(String originUrl) {
		// Null, not the original URL, when unbound, so the result must be checked before it is
		// used as a URL.
		return (mBinder != null) ? mBinder.appendURLParamNoSign(originUrl) : null;
	}
	
	@Override
	public String getPhpBaseUrl() {
		// An empty string rather than null when unbound.
		return mBinder != null ? mBinder.getPhpBaseUrl() : "";
	}

	public enum CacheMode {
		CACHE_THEN_NET, CACHE_ELSE_NET, CACHE_ONLE, NET_ONLY;

		// request type passed to getUrlString(String, byte[], int, IHttpListener)
		public int getRequstType(){
			// For example, CacheMode.NET_ONLY.getRequstType() returns 10 and CACHE_ELSE_NET
			// returns 13.
			switch (this){
				case CACHE_ELSE_NET:
					return 13;
				case CACHE_ONLE:
					return 1;
				case NET_ONLY:
					return 10;
				case CACHE_THEN_NET:
					return 11;
			}
			// Reached only by a constant with no case above; such a constant gets 11, the same
			// value as CACHE_THEN_NET.
			return 11;
		}
	}
}
