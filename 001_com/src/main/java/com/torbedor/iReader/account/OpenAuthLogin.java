/*
 * Requests an open-platform access token for another app on behalf of the signed-in account.
 * authorize() builds a signed parameter map from the account's user name and session, plus the app
 * id, package name and package hash, and posts it. On a reply, parseAuthResponse() fills the
 * authToken and errorCode fields, which are then handed to the AuthTokenCallback. Both fields
 * belong to the instance, so overlapping calls on one instance overwrite each other's results.
 */
package com.torbedor.iReader.account;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpCallback;
import com.torbedor.net.HttpChannel2;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

public class OpenAuthLogin {
	
	/**
	 * Field names of the token request; sign carries the signature over all the others.
	 */
	class RequestKeys{
		
		static final String APP_ID = "app_id";
		static final String USER_NAME = "user_name";
		static final String SESSION_ID = "session_id";
		static final String TIMESTAMP = "timestamp";
		static final String PACKAGE_NAME = "package_name";
		static final String PACKAGE_HASH = "package_hash";
		static final String SIGN = "sign";
	}
	
	/**
	 * JSON keys of the token reply: code 0 means success, with the token data under body.
	 */
	class ResponseKeys{
		
		static final String CODE = "code";
		static final String MSG = "msg";
		static final String BODY = "body";
		static final String OPEN_UID = "open_uid";
		static final String ACCESS_TOKEN = "access_token";
		static final String EXPIRES_IN = "expires_in";
	}
	
	HttpChannel2 request;
    
    /**
     * Last error code: set from the reply's code, or to -1 on a receive timeout; otherwise it
     * keeps its earlier value, starting at 0.
     */
    int errorCode;
    
    AuthTokenCallback callback;
    
    /**
     * One holder reused by every call. Only a successful parse overwrites uid, token and expiry,
     * while errorno is set after every reply or error.
     */
    AuthToken authToken = new AuthToken();

    /**
     * 请求Token.
     */
    public void authorize(String openAppId , String appName ,String appMd5, AuthTokenCallback callback){
        // Stored before the request so the listener, which reads OpenAuthLogin.this.callback, sees
        // this caller's callback.
        this.callback = callback; 
       
        Map<String, String> postData = buildSignedParams(openAppId , appName ,appMd5);
        
        HttpChannel2 channel = new HttpChannel2(new HttpCallback()
        {
            @Override
            public void onHttpEvent(int aResult, Object aData)
            {
            	switch (aResult)
                {
                    // 请求完成
                    case 5:
                        boolean ret = parseAuthResponse((String) aData);
                        // errorno is copied on success too, where it is 0.
                        authToken.setErrorno(errorCode);                        
                        if(!ret&&OpenAuthLogin.this.callback!=null){                           
                        	OpenAuthLogin.this.callback.onResult(false, errorCode, authToken, null);   
                        }else if(ret&&OpenAuthLogin.this.callback!=null){
                            OpenAuthLogin.this.callback.onResult(true, errorCode, authToken, null);   
                        }
                        break;
                       
                    // 请求出错
                    case 0:
                    	// Only the exact message "recv timeout" changes errorCode here; any other
                    	// error reports the previous errorCode, which may still be 0.
                    	if(aData != null && aData instanceof String &&  "recv timeout".equals(aData))
                        {
                        	errorCode = -1;
                        }
                    	 authToken.setErrorno(errorCode);                      
                         if(OpenAuthLogin.this.callback!=null)
                           {
                             OpenAuthLogin.this.callback.onResult(false, errorCode, authToken, null);   
                         }                 
                	break;
                     
                        default:
                        	break;
                }
                
            }
        });
        channel.post(URL.appendURLParamNoSign((URL.URL_ACCOUNT_AUTHOPEN_TOKEN)), postData);
    }
    

    /**
     * 
     *生成带签名的请求参数.
     */
    protected Map<String, String> buildSignedParams(String openAppId, String appName ,String appMd5) {
    	
        // TreeMap iterates keys in ascending order, so the string passed to sign is built in a
        // fixed key order.
        SortedMap<String, String> postMap = new TreeMap<String, String>();
        //加入请求参数
        postMap.put(RequestKeys.USER_NAME, Account.getInstance().getUserName());
        postMap.put(RequestKeys.SESSION_ID, Account.getInstance().getSessionId());
        // Millisecond timestamp, so each request signs a different string.
        postMap.put(RequestKeys.TIMESTAMP, String.valueOf(System.currentTimeMillis()));
        postMap.put(RequestKeys.APP_ID, openAppId);
        postMap.put(RequestKeys.PACKAGE_NAME, appName);
        postMap.put(RequestKeys.PACKAGE_HASH, appMd5);
        String postString = Util.getSortedParamStr(postMap);
        String sign = Account.getInstance().sign(postString);
        // sign is put after the string is built, so the signature covers only the six fields
        // above, and the posted map holds seven.
        postMap.put(RequestKeys.SIGN, sign);
        
       
        return postMap;
    }

    /**
     * 
     *解析请求返回的Json内容.
     */
    protected boolean parseAuthResponse(String result) {
        boolean ret = false;
        try {
            JSONObject json = new JSONObject(result);
            // getInt throws if code is missing or not numeric; the exception is caught and false
            // is returned with errorCode unchanged.
            errorCode = json.getInt(ResponseKeys.CODE);
          
            if (errorCode == 0) {
              
                JSONObject body = json.getJSONObject(ResponseKeys.BODY);
                String uid =body.getString(ResponseKeys.OPEN_UID);
                String token = body.getString(ResponseKeys.ACCESS_TOKEN);
                // expires_in is required; a missing or non-numeric value throws, and the reply
                // counts as a failure.
                long expire = body.getLong(ResponseKeys.EXPIRES_IN);
                // Example: code 0 with an empty open_uid returns false while errorCode stays 0, so
                // the callback receives a failure with code 0.
                if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(token)) {                   
                    authToken.setUid(uid);
                    authToken.setToken(token);
                    authToken.setExpire(expire);
                    ret = true;	
            	}
				
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

}
