/*
 * Wraps one SharedPreferences file in a singleton with two access paths. set and get methods go
 * straight to the file. update and getCached methods go through PrefsCache, which keeps values in
 * cacheMap and, after a write, updates the map and tells registered listeners the old and new
 * value. set methods neither touch cacheMap nor notify, so getCachedInt after setInt on an already
 * cached key returns the older value. clearAll empties both the file and the map.
 */
package com.torbedor.nocket.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 配置信息
 * 
 * 
 */
public class PrefsManager
{

	/**
	 * 全局配置文件名
	 */
	private static final String PREFS_NAME = "nocket";

	public static final String HEART_BEAT_PERIOD_KEY = "key_nocket_heart_beat_period";
	
	public static final String SOCKET_TOKEN_KEY = "key_nocket_socket_token";
	
	public static final String MESSID_HISTORY_KEY = "key_nocket_messid_history";

	/**
	 * Called on the writing thread, while the listener list is locked, after a write made through
	 * PrefsCache.
	 */
	public static interface OnPrefChangeListener
	{
		public void onPrefChanged(String key, Object oldValue, Object newValue);
	}

	@SuppressLint("StaticFieldLeak")
	private static PrefsManager instance;

	private SharedPreferences prefs;

	/**
	 * A single editor, created lazily and reused by clearAll and the set methods; PrefsCache
	 * writes open their own editors instead.
	 */
	private SharedPreferences.Editor editor;
	private Context context;
	private PrefsCache cache;

	private List<OnPrefChangeListener> listeners;

	/**
	 * Maps each key to the boxed value last read or written through PrefsCache. Reads cast that
	 * box, so a key must always be used with the same value type.
	 */
	private Map<String, Object> cacheMap;

	/**
	 * Lazy singleton; the first call needs NocketConfig to already hold a context, since the
	 * constructor reads it.
	 */
	public static synchronized PrefsManager getInstance()
	{
		if (instance == null)
		{
			instance = new PrefsManager();
		}
		return instance;
	}

	private PrefsManager()
	{
		initParam();
	}

	private void initParam()
	{
		this.context = NocketConfig.getInstance().getContext();
		cache = new PrefsCache();
		listeners = new ArrayList<OnPrefChangeListener>();
		cacheMap = Collections.synchronizedMap(new HashMap<String, Object>());
	}

	/**
	 * 直接清除配置文件
	 * 
	 * @return 操作结果
	 */
	public boolean clearAll()
	{
		// The map is cleared before the commit. If the commit fails, the file keeps its values
		// while the cache is empty, and the next cached read reloads them from the file.
		cacheMap.clear();
		return getEditor().clear().commit();
	}

	private SharedPreferences.Editor getEditor()
	{
		if (editor == null)
		{
			editor = getPrefs().edit();
		}
		return editor;
	}

	private SharedPreferences getPrefs()
	{
		if (prefs == null)
		{
			prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		}
		return prefs;
	}

	public boolean setInt(String key, int value)
	{
		return getEditor().putInt(key, value).commit();
	}

	public int getInt(String key, int defaultValue)
	{
		return getPrefs().getInt(key, defaultValue);
	}

	public boolean updateInt(String key, int value, int defaultValue)
	{
		// The old value given to listeners comes from the cache, loaded from the file with
		// defaultValue when the key is not cached. For example, updateInt(k, 5, 0) on an absent
		// key reports 0 then 5.
		return cache.writeInt(key, value, getCachedInt(key, defaultValue));
	}

	public int getCachedInt(String key, int defaultValue)
	{
		return cache.readInt(key, defaultValue);
	}

	public boolean setLong(String key, long value)
	{
		return getEditor().putLong(key, value).commit();
	}

	public long getLong(String key, long defaultValue)
	{
		return getPrefs().getLong(key, defaultValue);
	}

	public boolean updateLong(String key, long value, long defaultValue)
	{
		return cache.writeLong(key, value, getCachedLong(key, defaultValue));
	}

	public long getCachedLong(String key, long defaultValue)
	{
		return cache.readLong(key, defaultValue);
	}

	public boolean setString(String key, String value)
	{
		return getEditor().putString(key, value).commit();
	}

	public String getString(String key, String defaultValue)
	{
		return getPrefs().getString(key, defaultValue);
	}

	public boolean updateString(String key, String value, String defaultValue)
	{
		return cache.writeString(key, value, getCachedString(key, defaultValue));
	}

	public String getCachedString(String key, String defaultValue)
	{
		return cache.readString(key, defaultValue);
	}

	public boolean setBoolean(String key, boolean value)
	{
		return getEditor().putBoolean(key, value).commit();
	}

	public boolean getBoolean(String key, boolean defaultValue)
	{
		return getPrefs().getBoolean(key, defaultValue);
	}

	public boolean updateBoolean(String key, boolean value, boolean defaultValue)
	{
		return cache.writeBoolean(key, value, getCachedBoolean(key, defaultValue));
	}

	public boolean getCachedBoolean(String key, boolean defaultValue)
	{
		return cache.readBoolean(key, defaultValue);
	}
 
	private void notifyListeners(String key, Object oldValue, Object newValue)
	{
		synchronized (listeners)
		{
			// Listeners are called in the order they were registered, with the list lock held for
			// the whole loop.
			for (OnPrefChangeListener ob : listeners)
			{
				ob.onPrefChanged(key, oldValue, newValue);
			}
		}
	}

	public void addListener(OnPrefChangeListener ob)
	{
		synchronized (listeners)
		{
			// Null and duplicate listeners are ignored.
			if (ob != null && !listeners.contains(ob))
			{
				listeners.add(ob);
			}
		}
	}

	public void removeListener(OnPrefChangeListener ob)
	{
		synchronized (listeners)
		{
			listeners.remove(ob);
		}
	}

	public void clearListeners()
	{
		synchronized (listeners)
		{
			listeners.clear();
		}
	}

	class PrefsCache
	{
		protected boolean readBoolean(String key, boolean defaultValue)
		{
			// On a miss, the value read from the file (or the default) is cached. A later call
			// with a different default, such as readBoolean(k, true) after readBoolean(k, false)
			// on an absent key, still returns false.
			if (cacheMap.containsKey(key))
			{
				return (Boolean) cacheMap.get(key);
			}
			else
			{
				boolean value = getPrefs().getBoolean(key, defaultValue);
				cacheMap.put(key, value);
				return value;
			}
		}

		protected int readInt(String key, int defaultValue)
		{
			if (cacheMap.containsKey(key))
			{
				return (Integer) cacheMap.get(key);
			}
			else
			{
				int value = getPrefs().getInt(key, defaultValue);
				cacheMap.put(key, value);
				return value;
			}
		}

		protected long readLong(String key, long defaultValue)
		{
			if (cacheMap.containsKey(key))
			{
				return (Long) cacheMap.get(key);
			}
			else
			{
				long value = getPrefs().getLong(key, defaultValue);
				cacheMap.put(key, value);
				return value;
			}
		}

		protected String readString(String key, String defaultValue)
		{
			if (cacheMap.containsKey(key))
			{
				return (String) cacheMap.get(key);
			}
			else
			{
				String value = getPrefs().getString(key, defaultValue);
				cacheMap.put(key, value);
				return value;
			}
		}

		protected float readFloat(String key, float defaultValue)
		{
			if (cacheMap.containsKey(key))
			{
				return (Float) cacheMap.get(key);
			}
			else
			{
				float value = getPrefs().getFloat(key, defaultValue);
				cacheMap.put(key, value);
				return value;
			}
		}

		/**
		 * Writers commit first and touch the map and listeners only when the commit returns true.
		 */
		protected boolean writeFloat(String key, float newValue, float oldvalue)
		{
			SharedPreferences.Editor editor = getPrefs().edit();
			editor.putFloat(key, newValue);
			boolean result = editor.commit();
			if (result)
			{
				cacheMap.put(key, newValue);
				notifyListeners(key, oldvalue, newValue);
			}
			return result;
		}

		protected boolean writeBoolean(String key, boolean newValue, boolean oldvalue)
		{
			SharedPreferences.Editor editor = getPrefs().edit();
			editor.putBoolean(key, newValue);
			boolean result = editor.commit();
			if (result)
			{
				cacheMap.put(key, newValue);
				notifyListeners(key, oldvalue, newValue);
			}
			return result;
		}

		protected boolean writeInt(String key, int newValue, int oldvalue)
		{
			SharedPreferences.Editor editor = getPrefs().edit();
			editor.putInt(key, newValue);
			boolean result = editor.commit();
			if (result)
			{
				cacheMap.put(key, newValue);
				notifyListeners(key, oldvalue, newValue);
			}
			return result;
		}

		protected boolean writeLong(String key, long newValue, long oldvalue)
		{
			SharedPreferences.Editor editor = getPrefs().edit();
			editor.putLong(key, newValue);
			boolean result = editor.commit();
			if (result)
			{
				cacheMap.put(key, newValue);
				notifyListeners(key, oldvalue, newValue);
			}
			return result;
		}

		protected boolean writeString(String key, String newValue, String oldvalue)
		{
			return writeString(key, newValue, oldvalue, true);
		}

		/**
		 * Unlike the other writers, this one updates the map whether or not the commit succeeded,
		 * and it notifies listeners only when notify is true.
		 */
		protected boolean writeString(String key, String newValue, String oldvalue, boolean notify)
		{
			SharedPreferences.Editor editor = getPrefs().edit();
			editor.putString(key, newValue);
			boolean result = editor.commit();
			cacheMap.put(key, newValue);
			if (notify)
				notifyListeners(key, oldvalue, newValue);
			return result;
		}
	}
}
