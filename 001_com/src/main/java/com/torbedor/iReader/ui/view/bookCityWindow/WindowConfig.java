/*
 * Holds the display options of a popup window read from a JSON string, with each absent key
 * falling back to the default given in parse.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

import org.json.JSONException;
import org.json.JSONObject;

public class WindowConfig {
	public int size;
	public String url;
	public String html;
	public String title;
	public String style;
	public boolean mask;		// 是否显示蒙版
	public boolean isClose;		// 是否关闭
	public boolean maskClose = true;	// 点击蒙版区是否关闭窗口
	public boolean maskTransparent;		// 蒙版是否是透明的
	
	public void parse(String str) {
		try {
			JSONObject obj = new JSONObject(str);
			size = obj.optInt("size", 3);
			url = obj.optString("url", "");
			this.html = obj.optString("html", "");
			title = obj.optString("title", "");
			style = obj.optString("style", "");
			mask = obj.optBoolean("mask", false);
			isClose = obj.optBoolean("is_close", false);
			maskClose = obj.optBoolean("mask_close", true);
			maskTransparent = obj.optBoolean("mask_transparent", false);
		} catch (JSONException e) {
			// On malformed JSON the exception is only printed, and every field keeps its previous
			// value.
			e.printStackTrace();
		}
	}
	
}
