/*
 * Models one book digest card, with audio, card, cover, share and timing fields, and parses it
 * from server JSON. It extends PlayTasker and copies the audio address into the inherited mUrl.
 * The string parsers accept only replies whose code is 0. The single-digest parser also drops
 * digests that WeekReadTimeHelper reports as expired by endTime.
 */
package com.torbedor.iReader.sign;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DigestData extends PlayTasker implements Serializable {

	public String mID = "";// 摘要ID
	public String mName; //标题
	public int mType;  //类型，1为纯文字摘要
	public String mAudioUrl; //音频网址
	public String mCardPic; // 摘要的卡片图标地址
	public String mCardTitle; //摘要的卡片标题
	public String mCardRecLag; //摘要的卡片推荐语
	public String mPic;	// 摘要的封面图地址
	public String mDigest;	// 摘要的推荐语
	public String mDesc; //摘要描述
	public String mShowTime; //摘要展示时间
	public String mStartTime; //开始时间
	public String mShareUrl; //分享链接
	public String mEndTime; //结束时间
    public CalendarBean mCalendar; //日历实体类
	public int mDataType;
	public static final int STATE_LOAD_COMPLETE = 0;
	public static final int STATE_LOADING = 1;
	public static final int STATE_LOAD_ERROR = 2;
	public static final int STATE_CALENDAR = 3;
	public int mState = STATE_LOAD_COMPLETE;// 加载状态
	public int mDefaultImgIndex = -1;
	public boolean isDefault;

	/**
	 * 是否显示播放器
	 */
	public boolean isDisplayAudio() {
		// True only for a digest with an audio address whose type is not 1, the text-only kind.
		return !TextUtils.isEmpty(mAudioUrl) && mType != 1;
	}

	public static DigestData parseBookDigest(String json) {
		if (TextUtils.isEmpty(json))
			return null;

		try {
			JSONObject jObject = new JSONObject(json);
			// getInt throws when code is missing, and the catch turns that into null. A body
			// without an id also yields null.
			int result = jObject.getInt("code");
			JSONObject jsonObject = jObject.optJSONObject("body");
			if (result == 0 && jsonObject != null && !jsonObject.isNull("id")) {
				DigestData digestData = parseBookDigest(jsonObject);
				// An expired digest is discarded just as a failed reply would be.
				boolean expired = WeekReadTimeHelper.isExpired(digestData.mEndTime);
				if (expired) return null;
				return digestData;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Missing keys get optString and optInt defaults rather than null. mCalendar and mDataType are
	 * not set here.
	 */
	public static DigestData parseBookDigest(JSONObject jsonObj) {

		DigestData d = new DigestData();
		d.mID = jsonObj.optString("id");
		d.mName = jsonObj.optString("name");
		d.mType = jsonObj.optInt("type");
        d.mAudioUrl = jsonObj.optString("audioAddress");
		// The inherited mUrl and mAudioUrl end up holding the same value.
		d.mUrl = d.mAudioUrl;
		d.mDigest = jsonObj.optString("shelfRecLag");
		d.mPic = jsonObj.optString("pic");
        d.mCardPic = jsonObj.optString("cardPic");
        d.mCardTitle = jsonObj.optString("cardTitle");
        d.mCardRecLag = jsonObj.optString("cardRecLag");
		d.mStartTime = jsonObj.optString("startTime");
		d.mShowTime = jsonObj.optString("showTime");
		d.mDesc = jsonObj.optString("desc");
        d.mShareUrl = jsonObj.optString("shareUrl");
        d.mEndTime = jsonObj.optString("endTime");

		return d;

	}

	public static List<DigestData> parseBookDigestList(String json) {
		if (TextUtils.isEmpty(json))
			return null;

		try {
			JSONObject jObject = new JSONObject(json);
			int result = jObject.getInt("code");
			JSONArray jsonArray = jObject.optJSONArray("body");

			// Unlike the single parser, this skips the expiry check. An empty array returns null
			// rather than an empty list, and one bad element makes the whole call return null
			// through the catch.
			if (result == 0 && jsonArray != null && jsonArray.length() != 0) {
				ArrayList<DigestData> mList = new ArrayList<DigestData>();

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					DigestData dd = parseBookDigest(jsonObj);
					mList.add(dd);
				}

				return mList;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
}
