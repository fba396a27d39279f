/*
 * Serializable holder for one push message: id, title, content, icon URL, action, style, payload,
 * network code, expiry text and an extra string, plus integer code constants. setStyle fills the
 * embedded PushStyle from a style type and JSON.
 */
package com.torbedor.iReader.thirdplatform.push;

import java.io.Serializable;

import org.json.JSONObject;


public class PushItem implements Serializable {
	
	/**
	 * Changing this value makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 6884880080924702285L;
	
	public String mPushID;
	public String mPushTitle;
	public String mPushContent;
	public String mPushIconURL;
	public String mPushAction;
	/**
	 * Created with every item, so setStyle can parse into it without a null check.
	 */
	public PushStyle mPushStyleData = new PushStyle();
	public String mPushData;
	public int mPushNet;
	public String mPushInvaidTime;
	public String mPushExtralStr;
	
	public static final int ACTION_LINK_OUTSIDE = 1;
	public static final int ACTION_LINK_WITHIN = 2;
	public static final int ACTION_START_SHELF = 3;
	public static final int ACTION_APP_DOWNLOAD = 4;
	public static final int ACTION_APP_PAGE = 5;
	public static final int ACTION_SAFE_MODE = 6;
	public static final int ACTION_REFRESH_PULL = 7;
	public static final int ACTION_MSG_CHANNEL = 8;
	public static final int ACTION_APM_CHANNAL = 9;
	public static final int ACTION_ADD_BOOK_SHELF = 99;
	
	public static final int TYPE_TOASE = 1;
	/**
	 * TYPE_MSG_CENTER and TYPE_FORCE_TEST share the value 2, as TYPE_TOASE and
	 * TYPE_UPLOAD_HTTP_LOG share 1, so a code alone cannot tell them apart.
	 */
	public static final int TYPE_MSG_CENTER = 2;
	public static final int TYPE_FORCE_TEST = 2;
	public static final int TYPE_NEW_MSG_CENTER = 3;
	public static final int TYPE_BREAK_PAY = 4;
	public static final int TYPE_UPLOAD_HTTP_LOG = 1;
	
	public static final int TYPE_UPDATE_NOTIFY = 6;
	
	public static final int NET_WIFI = 1;
	public static final int NET_NOT_WIFI = 2;
	/**
	 * NET_ALL is 3, the same value as NET_WIFI | NET_NOT_WIFI.
	 */
	public static final int NET_ALL = 3;
	
	public PushItem(String id, String title, String content, String action) {
		this();
		mPushID = id;
		mPushTitle = title;
		mPushContent = content;
		mPushAction = action;
	}
	
	public PushItem() {
		
	}
	
	public void setStyle(String type, JSONObject data) {
		mPushStyleData.onParser(type, data);
	}
}
