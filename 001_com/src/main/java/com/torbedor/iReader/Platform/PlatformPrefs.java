/*
 * Process-wide wrapper over the SharedPreferences file "platForm", opened from the application
 * instance on first use. Every getter and setter is synchronized on the single instance. Setters
 * write through one shared editor and commit each change synchronously before returning.
 */
package com.torbedor.iReader.Platform;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;

public class PlatformPrefs {

	private static PlatformPrefs instance;
	
	private SharedPreferences prefs;
	
	private SharedPreferences.Editor editor;
	
	public static final String prefFileName = "platForm";
	
	private PlatformPrefs(){
		init(IreaderApplication.getInstance());
	};

	public static PlatformPrefs getInstance() {
		if(null == instance) {
			synchronized (PlatformPrefs.class) {
				// The constructor opens the prefs file, so the application instance must exist
				// before the first call.
				instance = new PlatformPrefs();
			}
		}
		return instance;
	}
	
	public void init(Context context) {
		initPrefs(context);
	}
	
	@SuppressLint("CommitPrefEdits")
	private void  initPrefs(Context context){
		// Only the first context takes effect; later init calls keep the file and editor that are
		// already open.
		if (prefs == null) {
			prefs = context.getSharedPreferences(prefFileName, APP.getPreferenceMode());
			editor = prefs.edit();
		}
	}
	
	public synchronized String getString(String key, String defValue){
		return prefs.getString(key, defValue);
	}
	
	public synchronized void putString(String key, String value){
		editor.putString(key, value);
		// Each put is committed at once, writing to storage before returning, so no change waits
		// on a later call.
		editor.commit();;
	}
	
	public synchronized int getInt(String key, int defValue){
		return prefs.getInt(key, defValue);
	}
	
	public synchronized void putInt(String key, int value){
		editor.putInt(key, value);
		editor.commit();
	}
	
	public synchronized long getLong(String key, long defValue) {
		return prefs.getLong(key, defValue);
	}
	
	public synchronized void putLong(String key, long value) {
		editor.putLong(key, value);
		editor.commit();
	}
	
	public synchronized float getFloat(String key, float defValue){
		return  prefs.getFloat(key, defValue);
	}
	
	public synchronized void putFloat(String key, float value){
		editor.putFloat(key, value);
		editor.commit();
	}
	
	public synchronized boolean getBoolean(String key, boolean defValue){
		return prefs.getBoolean(key, defValue);
	}
	
	public synchronized void putBoolean(String key, boolean value){
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	@SuppressLint("ApplySharedPref")
	public synchronized void clear() {
		// Uses a fresh editor instead of the shared one; the shared editor has nothing pending to
		// lose, since every put commits straight away.
		prefs.edit().clear().commit();
	}
}
