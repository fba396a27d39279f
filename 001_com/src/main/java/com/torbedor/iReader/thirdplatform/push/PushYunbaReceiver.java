/*
 * Broadcast receiver with an empty onReceive, a topic check that returns false for any input, and
 * a static helper that returns the current process name.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.app.IreaderApplication;

import java.util.List;

public class PushYunbaReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive( Context context, Intent intent ) {
		
	}
	
    private boolean isTopicValid(String topic) {
    	return false;

	}
    
    public static String getCurrentProcessName() {      
         // Scans the running app processes for the entry whose pid matches this process, and
         // returns null when none matches.
         int pid = android.os.Process.myPid();    
         String processName = null;    
         // The ActivityManager is obtained from the application instance rather than from a
         // passed-in Context, so the static method needs no arguments.
         ActivityManager mActivityManager = (ActivityManager) IreaderApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);    
         List<RunningAppProcessInfo> mList = mActivityManager.getRunningAppProcesses();    
         for (RunningAppProcessInfo appProcess : mList) {    
             if (appProcess.pid == pid) {    
                 processName = appProcess.processName;    
                 break;    
             }    
         }    
         return processName;    
    }
}
