/*
 * Stores login tokens in the list kept by NoteActionListener and finds ones that are still valid.
 * saveUserInfo encrypts the access token, removes any equal entry and appends the new one. The
 * getters scan that list for this app id and for a token saved less than its lifetime minus one
 * hour ago.
 */
package cm.pass.sdk.utils;

import android.content.Context;

import cm.pass.sdk.bean.UserInfo;

import java.util.Iterator;
import java.util.List;

public class UserInfoStore {
	private Context context;
	private static UserInfoStore instance;
	
	public UserInfoStore(Context cx) {
		context = cx;
	}
	
	/**
	 * Keeps the context of the first call; later contexts are ignored.
	 */
	public static UserInfoStore getInstance(Context cx) {
		if (instance == null)
			instance = new UserInfoStore(cx);
		
		return instance;
	}
	
	/**
	 * 保存用户信息
	 */
	public void saveUserInfo(String accessToken,
			String account, 
			String uid,
			String expiresTime,
			String uniqueId,
            String passId){
		Logger.logInfo("", "保存用户信息：expiresTime:" + expiresTime );
		try {
			UserInfo userInfo = new UserInfo();
			AuthEncryptUtil s = AuthEncryptUtil.getInstance(context);
			String t = s.doEncrypt(accessToken);
			
			userInfo.setAccessToken(t);
			userInfo.setUid(uid);
			userInfo.setAppId(AppInfo.getInstance(context).getAppId());
			userInfo.setSaveTime(System.currentTimeMillis());
			// expiresTime must be an integer string; otherwise the exception is swallowed and
			// nothing is saved.
			userInfo.setExpiresIn(Integer.valueOf(expiresTime).intValue());
			userInfo.setAccount(account);
			userInfo.setUniqueId(uniqueId);
            userInfo.setPassId(passId);


			List<UserInfo> list = NoteActionListener.getInstance().getTokenList(context);
			Iterator<UserInfo> it = list.iterator();
			// Removes at most one entry equal to the new one, and the new entry then goes to the
			// end of the list.
			while(it.hasNext()){
				UserInfo item = it.next();
				if(userInfo.equals(item)){
					it.remove();
					break;
				}
			}

			list.add(userInfo);
			NoteActionListener.getInstance().saveTokenList(context, list);
			
		} catch (Exception e) {
		}
		
		
	}
	
	
	
	
	
	
	
	/**
	 * 取得登录方式为3或4的有效token
     * @return 有效的token
	 */
	public UserInfo getValidTokenByType() {
		String appId = AppInfo.getInstance(context).getAppId();
		long now = System.currentTimeMillis();
		List<UserInfo> list = NoteActionListener.getInstance().getTokenList(context);
		// Returns the first match in list order, not the newest.
		for (UserInfo item : list) {
			if (!appId.equals(item.getAppId())){
				continue;
			}
			if (!"3".equals(item.getLoginType())&&!"4".equals(item.getLoginType())) {
				continue;
			}
			long ifExpired = now - item.getSaveTime();// 和存入时间的时间差
			// expiresIn is read as hours and one hour is held back: with expiresIn 24 a token
			// counts as valid for 23 hours, 82,800,000 ms after its save time. A save time equal
			// to or after now fails the ifExpired > 0 test.
			if (ifExpired > 0 && ifExpired < (item.getExpiresIn() - 1) * 3600 * 1000)// 当前时间小于Token过去的时间，则表示有效时间就少了一个小时
				return item;
		}
		return null;
	}
	
	
	/**
	 * 取得有效的token
     * @return 有效的token
	 */
	public UserInfo getValidToken() {
		// Same scan as getValidTokenByType, without the login type filter.
		String appId = AppInfo.getInstance(context).getAppId();
		long now = System.currentTimeMillis();
		List<UserInfo> list = NoteActionListener.getInstance().getTokenList(context);
		for (UserInfo item : list) {
			if (!appId.equals(item.getAppId())){
				continue;
			}
			long ifExpired = now - item.getSaveTime();// 和存入时间的时间差
			if (ifExpired > 0 && ifExpired < (item.getExpiresIn() - 1) * 3600 * 1000)// 当前时间小于Token过去的时间，则表示有效时间就少了一个小时
				return item;
		}
		return null;
	}
}
