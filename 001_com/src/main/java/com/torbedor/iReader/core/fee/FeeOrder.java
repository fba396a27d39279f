/*
 * Fee task that reads an order description from JSON into private fields; initFormJson returns
 * false once any required key is missing or of the wrong type, and exec performs no action.
 */
package com.torbedor.iReader.core.fee;

import org.json.JSONObject;

public class FeeOrder extends FeeTask {

	private boolean vacPay;
	private String orderId;
	private String cpId;
	private String cpCode;
	private String appId;
	private String vacCode;
	private String customCode;
	private String callbackUrl;
	private String company;
	private String game;
	private String phone;
	private int money;
	private String buyStr;
	private String loginName;
	private boolean otherPays;

	public FeeOrder() {
	}

	@Override
	public boolean initFormJson(JSONObject jsonSMS) {

		try {

			// Fields are filled in order, so a failure partway through leaves the earlier fields
			// already set.
			orderId = jsonSMS.getString("orderId");
			cpId = jsonSMS.getString("cpId");
			cpCode = jsonSMS.getString("cpCode");
			appId = jsonSMS.getString("appId");
			vacCode = jsonSMS.getString("vacCode");
			customCode = jsonSMS.getString("customCode");
			callbackUrl = jsonSMS.getString("callbackUrl");
			company = jsonSMS.getString("company");
			game = jsonSMS.getString("game");
			phone = jsonSMS.getString("phone");
			money = jsonSMS.getInt("money");
			buyStr = jsonSMS.getString("buyStr");
			vacPay = jsonSMS.getBoolean("vacPay");
			otherPays = jsonSMS.getBoolean("otherPays");
			loginName = jsonSMS.getString("loginName");
		} catch (Exception e) {
			return false;
		}
		return true;

	}

	@Override
	public void exec() {
	}
}
