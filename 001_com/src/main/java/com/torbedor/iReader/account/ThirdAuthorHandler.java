/*
 * Starts a third-party authorization. When the result arrives through a listener, it forwards a
 * successful token to the PlatformLoginManager given at construction.
 */
package com.torbedor.iReader.account;

import android.content.Context;

import com.torbedor.iReader.thirdAuthor.NoteActionListener;
import com.torbedor.iReader.thirdAuthor.ThirdAuthToken;
import com.torbedor.iReader.thirdAuthor.ThirdAuthorManager;
import com.torbedor.iReader.tools.LOG;

public class ThirdAuthorHandler {
	private PlatformLoginManager bundler;
	
	public ThirdAuthorHandler(PlatformLoginManager aBundler) {
		bundler = aBundler;
	}
	
	public void login(Context aContext, String aAuthorType) {
		  ThirdAuthorManager.authorize(aContext, aAuthorType, callback);
	}
	
	/**
	 * Only stateCode 1 with a non-null bundler leads to a login, and auth is read only in that
	 * case; other codes are ignored. authorType must not be null. userType is 2 for "weixin" and 0
	 * otherwise; for example, ("weixin", 1, token) calls bundler.login with userType 2 and
	 * expiresIn as a string.
	 */
	private void  handlePayResult(String authorType, int stateCode, ThirdAuthToken auth, String msg) { 
		int userType = 0;
		if(authorType.equals("weixin")) {
			userType = 2;
		}
        switch(stateCode) {
        case 1:
        {
        	String uid = auth.uid;
        	String aToken = auth.accessToken;
        	String expires = String.valueOf(auth.expiresIn);
        	LOG.I("Author","authorType:"+authorType+" uid:"+uid+" expires:"+expires);
        	if (bundler != null) {
        		bundler.login(authorType, userType, uid, aToken, expires);
        	}
        	break;
        }
        default:
        	break;
        }
	}	
	
	private NoteActionListener callback = new NoteActionListener() {

		@Override
		public void onPayResult(String authorType, int stateCode,
				ThirdAuthToken auth, String msg) {
			ThirdAuthorHandler.this.handlePayResult(authorType, stateCode, auth, msg);
		}
	};
}
