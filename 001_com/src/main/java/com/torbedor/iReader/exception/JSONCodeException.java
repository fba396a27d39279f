package com.torbedor.iReader.exception;

/**
 * 服务器返回的codes值不为0，认为服务不成功，抛出异常
 */
public class JSONCodeException extends Exception {
	//exception code, see LEVEL_*
	public int mCode;

	public static final int LEVEL_LOW = 50007; //等级不够

	public static final int UNLOGIN = 50000; //未登录
	public static final int UNBIND_PHONE = 50001; //未绑定手机号
	
	public static final int LEVEL_REFUSE = 60002; //请求被拒绝

	/**
	 * code is kept in mCode so callers can branch on values such as UNLOGIN or LEVEL_LOW.
	 */
	public JSONCodeException(int code, String msg) {
		super(msg);
		mCode = code;
	}
}
