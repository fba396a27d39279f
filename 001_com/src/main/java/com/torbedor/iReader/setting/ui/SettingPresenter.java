/*
 * Presenter behind the main settings screen. Each public action opens a screen, plugin or web
 * page, changes a setting or starts a task, and most of them then log a click with page type
 * setting through trackClick. Cache cleaning runs on a CacheCleanTask that reports to the view's
 * handler; handleMessage clears the task field on the completion code, so only one clean runs at a
 * time. Logout registers its confirm listener on the activity, then sends a message to the current
 * app handler to show the dialog.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Intent;
import android.os.Message;
import android.support.v4.util.ArrayMap;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Entrance.WebNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.manager.BookshelfSyncManager;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.core.softUpdate.SoftUpdateManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ActivityAbout;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

public class SettingPresenter extends FragmentPresenter<FragmentSetting>{
/**
 * Non-null while a clean is running; it acts as the guard in clearCache and is cleared in
 * handleMessage.
 */
private CacheCleanTask cacheCleanTask;
	
	public SettingPresenter(FragmentSetting view) {
		super(view);
		mView = view;
	}
	
	/**
	 * Created lazily on the first night-mode toggle and reused after that.
	 */
	private ConfigChanger nightModeChanger;

    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = true;
        switch (msg.what) {
        case 1111113: // 弹出更新对话框
        	SoftUpdateManager.showUpdateDialog(getView().getActivity());
            break;

        // On completion the guard is cleared so another clean can start, code 4 is sent to APP and
        // a success toast is shown.
        case 900: // 缓存清理完成
        	cacheCleanTask = null;
			APP.sendEmptyMessage(4);
			APP.showToast(APP.getResources().getString(R.string.clean_cache_succ));
        	break;
        	
        default:
            ret = false;
    	    break;
        }
        return ret || super.handleMessage(msg);
    }
	
	
	// 清理缓存
	public void clearCache() {
		// 清理缓存
		if (cacheCleanTask == null) {
			// Taps made while a clean is running start nothing new, but the click is still logged.
			cacheCleanTask = new CacheCleanTask(getView().getHandler(), PATH.getCacheDir());
			cacheCleanTask.start();
		}
		
		trackClick("clear_cache");
	}
	
	//退出登录
	public void logout() {
		// The listener is registered before the dialog message is sent, so it is in place when the
		// dialog reports. Only event code 11 logs out.
		BEvent.event("exit_login");
        ((ActivityBase) getView().getActivity()).setDialogEventListener(new IDefaultFooterListener() {

            @Override
            public void onEvent(int eventCode, Object arg) {

                boolean isOk = eventCode == 11;
                if (isOk) {
					// Downloads stop before the account logs out. Afterwards the view shows the
					// logged-out state and the bookshelf sync state is reset.
					BatchDownloaderManager.instance().stopAllDownloads();
                    Account.getInstance().logout();
                     mView.showLoggedOutState();
                    // 退出登录后需要reset同步，同步状态
					BookshelfSyncManager.getInstance().reset();
                }
            }
        }, null);
        // Message 3103 carries the title and tip text in obj and the button set resource in arg1.
        // It goes to whatever handler APP currently exposes.
        Message msg = new Message();
        String[] result = new String[]{APP.getString(R.string.logout_account), APP.getString(R.string.logout_account_tip)};

        msg.what = 3103;
        msg.arg1 = R.array.alert_btn_d;
        msg.arg2 = 0;
        msg.obj = result;
        APP.getCurrHandler().sendMessage(msg);

		trackClick("logoff");
	}

	//账户安全页面
	public void openAccountSafety() {
        Intent intent = new Intent(getView().getActivity(), ActivitySettingAccountSafety.class);
        APP.startActivity(intent);
        Util.overridePendingTransition(getView().getActivity(), R.anim.push_left_in, R.anim.push_left_out);

		trackClick("safety");
	}

	//消息推送
	public void openMessageNotification() {
		Intent intent = new Intent(getView().getActivity(), ActivityMessageNotification.class);
		APP.startActivity(intent);
		Util.overridePendingTransition(getView().getActivity(), R.anim.push_left_in, R.anim.push_left_out);
	}
	
	//阅读设置
	public void openReadSettings() {
		SettingNavigator.startReaderSettingActivity(getView().getActivity(), "default");
        Util.overridePendingTransition(getView().getActivity(), R.anim.push_left_in, R.anim.push_left_out);

		trackClick("read_set");
	}
	
	//关于
	public void openAbout() {
		Intent intent = new Intent(getView().getActivity(), ActivityAbout.class);
		APP.startActivity(intent);
		Util.overridePendingTransition(getView().getActivity(), R.anim.push_left_in, R.anim.push_left_out);
		
		trackClick("about");
	}
	
	public void setNightMode(boolean isNightMode) {
		if (nightModeChanger == null) {
			nightModeChanger = new ConfigChanger();
		}
		// The second argument, false, is passed through to enableNightMode; the logged ext type is
		// open or close.
		nightModeChanger.enableNightMode(isNightMode, false);

		trackClickWithExt("night_mode", isNightMode ? "open" : "close");
	}
	
	//阅读偏好
	public void openReadPreference() {
		// Returns without logging when the view or its activity is gone.
		if (getView() == null || getView().getActivity() == null) {
			return;
		}
        // Builds a plugin URL for the bookstore plugin and asks the router for a fragment. If none
        // is returned nothing opens, but the click is still logged.
        BaseFragment fragment = UrlRouter.getFragmentFromConfig(UrlRouter.buildPluginUrl("pluginwebdiff_bookstore3") + "/ModifyReadPreferenceFragment", null);
		if (fragment != null) {
            ((ActivityBase) getView().getActivity()).getCoverFragmentManager().startFragment(fragment);
        }

		trackClick("preference");
	}
	
	public void editUserData() {
		// Opening the user info page waits for login: it runs at once when logged in, otherwise it
		// goes to the login launcher with delay 0. The runnable checks the view again because it
		// may run after the screen is gone.
		Runnable react = new Runnable() {
			@Override
			public void run() {
				if (getView() == null || getView().getActivity() == null) {
					return;
				}
				String url = Util.pinUrlParam(URL.appendURLParamNoSign(URL.URL_USER_INFO), "");
				UrlRouter.openUrl(getView().getActivity(), url, null);
			}
		};
		if (PluginRely.isLoginSuccess()) {
			react.run();
		} else {
			LoginLauncher.launchLoginDelayed(getView().getActivity(), react, 0);
		}
		
		trackClick("data_edit");
	}
	
	//备份恢复
	public void openBackup() {
		Intent intent;
		intent = new Intent(getView().getActivity(), ActivitySettingBackup.class);
		APP.startActivity(intent);
		Util.overridePendingTransition(getView().getActivity(), R.anim.push_left_in, R.anim.push_left_out);
		
		trackClick("backup");
	}
	
	// 换肤
	public void openSkinTheme() {
			Plugin.startSkin(getView().getActivity(), null, 2);
		
		trackClick("theme");
	}

	// 字体设置
	public void openFontSettings() {
		 Plugin.startFont(getView().getActivity(), null, 0);
		
		trackClick("font");
	}

	// 插件设置
	public void openPlugins() {
		Plugin.startPlugin(getView().getActivity(), null);

		trackClick("plug_in");
	}

	//检查更新
	public void checkUpdate() {
		SoftUpdateManager.checkUpdate();

		trackClick("update");
	}

	/**
	 * Builds an event with page_type setting and the given click type, and hands it to
	 * Util.clickEvent.
	 */
	private void trackClick(String clickResType) {
		EventMapData mapData = new EventMapData();
		mapData.page_type = "setting";
		mapData.cli_res_type = clickResType;

		Util.clickEvent(mapData);
	}
	
	/**
	 * Same as trackClick plus an ext map holding type, as in night_mode with open or close.
	 */
	private void trackClickWithExt(String clickResType, String extType) {
		EventMapData mapData = new EventMapData();
		mapData.page_type = "setting";
		mapData.cli_res_type = clickResType;
		ArrayMap<String, String> extMap = new ArrayMap<>();
		extMap.put("type", extType);
		mapData.ext = extMap;

		Util.clickEvent(mapData);
	}

	//用户服务协议
	public void openUserAgreement() {
		// Both agreement pages are paths under URL.URL_BASE_PHP, and neither opener logs a click.
		WebNavigator.openUrl(URL.URL_BASE_PHP + "/fe3/zybook/other/statement/agreement.html");
	}

	//隐私政策
	public void openPrivacyAgreement() {
		WebNavigator.openUrl(URL.URL_BASE_PHP + "/fe3/zybook/other/statement/privacyagreement.html");
	}
}
