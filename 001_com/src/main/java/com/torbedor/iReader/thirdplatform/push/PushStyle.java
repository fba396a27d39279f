/*
 * Serializable display style for a push notification, filled by onParser from a style-type string
 * and a JSON object. It keeps the style type, three top-level colors and an optional list of
 * per-slot StyleInfo entries. The color getters turn the color strings into ARGB ints and return 0
 * when a color is absent.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.graphics.Color;
import android.text.TextUtils;

import com.torbedor.iReader.tools.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class PushStyle implements Serializable {

	public static final int STYLE_TYPE_DEFAULT = 0;
	public static final int STYLE_TYPE_SMALL_PIC = 1;
	public static final int STYLE_TYPE_BIG_PIC = 2;
	public static final int STYLE_TYPE_SMALL_PIC_BUTTON = 3;
	public static final int STYLE_TYPE_BIG_PIC_BUTTON = 4;
	
	public static final int STYLE_ONE = 4;
	public static final int STYLE_TWO = 5;
	

	public static final int STYLE_BIGPIC_INDEX = 0;
	public static final int STYLE_SMALLPIC_INDEX = 1;
	
	/**
	 * Defaults to "4" (STYLE_ONE); hasCustom is true only for "5" (STYLE_TWO).
	 */
	public String mPushStyle = String.valueOf(STYLE_ONE);
	public String mTitleColor;
	public String mContentColor;
	public String mBgColor;
	public List<StyleInfo> mStyles;
	
	/**
	 * True only when all three colors are non-empty.
	 */
	public boolean hasStyleColor() {
		return !(StringUtil.isEmpty(mTitleColor) ||
				StringUtil.isEmpty(mContentColor) ||
				 StringUtil.isEmpty(mBgColor));
	}
	
	public boolean hasCustom() {
		return !(StringUtil.isEmpty(mPushStyle)) && mPushStyle.equals(String.valueOf(STYLE_TWO));
	}
	
	public int getContentColor() {
		if( StringUtil.isEmpty(mContentColor) ) {
			return 0;
		}
		// Color.parseColor accepts forms such as "#FF0000", which gives 0xFFFF0000, and throws
		// IllegalArgumentException for text it cannot parse.
		return Color.parseColor(mContentColor) ;
	}
	
	public int getTitleColor() {
		if( StringUtil.isEmpty(mTitleColor) ) {
			return 0;
		}
		return Color.parseColor(mTitleColor);
	}
	
	public int getBackgroundColor() {
		if( StringUtil.isEmpty(mBgColor) ) {
			return 0;
		}
		
		return Color.parseColor(mBgColor);
	}
	
	public void onParser(String data, JSONObject obj) {
		mPushStyle = data;
		if(TextUtils.isEmpty(mPushStyle)){
			// A null or empty type falls back to STYLE_ONE, so parsing never leaves mPushStyle
			// empty.
			mPushStyle = String.valueOf(STYLE_ONE);
		}
		if (obj != null) {
			// Missing color keys become "", which the getters map to 0.
			mTitleColor = obj.optString("tfc", "");
			mContentColor = obj.optString("cfc", "");
			mBgColor = obj.optString("bc", "");
			
			JSONArray jarr = obj.optJSONArray("info");
			// mStyles is replaced only for a non-empty array; otherwise any earlier list is kept.
			if( jarr != null && jarr.length() > 0 ) {
				mStyles = new ArrayList<PushStyle.StyleInfo>();
				int length = jarr.length();
				StyleInfo si = null;
				for( int i =0; i < length; i++ ) {
					try {
						JSONObject jobj = jarr.getJSONObject(i);
						si = new StyleInfo();
						// index and type are required. An entry missing either, or one that is not
						// an object, throws JSONException and is skipped. The optional fields
						// default to "".
						si.index = jobj.getInt("index");
						si.type = jobj.getInt("type");
						si.skipUrl = jobj.optString("skipUrl");
						si.backgroundColor = jobj.optString("bc");
						si.contentColor = jobj.optString("cfc");
						si.titleColor = jobj.optString("tfc");
						si.img = jobj.optString("img");
						si.leftButtonText = jobj.optString("leftButtonText");
						si.leftButtonLink = jobj.optString("leftButtonLink");
						si.rightButtonText = jobj.optString("rightButtonText");
						si.rightButtonLink = jobj.optString("rightButtonLink");
						mStyles.add(si);
					} catch (JSONException e) {
					}
				}
			}
		}
	}
	
	/**
	 * Inner (non-static) class, so each instance holds its enclosing PushStyle and is serialized
	 * together with it.
	 */
	public class StyleInfo implements Serializable {
		public int index;
		public int type;
		public String backgroundColor;
		public String titleColor;
		public String contentColor;
		public String skipUrl;
		public String img;
		public String leftButtonText;
		public String leftButtonLink;
		public String rightButtonText;
		public String rightButtonLink;
	}
	
}
