/*
 * Hosts one web page inside a cover view that provides the toolbar, pull-to-refresh and a progress
 * web view, and decides where each clicked link goes: to the router, to a new page fragment, or
 * into this web view. onCreateView reads the arguments Bundle, builds and wires the views, and may
 * load the url at once, as a GET or a POST. Otherwise onResume loads it later. Every load goes
 * through loadUrlAndMark or loadUrlWithPostData, which set currentUrl and clearHistoryPending. The
 * web view listener then clears history on the next page event, so the new page becomes the root
 * of back navigation. Results from login, payment, avatar upload and other activities come back
 * through onActivityResult and are handed to the page as JavaScript calls or reloads.
 * downloadHtmlPages fetches a comma-separated list of URLs on a background thread and sends each
 * result to the page's setIntroCurrent function on the main thread.
 */
package com.torbedor.iReader.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Entrance.WebNavigator;
import com.torbedor.iReader.Entrance.UrlSchemeHandler;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.HandlerMessageHelper;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.FeeUrlHelper;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.core.fee.FeeDownloader;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.DownloadReceiver;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.OnlineHelper;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.online.ui.OnWebViewEventListener;
import com.torbedor.iReader.online.ui.OnlineCoverView;
import com.torbedor.iReader.online.ui.ProgressWebView;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.thirdAuthor.PayHelper;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;
import com.torbedor.iReader.ui.view.NestedScrollWebView;
import com.torbedor.iReader.ui.view.widget.titlebar.Menu;
import com.torbedor.iReader.ui.view.widget.titlebar.TextMenu;
import com.torbedor.iReader.uploadicon.ActivityUploadIconEdit;
import com.torbedor.iReader.uploadicon.UploadIconHelper;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import permission.PermissionUtils;
import app.trends.AudioPlayEntryUtils;

public class WebFragment extends BaseFragment implements JavascriptAction.ActionCallback, ProgressWebView.LoadUrlProcessor {

	/**
	 * Receives HTTP events for one fetch queued by downloadHtmlPages and passes them to the page
	 * as setIntroCurrent calls. The fragment is held weakly so a pending request does not keep a
	 * destroyed fragment alive, and every access checks the reference again.
	 */
	private static class HttpEventHandler implements HttpEventListener {

		/**
		 * HTTP callbacks arrive off the main thread, but the WebView has to be driven from the
		 * main thread, so each result is posted through this main-looper handler.
		 */
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		private WeakReference<WebFragment> fragmentRef;
		/**
		 * Holds "1" for the last URL of the batch and "0" for the others; it is passed through
		 * unchanged as the third argument of setIntroCurrent.
		 */
		private String isEnd;

		public HttpEventHandler(WebFragment fragment, String isEnd) {
			this.fragmentRef = new WeakReference<>(fragment);
			this.isEnd = isEnd;
		}

		@Override
		public void onHttpEvent(HttpClientBase httpClient, int event, Object obj) {
			if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().downloadHandler != null) {
				// Results are dropped while a MSG_STOP sent by pull-to-refresh is still waiting in
				// the download queue. This keeps output fetched for the old page from being
				// written into the reloaded one.
				if (!fragmentRef.get().downloadHandler.hasMessages(MSG_STOP)) {
					switch (event) {
					// Event 0 calls setIntroCurrent with empty content and status '0'. Event 5
					// passes the response object as the content with status '1'. All other events
					// are ignored.
					case 0:
						mainHandler.post(new Runnable() {

							@Override
							public void run() {
								if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().webView != null) {
									fragmentRef.get().webView.loadUrl("javascript:setIntroCurrent('','0','" + isEnd + "')");
								}

							}
						});

						break;

					case 5:
						mainHandler.post(new Runnable() {

							@Override
							public void run() {
								if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().webView != null) {
									// The response is converted to a string and quoted by
									// toJsString, so quotes or line breaks in the body cannot
									// break out of the javascript: URL.
									fragmentRef.get().webView
											.loadUrl("javascript:setIntroCurrent(" + toJsString(String.valueOf(obj)) + ",'1','" + isEnd + "')");
								}

							}
						});
						break;

					default:
						break;
					}

				}

			}

		}

		private static String toJsString(String value) {
			return JSONObject.quote(value).replace("%", "\\u0025");
		}
	}

	private final String fixedKey = "1";
	/**
	 * Keys for the Bundle given to newInstance. They are read in onAttach and onCreateView, and
	 * any key that is absent falls back to the default coded there.
	 */
	public static final String urlArg = "url";
	public static final String postDataArg = "postData";
	public static final String showTitleArg = "isShowTitle";
	public static final String localChapterTailArg = "localChapterTail";
	public static final String enablePullArg = "isEnablePull";
	public static final String rightStrArg = "rightStr";
	public static final String hideRightIconArg = "hideRightIcon";
	public static final String isLoadArg = "isload";
	public static final String loadOnResumeArg = "isloadOnResume";
	public static final String needHandleNaviAgainMsgArg = "needHandleNviAgainMsg";
	public static final String needHandleImmersiveArg = "needHandleImmersive";
	public static final String loadDataOnVisibleArg = "loadDataOnVisible";
	
	/**
	 * What codes for downloadHandler. MSG_LOAD_URL carries one URL to fetch. MSG_STOP is only a
	 * marker that HttpEventHandler looks for in the queue; the download handler itself ignores it.
	 */
	private static final int MSG_LOAD_URL = 1;
	private static final int MSG_STOP = 2;
	private ProgressWebView progressWebView;
	private NestedScrollWebView nestedWebView;
	private CustomWebView webView;
	private ZYToolbar toolbar;
	private boolean showTitle = true;
	private boolean localChapterTail;
	private OnlineCoverView coverView;
	private boolean needHandleNaviAgainMsg = false;
	/**
	 * Set once a load of the argument URL has started. With loadDataOnVisible, onResume checks it
	 * so that the URL is loaded only on the first resume.
	 */
	private boolean urlLoaded = false;
	private boolean isResumed = false;
	private boolean loadDataOnVisible;
	private boolean isLoad;// 是否立即交给app加载webview
	private boolean handleImmersive;
	/**
	 * Created by each downloadHtmlPages call and quit in onDestroy.
	 */
	private HandlerThread downloadThread;
	private Handler downloadHandler;
	private String url;
	private String pageTitle;
	/**
	 * The last URL or javascript: string sent through the load helpers. scheduleJsCallback reloads
	 * it when no upload callback is registered.
	 */
	public String currentUrl;
	private String postData;

	/**
	 * Set by openLogin so that a request-28672 result opens the shop page instead of being treated
	 * as a JSON action.
	 */
	private boolean loginPending;
	/**
	 * Set by every marked load and consumed once by webViewListener on event 0 or 3. At that point
	 * the history is cleared, so the new URL sits at the bottom of the back stack.
	 */
	private boolean clearHistoryPending;
	/**
	 * createTime is a wall-clock stamp that is reported as-is. createElapsed is a monotonic base,
	 * so the measured stay time is not skewed if the clock is changed.
	 */
	private long createTime = 0, createElapsed = 0;
	private boolean closeOnBack = false; // 是否点返回关闭页面
	private boolean hideRightIcon;
	/**
	 * Set to false on listener event 0 and to true on event 3.
	 */
	public boolean isWebVisible;
	protected TextMenu textMenu;
	/**
	 * Sent along with message 614 or 615 after a payment result. payStatus is set to 2 when a
	 * pay_result extra comes back.
	 */
	protected int payStatus, payExtra;

	/**
	 * Covers the common case; every other option keeps its onCreateView default, so the title is
	 * shown, pull-to-refresh is on and the page loads immediately.
	 */
	public static WebFragment newInstanceWithUrl(String url) {
		Bundle args = new Bundle();
		args.putString(urlArg, url);
		return newInstance(args);
	}

	public static WebFragment newInstance(Bundle args) {
		WebFragment fragment = new WebFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Consumes message 8100, which arrives after an icon upload. It consumes 910030 only when
	 * needHandleNaviAgainMsg is set. Anything not consumed goes to the base class.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		boolean result = false;

		switch (msg.what) {
		case 8100:
			APP.hideProgressDialog();
			// The toast appears only when no JS upload callback is registered; otherwise the page
			// learns the result through that callback.
			if (TextUtils.isEmpty(UploadIconHelper.sUploadCallback)) {
				APP.showToast(APP.getString(R.string.upload_icon_msg_succ));
			}
			String strMsg = (String) msg.obj;
			// A null result becomes an empty string, so the callback receives ('') and not the
			// text null.
			if (strMsg == null) {
				strMsg = "";
			}
			scheduleJsCallback(strMsg);
			result = true;
			break;
		case 910030:
			if (needHandleNaviAgainMsg) {
				// The first repeat tap scrolls to the top. A tap while already at the top reloads
				// the argument URL, and that reload also clears history through loadUrlAndMark.
				if (webView.getScrollY() != 0) {
					webView.smoothScrollToTop();
				} else {
					loadUrlIfValid(url);
				}
				result = true;
			}
			break;
		default:
			break;
		}

		if (!result) {
			result = super.handleMessage(msg);
		}
		return result;
	}

	/**
	 * Stores the argument list in the shared static UploadIconHelper.sCallbackParams. After 2000
	 * ms on the activity handler, it calls the registered callback with that list, or reloads
	 * currentUrl when no callback is registered. The activity must be an ActivityBase.
	 */
	public void scheduleJsCallback(final String result) {
		// Backslashes are escaped before single quotes, because the other order would double the
		// backslash just added to each quote. For example, it's\ok becomes ('it\'s\\ok').
		UploadIconHelper.sCallbackParams = "('" + String.valueOf(result).replace("\\", "\\\\").replace("'", "\\'") + "')";
		((ActivityBase) getActivity()).getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// 通过handler发送jscript代码到js层代码，调用js方法使json数据生效
				// 避免回调函数为空导致JS报错 如 "('')"
				if (!TextUtils.isEmpty(UploadIconHelper.sUploadCallback)) {
					String jsCode = "javascript:" + UploadIconHelper.sUploadCallback + UploadIconHelper.sCallbackParams;
					// loadUrlInWebView also stores this javascript: string as currentUrl.
					loadUrlInWebView(jsCode);
				} else {
					loadUrlInWebView(currentUrl);
				}
			}
		}, 2000);
	}

	@Override
	protected HandlerMessageHelper onCreateHandlerMessager() {
		// The helper receives this fragment both as its JavascriptAction callback and as its URL
		// processor. The rest of the class reaches it through mHelper cast to OnlineHelper.
		return new OnlineHelper(getActivity(), webView, this, this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Bundle args = getArguments();
		if (args != null) {
			// Read in onAttach, before onCreateView, so the load decision there already sees it;
			// onResume reads it as well.
			loadDataOnVisible = args.getBoolean(loadDataOnVisibleArg, false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//开始页面计时
		createTime = DATE.getFixedTimeStamp();
		createElapsed = SystemClock.elapsedRealtime();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Local defaults that stay in force when the arguments Bundle is null.
		boolean isEnablePull = true;// 是否允许下拉刷新
		boolean webShowTitle = true;
		String rightStr = null;
		Bundle args = getArguments();
		if (args != null) {
			localChapterTail = args.getBoolean(localChapterTailArg, false);
			showTitle = args.getBoolean(showTitleArg, true);
			needHandleNaviAgainMsg = args.getBoolean(needHandleNaviAgainMsgArg, false);
			handleImmersive = args.getBoolean(needHandleImmersiveArg, true);
			isEnablePull = args.getBoolean(enablePullArg, true);
			isLoad = args.getBoolean(isLoadArg, true);
			url = args.getString(urlArg);
			// "&isShowTitle=0" in the URL hides the toolbar title. "&isClose=1", or an isClose
			// argument, makes the back command finish the page (see CoverOperationHandler command
			// 1).
			if (!TextUtils.isEmpty(url)) {
				if (url.contains("&isShowTitle=0")) { // url 里面包含 &isShowTitle=0 参数，不显示toolbar
					webShowTitle = false;
					url.replace("&isShowTitle=0", "");
				}
				if (url.contains("&isClose=1")) { // url 里面包含 &isClose=1 参数
					// 点返回关闭页面
					closeOnBack = true;
				}
				if (!closeOnBack) {
					closeOnBack = args.getBoolean("isClose", false);
				}
			}
			rightStr = args.getString(rightStrArg);
			hideRightIcon = args.getBoolean(hideRightIconArg);
			postData = args.getString(postDataArg);
			if (!hideRightIcon) {
				// On the bookshelf activity with only one fragment in the cover manager, the home
				// icon is hidden even when the arguments did not ask for it.
				if (getActivity() instanceof ActivityBookShelf) {
					if (getCoverFragmentManager().getFragmentCount() == 1) {
						hideRightIcon = true;
					}
				}
			}
		}
		if (savedInstanceState != null) {
			// onSaveInstanceState always writes true, so a recreated fragment loads its page even
			// if the first load had been deferred.
			isLoad = savedInstanceState.getBoolean(isLoadArg, isLoad);
		}
		// The JavaScript interface is enabled according to the starting URL; processUrl checks
		// this again for every URL the page navigates to.
		boolean enableJavascriptInterface = CustomWebView.needEnableJavascriptInterface(url);
		coverView = new OnlineCoverView(getActivity(), showTitle, closeOnBack, enableJavascriptInterface);

		coverView.setLoadUrlProcesser(this);
		coverView.setCoverViewOperationListener(new CoverOperationHandler());

		coverView.getProgressWebView().getWebView().resetEmptySkip();

		coverView.setWebViewCacheMode(WebSettings.LOAD_DEFAULT);
		coverView.setShouldShowProgressBar(true);

        nestedWebView = coverView.getBackgroundWebView();
        progressWebView = coverView.getProgressWebView();
        progressWebView.setWebListener(webViewListener);
        progressWebView.setBackgroundColor(Color.WHITE);
		progressWebView.setLoadUrlProcesser(this);
        progressWebView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads the original URL of the current entry and resends
                // postData when there is any. A Chrome error page is reloaded as it stands.
                progressWebView.shouldShowProgressBar = true;

                BEvent.event("pulldown_refresh");
                String originalurl = webView.getOriginalUrl();
                if (!TextUtils.isEmpty(originalurl)) {
                    webView.stopLoading();
                    if (originalurl.contains("data:text/html,chromewebdata")) {
                        webView.reload();
                    } else {
                        if (!TextUtils.isEmpty(postData)) {
                            webView.postUrl(originalurl, postData.getBytes());
                        } else {
                            webView.loadUrl(originalurl);
                        }
                        // Queued chapter fetches are dropped, and MSG_STOP is queued so that
                        // results still in flight are discarded by HttpEventHandler.
                        if (downloadHandler != null) {
                            downloadHandler.removeMessages(MSG_LOAD_URL);
                            downloadHandler.sendEmptyMessage(MSG_STOP);
                        }
                    }
                }
                // The pull is reported as a click event carrying the page title and the key query
                // parameter.
                EventMapData data = new EventMapData();
                data.biz_type = "";
                data.page_type = "freq";
                data.page_name = getPageTitle();
                data.page_key = getKeyParam();
                data.cli_res_type = "pull";
                Util.clickEvent(data);
            }
        });

        if (!isEnablePull) {
            progressWebView.disableRefresh();
        }

		// The inner CustomWebView that all later code drives. It must be assigned before the load
		// calls further down in this method.
		webView = progressWebView.getWebView();
        webView.setmIsNeedShowProgress(false);
		webView.setFragment(this);

		// toolbar stays null unless the title is shown or the URL hides the title. Code that uses
		// it when showTitle is false checks for null.
		if (showTitle) {
			toolbar = coverView.getToolbar();
			toolbar.setVisibility(showTitle ? View.VISIBLE : View.GONE);
			toolbar.setImmersive(getIsImmersive());
			resetCoverLater();
			coverView.setHomeIconVisiable(hideRightIcon ? View.GONE : View.VISIBLE);
			// With a right-side label, the menu takes the place of the audio play entry. A click
			// while the helper is paused is consumed and does nothing. The feedback label opens
			// the feedback page. Any other label closes ActivityOnline with result 4098.
			if (!TextUtils.isEmpty(rightStr)) {
				final String rightString = rightStr;
				toolbar.inflateMenu(R.menu.menu_webfragment);
				toolbar.getMenu().findItem(R.id.menu_webfragment_top_id).setTitle(TextUtils.isEmpty(rightStr) ? getString(R.string.top_bookshelf) : rightStr);
				toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						boolean isneedConsumeOntouch = false;
						if (((OnlineHelper)mHelper).mIsPause) {
							isneedConsumeOntouch = true;
						} else {
							if (TextUtils.equals(rightString, APP.getString(R.string.feedback_response))) {// 反馈历史页面
								BEvent.event("myFeedback");

								openFragment(WebFragment.newInstanceWithUrl(URL.appendURLParam(URL.URL_MY_FEEDBACK)));

							} else {
								if (getActivity() instanceof ActivityOnline) {
									getActivity().setResult(4098);
									getActivity().finish();
								}
							}
						}
						return isneedConsumeOntouch;
					}
				});

			} else {
                AudioPlayEntryUtils.addView(coverView.getPlayTrendsView());
            }
		} else if (getIsImmersive() && handleImmersive) {
			coverView.setPadding(coverView.getPaddingLeft(), coverView.getPaddingTop() + Util.getStatusBarHeight(), coverView.getPaddingRight(), coverView.getPaddingBottom());
		}
		if (!webShowTitle) {
			toolbar = coverView.getToolbar();
			if (toolbar != null) {
				// 主要是适配沉浸式TOOLBAR,还是加上这行代码
				toolbar.setImmersive(getIsImmersive());
				toolbar.setShowTitle(false);
			}
		}
		// The page loads at once only when isLoad is set and loading has not been deferred to
		// onResume; a non-empty postData makes it a POST.
		if (isLoad && !loadDataOnVisible) {
			if (!TextUtils.isEmpty(postData)) {
				loadUrlWithPostData(url, postData);
			} else {
				loadUrlIfValid(url);
			}
		}
		if(!TextUtils.isEmpty(url)){
			PayHelper.handleSignCallback(Uri.parse(url), webView);  
		}
		// The progress web view and the toolbar are registered for theme changes, and the toolbar
		// is themed straight away.
		addThemeView(coverView.getProgressWebView());
		if (toolbar != null) {
			addThemeView(toolbar);
			toolbar.onThemeChanged(true);
		}
		return coverView;
	}

	@Override
	public void onPause() {
		super.onPause();
		isResumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		isResumed = true;

		// Deferred pages are reloaded if reloadIfNeeded finds the retry state, and are loaded the
		// first time they become visible.
		if (loadDataOnVisible) {
			reloadIfNeeded();
			if (!urlLoaded) {
				loadUrlIfValid(url);
			}
		}

		if (webView != null) {// 处理webview当前历史和计费的url一致的情况，恢复到历史页
			String tmp = webView.getOriginalUrl();
			if (!TextUtils.isEmpty(tmp) && // 链接不为空
					!TextUtils.equals("about:blank", webView.getTitle()) && FeeUrlHelper.hasPendingUrl(tmp)) {
				String url = FeeUrlHelper.getPendingUrl(tmp);
				FeeUrlHelper.removePendingUrl(tmp);
				if (!TextUtils.isEmpty(url)) {
					webView.enableChlearHistory();
					webView.loadUrlNoFroce(url);
				}
			}
			// Pages that registered for resume get their onResume() JavaScript function called.
			if (webView.isRegistOnResume()) {
				webView.loadUrl("javascript:onResume()");
			}
		}

		// A one-shot static target: the first page that resumes, other than a local chapter tail
		// page, loads it and empties it.
		if (!TextUtils.isEmpty(URL.URL_NAVI_BOOKBROWSER_2_ONLINE) && !localChapterTail) {
			loadUrlIfValid(URL.URL_NAVI_BOOKBROWSER_2_ONLINE);
			URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
		}

		int curFeeType = FeeManager.getInstance().getCurrentStatus();
		// Pending fee work resumes unless the fee manager is in status 9, 10 or 11.
		if (curFeeType != 11 && curFeeType != 9 && curFeeType != 10) {
			FeeManager.getInstance().resumePending();
		}
		// The download receiver and the pending sign notice are pointed at the web view of the
		// page that resumed most recently.
		DownloadReceiver.getInstance().setWebView(webView);

		PayHelper.notifyPendingSign(webView);
	}

	@Override
	public boolean processUrl(ProgressWebView view, String url) {
		// 处理hybird h5页面跳转
		boolean urlHandled = false;
		boolean isUseAnim = true;
		//webView urlhandler有几个条件，需要考虑其中条件去掉动画
		if(webView != null && (StringUtil.isBlank(webView.getTitle()) 
				|| TextUtils.equals("about:blank", webView.getTitle())
				|| (webView.getOriginalUrl().indexOf("//") > 0 && webView.getTitle().equals(webView.getOriginalUrl().substring(webView.getOriginalUrl().indexOf("//") + 2))))) {
			isUseAnim = false;
		}
		// When the router has opened the URL, a blank page left behind is closed by
		// exitIfBlankPage.
		if (UrlRouter.openUrlWithWebFragment(isUseAnim, getActivity(), url, null, false)) {
			exitIfBlankPage();
			return true;
		} else {
			// This local webView comes from the view argument and hides the field of the same name
			// for the rest of the method.
			CustomWebView webView = view.getWebView();
			if (view != null && webView != null) {// webView.getUrl()可能会出现跳转
				try {
					boolean isNeedEnableJavascriptInterface = CustomWebView.needEnableJavascriptInterface(url);
					if (webView.ismEnableJavascriptInterface() != isNeedEnableJavascriptInterface)
						webView.setJavascriptInterfaceEnable(isNeedEnableJavascriptInterface);
				} catch (Exception e) {
					CrashHandler.throwCustomCrash(e);
				}
				if (url.contains("clearhistory=1")) {
					webView.enableChlearHistory();
				}
				// A throw here counts the same as no hit result, and with no hit result the web
				// view loads the URL itself.
				WebView.HitTestResult testResult = null;
				try {
					testResult = webView.getHitTestResult();
				} catch (Throwable e) {
					testResult = null;
				}
				if (testResult == null) {
					return false;
				}
				int type = testResult.getType();
				// Only link, image and unknown hit types are routed further; all other types end
				// by returning false.
				if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE || type == WebView.HitTestResult.UNKNOWN_TYPE || type == WebView.HitTestResult.IMAGE_TYPE
						|| type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
					String newURL = url;
					if (TextUtils.isEmpty(newURL))
						newURL = webView.getHitTestResult().getExtra();
					if (!TextUtils.isEmpty(newURL)) {
						// While the web view is in its empty-load state, the URL always loads in
						// place.
						if (webView.isEmptyLoad()) {
							return false;
						}

						boolean clearHistoryTag = false;
						if (newURL.contains("tab=gobackbookshelf")) { // 返回书架
							clearHistoryTag = true;
						}

						if (newURL.contains("tab=gobacktopretab")) { // 返回上一级
							webView.setIsCanGoBack(false);
						}

						if (newURL.equals(webView.getUrl())) {// 支持局部刷新，不进后退栈
							webView.loadUrl(url);
							return true;
						} else if (newURL.contains("launch=inpage") || clearHistoryTag) {
							if (clearHistoryTag) {
								webView.clearHistory();
							}
							webView.resetEmptySkip();
							return false;

						} else if (newURL.contains("launch=newpage")) {
							openFragment(WebFragment.newInstanceWithUrl(newURL));
							return true;

						} else {
							// The remaining links follow the web view's own flags. A new page
							// opens only if the cover manager allows another layer; otherwise the
							// URL loads in place and the method returns false.
							if (webView.isLoadUrlInCurrentPage()) {
								webView.resetEmptySkip();
								return false;
							}
							if (webView.isLoadUrlInNewPage() && getCoverFragmentManager().isEnableAddLayer()) {
								openFragment(WebFragment.newInstanceWithUrl(newURL));
								return true;
							}
							webView.resetEmptySkip();
						}
					}
				}
			}
		}
		return urlHandled;

	}

	/**
	 * Pushes the fragment onto the cover stack, then closes this page if it is blank so that no
	 * empty page is left beneath.
	 */
	public void openFragment(BaseFragment fragment) {
		getCoverFragmentManager().startFragment(fragment);
		exitIfBlankPage();
	}

	private void resetCoverLater() {
		// Runs 20 ms later, outside the current call, and checks coverView for null before
		// refreshing the menu.
		coverView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (coverView != null) {
					coverView.refreshMenuVisibility();
				}
			}
		}, 20);
	}

	/**
	 * The shared marked-load path. It records currentUrl, marks history for clearing and resets
	 * the empty-skip state. It POSTs the fragment's postData whenever that is set, even when url
	 * is not the argument URL.
	 */
	public void loadUrlAndMark(String url) {
		currentUrl = url;
		clearHistoryPending = true;
		webView.resetEmptySkip();
		 if (!TextUtils.isEmpty(postData)) {
	            webView.postUrl(url, postData.getBytes());
	        } else {
	            webView.loadUrl(url);
	        }
	}

	public ZYToolbar getToolbar() {
		return toolbar;
	}

	/**
	 * The helper that runs this page's web view (built once the fragment is attached).
	 */
	public OnlineHelper getWebController() {
		return (OnlineHelper) mHelper;
	}

	@Override
	public boolean onBackPress() {
		// A backFun script stored in preferences runs on every back press before normal handling;
		// it has no effect on the return value.
		String backFun = SPHelper.getInstance().getString("backFun", "");
		if (!StringUtil.isBlank(backFun)) {
			webView.loadUrl("javascript:" + backFun);
		}
		// The helper gets first claim on back, then the web history if going back is allowed. A
		// false result lets the caller close the page.
		return ((OnlineHelper) mHelper).onBackPress() || (webView.isCanGoBack() && progressWebView.goBack());
	}

	public OnlineCoverView getCoverView() {
		return coverView;
	}

	@Override
	public void onDestroy() {

		// The base teardown is wrapped so that the view cleanup below still runs if it throws.
		try {
			super.onDestroy();
		} catch (Exception e) {
		}
		if (showTitle) {
			AudioPlayEntryUtils.removeView(coverView.getPlayTrendsView());
		}
		if (progressWebView != null) {
			progressWebView.stopLoadingAndRefresh();
		}
		// The web view is detached from its parent before destroy.
		try {
			ViewParent parent = webView.getParent();
			if (parent != null) {
				ViewGroup v = (ViewGroup) parent;
				v.removeView(webView);
			}
			webView.destroy();

		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Quitting drops queued fetches. A request already running can still call back, and
		// HttpEventHandler copes with that through its weak reference.
		if (downloadThread != null) {
			downloadThread.quit();
		}
		
		reportStayTime();
	}
	
	/**
	 * Works like the toolbar menu in onCreateView, except that clicks are also ignored on the
	 * bookshelf activity. An empty title falls back to the bookshelf label.
	 */
	private TextMenu buildRightMenu(String title) {
		return new TextMenu.Builder().setText(TextUtils.isEmpty(title) ? getString(R.string.top_bookshelf) : title).setTextColor(getResources().getColorStateList(R.color.bookshelf_icon_selector))
				.setOnMenuItemListener(new Menu.OnMenuItemListener() {
					@Override
					public void onMenuItemClick(View view) {
						if (((OnlineHelper) mHelper).mIsPause || getActivity() instanceof ActivityBookShelf) {
							return;
						}
						if (TextUtils.equals(title, APP.getString(R.string.feedback_response))) {// 反馈历史页面
							BEvent.event("myFeedback");

							openFragment(WebFragment.newInstanceWithUrl(URL.appendURLParam(URL.URL_MY_FEEDBACK)));

						} else {

							if (getActivity() instanceof ActivityOnline) {
								getActivity().setResult(4098);
								getActivity().finish();
							}
						}
					}
				}).build();
	}

	/***************************************************************
	 * URL调整开始
	 ***************************************************************/
	public void loadUrlIfValid(String url) {
		// A null or empty URL is ignored and leaves urlLoaded unchanged.
		if (!TextUtils.isEmpty(url)) {
			showBackIconIfNeeded();
			loadUrlAndMark(url);
			urlLoaded = true;
		}
	}

	public void loadUrlWithPostData(String url, String postData) {
		// An empty postData falls back to the GET path. Otherwise the steps match loadUrlAndMark,
		// except that the given postData is POSTed.
		if (TextUtils.isEmpty(postData)) {
			loadUrlIfValid(url);
		} else {
			if (!TextUtils.isEmpty(url)) {
				showBackIconIfNeeded();
				currentUrl = url;
				clearHistoryPending = true;
				webView.resetEmptySkip();
				webView.postUrl(url, postData.getBytes());
				urlLoaded = true;
			}
		}
	}

	public void loadUrlAtIndex(String url, int naviIndex) {
		// Unlike loadUrlIfValid, there is no empty check and urlLoaded is not set.
		showBackIconIfNeeded();
		loadUrlAndMark(url);
	}

	private void showBackIconIfNeeded() {
		// The navigation icon is shown only when the title bar is shown and the cover view is not
		// showing; toolbar is non-null whenever showTitle is true.
		if (!showTitle || getCoverFragmentManager() == null)
			return;
		if (!getCoverFragmentManager().isCoverViewShow()) {
			if (toolbar.getNavigationIcon() != null) {
				toolbar.getNavigationIcon().setVisible(true, true);
			}
		}
	}

	/**
	 * 当前页面为空白页时延迟退出
	 */
	public void exitIfBlankPage() {
		// Uses the same blank test as processUrl and resets the web-login flag. After 300 ms it
		// tries back navigation and finishes without animation if nothing consumed the back press.
		if (webView != null) {
			String title = webView.getTitle();
			if (StringUtil.isBlank(title) || TextUtils.equals("about:blank", title) || 
					webView.getOriginalUrl().indexOf("//") > 0 && title.equals(webView.getOriginalUrl().substring(webView.getOriginalUrl().indexOf("//") + 2))) {
				UrlSchemeHandler.setWebLogin(false);
				IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {

					@Override
					public void run() {

						if (!onBackPress()) {
							finishWithoutAnimation();
						}
					}
				}, 300);
			}
		}
	}

	public void reloadIfNeeded() {
		boolean needRetry = false;
		ViewGroup webParentView = (ViewGroup) webView.getParent();
		// The page reloads only when the web view's parent holds more than two children; with two
		// or fewer, nothing happens.
		if (webParentView != null && webParentView.getChildCount() > 2) {
			needRetry = true;
		}
		if (needRetry) {
			webView.reload();
		}
	}

	// 跳转在线文章购物车
	void openOnlineShop() {
		int pos = 0;
		ArrayMap<String, String> map = new ArrayMap<String, String>();
		// pos is fixed, so the event always records online#0.
		map.put("pos", "online#" + pos);
		BEvent.event("shopping_cart", map);
		String userName = Account.getInstance().getUserName();

		// A net type of -1 stops here with a toast, before the login check.
		if (Device.getNetType() == -1) {
			APP.showToast(R.string.online_net_error_tip);
			return;
		}

		if (TextUtils.isEmpty(userName) || !Account.getInstance().isLoggedIn()) {// 未登录
			openLogin();
			return;
		}
		// The shop URL is the entrance prefix followed by the user name.
		openFragment(WebFragment.newInstanceWithUrl(URL.URL_ONLINE_SHOP_ENTRANCE + userName));
	}

	public void openLogin() {
		loginPending = true;
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		intent.putExtra("LauncherBy", LauncherByType.OnlineShop);
		// Request code 28672 is handled in onActivityResult, and loginPending decides which branch
		// runs there.
		startActivityForResult(intent, 28672);
		Util.overridePendingTransition(getActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Payment extras are checked first, then the shared result code, then the request code.
		// Any exception in the whole body is swallowed.
		try {
			// 支付结果
			if (data != null && data.getExtras() != null) {
				String action = data.getAction();
				// Any pay action string leads to message 614 when it is the success action and to
				// 615 otherwise.
				if (!StringUtil.isEmptyNull(action) && action.indexOf("com.alipay.android.app.pay") > -1) {
					boolean success = false;
					if (action.equals("com.alipay.android.app.pay.ACTION_PAY_SUCCESS")) {
						success = true;
					}
					APP.sendMessage(success ? 614 : 615, payStatus, payExtra);
				} else if (!TextUtils.isEmpty(data.getExtras().getString("pay_result"))) {
					String strRet = data.getExtras().getString("pay_result");
					payStatus = 2;
					if (strRet.equalsIgnoreCase("success")) {
					}
				}
			}
			handleResultCode(resultCode, data);
			switch (requestCode) {

			// A camera capture either goes to the editor as request 187 in crop mode, or is
			// compressed and uploaded directly.
			case 186:

				if (resultCode == Activity.RESULT_OK) {
					if (UploadIconHelper.sCropMode) {
						Intent intent = new Intent(APP.getCurrActivity(), ActivityUploadIconEdit.class);
						intent.putExtra("Album", UploadIconHelper.getCameraCaptureUri());
						startActivityForResult(intent, 187);
					} else {
						String url = UploadIconHelper.compressToCache(UploadIconHelper.getCameraCaptureUri().toString());
						UploadIconHelper.startUpload((ActivityBase) getActivity(), url, true);
					}
				}
				break;
			case 187:
				switch (resultCode) {
				case Activity.RESULT_OK:
					try {
						String jsStr = data.getExtras().getString("upload_state");
						scheduleJsCallback(jsStr);
					} catch (Throwable e) {
						e.printStackTrace();
					}
					break;
				// This result code asks for camera permission and captures again as request 186,
				// which leads back to the case above.
				case 156:
					PermissionUtils.requestCamera(new Runnable() {

						@Override
						public void run() {
							startActivityForResult(UploadIconHelper.createCameraIntent(), 186);
						}
					});
					break;
				default:
					break;
				}
				break;

			case 8451: // 登录
				// The login result's data extra is parsed as a URI, and its url query value is the
				// jump target. ref=order sets the result inside ActivityFee; elsewhere it restarts
				// the current fee download with the new URL, or navigates when there is no fee
				// task.
				if (data != null && resultCode == Activity.RESULT_OK) {
					try {
						UrlSchemeHandler.setWebLogin(false);
						Uri uri = Uri.parse(data.getStringExtra("data"));
						String jump_url = uri.getQueryParameter("url");
						if (!StringUtil.isBlank(jump_url)) {
							jump_url = URL.appendURLParamNoSign(jump_url);
							String ref = uri.getQueryParameter("ref");
							if (!StringUtil.isBlank(ref) && TextUtils.equals(ref, "order")) {
								if (getActivity() instanceof ActivityFee) {
									Intent intent = new Intent();
									intent.putExtra("from_login", true);
									getActivity().setResult(Activity.RESULT_OK, null);
									UrlSchemeHandler.setWebLogin(true);
									exitIfBlankPage();
								} else {
									FeeDownloader fee = FeeManager.getInstance().getCurrentTask();
									if (fee != null) {
										fee.startDownload(jump_url, fee.getFilePath(), fee.getFeeType());
									} else {
										progressWebView.shouldOverrideUrlLoading(webView, jump_url);
									}
								}
							} else {
								progressWebView.shouldOverrideUrlLoading(webView, jump_url);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (resultCode == 2) {
					FeeDownloader fee = FeeManager.getInstance().getCurrentTask();
					DownloadManager.getInstance().cancelTask(fee.getFilePath());
				} else if (resultCode == Activity.RESULT_CANCELED) {
					exitIfBlankPage();
				}
				break;
			case 8454: // 表情下载购买成功
				if (data != null && resultCode == Activity.RESULT_OK) {
					// A missing id is sent to the page as -1.
					int feeId = data.getIntExtra("INTENT_KEY_EMOT_FEE_ID", -1);
					webView.loadUrl("javascript:emojiOrderFinishToWeb(" + feeId + ")");
				}
				break;
			case 8457:
				// The callback extra names a page function, which is called with no arguments.
				if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
					String funtag = data.getExtras().getString("callback");
					if (webView != null && !StringUtil.isBlank(funtag)) {
						webView.loadUrl("javascript:" + funtag + "()");
					}
				}
				break;
			case 28672:
				Bundle bundle = null;
				if (data != null) {
					bundle = data.getExtras();
				}
				// On success, a pending login opens the shop page if the account is now logged in.
				// Otherwise the data extra is handled as a JSON action after 300 ms. Any other
				// result code only clears loginPending.
				if (resultCode == Activity.RESULT_OK) {
					if (loginPending) {
						loginPending = false;
						if (Account.getInstance().isLoggedIn()) {
							if (getFragmentManager() != null) {
								openFragment(WebFragment.newInstanceWithUrl(URL.URL_ONLINE_SHOP_ENTRANCE + Account.getInstance().getUserName()));
							}
						}
					} else {
						final String jsonData = bundle == null ? "" : bundle.getString("data");
						if (bundle != null) {
							getHandler().postDelayed(new Runnable() {
								@Override
								public void run() {
									handleJsonAction(jsonData);
								}
							}, 300);
						}
					}
				} else {
					loginPending = false;
				}
				break;

			case 36864:
				if (webView != null) {
					webView.reload();
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
		}
	}

	private void handleResultCode(int resultCode, Intent data) {
		// The page reloads only for result code 910027 with actionName op_finish and Refresh "1".
		// Both onActivityResult and onFragmentResult call this.
		if (resultCode == 910027 && data != null) {
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				String actionName = bundle.getString("actionName");
				String refresh = bundle.getString("Refresh");
				if ("op_finish".equals(actionName) && "1".equals(refresh)) {
					if (getWebView() != null) {
						getWebView().reload();
					}
				}
			}
		}
	}

	/**
	 * Unlike loadUrlAndMark, this never clears history and never POSTs.
	 */
	private void loadUrlInWebView(String url) {
		currentUrl = url;
		if (webView != null) {
			webView.loadUrl(url);
		}
	}

	public String getCurrentUrl() {
		return currentUrl;
	}

	/**
	 * Replaces the argument URL, which getKey and reportStayTime also use, and loads it as a plain
	 * GET without marking history.
	 */
	public void resetUrl(String url) {
		if (!TextUtils.isEmpty(url)) {
			this.url = url;
			webView.loadUrl(url);
		}
	}

	/**
	 * A goUrl action with a Url goes to a new web page in the current activity when NavIndex is
	 * "-1", and loads here otherwise. Example: {"ActionType":"goUrl","Url":"u","NavIndex":"-1"}
	 * opens u. A non-numeric NavIndex throws and is caught. Any other action restores a pending
	 * fee URL, as onResume does.
	 */
	private void handleJsonAction(String jsonStr) {
		try {
			if (jsonStr != null) {
				JSONObject json = new JSONObject(jsonStr);
				String actionType = json.optString("ActionType", ""); // 有跳转web连接就用web连接
				String url = json.optString("Url", "");
				String navIndex = json.optString("NavIndex", "0");
				if (actionType.equalsIgnoreCase("goUrl") && !TextUtils.isEmpty(url)) {
					if (navIndex.equalsIgnoreCase("-1")) {
						Activity act = APP.getCurrActivity();
						if (act != null) {
							WebNavigator.openWebPage(act, url, false);
						}
					} else {
						loadUrlAtIndex(url, Integer.parseInt(navIndex));
					}
				} else {
					String tmp = (webView == null ? "" : webView.getOriginalUrl());
					if (!TextUtils.isEmpty(tmp) && FeeUrlHelper.hasPendingUrl(tmp)) {
						String tmpUrl = FeeUrlHelper.getPendingUrl(tmp);
						FeeUrlHelper.removePendingUrl(tmp);
						if (!TextUtils.isEmpty(tmpUrl)) {
							webView.enableChlearHistory();
							webView.loadUrl(tmpUrl);
						}
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Always saved as true, so a recreated page loads itself (see onCreateView).
		outState.putBoolean(isLoadArg, true);
	}
	
	@Override
	public boolean canRecyle() {
		return false;
	}
	
	public CustomWebView getWebView() {
		return webView;
	}

	public SwipeRefreshLayout getRefreshLayout() {
		return progressWebView != null ? progressWebView.getSwipeRefreshLayout() : null;
	}
	
	public ProgressWebView getProgressWebView() {
		return progressWebView;
	}

	public NestedScrollWebView getNestedWebView() {
		return nestedWebView;
	}
	
	/**
	 * 是否已经超时
	 */
	private boolean timedOut = false;

	@Override
	public void setTimedOut(boolean timedOut) {
		this.timedOut = timedOut;
	}

	public boolean isTimedOut() {
		return timedOut;
	}

	@Override
	public void showFeedbackMenu() {
		coverView.setHomeIconVisiable(View.GONE);
		coverView.removePlayTrends();
		// The menu is inflated only when it has no visible items, so repeated calls do not add
		// duplicates. Clicks are always consumed, including while paused.
		if (coverView.getToolbar().getMenu() != null && !coverView.getToolbar().getMenu().hasVisibleItems()) {
			coverView.getToolbar().inflateMenu(R.menu.menu_webfragment);
			coverView.getToolbar().getMenu().findItem(R.id.menu_webfragment_top_id).setTitle(APP.getString(R.string.feedback_response));
			coverView.getToolbar().setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if (!((OnlineHelper) mHelper).mIsPause) {
						BEvent.event("myFeedback");

						openFragment(WebFragment.newInstanceWithUrl(URL.appendURLParam(URL.URL_MY_FEEDBACK)));

					}
					return true;
				}
			});
			coverView.getToolbar().onThemeChanged(true);
		}
	}
	
	/**
	 * Command 1 is back: it finishes the page when closeOnBack is set and goes to the activity's
	 * back otherwise. Command 2 clears the top of the cover stack on the bookshelf activity and
	 * finishes the activity elsewhere. Command 4 opens the shop.
	 */
	private class CoverOperationHandler implements OnlineCoverView.CoverViewOperationListener {
		@Override
		public void onCoverViewOperation(OnlineCoverView coverView, int command, Object param) {
			switch (command) {
			case 1:
				if (closeOnBack) {
					finish();
				} else {
					getActivity().onBackPressed();
				}
				break;
			case 2:
				if (getActivity() instanceof ActivityBookShelf) {
					getCoverFragmentManager().clearTop();
				} else {
					getActivity().finish();
				}
				break;
			case 4:
				openOnlineShop();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onUploadUrl(String filePath, int position) {
		// Forwards the upload as message 910028 to this fragment's handler, with the file path and
		// position in its data.
		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putString("uploadUrl", filePath);
		bundle.putInt("position", position);
		msg.what = 910028;
		msg.setData(bundle);
		getHandler().sendMessage(msg);
	}

	@Override
	public void setIconVisibility(AbsDownloadWebView newWebView, final int iconId, final int visiable) {
		// Ignored unless it comes from this fragment's web view. iconId is a bit mask: 1 is the
		// back icon and 2 is the home icon, so 3 sets both, after 20 ms.
		if (newWebView == this.webView) {
			coverView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if ((iconId & 1) != 0) {
						coverView.setBackIconVisiable(visiable);
					}
					if ((iconId & 2) != 0) {
						coverView.setHomeIconVisiable(visiable);
					}
				}
			}, 20);
		}
	}

	@Override
	public boolean hasWebView() {
		return true;
	}

	/**
	 * 设置头部阴影是否显示
	 * 
	 * @param show
	 *            true 显示;false 不显示
	 */
	public void setTitleShadowVisible(boolean show) {
		coverView.setTitleShadowVisible(show);
	}

	/**
	 * 下载章节并更新到前端界面
	 */
	public void downloadHtmlPages(String needList) {
		// Each comma-separated piece is queued as a MSG_LOAD_URL on one background thread, so
		// fetches start one at a time in list order. Only the last piece is flagged isEnd "1"; for
		// example, "a,b,c" gives a:0, b:0, c:1. An empty list starts nothing.
		if (!TextUtils.isEmpty(needList)) {

			String[] array = needList.split(",");
			downloadThread = new HandlerThread("downloadHtml", Process.THREAD_PRIORITY_BACKGROUND);
			downloadThread.start();
			downloadHandler = new Handler(downloadThread.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what != MSG_LOAD_URL) {
						return;
					}
					Bundle bundle = msg.getData();
					HttpChannel channel = new HttpChannel();
					String isEnd = bundle.getString("isEnd");
					String url = bundle.getString("url");
					channel.setEventListener(new HttpEventHandler(WebFragment.this, isEnd));
					// The fetch is started with get2, and its events come back to
					// HttpEventHandler.
					channel.get2(url);
				}
			};
			for (int i = 0; i < array.length; i++) {
				Message msg = Message.obtain();
				msg.what = MSG_LOAD_URL;
				Bundle bundle = new Bundle();
				bundle.putString("url", array[i]);
				bundle.putString("isEnd", (i == array.length - 1 ? "1" : "0"));
				msg.setData(bundle);
				downloadHandler.sendMessage(msg);
			}
		}
	}

	@Override
	protected void onFragmentResult(int requestCode, int resultCode, Intent data) {
		// The shared result-code check runs before the base class sees the result.
		handleResultCode(resultCode, data);
		super.onFragmentResult(requestCode, resultCode, data);
	}
	
	private void reportStayTime(){
		// Reported only for discovery pages on the host checked here. staytime is the time in
		// milliseconds elapsed since onCreate, and begintime is the stamp taken there.
		if(!TextUtils.isEmpty(url) && url.contains("mall.reader.example") && url.contains("pca=discovery")){
			ArrayMap<String, String> map = new ArrayMap<String, String>();
			map.put("page_type", "e_reader");
			map.put("cli_res_type", "stay");
			map.put("begintime", String.valueOf(createTime));
			long stayTime = SystemClock.elapsedRealtime() - createElapsed;
			map.put("staytime", String.valueOf(stayTime));
			BEvent.showEvent(map, true, null);
		}
	}
	
	@Override
	protected String getKey() {
		return url;
	}

	public String getPageTitle() {
		return pageTitle;
	}
	
	public String getKeyParam() {
        // Returns "" when there is no URL. Otherwise it returns the key query value, for example
        // abc from ...?key=abc, or null when the key is absent or parsing throws.
        String key = "";
        if(!TextUtils.isEmpty(url)){
            key = null;
            try {
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    key = uri.getQueryParameter("key");
                }
            } catch (Throwable e) {
            }
        }
        return key;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only in multi-window mode does the helper hear about configuration changes.
        if (APP.isInMultiWindowMode) {
            // 只通知H5横竖屏状态改变事件
            ((OnlineHelper) mHelper).onConfigurationChanged(newConfig);
        }
    }
	
	 @Override
    public int getInputMode() {
        // Resize mode lets the page shrink when the keyboard opens, instead of being covered by
        // it.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

	/**
	 * Events 0 and 3 set isWebVisible and each consume clearHistoryPending once. Event 4 carries
	 * the page title, which goes to the shown toolbar only when it is non-empty and does not
	 * contain the site domain checked here.
	 */
	private OnWebViewEventListener webViewListener =  new OnWebViewEventListener() {
		@Override
		public void onWebViewEvent(CustomWebView webView, int event, Object obj) {
			switch(event){
				case 0:
					isWebVisible = false;
					if (clearHistoryPending) {
						clearHistoryPending = false;
						try {
							WebFragment.this.webView.clearHistory();
						} catch (Throwable t) {
						}
					}
					break;
				case 3:
					isWebVisible = true;
					if (clearHistoryPending) {
						clearHistoryPending = false;
						try {
						WebFragment.this.webView.clearHistory();
						} catch (Throwable t) {
						}
					}
					break;
				case 4:
                    pageTitle = (String)obj;

                    if(showTitle){
                        if (!TextUtils.isEmpty(pageTitle) && !pageTitle.contains("reader.example")) {
                            toolbar.setTitle(pageTitle);
                        }
                    }
                    break;
				default:
					break;
			}
	    }
	};
}
