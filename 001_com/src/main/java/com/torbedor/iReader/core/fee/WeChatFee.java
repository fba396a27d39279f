/*
 * Builds a WeChat PayReq from server JSON and sends it through a registered IWXAPI. initFormJson
 * posts message 626 before parsing, so the message goes out even when parsing fails. It uses
 * payappid when present and otherwise the app id configured for "weixin". exec checks that WeChat
 * is installed and that its API level is high enough, showing a toast and hiding the progress
 * dialog when either check fails; otherwise it sends the request and hides the dialog.
 */
package com.torbedor.iReader.core.fee;

import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.thirdAuthor.ThirdAuthorManager;
import com.torbedor.iReader.thirdAuthor.WxApiHelper;

import org.json.JSONObject;

public class WeChatFee extends FeeTask
{
	private String appId;
	private String appKey;
	private String nonceStr;
	private String packageValue;
	private String partnerId;
	private String prepayId;
	private String sign;
	private String timeStamp;

	@Override
	public boolean initFormJson(JSONObject jsonSMS)
	{
		APP.sendEmptyMessage(626);
		try
		{

			String payAppId = jsonSMS.optString("payappid");
			if (TextUtils.isEmpty(payAppId))
			{
				appId = ThirdAuthorManager.getAppId(APP.getAppContext(),
						"weixin");
			} else
			{
				appId = payAppId;
			}
			appKey = jsonSMS.getString("appkey");
			nonceStr = jsonSMS.getString("noncestr");
			packageValue = jsonSMS.getString("packageStr");
			partnerId = jsonSMS.getString("partnerid");
			prepayId = jsonSMS.getString("prepayid");
			timeStamp = jsonSMS.getString("timestamp");
			sign = jsonSMS.getString("sign");
		} catch (Exception e)
		{
			return false;
		}
		return true;
	}

	@Override
	public void exec()
	{

		// 检查版本是否支持微信支付
		IWXAPI iwxp = WxApiHelper.createRegisteredApi(APP.getAppContext());
		boolean isInstalled = iwxp.isWXAppInstalled();
		if (!isInstalled)
		{
			APP.showToast(R.string.can_not_support_wx_pay2);
			APP.hideProgressDialog();
		} else
		{
			// The supported API level must be at least the fixed minimum 570425345 for the payment
			// request to be sent.
			boolean isPaySupported = iwxp.getWXAppSupportAPI() >= 570425345;
			if (!isPaySupported)
			{
				APP.showToast(R.string.can_not_support_wx_pay1);
				APP.hideProgressDialog();
			} else
			{
				PayReq request = new PayReq();
				request.appId = appId;
				request.partnerId = partnerId;
				request.prepayId = prepayId;
				request.nonceStr = nonceStr;
				request.timeStamp = timeStamp;
				request.packageValue = packageValue;
				request.sign = sign;

				iwxp.sendReq(request);
				APP.hideProgressDialog();
			}
		}
	}
}
