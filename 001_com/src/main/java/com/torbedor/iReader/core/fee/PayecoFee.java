/*
 * Passes the server's "res" request string to the payment plugin and turns the plugin's callback
 * into an app broadcast. exec posts message 632 and builds the parameter map with environment
 * "01", the request and the package name. It then launches the plugin on the current activity, and
 * handleResult decides between the OK and FAIL broadcasts.
 */
package com.torbedor.iReader.core.fee;

import android.content.Intent;

import com.payeco.android.plugin.PayecoPluginPayCallBack;
import com.payeco.android.plugin.PayecoPluginPayIn;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayecoFee extends FeeTask
{
	private String upPayReq;

	@Override
	public boolean initFormJson(JSONObject jsonSMS)
	{
		try
		{
			upPayReq = jsonSMS.getString("res");
		} catch (Exception e)
		{
			LOG.E("FeePayeco", "payeco order fail");
			return false;
		}
		return true;
	}

	@Override
	public void exec()
	{
		// An exception while launching is swallowed, so no broadcast is sent in that case.
		try
		{
			APP.sendEmptyMessage(632);
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("Environment", "01");
			param.put("upPay.Req", upPayReq);
			param.put("thePackageName", APP.getPackageName());

			PayecoPluginPayIn.doPay(APP.getCurrActivity(), param,
					new PayecoPluginPayCallBack()
			{
				@Override
				public void callBack(String resultStr,
						String errCode, String errMsg)
				{
					LOG.I("FeePayeco", "errCode:" + errCode + "    errMsg:"
							+ errMsg + "    resultStr:" + resultStr);
					handleResult(resultStr, errCode, errMsg);
				}

			});
		} catch (Exception e)
		{
		}
	}

	private void handleResult(String result, String errCode, String errMsg)
	{
		boolean succ = false;
		// Success needs errCode null or "0000", plus result JSON with respCode "0000" and Status
		// "02"; anything else, including unparsable JSON, sends the FAIL broadcast.
		if (errCode == null || errCode.equals("0000"))
		{
			try
			{
				JSONObject jsonResult = new JSONObject(result);
				String resCode = jsonResult.getString("respCode");
				String status = jsonResult.getString("Status");
				if ("0000".equals(resCode) && "02".equals(status))
					succ = true;
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		if (succ)
		{
			APP.getAppContext().sendBroadcast(
					new Intent("com.torbedor.iReader.RECEIVER_FEE_PAYECO_OK"));
		} else
		{
			APP.getAppContext().sendBroadcast(
					new Intent("com.torbedor.iReader.RECEIVER_FEE_PAYECO_FAIL"));
		}
	}
}
