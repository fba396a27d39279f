/*
 * WebView shown as the popup's content. It enables JavaScript with one added bridge object and
 * keeps every navigation inside itself, except links marked for the external browser. It forwards
 * title, load-finished and load-error events to a single OnWebViewEventListener2. Every URL it
 * loads, followed links included, first passes through the scheme conversion and DNS resolution in
 * loadUrl. setSize fixes its height as a fraction of the display height, anchored to the parent's
 * bottom.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;
import com.torbedor.net.UrlSchemeConverter;
import dns.DnsManager;

public class WindowWebView extends AbsDownloadWebView{
	
	private OnWebViewEventListener2 progressListener;
	
	public WindowWebView(Context context) {
		super(context);
		initSettings();
	}

	public WindowWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSettings();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initSettings() {
		WebSettings settings = getSettings();
		// 设置与Js交互的权限
		settings.setJavaScriptEnabled(true); 
		settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);

		addJavascriptInterface(new JavascriptAction(this), "TorbeDorJS"); //新增JS接口
		removeJavascriptInterface("searchBoxJavaBridge_");
		removeJavascriptInterface("accessibility");
		removeJavascriptInterface("accessibilityTraversal");
		
		settings = getSettings();
		settings.setSavePassword(false);
		
		// 事件类型：2 标题，3 加载完成，4 加载出错
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try{
					// Matching is case-insensitive and the marker may sit anywhere in the URL; a
					// null url throws here and lands in the catch, which shows the
					// need_web_browser toast.
					if(url.toLowerCase().contains("launch=outside")) {
						APP.openURLByBrowser(url);
						return true;
					}
				} catch(Exception e) {
					APP.showToast(APP
							.getString(R.string.need_web_browser));
					return true;
				}

				// Other links go through this class's loadUrl, so they also get the conversion and
				// DNS resolution; returning true stops the WebView from loading the original URL
				// itself.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if(progressListener!= null)
					progressListener.onWebViewEvent(WindowWebView.this, 3, "");
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// No error code, description or URL is passed on; the listener only learns that a
				// load failed.
				if(progressListener!= null)
					progressListener.onWebViewEvent(WindowWebView.this, 4, "");
			}
		});
		
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(final WebView view, final int newProgress) {

			}
			
			@Override
			public void onReceivedTitle(WebView view, String title) {
				if(progressListener!= null)
					progressListener.onWebViewEvent(WindowWebView.this, 2, title);
				super.onReceivedTitle(view, title);
			}
		});
	}
	
	/**
	 * 设置尺寸（1/2/3分别对应屏幕高度的四分之一、七分之三、八分之五，其他值按八分之五；多窗口模式下再取三分之二）
	 * @param size
	 */
	public void setSize(int size){
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);		
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);				
		switch (size) {
			// Multiplying before dividing keeps integer precision: a 1920 px display with size 2
			// gives 1920*3/7 = 822.
			case 1:	params.height = DeviceInfor.DisplayHeight()*1/4;	break;
			case 2: params.height = DeviceInfor.DisplayHeight()*3/7;	break;
			case 3:	
			default: params.height = DeviceInfor.DisplayHeight()*5/8;	break;
		}	
		
		if (APP.isInMultiWindowMode) {
			// For example, 822 in multi-window mode becomes 822*2/3 = 548.
			params.height = params.height * 2 / 3;
		}
		
		setLayoutParams(params);
	}

	public void setmIWbViewProgListener(OnWebViewEventListener2 mIWbViewProgListener) {
		this.progressListener = mIWbViewProgListener;
	}
	
	@Override
	public void loadUrl(String url) {		
		url = UrlSchemeConverter.convertToHttps(url);
		super.loadUrl(DnsManager.getInstance().resolveUrl(url));
	}
}
