/*
 * Holds one calendar entry, including its linked book and share data, and builds it from a server
 * reply.
 */
package com.torbedor.iReader.sign;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.tools.StringUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class CalendarBean implements Serializable {

    public String type;

    public String image;

    public String title;

    public String desc;

    public String day;

    public String yearMonth;

    public String textColor;//文本颜色

    public String calendar;

    public Book book;

    public ShareInfo shareData;

    public boolean isLoadError;

	public static CalendarBean parseCalendarBean(String json) {

		try {

			// Expects an outer object whose "body" holds JSON with a "data" string. Only code 0
			// with non-empty data yields a bean parsed by fastjson. Any parse error, including a
			// missing body, returns null.
			JSONObject js = new JSONObject(json);
			int code = js.optInt("code");

			JSONObject body = new JSONObject(js.optString("body"));
			boolean isSuccess = code == 0;// 请求是否成功
			json = body.optString("data");
			if (isSuccess && !StringUtil.isEmpty(json)) {
				return JSON.parseObject(json, CalendarBean.class);
			}
		} catch (Exception e) {
		}

		return null;
	}

}
