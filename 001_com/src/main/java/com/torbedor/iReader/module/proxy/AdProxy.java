/*
 * Forwards ad calls to the module bound as "pluginwebdiff_ad". Without a binding, getSplashView
 * returns null and loadAdStrategy and onEventMsg do nothing.
 */
package com.torbedor.iReader.module.proxy;

import android.content.Context;
import android.os.Handler;

import com.torbedor.iReader.module.idriver.ad.IAdBinder;
import com.torbedor.iReader.module.idriver.ad.ISplashView;

public class AdProxy extends Proxy<IAdBinder> implements IAdBinder {
	public AdProxy() {
	}

	@Override
	public ISplashView getSplashView(Context context, Handler handler) {
		return mBinder != null ? mBinder.getSplashView(context, handler) : null;
	}

	@Override
	public void loadAdStrategy(String url) {
		if (mBinder != null) {
			mBinder.loadAdStrategy(url);
		}
	}
	
	@Override
	public boolean showAd(String curTime) {
		// Unlike most fallbacks in these proxies, an unbound module yields true here and in
		// isSwitchOn below.
		return mBinder != null ? mBinder.showAd(curTime) : true;
	}

	@Override
	public boolean isSwitchOn() {
		return mBinder != null ? mBinder.isSwitchOn() : true;
	}

	@Override
	public void onEventMsg(int type, String data) {
		if (mBinder != null) {
			mBinder.onEventMsg(type, data);
		}
	}

	@Override
	public String getModuleId() {
		return "pluginwebdiff_ad";
	}
}
