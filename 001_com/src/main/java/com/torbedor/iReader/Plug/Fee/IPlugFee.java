/*
 * Contract for fee plugins: a JSON-configured initializer plus a call that performs the fee
 * operation.
 */
package com.torbedor.iReader.Plug.Fee;

import org.json.JSONObject;

/**
 * 计费插件接口
 * 用户根据接口实现自己的计费插件
 */
public interface IPlugFee
{
	public static final int		MSG_PLUG_FEE_SUCCESS	= 800001;
	public static final int		MSG_PLUG_FEE_FAIL		= 800002;

	// 根据流程参数配置计费插件
	public boolean initFromJson(JSONObject js);

	// 执行计费操作
	public void execFee();
}
