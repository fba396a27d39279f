/*
 * Forwards read-widget creation and URL handling to the module bound as "pluginwebdiff_business".
 * While none is bound, getReadWidget returns null and processUrl returns false.
 */
package com.torbedor.iReader.module.proxy;

import android.app.Activity;
import android.view.ViewGroup;

import com.torbedor.iReader.module.idriver.business.IBusinessBinder;
import com.torbedor.iReader.module.idriver.business.IReadWidget;

public class BusinessProxy extends Proxy<IBusinessBinder> implements IBusinessBinder {
	public BusinessProxy() {
	}

	@Override
	public IReadWidget getReadWidget(Activity activity, ViewGroup rightLayout) {
		return mBinder != null ? mBinder.getReadWidget(activity, rightLayout) : null;
	}

	@Override
	public boolean processUrl(String url) {
		return (mBinder != null) ? mBinder.processUrl(url) : false;
	}

	@Override
	public String getModuleId() {
		return "pluginwebdiff_business";
	}
}
