/*
 * Routes requests to refresh the message-centre count through one broadcast action, the package
 * name joined to "pull_msgcenter_num". An intent sent by notifyMsgNum carries "num", and the
 * receiver then calls refreshMsgNum. An intent sent by requestMsgNum carries a url, and the
 * receiver pulls the count from it, falling back to URL_GET_MSG_NUM_NEW.
 */
package com.torbedor.iReader.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.thirdplatform.push.PushManager2;

public class PushBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if((APP.getPackageName() + "pull_msgcenter_num").equals(action))
		{
			// The presence of "num", not its value, decides the branch: any intent with that extra
			// only triggers a refresh.
			if(intent.hasExtra("num"))
			{
				intent.getIntExtra("num", 0);
				PushManager2.getInstance().refreshMsgNum();
			}
			else
			{
				String url = intent.getStringExtra("url");
				if(TextUtils.isEmpty(url))
				{
					url  = URL.URL_GET_MSG_NUM_NEW;
				}
				PushManager2.getInstance().pullMsgNum(url);
			}
		}
	}
	
	/**
	 * A null context sends nothing. A null or empty url makes the receiver use
	 * URL_GET_MSG_NUM_NEW.
	 */
	public static void requestMsgNum(Context context, String url, String module_type)
	{
		if(context != null)
		{
			Intent intent = new Intent();
			intent.setAction(APP.getPackageName() +"pull_msgcenter_num");
			intent.putExtra("url",url);
			intent.putExtra("module_type",module_type);
			context.sendBroadcast(intent);
		}
	}
	public static void notifyMsgNum(Context context, int num)
	{
		if(context != null)
		{
			Intent intent = new Intent();
			intent.setAction(APP.getPackageName() +"pull_msgcenter_num");
			intent.putExtra("num",num);
			context.sendBroadcast(intent);
		}
	}
}
