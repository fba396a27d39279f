/*
 * Reads one popup schedule entry from a JSON object; a missing windSize becomes -1, replacing the
 * field default of 3.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

import org.json.JSONObject;

public class WindowSchedule {
	public int id;
	public long startTime;
	public long endTime;
	public String url;
	public int windSize = 3;
	
	public void parse(JSONObject json) {
		try {
			id = json.optInt("id", -1);
			startTime = json.optLong("startTime", 0);
			endTime = json.optLong("endTime", 0);
			url = json.optString("url", "");
			windSize = json.optInt("windSize", -1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
