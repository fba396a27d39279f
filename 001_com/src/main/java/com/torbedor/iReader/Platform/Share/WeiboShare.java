/*
 * Shares a request to Sina Weibo by composing a status text and opening WeiboShareActivity with
 * it. share() checks that the Weibo app is installed and picks the link URL by request type. When
 * there is a link, it asks the Weibo short-URL API to shorten it. The reply arrives in
 * netListener, which stores the short URL in linkUrl and calls composeAndShare(), or reports a
 * network failure. composeAndShare() joins speaker, title and content, trims the text so it fits
 * the length limit with the link, and launches the activity, while onShareResult maps the returned
 * code to success or failure.
 */
package com.torbedor.iReader.Platform.Share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.account.PlatformLoginManager;
import com.torbedor.iReader.account.ResultCallback;
import com.torbedor.iReader.account.ThirdAuthorHandler;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.thirdAuthor.ThirdAuthorManager;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpCallback;
import com.torbedor.net.HttpChannel2;
import com.torbedor.net.StatusInfo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboShare extends BaseShare {

	/**
	 * Status length limit; composeAndShare trims the text so that text plus link fit inside it.
	 */
	private static final int MAX_LENGTH = 140;
	private static final String SHORTEN_URL = "https://api.weibo.com/2/short_url/shorten.json";
	private static final String ACCESS_TOKEN_KEY = "access_token";
	private static final String URL_LONG_KEY = "url_long";
	public static final String STATUS_KEY = "status";

	/**
	 * Link appended to the status. share() sets it and netListener replaces it with the short URL
	 * on success, so share(), netListener and composeAndShare() all share this state.
	 */
	private String linkUrl;

	public static final String EMPTY = "";
	
	private HttpCallback netListener = new HttpCallback() {

		// Once an error 10006 reply sets this flag, later event 0 callbacks stop reporting
		// failure. The flag lasts as long as this listener, which is one per share object.
		boolean tokenExpired = false;

		@Override
		public void onHttpEvent(int eventType, Object data) {

			switch (eventType) {
			case 5: {
				// parseShortUrl returns null when the result flag is not "true" and an empty
				// string when the JSON is malformed.
				String shortUrl = parseShortUrl((String) data);
				if (!StringUtil.isEmpty(shortUrl)) {
					linkUrl = shortUrl;
					composeAndShare();
					break;
				}
			}
			// no short url returned: report it as a network error
			case 0:
				if (!tokenExpired) {
					String s;
					if (mContext == null) {
						s = APP.getString(R.string.tip_net_error);
					} else {
						s = mContext.getString(R.string.tip_net_error);
					}
					onShareFail(2, s);
				}
				break;
			// Error status reply: on error_code 10006 the stored Weibo token is cleared and the
			// flag is set. Reply text that is not JSON is only logged.
			case 11:
				try {
					JSONObject jObj = new JSONObject(((StatusInfo) data).message);
					int errCode = jObj.optInt("error_code");
					if (errCode == 10006) {
						tokenExpired = true;
						APP.showToast(EMPTY);

						ThirdAuthorManager.clearAuthorToken(mContext,"weibo");
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}

		}
	};

	public WeiboShare(Context ctx, MessageReq req) {
		super(ctx, req);

	}

	@Override
	public void authorize() {
		// Without the Weibo app installed, login is not tried and the share fails.
		if (!isWeiboInstalled(mContext)) {
			onShareFail(2, APP.getString(R.string.tip_no_weibo));
		} else {
			PlatformLoginManager bundler = new PlatformLoginManager();
			bundler.setCallback(loginListener);
			bundler.setAccountChangeCallback(accountChangeCallback);
			ThirdAuthorHandler callbackBundler = new ThirdAuthorHandler(bundler);
			callbackBundler.login(mContext, "weibo");
		}
	}

	private ResultCallback loginListener = new ResultCallback() {

		@Override
		public void onStart() {

		}

		@Override
		public void onResult(boolean isUpdate, int msgResultId) {

			// Unlike the QQ flow, an update without authorization ends quietly, with no failure
			// reported.
			if (isAuthorized() || isUpdate) {
				if (isAuthorized()) {
					if (!mMessageReq.isHideEdit) {
						showEditView();
					} else {
						share();
					}
				}
			} else {
				APP.showToast(R.string.authorize_failure);
			}
		}

		@Override
		public void onError() {

		}

	};

	private IAccountChangeCallback accountChangeCallback = new IAccountChangeCallback() {

		@Override
		public boolean onBeforeAccountChange(String oldMail, String newMail) {

			// Same rule as the QQ share: go on only from no account or to the same account.
			if (StringUtil.isEmptyNull(oldMail)
					|| (!StringUtil.isEmptyNull(oldMail) && oldMail.equals(newMail))) {
				return true;
			}
			return false;
		}

		@Override
		public boolean onAfterAccountChange(String oldMail, String newMail) {

			return true;
		}
	};


	@Override
	public void share() {

		if (!isWeiboInstalled(mContext)) {
			onShareFail(2, APP.getString(R.string.tip_no_weibo));
			return;
		} 
		// Only book requests get a default URL. Other types may leave linkUrl empty, and then the
		// status is sent with no link and no network call. A request of none of these types keeps
		// whatever linkUrl already held.
		if (mMessageReq instanceof MessageReqBook) {
			MessageReqBook book = (MessageReqBook) mMessageReq;
			linkUrl = book.mLinkURL;
			if (StringUtil.isEmpty(linkUrl)) {
				linkUrl = ShareUtil.getDefaultShareURL();
			}

		} else if (mMessageReq instanceof MessageReqLink) {
			MessageReqLink link = (MessageReqLink) mMessageReq;
			linkUrl = link.mLinkURL;

		} else if (mMessageReq instanceof MessageReqNote) {
			linkUrl = ((MessageReqNote) mMessageReq).mBookUrl;

		} else if(mMessageReq instanceof MessageReqImage ) {
			linkUrl = ((MessageReqImage) mMessageReq).mLinkURL;
		}

		if (StringUtil.isEmpty(linkUrl)) {
			composeAndShare();
			return;
		} else {
			requestShortUrl(linkUrl);
		}
	}

	/**
	 * Posts the Weibo token and the long URL to the shortening endpoint; the reply comes to
	 * netListener later.
	 */
	private void requestShortUrl(String url) {
		String urlLong[] = new String[]{
				url
		};
		LinkedHashMap<String, String> postParams = new LinkedHashMap<String, String>();
		String token = ThirdAuthorManager.getAccessToken(mContext,"weibo");
		postParams.put(ACCESS_TOKEN_KEY, token);
		postParams.put(URL_LONG_KEY, urlLong[0]);
		HttpChannel2 http = new HttpChannel2(netListener);
		http.post(SHORTEN_URL, postParams);

	}

	/**
	 * Pairs the stored Weibo token with a status text under the status key.
	 */
	private LinkedHashMap<String, String> buildPostParams(Context ctx, String status) {

		LinkedHashMap<String, String> postParams = new LinkedHashMap<String, String>();
		String token = ThirdAuthorManager.getAccessToken(mContext,"weibo");
		postParams.put(ACCESS_TOKEN_KEY, token);
		postParams.put(STATUS_KEY, status);

		return postParams;
	}



	/**
	 * Maps a JSON reply to a code: 0 when there is no error_code, 1 for error 20019, and 2 for any
	 * other error or for text that does not parse.
	 */
	private int parseResultCode(String result) {
		int state = 2;
		try {
			JSONObject json = new JSONObject(result);
			if (json.has("error_code")) {
				String errorCode = json.getString("error_code");
				if (errorCode.equals("20019")) {
					state = 1;
				}
			} else {
				state = 0;
			}
		} catch (Exception e) {
		}

		return state;
	}

	@Override
	public boolean isAuthorized() {
		return ThirdAuthorManager.isAuthorized(mContext, "weibo");
	}

	/**
	 * Fits content into MAX_LENGTH minus removeLength, cutting three more characters and adding
	 * "..." when too long. E.g. removeLength 20 leaves 120, so a 130-character text becomes its
	 * first 117 characters plus "...". A removeLength above 137 gives a negative end index, and
	 * substring throws StringIndexOutOfBoundsException.
	 */
	private String truncateContent(String content, int removeLength) {
		int length = content.length();
		StringBuilder sb = new StringBuilder();
		int maxContentLength = MAX_LENGTH - removeLength;
		if (length > maxContentLength) {
			int len = maxContentLength - 3;
			sb.append(content.substring(0, len));
			sb.append("...");
		} else {
			sb.append(content);
		}
		return sb.toString();
	}

	private String parseShortUrl(String data) {
		String shortUrl = null;
		try {
			JSONObject jObject = new JSONObject(data).getJSONArray("urls").getJSONObject(0);
			if ("true".equals(jObject.getString("result"))) {
				shortUrl = jObject.getString("url_short");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			shortUrl = "";
		}
		return shortUrl;
	}

	private void composeAndShare() {
		// Room for the link is taken from the limit only when a link exists; without one the text
		// keeps all 140 characters.
		linkUrl = linkUrl == null ? EMPTY : linkUrl;
		boolean bDefaultShareUrl = !StringUtil.isEmpty(linkUrl);
		int urlLen = 0;
		if (bDefaultShareUrl) {
			urlLen = linkUrl.length();
		}
		String separator = EMPTY;
		StringBuilder content = new StringBuilder();
		// The speaker prefix is dropped for the default web speaker. Otherwise it is the request's
		// speaker, or a stock string when that is empty.
		String speaker = ShareUtil.isDefaultWebSpeaker(mMessageReq.mSpeaker) ? EMPTY : 
				StringUtil.isEmpty(mMessageReq.mSpeaker) ? mContext
						.getString(R.string.read_share_content) : mMessageReq.mSpeaker;
		content.append(speaker);

		// separator is the empty string and every string contains "", so the title is always
		// appended and an empty content is always replaced by the summary.
		if (mMessageReq.mTitle.contains(separator)) {
			content.append(mMessageReq.mTitle);
			content.append(separator);
		}

		if (mMessageReq.mTitle.contains(separator) && TextUtils.isEmpty(mMessageReq.mContent)) {
			mMessageReq.mContent = mMessageReq.mSummary;
		}

		content.append(mMessageReq.mContent);
		// The request's content is overwritten with the final status: speaker, title and content
		// trimmed, then the link. E.g. a 20-character link leaves 120 characters for the text.
		mMessageReq.mContent = truncateContent(content.toString(), separator.length() + urlLen);
		mMessageReq.mContent = mMessageReq.mContent + separator + linkUrl;

		String imgPath = EMPTY;
		// Only image requests pass an image path to the activity.
		if (mMessageReq instanceof MessageReqImage) {
			MessageReqImage it = (MessageReqImage) mMessageReq;
			imgPath = it.mImageURL;
		}

		openWeiboActivity(mMessageReq.mContent, imgPath);
	}


	private void openWeiboActivity(String status, String imgPath) {
		Intent intent = new Intent();
		intent.setClass(mContext, WeiboShareActivity.class);
		// An empty status or image path is left out of the intent rather than sent as an empty
		// extra.
		if (!TextUtils.isEmpty(status)) {
			intent.putExtra(STATUS_KEY, status);
		}

		if (!TextUtils.isEmpty(imgPath)) {
			intent.putExtra("", imgPath);
		}
		mContext.startActivity(intent);
	}

	/**
	 * Maps 0 to success, 1 to a user-cancel failure and 2 to a share failure, and ignores other
	 * codes. The messages fall back to empty when the context is null.
	 */
	public void onShareResult(int result) {

		switch (result) {
		case 0:
			onShareSuccess();
			break;
		case 1:
			onShareFail(2, mContext != null ? mContext.getString(R.string.user_cancel) : EMPTY);
			break;
		case 2:
			onShareFail(2, mContext != null ? mContext.getString(R.string.share_fail) : EMPTY);
			break;
		default:
			break;
		}
	}

	@Override
	protected void release() {
		super.release();
		
	}
	
	/**
	 * Checks every installed package for "com.sina.weibo", comparing names in lower case. Any
	 * exception, such as one from a null context, gives false.
	 */
	public static boolean isWeiboInstalled(Context ctx) {
        boolean result = false;
        try {
        	PackageManager  pm = ctx.getApplicationContext().getPackageManager();
        	if (pm != null) {
        		List<PackageInfo> pkg = pm.getInstalledPackages(0);
        		for (PackageInfo info : pkg) {
        			final String name = info.packageName.toLowerCase(Locale.ENGLISH);
        			if ("com.sina.weibo".equals(name)) {
        				result = true;
        				break;
        			} 
        		}
        	}
        } catch (Throwable e) {
        }
        return result;
    }

}
