/*
 * Holds one URL's resolved plugin route: plugin id, page, version, install flag and launch
 * arguments.
 */
package com.torbedor.iReader.plugin.dync;

import android.os.Bundle;

public class PluginHolder {
	
	public boolean mIsInstalled;
	public double mPluginVersion;
	public String mPluginId;
	public String mPageName;
	public String mExtra;
	public Bundle bundle;

}
