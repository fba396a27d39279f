/*
 * Broadcast receiver that, on the push-remove action, resets two stored push values: the string to
 * empty and the counter to 0. Other actions are only logged, and a null intent is ignored.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.tools.LOG;

public class PushRemoveReceiver extends BroadcastReceiver {
	
    
	@Override
	public void onReceive(Context context, Intent intent) {
		if( intent != null ) {
			LOG.E("devTest", "PushRemoveReceiver:" + intent.getAction());
			if( "com.torbedor.iReader.push.remove".equals(intent.getAction()) ) {
				SPHelperTemp.getInstance().setString("PUSH_BU_REMOVE_PF", "");
				SPHelperTemp.getInstance().setInt("PUSH_BU_NUM_PF", 0);
			}
			
		}
	}

}
