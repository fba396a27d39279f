/*
 * Base for the module proxies. On construction it registers with ModuleManager under
 * getModuleId(), and its listener keeps mBinder set while the module is bound and resets it to
 * null on unbinding. transact and transactObject check mBinder first and return null when it is
 * unbound.
 */
package com.torbedor.iReader.module.proxy;

import android.os.Bundle;

import com.torbedor.iReader.module.IModuleListener;
import com.torbedor.iReader.module.ModuleManager;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.IBinder;

public abstract class Proxy<T extends IBinder> implements IBinder {
	protected T mBinder;

	Proxy() {
		// getModuleId() is called here, while the object is still being constructed, so overrides
		// must return their id without relying on subclass fields.
		ModuleManager.instance().bindModule(getModuleId(), new IModuleListener<T>() {
			@Override
			public void onBinded(T binder) {
				mBinder = binder;
			}

			@Override
			public void onUnbinded(int code, String msg) {
				mBinder = null;
			}
		});
	}

	public abstract String getModuleId();

	@Override
	public Bundle transact(Bundle in, Callback callback) {
		return (mBinder != null) ? mBinder.transact(in, callback) : null;
	}

	@Override
	public Object transactObject(int id, Object obj, Callback callback) {
		return (mBinder != null) ? mBinder.transactObject(id, obj, callback) : null;
	}

	/**
	 * May return null before binding or after unbinding.
	 */
	public T getBinder() {
		return mBinder;
	}
}
