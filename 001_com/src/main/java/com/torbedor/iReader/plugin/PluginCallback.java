package com.torbedor.iReader.plugin;

/**
 * Lifecycle hooks a plugin receives; the names follow the Activity lifecycle.
 */
public interface PluginCallback {

	void onCreate();

	void onRegister(Class<?> cls);

	void onStart();

	void onResume();

	void onPause();

	void onDestroy();

}
