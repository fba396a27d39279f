/*
 * Builds analytics records for the reading-preference page. Each method fills an EventMapData with
 * the same page type and name, a distinct action string and a one-entry ext map, then hands it to
 * Util.
 */
package com.vellelor.iReader.ui.activity.SelectBook.preference;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.tools.Util;

public class PreferenceEventReporter {

	public static void reportShowEvent(String entry) {
		EventMapData data = new EventMapData();
		data.page_type = "read_prefer";
		data.page_name = "阅读偏好页面";
		data.cli_res_type = "show";
		ArrayMap<String, String> paramMap = new ArrayMap<String, String>();
		paramMap.put("entry", entry);
		data.ext = paramMap;
		Util.showEvent(data);
	}

	/**
	 * Open and restore go through Util.clickEvent, whereas show uses Util.showEvent.
	 */
	public static void reportOpenEvent(String entry) {
		EventMapData data = new EventMapData();
		data.page_type = "read_prefer";
		data.page_name = "阅读偏好页面";
		data.cli_res_type = "open";
		ArrayMap<String, String> paramMap = new ArrayMap<String, String>();
		paramMap.put("entry", entry);
		data.ext = paramMap;
		Util.clickEvent(data);
	}
	
	/**
	 * The source argument is stored under the key entry, matching the other two reports.
	 */
	public static void reportRestoreEvent(String source) {
		EventMapData data = new EventMapData();
		data.page_type = "read_prefer";
		data.page_name = "阅读偏好页面";
		data.cli_res_type = "restore";
		ArrayMap<String, String> paramMap = new ArrayMap<String, String>();
		paramMap.put("entry", source);
		data.ext = paramMap;
		Util.clickEvent(data);
	}
	
}
