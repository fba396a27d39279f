/*
 * Plain holder that bundles a plugin's package name, path, Android context and platform, so they
 * reach a plugin as one object, as in FragmentPlugin.attach.
 */
package com.torbedor.iReader.Plug.Fragment;

import android.content.Context;

import com.torbedor.iReader.Plug.IPlatform;

/**
 * 构建一个插件包装类，统一传递参数给插件。
 */
public class PluginPackage
{
	public String mPackageName;
	public String mPath;
	public Context mContext;

	public IPlatform mPlatForm;

	public PluginPackage(String packageName, String path, Context context, IPlatform platForm)
	{
		this.mPackageName = packageName;
		this.mPath = path;
		this.mContext = context;
		this.mPlatForm = platForm;
	}
}
