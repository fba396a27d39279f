/*
 * Reacts to screen broadcasts by setting APP.appIsLock, then checks whether the base activity of
 * the top running task belongs to this app. If it does, screen-off schedules the app-lock runnable
 * and user-present removes it. appIsLock is set to true for every non-null intent, before the
 * package check.
 */
package com.torbedor.iReader.BroadcastReceiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.app.APP;

import java.util.List;

public class ScreenFitlerReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(intent==null || context==null)
		{
			return;
		}
		APP.appIsLock = true;
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top task is requested. If none comes back, nothing happens beyond setting
		// appIsLock.
		List<ActivityManager.RunningTaskInfo> taskInfos = am.getRunningTasks(1);
		if (taskInfos != null && taskInfos.size() > 0)
		{
			ComponentName cn = taskInfos.get(0).baseActivity;
			if(cn!=  null)
			{
				String packageName = cn.getPackageName();
				if (packageName != null && packageName.equals(context.getPackageName()))
				{
					if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
					{
						APP.addAppLockScreenRunnable();
					} 
					else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()))
					{
						APP.removeAppLockRunnable();
					}
				}
			}
		}
	}

}
