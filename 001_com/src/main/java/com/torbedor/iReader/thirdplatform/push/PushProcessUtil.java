/*
 * Static helpers for the push code that keep no state. One reads a string from this package's
 * manifest meta-data. The other kills this app's own processes whose name is the package name
 * followed by ":" and a given suffix.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.torbedor.iReader.app.APP;

import java.util.List;

public class PushProcessUtil
{
	/**
	 * Returns null when the key is absent or any lookup throws, since exceptions are only printed.
	 */
	public static String getMetaDataValue(String key)
	{
		String mAppkey = null;
		String mPkgName = APP.getAppContext().getPackageName();
		try
		{
			ApplicationInfo mAppInfo = APP.getAppContext().getPackageManager()
					.getApplicationInfo(mPkgName, PackageManager.GET_META_DATA);
			if (mAppInfo != null && mAppInfo.metaData != null)
			{
				mAppkey = mAppInfo.metaData.getString(key);
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return mAppkey;

	}
	
	public static void killProcessByName(Context aContext, String processName)
	{
		ActivityManager am = (ActivityManager) aContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> run = am.getRunningAppProcesses();
		String packageName = aContext.getPackageName();
		for (ActivityManager.RunningAppProcessInfo ra : run)
		{
			// Matches the full process name only. For example, package com.x with processName
			// "push" kills com.x:push but leaves the main com.x process and other suffixes
			// running.
			if (ra.processName.equals(packageName + ":" + processName))
			{
				android.os.Process.killProcess(ra.pid);
			}
		}
	}	
}
