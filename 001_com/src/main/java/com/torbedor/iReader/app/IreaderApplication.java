/*
 * Application subclass that routes resource, asset, theme, class loader and layout-inflater
 * lookups through replaceable objects: a static current Resources set through setNowResources, and
 * an optional mClassLoader. attachBaseContext publishes the singleton and runs
 * PluginLoader.install and ResourceHook.attach before onCreate wraps the context, records the UI
 * thread and creates the Handler, so runOnUiThread and getHandler depend on onCreate having run.
 * getResources and getTheme write the current Resources into the base context by reflection, so
 * code reading those fields sees the same object as the getters. Service calls pass their intents
 * through PluginIntentResolver.resolve, and both startActivity overloads first broadcast a copy of
 * the intent's extras through ActionManager.
 */
package com.torbedor.iReader.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;
import android.view.LayoutInflater;

import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.hotfix.PluginLoader;
import com.torbedor.iReader.hotfix.PluginPaths;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.plugin.service.PluginIntentResolver;

public class IreaderApplication extends MultiDexApplication	{
	
	/**
	 * Assigned in attachBaseContext, so getInstance returns null until the framework has attached
	 * the base context.
	 */
	protected static IreaderApplication instance = null;

	private ResourceHook mAppContext = null;

	/**
	 * 系统的handler,用于发消息
	 */
	public Handler mHandler;
	private Thread mUiThread;

	/**
	 * When non-null, getClassLoader returns this instead of the default loader; volatile so a
	 * write from another thread is seen.
	 */
	public volatile ClassLoader mClassLoader = null;

	/**
	 * 当前资源文件
     */
	private static volatile Resources mNowResources;
	/**
	 * onConfigurationChanged copies this object's configuration and display metrics into the
	 * current resources; this class never assigns it itself.
	 */
	public volatile Resources mOrgResources;

	/**
	 * Last Resources that getTheme pushed into the contexts, so the reflection writes happen only
	 * when getResources returns a different object.
	 */
	public Resources mMyResources = null;

	@Override
	public void onCreate() {
		super.onCreate();
		mAppContext = new ResourceHook(this);
		// onCreate runs on the main thread, so runOnUiThread compares against this thread, and the
		// Handler created next binds to its Looper.
		mUiThread = Thread.currentThread();
		mHandler = new Handler();
		ResourceHook.init(this);
	}

	/**
	 * 自定义资源类加载器
	 * @return
	 */
	@Override
	public ClassLoader getClassLoader() {
		return mClassLoader != null ? mClassLoader : super.getClassLoader();
	}

	public static IreaderApplication getInstance() {
		return instance;
	}
	
	public Context getAppContext() {
		return mAppContext;
	}

	public Handler getHandler(){
		return mHandler;
	}
	
	/**
	 * 获取资源
	 */
	@Override
	@SuppressWarnings("deprecation")
	public Resources getResources() {
		Resources nowResources = null;
		//首先判断是否设置了当前资源
		if (getNowResources() != null) {
			//比较当前资源和基类实例化的资源；两者不相同，则替换 base context 的资源
			if (super.getResources() != getNowResources()) {
				// Replaces the base context's mResources field so framework code that reads it
				// directly gets the same object this getter returns.
				PluginPaths.setFieldValue(getBaseContext(), "mResources", getNowResources());
			}
			nowResources = getNowResources();
		} else {
			//异常上报
			CrashHandler.throwCustomCrash(new Exception("mNowResources is null"));
			//没有当前资源，则用基类，为系统本身的 Resource
			nowResources =  super.getResources();
		}
		return nowResources;
	}

	@Override
	public Object getSystemService(String name) {
		Object object = null;
		//需求和 ContextWrapper 的 getSystemService方法类似，返回一个加载布局的类，来指定啊填充指定布局
		if(Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
			//LayoutInflater:布局填充器，将xml布局文件解析，并实例化为View对象
			LayoutInflater inflater = (LayoutInflater) super.getSystemService(name);
			object = inflater;
			inflater.cloneInContext(this);
			//替换了加载器的 context
			PluginPaths.setFieldValue(object, "mContext", this);
		}else{
			try {
				// Any Throwable from the framework is swallowed, and null is returned for that
				// service name.
				object = super.getSystemService(name);
			}catch (Throwable e){
			}
		}
		return object;
	}

	public static synchronized void setNowResources(Resources resources){
		mNowResources = resources;
	}
	
	public static synchronized Resources getNowResources(){
		return mNowResources;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Both must be set, and the update runs only when they are different objects; otherwise
		// nothing is updated.
		if (getNowResources() != null && mOrgResources != null) {
			if (getNowResources() != mOrgResources) {
				getNowResources().updateConfiguration(mOrgResources.getConfiguration(), mOrgResources.getDisplayMetrics());
			}
		}
	}


	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		instance = this;
		PluginLoader.install(this);
		ResourceHook.attach(this);
	}

	public final void runOnUiThread(Runnable action) {
		// Off the UI thread the action is queued on mHandler and runs later; on the UI thread it
		// runs immediately and synchronously.
		if (Thread.currentThread() != mUiThread) {
			mHandler.post(action);
		} else {
			action.run();
		}
	}
	
	@Override
	public Resources.Theme getTheme() {
		synchronized (this) {
			Resources res = getResources();
			// Example: after setNowResources(r2), getResources returns r2, which differs from the
			// stored r1, so r2 is written into both contexts and recorded.
			if (res != null && mMyResources != res) {
				mMyResources = res;
				ResourceHook.setFieldValue(getBaseContext(),"mResources", res);
				// Clearing mTheme in both contexts makes super.getTheme build a new theme from the
				// new resources instead of returning one built from the old.
				ResourceHook.setFieldValue(getBaseContext(),"mTheme", null);
				ResourceHook.setFieldValue(this,"mResources", res);
				PluginPaths.setFieldValue(this, "mTheme", null);
			}
			return super.getTheme();
		}
	}

	 @Override
	public AssetManager getAssets() {
		// Assets follow the current resources so asset lookups match whatever resource set is
		// active.
		return getNowResources() != null ? getNowResources().getAssets() : super.getAssets();
	}

	@Override
	public ComponentName startService(Intent service) {
		ComponentName compName = null;
		try {
			// A null intent returns null without calling the framework; any exception from
			// resolving or starting also yields null.
			compName = service == null ? null : super.startService(PluginIntentResolver.resolve(this, service));
		} catch (Exception e) {
			// On failure null is returned, so callers can tell that the service was not started.
			compName = null;
		}
		return compName;
	}

	@Override
	public boolean stopService(Intent name) {

		// The intent goes through PluginIntentResolver.resolve first, as in startService.
		return super.stopService(PluginIntentResolver.resolve(this, name));
	}

	@Override
	public boolean bindService(Intent service, ServiceConnection conn, int flags) {

		return super.bindService(PluginIntentResolver.resolve(this, service), conn, flags);
	}

	@Override
	public void startActivity(Intent intent, Bundle options) {
		// The broadcast intent carries only the original's extras plus a flag saying whether a
		// component was set, under action "startActivity"; it is sent before the real start.
		Intent str = new Intent();
		str.putExtras(intent);
		str.putExtra("hasComponent" , intent.getComponent() != null);
		str.setAction("startActivity");

		ActionManager.sendBroadcast(str);
		super.startActivity(intent, options);
	}
	
	@Override
	public void startActivity(Intent intent) {
		Intent str = new Intent();
		str.putExtras(intent);
		str.putExtra("hasComponent" , intent.getComponent() != null);
		
		str.setAction("startActivity");
		ActionManager.sendBroadcast(str);
		super.startActivity(intent);
	}
}
