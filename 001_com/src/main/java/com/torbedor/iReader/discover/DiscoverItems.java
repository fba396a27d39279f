/*
 * Builds the list of entries for a discover screen, either as a fixed default set or by parsing a
 * server JSON response. The no-argument constructor adds five hard-coded entries, each with a
 * title, a drawable resource and a channel URL. The String constructor first checks the response
 * "code" and throws on any non-zero value. It then turns each element of "body" into a
 * LineItemData and copies that element's nested "focus" object into the item through fillFocus.
 */
package com.torbedor.iReader.discover;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.exception.JSONCodeException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverItems {
	public List<LineItemData> items;

	public DiscoverItems() {
		items = new ArrayList<>();
		
		LineItemData itemCircle = new LineItemData();
		itemCircle.title = "圈子";
		itemCircle.resId = R.drawable.discover_icon_circle;
		itemCircle.url = DiscoverUrls.CIRCLE_URL;
		items.add(itemCircle);
		
		LineItemData itemFreeToday = new LineItemData();
		itemFreeToday.title = "今日免费";
		itemFreeToday.resId = R.drawable.discover_icon_free_today;
		itemFreeToday.url = DiscoverUrls.FREE_TODAY_URL;
		items.add(itemFreeToday);
		
		LineItemData itemSign = new LineItemData();
		itemSign.title = "签到";
		itemSign.resId = R.drawable.discover_icon_sign;
		itemSign.url = DiscoverUrls.SIGN_URL;
		items.add(itemSign);
		
		LineItemData itemMission = new LineItemData();
		itemMission.title = "任务";
		itemMission.resId = R.drawable.discover_icon_mission;
		itemMission.url = DiscoverUrls.TASK_URL;
		items.add(itemMission);
		
		LineItemData itemActivity = new LineItemData();
		itemActivity.title = "活动";
		itemActivity.resId = R.drawable.discover_activity_task;
		itemActivity.url = DiscoverUrls.ACTIVITY_URL;
		items.add(itemActivity);
	}

	/**
	 * A non-zero "code" throws JSONCodeException carrying that code and "msg". A missing "code",
	 * "body" or per-element "focus" throws JSONException. Missing id, title, url or icon fall back
	 * to the opt defaults, 0 or an empty string.
	 */
	public DiscoverItems(String string) throws JSONException, JSONCodeException {
		
		items = new ArrayList<>();
		
		JSONObject result = new JSONObject(string);
		int code = result.getInt("code");
		if(code != 0) {
			String msg = result.getString("msg");
			throw new JSONCodeException(code, msg);
		}
		
		JSONArray array = result.getJSONArray("body");
		for(int i=0; i<array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			
			LineItemData item = new LineItemData();
			item.id = obj.optInt("id");
			item.title = obj.optString("title");
			item.url = obj.optString("url");
			item.icon = obj.optString("icon");
			
			JSONObject focus = obj.getJSONObject("focus");
			fillFocus(item, focus);
			
			items.add(item);
		}

	}

	/**
	 * Writes into the Focus that the LineItemData constructor already created, so it needs
	 * item.focus to be non-null; missing keys become 0, false or an empty string.
	 */
	private void fillFocus(LineItemData item, JSONObject focus) {
		item.focus.focusId = focus.optInt("id");
		item.focus.show = focus.optBoolean("isShow");
		item.focus.paper = focus.optString("paper");
		item.focus.style = focus.optString("style");
	}
}
