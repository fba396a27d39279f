/*
 * Shows a full-screen WebView that loads a login page, waits for it to navigate to a redirect URL,
 * and exchanges the authCode found there for an access token. The constructor builds the signed
 * authUrl and wraps the caller's TokenCallback in an internal PassAuthListener. onCreate builds
 * the layout and loading dialog, and initWebView loads the page and arms a 30 s timeout.
 * AuthWebViewClient spots the redirect, and handleRedirect parses it and calls TokenRequester.
 * Token, error, back press and timeout all funnel into that listener, which dismisses the dialog
 * and turns the JSON into one TokenCallback call. One static instance is kept until the dialog is
 * dismissed or detached.
 */
package cm.pass.sdk.auth;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import cm.pass.sdk.utils.TokenRequester;
import cm.pass.sdk.utils.Logger;
import cm.pass.sdk.utils.UrlConfig;
import util.crypto.Md5;
import token.TokenCallback;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthnDialog extends Dialog {

	private static String TAG = "AuthnDialog";
	private static int theme = android.R.style.Theme_Translucent_NoTitleBar;
	/**
	 * Static, and overwritten by each constructor call, so AuthWebViewClient and TokenRequester
	 * see the redirect URL passed to the most recently built dialog.
	 */
	private static String redirectUrl = "https://203.0.113.10:18443/uas/testIdmp.shtml";

	private Context context;
	private String authUrl;
	private String clientId;
	private String appKey;

	private ProgressDialog loadingDialog;
	private Handler handler = new Handler();
	private WebView webView;
	private RelativeLayout container;
	private Runnable timeoutTask;
	private RedirectParams redirectParams;

	/**
	 * Cleared in dismiss and onDetachedFromWindow. Until then getInstance returns this dialog and
	 * ignores its new arguments, including a different tokenCallback.
	 */
	private static AuthnDialog instance = null;

	private PassAuthListener callback;

	private AuthnDialog(Context context, final String appId, String appKey,
			String redirectUrl, String loginType,
			final TokenCallback tokenCallback) {
		super(context, theme);
		this.context = context;
		AuthnDialog.redirectUrl = redirectUrl;
		this.clientId = appId;
		this.appKey = appKey;

		// Each result path passes through here. It dismisses the dialog, which also clears cookies
		// and instance, cancels the timeout, then maps the result code. A missing key, for example
		// no expiresIn on a "000" result, throws JSONException and is reported as "102199" with
		// "get accessToken fail".
		callback = new PassAuthListener() {
			@Override
			public void onResult(JSONObject result) {
				try {
					AuthnDialog.this.dismiss();
					handler.removeCallbacks(timeoutTask);
					String resultCode = result.getString("resultcode");
					String resultDesc = result.getString("resultdesc");
					if ("000".equals(resultCode)) {// 获取accessToken成功
						String tokenResultCode = result.getString("resultcode");
						String accessToken = result.getString("accessToken");
						String uniqueId = result.getString("uniqueid");
						String expiresIn = result.getString("expiresIn");
						// account and passId come from the redirect URL parsed in handleRedirect,
						// not from the token response; they stay "" when the redirect lacked them.
						tokenCallback.onTokenResult(true, tokenResultCode, resultDesc,
								uniqueId, accessToken, expiresIn,
								redirectParams.account, redirectParams.passId,
								null);
					} else {// 获取accessToken失败
						String tokenResultCode = result.getString("resultcode");
						tokenCallback.onTokenResult(false, tokenResultCode, resultDesc,
								null, null, null, null, null, null);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					tokenCallback.onTokenResult(false,
							String.valueOf("102199"),
							"get accessToken fail", null, null, null, null,
							null, null);
				}
			}
		};

		// 生成authurl
		long time = System.currentTimeMillis();
		// code is Md5.md5Upper over a fixed prefix, appId, loginType, the current millisecond time
		// and a fixed suffix, concatenated in that order. The same time value is sent as rnd, so
		// both are taken from the single reading above.
		StringBuilder sb = new StringBuilder();
		sb.append("2.088885");
		sb.append(appId);
		sb.append(loginType);
		sb.append(time);

		sb.append("12345678");
		String code = Md5.md5Upper(sb.toString());

		sb = new StringBuilder();
		// Example: appId "A1", loginType "3" and time 1000 give BASE_URL followed by
		// func=UAOpenOAuthLogin&ver=2.0&sourceid=8888&appid=5&clientid=A1&errortype=3&rnd=1000&code=
		// and the digest. Values are appended without URL encoding.
		sb.append(UrlConfig.BASE_URL);
		sb.append("func=UAOpenOAuthLogin&ver=2.0&sourceid=8888&"
				+ "appid=5&clientid=");
		sb.append(appId);
		sb.append("&errortype=");
		sb.append(loginType);
		sb.append("&rnd=");
		sb.append(time);
		sb.append("&code=");
		sb.append(code);

		authUrl = sb.toString();
	}

	public static AuthnDialog getInstance(Context context, String appId,
			String appKey, String redirectUrl, String loginType,
			TokenCallback tokenCallback) {
		if (instance == null) {
			instance = new AuthnDialog(context, appId, appKey, redirectUrl,
					loginType, tokenCallback);
		}
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);

		this.container = new RelativeLayout(this.context);
		this.container.setBackgroundColor(0);
		addContentView(this.container,
				new ViewGroup.LayoutParams(-1, -1));

		// onPageStarted shows this loader for each page that is not the redirect, and
		// onPageFinished hides it. The timeout acts only while it is still showing.
		loadingDialog = new ProgressDialog(context);
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadingDialog.setMessage("正在加载...");
		loadingDialog.setCanceledOnTouchOutside(false);
		// Releasing the back key on the loading dialog cancels the flow through onBackPressed.
		// Returning false lets the dialog still handle key events.
		loadingDialog.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP) {
					onBackPressed();
				}
				return false;
			}
		});

		initWebView();
	}

	private void initWebView() {
		Logger.logError(TAG, "initWebView :" + instance.toString());
		webView = new WebView(this.context);
		RelativeLayout.LayoutParams localLayoutParams = new RelativeLayout.LayoutParams(
				-1, -1);
		this.container.addView(this.webView, localLayoutParams);
		this.container.setGravity(17);
		this.webView.setVerticalScrollBarEnabled(false);
		this.webView.setHorizontalScrollBarEnabled(false);
		this.webView.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
		this.webView.setWebViewClient(new AuthWebViewClient());
		this.webView.setWebChromeClient(new WebChromeClient());
		WebSettings webSettings = this.webView.getSettings();
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportZoom(true);
		// JavaScript and DOM storage are enabled for the login page, and web databases are stored
		// in the app-private "databases" directory.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setDatabaseEnabled(true);
		String mWebDbDir = context.getApplicationContext().getDir(
				"databases", Context.MODE_PRIVATE).getPath();
		webSettings.setDatabasePath(mWebDbDir);
		webSettings.setDomStorageEnabled(true);
		webView.loadUrl(authUrl);

		// After 30 s the task calls onTimeout only if the loading dialog is still up, that is,
		// only if the current page has not finished loading.
		timeoutTask = new Runnable() {

			public void run() {
				if (loadingDialog.isShowing()) {
					onTimeout();
				}
			}
		};

		handler.postDelayed(timeoutTask, 30000L);
	}

	@Override
	public void onBackPressed() {
		// Hides the loader and tears down the WebView, ignoring any exception from that. It then
		// reports "102121" through callback, which dismisses the dialog and passes a failed result
		// to the TokenCallback.
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		if (this.webView != null) {
			try {
				this.webView.stopLoading();
				this.webView.destroy();
			} catch (Exception localException) {
				;
			}
		}
		callback.onResult(ResultJson.build("102121",
				"", "", "", "auth_code", ""));
	}

	/**
	 * Same teardown as onBackPressed but reports "102101"; by the time this runs the timeout task
	 * has already fired, so callback's removeCallbacks finds nothing.
	 */
	private void onTimeout() {
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		if (this.webView != null) {
			try {
				this.webView.stopLoading();
				this.webView.destroy();
			} catch (Exception localException) {
				;
			}
		}
		callback.onResult(ResultJson.build("102101",
				"", "", "", "auth_code", ""));
	}

	/**
	 * 如果重定向页包含authCode，则用authCode换取accessToken；否则请求失败
	 */
	private void handleRedirect(String url) {
		// A fresh RedirectParams for each redirect keeps values from an earlier URL out of this
		// one.
		redirectParams = new RedirectParams();
		parseParams(url, redirectParams);
		final String authCode = redirectParams.authCode;
		if (authCode != null) {
			TokenCallback tokenCallback = new TokenCallback() {
				@Override
				public void onTokenResult(boolean isSuccess, String resultCode,
						String resultDesc, String uniqueId,
						String accessToken, String expiresIn, String account,
						String passId, String extra) {

					if (isSuccess) {
						callback.onResult(ResultJson.build(resultCode, accessToken,
								uniqueId, expiresIn, resultDesc, passId));
					} else {
						callback.onResult(ResultJson.build(resultCode,
								"", "", "", resultDesc, ""));
					}
				}
			};
			// The exchange uses clientId, appKey and the static redirectUrl. Its answer is rebuilt
			// as JSON, so callback receives a "000" success in the same shape as any other result.
			TokenRequester.requestToken(this.context, authCode, this.clientId,
					this.appKey, redirectUrl, tokenCallback);
		} else {
			callback.onResult(ResultJson.build(
					"102199", "", "", "",
					"auth_code", ""));
		}
	}

	@Override
	public void dismiss() {
		// Removes every WebView cookie in the app, including any the login page set. Nulling
		// instance lets getInstance build a new dialog with fresh arguments.
		CookieManager.getInstance().removeAllCookie();
		AuthnDialog.instance = null;
		super.dismiss();
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	public void onDetachedFromWindow() {
		AuthnDialog.instance = null;
		super.onDetachedFromWindow();
	}

	private void parseParams(String url, RedirectParams redirectParams) {
		// Splits at "?" then at "&" and matches by substring, checked in the order authCode,
		// account, passId. The value is everything after the first "=", URL-decoded. Example:
		// "x?authCode=ab%3D&passId=9" sets authCode "ab=" and passId "9", and leaves account "".
		String[] urlParts = url.split("\\?");
		// 没有参数时authCode保持为空
		if (urlParts.length < 2) {
			return;
		}
		String[] paramsStr = urlParts[1].split("&");
		for (String p : paramsStr) {
			if (p.contains("authCode")) {
				redirectParams.authCode = URLDecoder.decode(p.split("=", 2)[1]);
			} else if (p.contains("account")) {
				redirectParams.account = URLDecoder.decode(p.split("=", 2)[1]);
			} else if (p.contains("passId")) {
				redirectParams.passId = URLDecoder.decode(p.split("=", 2)[1]);
			}
		}
	}

	/**
	 * 去掉url中的参数，避免authCode写入日志
	 */
	private static String withoutQuery(String url) {
		if (url == null) {
			return null;
		}
		int index = url.indexOf('?');
		return index < 0 ? url : url.substring(0, index);
	}

	class RedirectParams {
		/**
		 * authCode stays null when absent, which handleRedirect treats as failure. account and
		 * passId default to "", so the success path never forwards null for them.
		 */
		private String authCode;
		private String account = "";
		private String passId = "";
	}

	private class AuthWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(TAG, "OverrideUrlLoading url" + withoutQuery(url));
			// A URL that starts with redirectUrl is never loaded: it goes to handleRedirect, and
			// returning true stops the WebView from following it. Because the test is a prefix
			// match, a query string after the redirect path still matches.
			if (url.startsWith(redirectUrl)) {
				handleRedirect(url);
				view.stopLoading();
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "onPageStarted url" + withoutQuery(url));
			// A redirect that reaches onPageStarted is handled the same way. Any other page start
			// shows the loading dialog that onPageFinished hides and the timeout checks.
			if (url.startsWith(redirectUrl)) {
				handleRedirect(url);
				view.stopLoading();
			} else {
				loadingDialog.show();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(TAG, "onPageFinished url:" + withoutQuery(url));
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.e(TAG, "onReceivedError errorCode:" + errorCode);
			// Any load error is reported with the timeout's code "102101" through callback, which
			// dismisses the dialog.
			callback.onResult(ResultJson.build("102101",
					"", "", "", "auth_code", ""));
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Cancelling aborts any load whose certificate fails validation; this method reports
			// no result itself.
			handler.cancel();
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			Log.e(TAG, "onLoadResource:" + withoutQuery(url));
		}

	}
}
