/*
 * One behavior-log record: a code and value stamped at creation and serialized to a compact JSON
 * line keyed by FileUtil2's one-letter names.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import com.torbedor.iReader.Platform.FileUtil2;
import com.torbedor.iReader.account.Account;
import com.torbedor.net.NetConfig;

import org.json.JSONObject;

public class BehaviorLogItem {

	/**
	 * 日志序列号
	 */
	protected int serialNumber;
	
	/**
	 * 日志功能代码
	 */
	protected String code;
	
	/**
	 * 日志参数
	 */
	protected String value;
	
	/**
	 * 日志生成时间
	 */
	protected long timestamp;
	
	public BehaviorLogItem(String code, String value) {
		this.code = code;
		this.value = value;
		// The stamp is the device clock shifted by NetConfig.serverTimeOffset.
		timestamp = System.currentTimeMillis() + NetConfig.serverTimeOffset;
	}

	/**
	 * The creation timestamp is written under KEY_DURATION. The user name is read when this runs,
	 * not when the item was made. Any exception yields an empty string.
	 */
	public String toJson(String session) {
		String ret = "";
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put(FileUtil2.KEY_SESSION, session);
			jsonObject.put(FileUtil2.KEY_SERIAL_NUMBER, serialNumber);
			jsonObject.put(FileUtil2.KEY_APP, code);
			jsonObject.put(FileUtil2.KEY_PAGE, value);
			jsonObject.put(FileUtil2.KEY_DURATION, timestamp);
			jsonObject.put(FileUtil2.KEY_USER, Account.getInstance().getUserName());
			ret = jsonObject.toString();
		} catch (Exception e) {
		}
		return ret;
	}
}
