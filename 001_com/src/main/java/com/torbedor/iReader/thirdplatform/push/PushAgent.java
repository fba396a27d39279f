/*
 * Base contract for a push service. The lifecycle hooks default to no-ops and isRegistered
 * defaults to false. Start, stop, client-id registration, alias, name and type must be supplied by
 * each subclass; MultiPushAgent, for instance, forwards them to another agent.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.content.Context;

public abstract class PushAgent {
	
	public void onApplicationCreate(Context context) {};
	public void onResume(Context context) {};
	public void onChannelSet(Context context, String channel){};
	public void onDestroy(Context context){};
	
	public boolean isRegistered() {
		return false;
	}
	
	public abstract void startPush(Context context);
	public abstract void stopPush(Context context) ;
	public abstract void registerCid(Context context, String cid);
	public abstract String getAliasId() ;
	public abstract String getPushName();
	public abstract int getPushType();
}
