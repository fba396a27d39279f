package com.torbedor.iReader.plugin;

/**
 * Progress of an asynchronous plugin load, reported on the main thread: onLoadStart and onLoadEnd
 * bracket the install checks, then exactly one outcome follows.
 */
public interface PluginCallback {

	void onLoadStart();

	void onLoadEnd();

	void onNotInstalled();

	void onVersionIncompatible();

	void onLoaded(Class<?> cls);

	void onLoadFailed();

}
