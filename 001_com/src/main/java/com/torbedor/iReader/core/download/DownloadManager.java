/*
 * Keeps a small map from URL to a flag that says whether that URL is supported, shared through one
 * lazily built instance. The constructor loads the map from a serialized file, and saveToFile
 * writes it back. setSupported changes only memory, so callers must call saveToFile to keep the
 * change.
 */
package com.torbedor.iReader.core.download;

import com.torbedor.iReader.app.PATH;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;

public class DownloadManager {
	private static DownloadManager instance;
	private LinkedHashMap<String, Boolean> urlSupportMap;
	
	private DownloadManager() {
		urlSupportMap = new LinkedHashMap<String, Boolean>();
		urlSupportMap.putAll(loadFromFile());
	}

	public static DownloadManager getInstance() {
		if (instance == null) {
			synchronized (DownloadManager.class) {
				if (instance == null) {
					instance = new DownloadManager();
				}
			}
		}
		return instance;
	}
	
	@SuppressWarnings("resource")
	public  LinkedHashMap<String, Boolean> loadFromFile() {
		ObjectInputStream oi = null;
		LinkedHashMap<String, Boolean> urlMap = null;
		// A failure to open or read the file, or a stored object that is not a LinkedHashMap,
		// leaves urlMap null, and an empty map is returned.
		try {
			oi = new ObjectInputStream(
					new FileInputStream(PATH.getDownloadAtt()));
			urlMap = (LinkedHashMap<String, Boolean>) oi.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				oi.close();
			} catch (Exception e) {
			}
		}

		if (urlMap == null) {
			urlMap = new LinkedHashMap<String, Boolean>();
		}
		
		return urlMap;
	}
	
	@SuppressWarnings("resource")
	public void saveToFile() {
		ObjectOutputStream os = null;
		try {
			os = new ObjectOutputStream(new FileOutputStream(
					PATH.getDownloadAtt()));
			os.writeObject(urlSupportMap);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				os.close();
			} catch (Exception e) {
			}
		}
	}
	
	public void setSupported(String url, boolean supported){
		// Example: with 11 entries, the eldest by insertion order is removed, then the put brings
		// the count back to 11; updating a URL already present keeps its old place in the order.
		if (urlSupportMap.size()>10) {
			// 移除最早加入的记录
			urlSupportMap.remove(urlSupportMap.keySet().iterator().next());
		}
		urlSupportMap.put(url, supported);
	}

	public boolean isSupported(String url){	
		
		// URLs never recorded count as supported.
		if (urlSupportMap.containsKey(url)) {
			return urlSupportMap.get(url);
		}else {
			return true;
		}
	}
}
