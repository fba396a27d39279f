/*
 * Maps an incoming page address to a numeric page code for the bookstore3 web-diff plugin, then
 * turns that code back into an entry fragment name. match runs the address through a fixed series
 * of path and query checks, each gated on PluginConfig.getVersionCode(). The first hit gives a
 * code from 1 to 6; no hit gives 0. For the image-detail address, match also copies JSON fields
 * from the params query into the caller's Bundle. getEntryName maps the same code to a fragment
 * name, so the two switch tables must stay in step.
 */
package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.plugin.config.PluginConfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookStorePlugin3 extends Plugin {

	public static final String PLUGIN_BOOK_STORE3 = "pluginwebdiff_bookstore3";
	public static final String INTERNAL_WEBFRAGMENT = "page://main/com.torbedor.iReader.ui.fragment.WebFragment";
	private static Double mBookStorePlugin3Version = .0;

	// 此处的返回是要查找的fragment 或者 activity的对应code值
	@Override
	public int match(String url, Uri uri, Bundle bundle) {
		int index = 0;
		// When the address equals the internal web-fragment address, the real target is read from
		// the Bundle's "url" entry and reparsed, so every later check runs on the wrapped address
		// instead.
		if(INTERNAL_WEBFRAGMENT.equals(url)) {
			url = bundle.getString("url");
			try {
				uri = Uri.parse(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (PluginConfig.getVersionCode() >= 730 && !TextUtils.isEmpty(url)
				&& url.startsWith("plugin://") && url.contains("FeedBackGroupFragment")) {
			index = 1;
		} else if (!TextUtils.isEmpty(url) && url.startsWith("plugin://"+PLUGIN_BOOK_STORE3+"/ImageDetailFragment")) {
			// params为JSON：mode、currentPosition、imageInfo(图片地址数组)、picUrl
			String params = uri.getQueryParameter("params");
			if (!TextUtils.isEmpty(params)) {
				try {
					JSONObject jsonObject = new JSONObject(params);
					bundle.putInt("mode", jsonObject.optInt("mode"));
					JSONArray array = jsonObject.optJSONArray("imageInfo");
					// optJSONArray returns null when "imageInfo" is absent, so an empty list is
					// used in that case.
					String[] info = new String[array == null ? 0 : array.length()];
					for (int i = 0; i < info.length; i++){
						info[i] = array.getString(i);
					}
					// Bundle.putStringArrayList takes an ArrayList, so the array is copied into
					// one element by element, keeping the order.
					ArrayList<String> images = new ArrayList<>();
					for(int j = 0; j < info.length; j++) {
						images.add(info[j]);
					}
					bundle.putStringArrayList("imageInfo", images);
					bundle.putString("picUrl", jsonObject.optString("picUrl"));
					bundle.putInt("currentPosition", jsonObject.optInt("currentPosition"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Code 5 is returned whether or not params was present or parsed.
			index = 5;
		} else {
			if (PluginConfig.getVersionCode() >= 650 && !TextUtils.isEmpty(url) && uri != null) {
				String act = uri.getQueryParameter("Act");
				uri.getQueryParameter("index");
				String source = uri.getQueryParameter("source"); //反馈页面的source=authordata, 需要走H5的处理
				// The action is read from "Act" first and falls back to lowercase "act".
				if (TextUtils.isEmpty(act)) {
					act = uri.getQueryParameter("act");
				}
				// && binds tighter than ||, so each path is paired only with its own action test;
				// for example, /zyuc/help?act=index gives 2.
				if(url.contains("/zybook3/u/p/api.php") && "helpCenter".equals(act)
						|| url.contains("/zyuc/help") && "index".equals(act)) {
					return 2;
				}else if(url.contains("/zyuc/help") && ("search".equals(act) || "feedback".equals(act) || "myfeedback".equals(act))
						|| url.contains("/zybook/helpcenter/myDetail.html")
						|| (url.contains("/zybook/helpcenter/my.html") && "myFeedBack".equals(act))
						|| (url.contains("/zybook/helpcenter/feedback.html") && !"authordata".equals(source))) {
					// A feedback.html address with source=authordata skips this code and falls
					// through to the later checks.
					return 3;
				}
			}

			if (PluginConfig.getVersionCode() >= 730 && !TextUtils.isEmpty(url)
					&& uri != null) {
				String act = uri.getQueryParameter("Act");
				String ca = uri.getQueryParameter("ca");
				String index_value = uri.getQueryParameter("index");
				if (TextUtils.isEmpty(act)) {
					act = uri.getQueryParameter("act");
				}
				// On the gift page, index=3 goes to the shared holder fragment (3), while index 1
				// or 2 goes to the gift center (4).
				if (url.contains("/zyuc/gift/index") && "3".equals(index_value) ) {
					return 3;
				} else if(url.contains("/zyuc/card") && ("voucher".equals(act) || "coupon".equals(act) || "welfare".equals(act) || "upgrade".equals(act))
						|| url.contains("/zybook3/app/app.php") && "User_Grading.PointsToGrading".equals(ca)
						|| url.contains("/zyuc/gift/index") && "1".equals(index_value)
						|| url.contains("/zyuc/gift/index") && "2".equals(index_value)
						|| url.contains("/zyam/app/app.php") && "Perks.Index".equals(ca)
						|| url.contains("/zybook3/app/app.php") && "User_GiftCenter.NotReceive".equals(ca)
						|| url.contains("/zyuc/coupon/index")
						) {
					return 4;
				}
			}
			String ca="";
			if(uri!=null){
				ca=uri.getQueryParameter("ca");
			}
			// This version threshold is much higher than the others; when it passes, code 6 is
			// kept in index and returned at the end.
			if (PluginConfig.getVersionCode() >= 7100000
					&& url.contains("/zybook3/app/app.php") && "Personality.Prefer".equals(ca)) {
				index = 6;
			}
		}

		return index;
	}

	@Override
	public String getName() {
		return PLUGIN_BOOK_STORE3;
	}

	@Override
	public String getVersion() {
		return super.getVersion();
	}

	@Override
	protected String getEntryName(String url, Uri uri, int type) {
		String name;
		// Unknown codes, including 0, fall back to FeedBackGroupFragment.
		switch (type){
			case 1:
				name = "FeedBackGroupFragment";
				break;
			case 2:
				name = "HelperFragment";
				break;
			case 3:
				name = "MultiShapeHolderFragment";
				break;
			case 4:
				name = "GiftCenterFragment";
				break;
			case 5:
				name = "ImageDetailFragment";
				break;
			case 6:
				name = "ModifyReadPreferenceFragment";
				break;
			default:
				name = "FeedBackGroupFragment";
				break;
		}
        
        return name;
	}

	@Override
	protected String getExtra(String url, Uri uri, int type) {
		return null;
	}
}
