/*
 * Reads one SMS address and content from JSON and sends that single message through SmsSender
 * without a callback; initFormJson returns false if either key is missing.
 */
package com.torbedor.iReader.core.fee;

import com.torbedor.iReader.app.SmsSender;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsFee extends FeeTask
{
	public String smsAddress;
	public String smsContent;

	@Override
	public boolean initFormJson(JSONObject jsonSMS)
	{
		try
		{
			smsAddress = jsonSMS.getString("SmsAddress");
			smsContent = jsonSMS.getString("SmsContent");
		} catch (JSONException e)
		{
			LOG.E("json", "FeeSMS4 initFormJson error");
			return false;
		}
		return true;
	}

	@Override
	public void exec()
	{
		SmsSender.sendSms(smsAddress, smsContent);
	}
}
