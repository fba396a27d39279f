/*
 * Sends the SMS at sendIndex from space-separated lists of addresses and contents and reports the
 * result through APP messages carrying mFeePurpose. initFormJson splits both lists on single
 * spaces and turns ConfirmWait seconds into milliseconds.
 */
package com.torbedor.iReader.core.fee;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.SmsSender;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiSmsFee extends FeeTask
{
	public String[] smsAddresses;
	public String[] smsContents;
	public int sendIndex;
	public int confirmWaitMs;

	@Override
	public boolean initFormJson(JSONObject jsonSMS)
	{
		try
		{
			smsAddresses = jsonSMS.getString("SmsAddress").split(" ");
			smsContents = jsonSMS.getString("SmsContent").split(" ");
			sendIndex = Integer.parseInt(jsonSMS.getString("SendSmsIndex"));
			confirmWaitMs = jsonSMS.getInt("ConfirmWait") * 1000;
		} catch (JSONException e)
		{
			LOG.E("json", "FeeSMS2 initFormJson error");
			return false;
		}
		return true;
	}

	@Override
	public void exec()
	{
		// An index past the end of the list posts 602 without sending anything.
		if (sendIndex >= smsAddresses.length)
		{
			APP.sendEmptyMessage(602);
		} else
		{
			SmsSender.sendSmsWithCallback(smsAddresses[sendIndex],
					smsContents[sendIndex], new SmsSender.SmsSendCallback()
			{
				@Override
				public void onResult(int result, Object msg)
				{
					if (result == 1)
					{
						// With 3 addresses, success at sendIndex 2 is the last one and posts 601;
						// success at index 0 or 1 posts 605 instead.
						if (sendIndex + 1 == smsAddresses.length)
						{
							// 所有短信已发送完毕
							APP.sendMessage(601, mFeePurpose, 1);
						} else
						{
							APP.sendEmptyMessage(605);
						}
					} else
					{
						APP.sendMessage(602, mFeePurpose, 0);
					}
				}
			}, this, new Runnable()
			{
				@Override
				public void run()
				{
					// This Runnable passed to SmsSender posts a plain 602 with no purpose
					// argument.
					APP.sendEmptyMessage(602);
				}
			});
		}
	}
}
