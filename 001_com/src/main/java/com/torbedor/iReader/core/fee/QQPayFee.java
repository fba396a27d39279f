/*
 * Builds a QQ wallet PayApi request from server JSON and hands it to the QQ open API. The
 * constructor seeds a serial counter at random, and each parse that gets far enough uses the
 * counter and then increments it, so repeated parses on one object give successive serial numbers.
 * appId is static and shared by all instances. Because it is assigned before the other fields, a
 * parse that fails later still overwrites it. exec checks its inputs, then that QQ is installed
 * and supports "pay", and hides the progress dialog on every path.
 */
package com.torbedor.iReader.core.fee;

import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.pay.PayApi;
import com.torbedor.iReader.app.APP;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class QQPayFee extends FeeTask
{
	private String tokenId;
	public static String appId;
	private String pubAcc;
	private String pubAccHint;
	private String nonce;
	private String bargainorId;
	private String timeStamp;
	private String sig;
	private String sigType;
	private String serialNumber;// use seed as part of serialNumber
	private String callbackScheme;
	private int serialSeed; // auto incremental
	private IOpenApi openApi;

	public QQPayFee()
	{
		Random r = new Random();
		serialSeed = r.nextInt();
	}

	@Override
	public boolean initFormJson(JSONObject jsonSMS)
	{

		try
		{
			tokenId = jsonSMS.getString("TokenId");
			
			JSONObject jobj=jsonSMS.getJSONObject("Others");
			appId = jobj.getString("appId");
			pubAcc = jobj.getString("pubAcc");
			pubAccHint = jobj.getString("pubAccHint");
			nonce = jobj.getString("nonce");
			bargainorId = jobj.getString("bargainorId");
			timeStamp = jobj.getString("timeStamp");
			sig = jobj.getString("sig");
			sigType = jobj.getString("sigType");
			
			// For example, a seed of 41 gives serial number "41" and leaves the seed at 42 for the
			// next parse.
			serialNumber = String.valueOf(serialSeed++);
			callbackScheme = "qwalletpaycom.vellelor.iReaderFree";
			openApi = OpenApiFactory.getInstance(APP.getAppContext(), appId);
			
		}catch(JSONException e1){
			return false;
		}
		return true;
	}

	@Override
	public void exec()
	{
		if (TextUtils.isEmpty(tokenId)
				|| TextUtils.isEmpty(appId) || openApi == null)
		{
			APP.hideProgressDialog();
			return;
		}
		
		boolean isInstalled = openApi.isMobileQQInstalled();
		boolean isSupport = openApi.isMobileQQSupportApi("pay");

		if (!isInstalled){
			APP.showToast(R.string.can_not_support_qq_pay2);
			APP.hideProgressDialog();
		}else if(!isSupport){
			APP.showToast(R.string.can_not_support_qq_pay1);
			APP.hideProgressDialog();
		}else{
			try
			{
				PayApi wpa = new PayApi();
				wpa.appId = appId;
				wpa.serialNumber = serialNumber;
				wpa.callbackScheme = callbackScheme;
				wpa.tokenId = tokenId;
				wpa.pubAcc = pubAcc;
				wpa.pubAccHint = pubAccHint;
				wpa.nonce = nonce;
				// A non-numeric timestamp throws here; the catch below logs it, so no request is
				// sent, but the dialog is still hidden.
				wpa.timeStamp = Long.parseLong(timeStamp);
				wpa.bargainorId = bargainorId;
				wpa.sig = sig;
				wpa.sigType = sigType;
				// If checkParams fails, nothing is sent and no message is posted.
				if (wpa.checkParams())
				{
					APP.sendEmptyMessage(631);
					openApi.execApi(wpa);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			APP.hideProgressDialog();
		}		
	}
}
