/*
 * Umeng message handler, kept as a single shared instance, that forwards custom messages to
 * PushHelper.handlePushMessage. It forwards only while the stored EnablePlatformPush choice is
 * "youmeng", which is also the default when nothing is stored.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;
import com.torbedor.iReader.DB.SPHelper;

public class UmengPushMessageHandler extends UmengMessageHandler
{

	/**
	 * Created eagerly when the class loads; getInstance always returns this one object.
	 */
	private static UmengPushMessageHandler INSTANCE = new UmengPushMessageHandler();

	private UmengPushMessageHandler()
	{

	}

	public static UmengPushMessageHandler getInstance()
	{
		return INSTANCE;
	}

	@Override
	public void dealWithCustomMessage(Context context, final UMessage msg)
	{
		// Handling is posted to the main looper, so handlePushMessage and PushManager run on the
		// UI thread. The setting is read inside the posted task, so it reflects its value when the
		// message is actually handled. msg.custom is the payload to decrypt, and the raw message
		// JSON is passed as the extra string.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				// 仅在启用友盟推送时处理消息
				if (SPHelper.getInstance().getString("EnablePlatformPush","youmeng").equalsIgnoreCase("youmeng")) {
					PushHelper.handlePushMessage(msg.custom, msg.getRaw().toString());
				}
			}
		});
	}
}
