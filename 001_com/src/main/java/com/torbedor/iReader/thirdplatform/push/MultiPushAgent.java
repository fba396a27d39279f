/*
 * Singleton PushAgent that picks a concrete push agent by the configured push name and forwards
 * calls to it. The name comes from ThirdPlatformConfig and is reloaded once if empty. startPush
 * creates, swaps or stops the active agent. The other methods delegate to that agent, and do
 * nothing or return defaults while none is set.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.content.Context;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.tools.LOG;

import platform.ThirdPlatformConfig;

public class MultiPushAgent extends PushAgent {
	private static MultiPushAgent sInstance = new MultiPushAgent();
	private static final String TAG = "MulitiPushAgent";
	private PushAgent currentAgent;
	
	private MultiPushAgent() {
		
	}
	
	public static MultiPushAgent getInstance() {
		return sInstance;
	}
	
	@Override
	public void onApplicationCreate(Context context) {
		String push = getPushName();
		LOG.I(TAG, "onApplicationCreate " + push);
		if ("youmeng".equalsIgnoreCase(push)) {
			// A fresh agent handles only the application-create hook and is not kept; startPush
			// creates the agent that later calls reach.
			YoumengPushAgent agent = new YoumengPushAgent();
			agent.onApplicationCreate(context);
		}
	}

	@Override
	public void startPush(Context context) {
		String push = getPushName();
		LOG.I(TAG, "startPush " + push);
		boolean push_changed = false;
		// Example: the active agent reports "youmeng" and the config now says "youmengoff". The
		// names differ, so the old agent is stopped and destroyed, push_changed becomes true, and
		// below a new agent is created and stopped. When the new name is "youmeng", the old agent
		// is replaced without being stopped.
		if ( currentAgent != null  ) {
			if (push.equalsIgnoreCase(currentAgent.getPushName())) {
				return;
			} else {
				if (!push.equalsIgnoreCase("youmeng")) {
					currentAgent.stopPush(context);
					currentAgent.onDestroy(context);
				}
			}
			push_changed = true;
		}
		
		if ("youmeng".equalsIgnoreCase(push)) {
			currentAgent = new YoumengPushAgent();
			currentAgent.startPush(context);
			// After a switch from another agent, PushManager re-checks the client id.
			if (push_changed) {
				PushManager.getInstance().checkPushCid();
			}
		} else if ("youmengoff".equalsIgnoreCase(push)) {
			currentAgent = new YoumengPushAgent();
			currentAgent.stopPush(context);
		}
	}

	@Override
	public void stopPush(Context context) {
		if (currentAgent != null ) {
			currentAgent.stopPush(context);
		}
	}
	
	@Override
	public void onResume(Context context) {
		if (currentAgent != null) {
			currentAgent.onResume(context);
		}
	}
	
	@Override
	public void onChannelSet(Context context, String channel) {
		try {
			if (currentAgent != null) {
				currentAgent.onChannelSet(context, channel);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void registerCid(Context context, String cid) {
		// Registers only while the agent reports itself unregistered. The alias goes to
		// PushManager only when the cid, the agent's alias id and the account user name are all
		// non-empty.
		if (currentAgent != null && !currentAgent.isRegistered()) {
			currentAgent.registerCid(context, cid);
			int pf = currentAgent.getPushType();
			String aid = currentAgent.getAliasId();
			String userName = Account.getInstance().getUserName();
			if(!TextUtils.isEmpty(cid) && !TextUtils.isEmpty(aid) && !TextUtils.isEmpty(userName)) {
			    PushManager.getInstance().registerAlias(aid, cid, pf, userName);
			}
		}
	}

	@Override
	public void onDestroy(Context context) {
		if (currentAgent != null) {
			currentAgent.onDestroy(context);
		}
	}

	@Override
	public String getAliasId() {
		return currentAgent != null ? currentAgent.getAliasId() : null;
	}
	
	@Override
	public String getPushName() {
		String name = ThirdPlatformConfig.getInstance().getPushType();
		if (TextUtils.isEmpty(name)) {
			ThirdPlatformConfig.getInstance().loadSettings();
			name = ThirdPlatformConfig.getInstance().getPushType();
		}
		return name;
	}
	
	@Override
	public int getPushType() {
		// Falls back to 7 when no agent is active.
		return currentAgent != null ? currentAgent.getPushType() : 7;
	}

	@Override
	public boolean isRegistered() {
		return (currentAgent != null) && currentAgent.isRegistered();
	}

	public void onYoumengResult(boolean success) {
		if (currentAgent instanceof YoumengPushAgent) {
			((YoumengPushAgent)currentAgent).onYoumengResult(success);
		}
	}
}
