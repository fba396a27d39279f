/*
 * Carries out account and app actions that web pages request, each described by a JSONObject.
 * These are launching a companion listening app, third-party or in-app login, password change,
 * phone binding, SMS-based registration, clearing a third-party token and saving account JSON.
 * Login, password change and phone binding all open LoginActivity with request code 28672 and
 * LauncherBy/LauncherFor extras, so results return to the calling activity. The SMS flows pair
 * SmsSender.send with a cancellable progress dialog and report outcomes as APP messages.
 * AuthorizeCallback reacts to a successful third-party login by navigating to the URL the page
 * supplied.
 */
package app.apkdownload;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.webkit.WebView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Entrance.WebNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.LauncherForType;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.account.PlatformLoginManager;
import com.torbedor.iReader.account.ResultCallback;
import com.torbedor.iReader.account.ThirdAuthorHandler;
import com.torbedor.iReader.account.UserInfoCallback;
import com.torbedor.iReader.account.UserInfoFetcher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.SmsSender;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.thirdAuthor.ThirdAuthorManager;
import com.torbedor.iReader.tools.ApkInstallUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;

import org.json.JSONObject;

public class WebAccountBridge {
	
	/**
	 * The keys minVersion, packageName, downloadUrl and data are read with get methods, so a
	 * missing one throws and ends in the failure toast.
	 */
	public static final void launchListening(final Activity act, final WebView webView, JSONObject jsonObject) {
		try {
			int minVersion = jsonObject.getInt("minVersion");
			String listenPackage = jsonObject.getString("packageName");
			final String downloadUrl = jsonObject.getString("downloadUrl");
			String bookData = jsonObject.getString("data");
			boolean isInstall = ApkInstallUtil.isInstalledOrNewer(act, listenPackage, minVersion);
			ArrayMap<String, String> param = new ArrayMap<String, String>();
			// The go_listening event records tg as "1" when isInstalledOrNewer reports true,
			// otherwise "0".
			param.put("tg", isInstall ? "1" : "0");
			BEvent.event("go_listening", param);
			
			if (isInstall) {
				ApkInstallUtil.launchApp(act, listenPackage, bookData);
			} else {
				// WebView calls must run on the UI thread, so loading the download page is posted
				// there rather than run directly.
				act.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						webView.loadUrl(downloadUrl);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			APP.showToast("启动听书失败");		
		}
	}
	
	/**
	 * Shared by both third-party login flows; it returns true both before and after an account
	 * change.
	 */
	private static IAccountChangeCallback accountChangeCallback = new IAccountChangeCallback() {

		@Override
		public boolean onBeforeAccountChange(String fromUser, String toUser) {		
			return true;
		}

		@Override
		public boolean onAfterAccountChange(String fromUser, String toUser) {
			return true;
		}		
	};
	
	/**
	 * Keeps the navigation request parsed from the page's JSON and acts on it once a login
	 * succeeds.
	 */
	private static class AuthorizeCallback implements ResultCallback
	{
		private String actionType;
		private String url;
		private String navIndex;
		
		public AuthorizeCallback(String jsonData)
		{
			// Valid JSON gives the defaults "", "" and "0". Unparsable JSON leaves all three
			// fields null, and the equalsIgnoreCase call in onResult then throws inside its own
			// try and is printed.
			try {
				JSONObject o = new JSONObject(jsonData);
				actionType = o.optString("ActionType","");
				url = o.optString("Url","");
				navIndex = o.optString("NavIndex","0");
			} catch (Exception e) {}
		}
		
		@Override
		public void onStart() {}

		@Override
		public void onResult(boolean sucess, int errno) {
			
			// A failed login does nothing further; errno is not used.
			if (!sucess)
				return;
								
			APP.showToast(APP.getString(R.string.authorize_sucess));

			// Navigation is posted on the current handler. Without a handler, the success toast is
			// the only effect.
			Handler hander = APP.getCurrHandler();
			if (hander != null) {
				hander.post(new Runnable() {
					public void run() {
						try {
							Activity act = APP.getCurrActivity();
							if (actionType.equalsIgnoreCase("goUrl") && !TextUtils.isEmpty(url))
							{								
								// Any current activity other than the bookshelf is finished before
								// navigating.
								if (!(APP.getCurrActivity() instanceof ActivityBookShelf) )
									APP.getCurrActivity().finish();			
								
								// NavIndex "-1" selects openWebPage. Other values use
								// openUrlInActivity unless the current activity is the bookshelf.
								// For example, NavIndex "0" from a detail page finishes that page
								// and then calls openUrlInActivity.
								if (navIndex.equalsIgnoreCase("-1"))
								{
									if (act != null)
										WebNavigator.openWebPage(act, url, false);
								}
								else if (APP.getCurrActivity() instanceof ActivityBookShelf)
								{
									ActivityBookShelf bookShelf = (ActivityBookShelf)(APP.getCurrActivity());
								}
								else
								{
									WebNavigator.openUrlInActivity(act, url, "");
								}
							}
						} catch (Exception e) {e.printStackTrace();}
					}				
				 });
			}
			
		}

		@Override
		public void onError() {}
		
	}
	
	/**
	 * Type picks the flow, matched case-insensitively; an unknown type does nothing.
	 */
	public void login(final Activity act, final JSONObject obj) {

		String Type= obj.optString("Type","");
		
		if (Type.equalsIgnoreCase("weibo"))
		{	
			// Third-party logins are posted to the application handler and use the application
			// context rather than act.
			IreaderApplication.getInstance().getHandler().post(new Runnable() {
				@Override
				public void run() {
					PlatformLoginManager pm = new PlatformLoginManager();
					// obj is passed as a string so AuthorizeCallback can read ActionType, Url and
					// NavIndex from it.
					AuthorizeCallback callback = new AuthorizeCallback(obj.toString());
					pm.setCallback(callback);
					pm.setAccountChangeCallback(accountChangeCallback);
					ThirdAuthorHandler handler = new ThirdAuthorHandler(pm);
					handler.login(APP.getAppContext(), "weibo");			
				}
			});
		}
		else if (Type.equalsIgnoreCase("qq"))
		{		
			IreaderApplication.getInstance().getHandler().post(new Runnable() {
				@Override
				public void run() {
					PlatformLoginManager pm = new PlatformLoginManager();
					AuthorizeCallback callback = new AuthorizeCallback(obj.toString());
					pm.setCallback(callback);
					pm.setAccountChangeCallback(accountChangeCallback);
					ThirdAuthorHandler handler = new ThirdAuthorHandler(pm);
					handler.login(APP.getAppContext(), "qq");	
				}
			});
		}		
		else if (Type.equalsIgnoreCase("ireader"))
		{		
			boolean changeId = false;
			if (obj != null) {
				changeId = obj.optBoolean("BySwitchUser");
			}
			
			// BySwitchUser true selects JSSwitchUser, otherwise JSAuthor. The login result comes
			// back to act under request code 28672.
			LauncherByType flag = changeId ? LauncherByType.JSSwitchUser
					: LauncherByType.JSAuthor;
			Intent intent = new Intent(act, LoginActivity.class);
			intent.putExtra("data", obj.toString());
			intent.putExtra("LauncherBy", flag);
			act.startActivityForResult(intent, 28672);
			Util.overridePendingTransition(act,R.anim.push_bottom_in, R.anim.options_panel_out);
			Account.getInstance().setLoginListener(null);
		}				
	}	
	
	
	/**
	 * Requires both a stored account and an active login; otherwise only a toast is shown.
	 */
	public void changePassword(final Activity act, final JSONObject obj) {

		if (!Account.getInstance().hasAccount() || !Account.getInstance().isLoggedIn())
		{
			APP.showToast(R.string.please_login);
			return;
		}
		
		// User info is fetched first so the phone number can be passed on as LoginPhoneNum. The
		// dialog shown in onStart is hidden on every result.
		UserInfoFetcher fetcher = new UserInfoFetcher();
		fetcher.setCallback(new UserInfoCallback() {
			@Override
			public void onStart() {
				APP.showProgressDialog(APP.getString(R.string.progressing));
			}

			@Override
			public void onResult(boolean sucess, Bundle bundle) {
				APP.hideProgressDialog();
				if (sucess) {
					LauncherByType flag = LauncherByType.JSChangePwd;
					LauncherForType forType = LauncherForType.CHANGE_PWD;
					String phone = bundle.getString("phone");
					Intent intent = new Intent(act, LoginActivity.class);
					intent.putExtra("LauncherBy", flag);
					intent.putExtra("LauncherFor", forType);
					if(obj != null) {
						intent.putExtra("data", obj.toString());
					}
					if(!TextUtils.isEmpty(phone)) {
						intent.putExtra("LoginPhoneNum", phone);
					}
					act.startActivityForResult(intent, 28672);
					Util.overridePendingTransition(act,R.anim.push_bottom_in,
							R.anim.options_panel_out);
				} else {
					// On failure the server's errmsg is shown when present, else a generic network
					// error.
					String msg = bundle.getString("errmsg");
					if (TextUtils.isEmpty(msg)) {
						APP.showToast(R.string.tip_net_error);
					} else {
						APP.showToast(msg);
					}
				}
			}
		});
		fetcher.fetchUserInfo();			
	}	
	
	/**
	 * Opens phone binding without the login check that changePassword makes; obj may be null.
	 */
	public void openBindPhone(final Activity act, final JSONObject obj) {

		LauncherByType flag = LauncherByType.JSBindPhone;
		LauncherForType forType = LauncherForType.BIND_PHONE;
		Intent intent = new Intent(act, LoginActivity.class);
		intent.putExtra("LauncherBy", flag);
		intent.putExtra("LauncherFor", forType);
		if(obj != null) {
			intent.putExtra("data", obj.toString());
		}
		act.startActivityForResult(intent, 28672);
		Util.overridePendingTransition(act,R.anim.push_bottom_in,
				R.anim.options_panel_out);
	}	
	
	/**
	 * Returns true once the SMS has been handed to SmsSender and the dialog shown. It returns
	 * false when obj is null or any of the four keys is missing.
	 */
	public boolean autoRegister(JSONObject obj) {
		
		boolean ret = false;
		
		try
		{
			String tailNo = obj.getString("TailNo");
			String command = obj.getString("Command");
			String redirectUrl = obj.getString("RedirectUrl");
			String checkUrl = obj.getString("CheckUrl");
			// checkUrl and redirectUrl travel as one argument joined by "|", e.g. "c|r". Success
			// posts message 16 with param; any other result posts message 19.
			SmsSender.send(tailNo, command, new SmsSender.SmsSendCallback() {
				
				@Override
				public void onResult(int success, Object param) {
					if (success == 1)
					{
						APP.sendMessage(16, param);
					}
					else{
						APP.sendEmptyMessage(19);
					}
				}
			}, checkUrl + "|" + redirectUrl, null);
	
			// Cancelling the dialog cancels the pending SMS send.
			APP.showProgressDialog(APP.getString(R.string.app_auto_register), new APP.ProgressCancelListener() {

				@Override
				public void onCancel(Object tag) {
					SmsSender.cancel();
				}
			}, null);
			ret = true;
	
		}catch(Exception e)
		{
		}
		return ret;
		
	}	
	
	/**
	 * Same shape as autoRegister, but this callback hides the dialog itself and a timeout runnable
	 * is passed that also hides it.
	 */
	public boolean bindPhone(JSONObject obj) {
		boolean ret = false;
		
		try
		{
			String tailNo = obj.getString("TailNo");
			String command = obj.getString("Command");
			String bindUrl = obj.getString("ResultUrl");
			
			SmsSender.SmsSendCallback callback = new SmsSender.SmsSendCallback() {
				
				@Override
				public void onResult(int success, Object param) {
					APP.hideProgressDialog();
					// Success posts message 13 with param; failure shows the bind-error toast.
					if (success == 1)
					{
						APP.sendMessage(13, param);
					}
					else{
						APP.showToast(R.string.app_bind_phone_num_error);
					}
					
				}
			};			
			
			Runnable timeOutRunnable = new Runnable() {

				@Override
				public void run() {
					APP.hideProgressDialog();
				}
			};
			
			SmsSender.send(tailNo, command, callback, bindUrl, timeOutRunnable);

			APP.showProgressDialog(
					APP.getString(R.string.app_bind_phone_num),
					new APP.ProgressCancelListener() {

						@Override
						public void onCancel(Object tag) {
							SmsSender.cancel();
						}
					}, null);
			
			ret =  true;
			
		}catch(Exception e)
		{
			// A missing key is logged and the method returns false.
			LOG.E("json","onBindPhone");
		}
		
		return ret;
	}	
	
	/**
	 * Clears the stored third-party token for the given platform, passing an empty string when the
	 * key is absent.
	 */
	public void authorizeThirdParty(JSONObject obj) {
		
		try
		{
			String thirdplatorm = obj.optString("platform","");
			ThirdAuthorManager.clearAuthorToken(APP.getAppContext(),thirdplatorm);
		}catch(Exception e)
		{
			
		}
		
	}	
	
	/**
	 * Hands obj's JSON text to Account with false as the second argument; a null obj saves
	 * nothing.
	 */
	public void saveAccount(JSONObject obj) {
		String jsonString="";
		if(obj!=null&&!obj.toString().equals(""))
		{
			jsonString= obj.toString();
		}
		if(!StringUtil.isEmpty(jsonString))
			Account.getInstance().saveAccountJson(jsonString,false);
	}
}
