/*
 * Fetches an authorization code synchronously. requestAuthCode posts a signed request and then
 * blocks the calling thread on resultLock until the HTTP callback signals, then returns the parsed
 * code. The callback parses the body on completion and signals on both completion and failure, so
 * the wait ends either way. When the request fails or the server code is nonzero, authCode is
 * never set, so a fresh instance returns null.
 */
package com.torbedor.iReader.account;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpCallback;
import com.torbedor.net.HttpChannel2;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

public class OpenAuthCodeRequest {
	
	
	String authCode;
	boolean resultReady;
	int resultCode;
	AuthTokenCallback requestCallback;
	HttpChannel2 httpChannel;
	/**
	 * Guards resultReady. The caller waits on this lock and notifyResultReady wakes it.
	 */
	Object resultLock = new Object();
	
	/**
	 * Blocks until the HTTP callback reports. The returned value is whatever parseAuthCode stored
	 * in authCode.
	 */
	public String requestAuthCode(String appId, String packName, String md5) {
		Map<String, String> postData = buildSignedParams(appId, packName, md5);
		HttpChannel2 hc = new HttpChannel2(new HttpCallback(){

			@Override
			public void onHttpEvent(int event, Object param) {
				switch (event) {
				case 0:
					notifyResultReady();
					break;
				case 5:
					parseAuthCode((String) param);
					notifyResultReady();
					break;
				default:
					break;
				}
				
			}});
        hc.post(URL.appendURLParamNoSign(URL.URL_ACCOUNT_AUTHOPEN_CODE),
				postData);
        // 阻塞等待请求结果
        synchronized (resultLock) {
			// The flag is checked inside the lock, so a callback that finished before this point
			// skips the wait instead of blocking forever.
			if (!resultReady) {
				try {
					// If the wait is interrupted, the stack trace is printed and the current
					// authCode is returned.
					resultLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
        return authCode;
	}
	
	
	private void notifyResultReady() {
		synchronized (resultLock) {
			resultReady = true;
			resultLock.notifyAll();
		}
	}


	protected Map<String, String> buildSignedParams(String appId, String packName, String md5) {
		// A TreeMap keeps the keys sorted, so the string passed to getSign is built in key order.
		// The sign field is added afterwards and is not part of the signed string.
		SortedMap<String, String> postMap = new TreeMap<>();
		postMap.put(AuthCodeRequestKeys.KEY_USER_NAME, Account.getInstance().getUserName());
		postMap.put(AuthCodeRequestKeys.KEY_SESSION_ID, Account.getInstance().getSessionId());
		postMap.put(AuthCodeRequestKeys.KEY_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
		postMap.put(AuthCodeRequestKeys.KEY_APP_ID, appId);
		postMap.put(AuthCodeRequestKeys.KEY_PACKAGE_NAME, packName);
		postMap.put(AuthCodeRequestKeys.KEY_PACKAGE_HASH, md5);
		String paramStr = Util.getSortedParamStr(postMap);
		String sign = Account.getInstance().getSign(paramStr);
		postMap.put(AuthCodeRequestKeys.KEY_SIGN, sign);
		return postMap;
	}
	
	protected boolean parseAuthCode(String str) {
		boolean retcode = false;;
		try {
			JSONObject object = new JSONObject(str);
			// getInt throws when code is missing. The catch then returns false and leaves
			// resultCode unchanged.
			resultCode = object.getInt(AuthCodeResponseKeys.KEY_CODE);
			if(resultCode  == 0) {
				JSONObject body = object.getJSONObject(AuthCodeResponseKeys.KEY_BODY);
				authCode = body.getString(AuthCodeResponseKeys.KEY_AUTHORIZATION_CODE);
				retcode = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retcode;
	}
	
	class AuthCodeRequestKeys {
		static final String KEY_APP_ID = "app_id";
		static final String KEY_USER_NAME = "user_name";
		static final String KEY_SESSION_ID = "session_id";
		static final String KEY_TIMESTAMP = "timestamp";
		static final String KEY_PACKAGE_NAME = "package_name";
		static final String KEY_PACKAGE_HASH = "package_hash";
		static final String KEY_SIGN = "sign";
	}
	
	
	class AuthCodeResponseKeys {
		static final String KEY_CODE = "code";
		static final String KEY_MSG = "msg";
		static final String KEY_BODY = "body";
		static final String KEY_AUTHORIZATION_CODE = "authorization_code";
	}

}
