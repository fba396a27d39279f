/*
 * Drives the backup settings screen: it shows list dialogs for local database backup, restore and
 * reset to defaults, and for bookshelf cloud backup and restore, and confirms each choice in a
 * second dialog before acting. Local backup and restore run on a DataBackupTask thread pointed at
 * PATH.getBackupDir(). Reset runs inline, reloads ConfigMgr and finishes the activity. The fields
 * nightModeEnabled and lastSkin hold the night flag and skin seen before a change, so
 * applyThemeChange, called from handleMessage or after a reset, can tell what now differs in the
 * config and apply only that.
 */
package com.torbedor.iReader.setting.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.PDF.ui.BookmarkDatabase;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.manager.BookshelfSyncManager;
import com.torbedor.iReader.cartoon.OpenModeManager;
import com.torbedor.iReader.core.softUpdate.SoftUpdateManager;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.service.ScreenFilterService;
import com.torbedor.iReader.theme.ITheme;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class BackupSettingPresenter extends FragmentPresenter<FragmentSettingBackup>{
	
    /**
     * Both fields hold the most recently built list dialog. Each show method overwrites them, and
     * backupItemListener dismisses through dialog, so it depends on showBackupOptions having set
     * it.
     */
    private ListDialogHelper listDialogHelper;
    private AlertDialog dialog;

	/**
	 * Night flag as last applied. applyThemeChange compares it with the config so the switch
	 * message and broadcast go out only on a real change.
	 */
	private boolean nightModeEnabled;
	/**
	 * Skin name recorded just before a restore or reset. It is used to detect a skin change and as
	 * the value to fall back to when the new skin's file is missing. While it is null, any
	 * non-empty configured skin counts as changed.
	 */
	private String lastSkin;

	/**
	 * Returns true for the three codes handled here. Any other code sets ret to false, so the ||
	 * passes it on to the base presenter.
	 */
	@Override
    public boolean handleMessage(Message msg) {
        boolean ret = true;
        switch (msg.what) {
        case 1111113: // 弹出更新对话框
        	SoftUpdateManager.showUpdateDialog(getView().getActivity());
            break;
		// Reloads the config, re-inits the theme version for the stored skin, then starts or stops
		// the screen filter service to match the eye-protection flag.
		case 2004: // 重新加载配置
			ConfigMgr.getInstance().load();
			APP.mITheme.initVersion(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
			if(ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
				ScreenFilterService.startFilterService(APP.getAppContext());
			}else {
				ScreenFilterService.stopFilterService(APP.getAppContext());
			}
			break;

        case 910037: // 应用皮肤和夜间模式变化
			applyThemeChange();
        	break;

        default:
            ret = false;
    	    break;
        }
        return ret || super.handleMessage(msg);
    }

  //set页面切换皮肤和夜间模式修改
 	// 原生皮肤更换
 	private void applyThemeChange() {
 		// The stored flag is updated before sending, so a repeated call with no new change sends
 		// nothing. The message carries the new flag in obj to this screen's own handler, then
 		// global observers are notified.
 		if (nightModeEnabled != ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
 			nightModeEnabled = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
 			Message msg = getView().getHandler().obtainMessage();
 			msg.what = 910029;
 			msg.obj = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
 			getView().getHandler().sendMessage(msg); // 本页面Handler自己处理白天黑夜切换
 			GlobalObserver.getInstance().notifyNightChange(); // 广播通知夜间模式变化
 		}
 		// Skin work runs when the configured skin is empty or differs from lastSkin. For example,
 		// with lastSkin "a", a config of "a" skips it and a config of "b" applies b.
 		if (TextUtils.isEmpty(ConfigMgr.getInstance()
 				.getGeneralConfig().mReaderSkin)
 				|| !ConfigMgr.getInstance().getGeneralConfig().mReaderSkin.equals(lastSkin)) { // 皮肤为空或已变化
 			// Posted to the UI thread. The skin name is read again inside run, so it reflects the
 			// config at the moment the runnable executes.
 			PluginRely.runOnUiThread(new Runnable() {
 				@Override
 				public void run() {
 					// The default skin uses theme mode 0 with no path. Any other value is looked
 					// up as an unzipped skin package.
 					if (!TextUtils.isEmpty(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)
 							&& ConfigMgr.getInstance().getGeneralConfig().mReaderSkin.equals(ITheme.DEFAULT_SKIN_NAME)) { // 系统默认皮肤
 						ThemeManager.getInstance().setThemeMode(0, null, null);
 					} else {
 						// The path is the skin's unzip directory plus zy.skin; mode 4 loads that
 						// file.
 						String themePath = FileDownloadConfig
 								.getSkinUnzipDstPath(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)
 								+ File.separator
 								+ "zy.skin";
 						if (FILE.isExist(themePath)) { // 皮肤文件存在
 							ThemeManager.getInstance().setThemeMode(4, themePath, null);
 						} else {
 							// When the package file is absent, no theme is applied and the
 							// config's skin is set back to lastSkin.
 							ConfigMgr.getInstance().getGeneralConfig()
 									.changeReaderSkinTo(lastSkin); // 不存在则还原
 						}
 					}
 				}
 			});

 		}
 	}
	
	public BackupSettingPresenter(FragmentSettingBackup view) {
		super(view);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Seeds the flag before any message can call applyThemeChange. Without it the default
		// false would make a night config look like a change.
		nightModeEnabled = ConfigMgr.getInstance().getGeneralConfig().mEnableNight; // 记录白天黑夜
	}
	
	public void showBackupOptions() {
        // Keys 2, 3 and 4 are the same values backupItemListener switches on as item ids, and
        // LinkedHashMap keeps the menu in insertion order.
        Map<Integer, String> item = new LinkedHashMap<Integer, String>();
        item.put(2,APP.getString(R.string.setting_soft_backUp));
        item.put(3,APP.getString(R.string.setting_soft_recovery));
        item.put(4,APP.getString(R.string.setting_data_reset));

        listDialogHelper = new ListDialogHelper(getView().getActivity(), item);
        dialog = listDialogHelper.buildDialogSys(getView().getActivity(), backupItemListener);
    	dialog.show();
    }
	
	/**
	 * Items 1 (backup) and 2 (restore) go to a local listener that shadows the field of the same
	 * name. On the first tap of each item a tip dialog is shown and its preference flag is set at
	 * once, so the tip never returns even if the user declines. Later taps start the sync
	 * directly.
	 */
	public void showShelfSyncOptions() {
        Map<Integer, String> item = new LinkedHashMap<Integer, String>();
        item.put(1,APP.getString(R.string.setting_shelf_data_backup));
        item.put(2,APP.getString(R.string.setting_shelf_data_restore));
        listDialogHelper = new ListDialogHelper(getView().getActivity(), item);
		OnZYItemClickListener backupItemListener = new OnZYItemClickListener() {
			@Override
			public void onItemClick(ZYDialog zyDialog, AdapterView<?> parent, View view, int position, long id) {
				switch ((int)id){
					case 1: {
						if (!SPHelperTemp.getInstance().getBoolean("KEY_SHOW_SYNC_TIP", false)) {
							String title =  APP.getString(R.string.bookshelf_sync_tip_title);
							String content = APP.getString(R.string.bookshelf_sync_tip_content);
							APP.showDialog(title, content, R.array.shelf_sync_tip, new IDefaultFooterListener() {
								@Override
								public void onEvent(int eventCode, Object obj) {
									switch (eventCode) {
										// From the tip dialog, only event code 11 starts the
										// backup; any other code does nothing.
										case 11: {
											BookshelfSyncManager.getInstance().startBackup(false);
											break;
										}
									}
								}
							}, null);

							SPHelperTemp.getInstance().setBoolean("KEY_SHOW_SYNC_TIP", true);
						} else {
							BookshelfSyncManager.getInstance().startBackup(false);
						}

						// The click event is logged on every tap of item 1, whether or not a
						// backup actually started.
						ArrayMap<String, String> map = new ArrayMap<>();
						map.put("page_type", "backup_set");
						map.put("page_name", "书籍备份设置");
						map.put("cli_res_type", "backup");
						map.put("block_name", "书籍备份弹窗");
						map.put("block_type", "window");
						map.put("status", "click");

						BEvent.clickEvent(map, true, null);
						break;
					}
					case 2: {
						// Same first-use tip pattern as backup, under its own flag key, with event
						// 11 starting the restore.
						if (!SPHelperTemp.getInstance().getBoolean("KEY_SHOW_SYNC_RESTORE_TIP", false)) {
							String title = APP.getString(R.string.bookshelf_sync_restore_title);
							String content = APP.getString(R.string.bookshelf_sync_restore_content);
							APP.showDialog(title, content, R.array.shelf_sync_tip, new IDefaultFooterListener() {
								@Override
								public void onEvent(int eventCode, Object obj) {
									switch (eventCode) {
										case 11: {
											BookshelfSyncManager.getInstance().startRestore(false);
											break;
										}
									}
								}
							}, null);
							SPHelperTemp.getInstance().setBoolean("KEY_SHOW_SYNC_RESTORE_TIP", true);
						} else {
							BookshelfSyncManager.getInstance().startRestore(false);
						}

						ArrayMap<String, String> restoreMap = new ArrayMap<>();
						restoreMap.put("page_type", "backup_set");
						restoreMap.put("page_name", "书籍备份设置");
						restoreMap.put("cli_res_type", "recovery");
						restoreMap.put("block_type", "window");
						restoreMap.put("block_name", "书籍备份弹窗");
						restoreMap.put("status", "click");

						BEvent.clickEvent(restoreMap, true, null);
						break;
					}
				}
			}
		};
		dialog = listDialogHelper.buildDialogSys(getView().getActivity(), backupItemListener);
		dialog.show();
	}

	/**
	 * Handles the items of showBackupOptions. It dismisses the dialog and logs the chosen id
	 * before branching. Each branch then asks for confirmation and acts only on event code 11 with
	 * the expected tag; event code 1 is ignored outright.
	 */
	private OnZYItemClickListener backupItemListener = new OnZYItemClickListener() {

		@Override
		public void onItemClick(ZYDialog zyDialog, AdapterView<?> parent,
				View view, int position, long id) {
            dialog.dismiss();

			ArrayMap<String, String> map = new ArrayMap<>();
			map.put("set", id + "");
			BEvent.event("backup", map);

			switch ((int)id){
			case 2:// 本地备份到SD
				BEvent.event("mu050401");
				// The backup is a single file, iReader.db, in the backup directory. If it already
				// exists, the user sees its modification time and is asked whether to overwrite
				// it.
				final File file2SD = new File(PATH.getBackupDir() + "iReader.db");
				if (file2SD.exists()) {
					// Util.mDate is a shared Date reused for formatting, so it is set right before
					// format reads it.
					Util.mDate.setTime(file2SD.lastModified());
					APP.showDialog(APP.getString(R.string.backup_information), APP.getString(R.string.confirm_cover_curr_backup) + "\n"
							+ Util.mDateFormatter.format(Util.mDate) + "\n" + APP.getString(R.string.confirm_curr_backup), new IDefaultFooterListener() {
	
						@Override
						public void onEvent(int eventCode, Object arg) {
							if (eventCode != 1) {
								boolean isOk = eventCode == 11;
								if (arg == "bak" && isOk) {
									// In both branches the ConfigMgr flag is set before the backup
									// thread starts; true selects backup and "bak" is passed as
									// the tag.
									ConfigMgr.getInstance().mBakDBBookOpening = true;
									DataBackupTask thread_BackAndRestore = new DataBackupTask(true, PATH.getBackupDir(), (String) arg);
									thread_BackAndRestore.start();
								}
							}
						}
					}, "bak");
				} else {
					// With no earlier backup file, the backup starts without asking.
					ConfigMgr.getInstance().mBakDBBookOpening = true;
					DataBackupTask thread_BackAndRestore = new DataBackupTask(true, PATH.getBackupDir(), "bak");
					thread_BackAndRestore.start();
				}
				break;
			case 3:// 从SD恢复到本地
				BEvent.event("mu050501");
				// Restore needs the backup file. Without it only a toast is shown and the branch
				// ends.
				File file = new File(PATH.getBackupDir() + "iReader.db");
				if (!file.exists()) {
					Util.mDate.setTime(System.currentTimeMillis());
					APP.showToast(R.string.confirm_curr_backUp_exsit);
					break;
				}
				Util.mDate.setTime(file.lastModified());
				APP.showDialog(APP.getString(R.string.setting_soft_recovery), APP.getResources().getString(R.string.curr_backup_now) + " " + "\n"
						+ Util.mDateFormatter.format(Util.mDate), new IDefaultFooterListener() {
					@Override
					public void onEvent(int eventCode, Object arg) {
						if (eventCode != 1) {
							boolean isOk = eventCode == 11;
							if (arg == "restore" && isOk) {
								lastSkin = ConfigMgr.getInstance().getGeneralConfig().mReaderSkin; // 记录下恢复前的皮肤
								// false selects restore. lastSkin was captured first, so a later
								// applyThemeChange can detect a skin change coming from the
								// restored config.
								DataBackupTask thread_BackAndRestore = new DataBackupTask(false, PATH.getBackupDir(), (String) arg);
								thread_BackAndRestore.start();
							}
						}
					}
				}, "restore");

				break;
			case 4:// 恢复默认设置
				BEvent.event("mu0507");
			    // On confirm, both configs are reset and reloaded, dependent state is cleared and
			    // the activity is finished. applyThemeChange then runs last, against the saved
			    // lastSkin and nightModeEnabled.
			    APP.showDialog(APP.getString(R.string.reset_default_setting), APP.getString(R.string.tip_reset), new IDefaultFooterListener() {
					
					@Override
					public void onEvent(int eventCode, Object arg) {
						if (eventCode != 1) {
							boolean isOk = eventCode == 11;
							if (isOk) {
								lastSkin = ConfigMgr.getInstance().getGeneralConfig().mReaderSkin; // 记录下恢复前的皮肤
								APP.showToast(R.string.tip_hint_resetting);
									
								ConfigMgr.getInstance().getGeneralConfig().reset();
								ConfigMgr.getInstance().getReadConfig().reset();
								ConfigMgr.getInstance().load();

								APP.appIsLock = false;

								// Unregistering a receiver that is not registered throws on
								// Android. Any Throwable is swallowed here so the reset continues.
								try {
									if (APP.receiver != null) {
										APP.getAppContext().unregisterReceiver(APP.receiver);
									}
								} catch (Throwable e) {}
								
								APP.mITheme.initVersion(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
								// The activity is finished before the remaining steps. Those steps
								// still run in this callback, using the same activity reference
								// for the filter service.
								getView().getActivity().finish();
								if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
									ScreenFilterService.startFilterService(getView().getActivity());
								}else {
									ScreenFilterService.stopFilterService(getView().getActivity());
								}
								BookmarkDatabase.getInstance().resetStatus();
								OpenModeManager.getInstance().clearOpenModes();
								APP.showToast(R.string.tip_reset_state);
								applyThemeChange(); // 恢复默认
							}
						}
					}
				}, "reset");
										
				break;
			}
		}
	};
	
	public void adjustForMultiWindow(Configuration newConfig) {
		// The current list dialog is dismissed only while the app is in multi-window mode and a
		// dialog has been built.
		if (APP.isInMultiWindowMode && listDialogHelper!=null) {
			listDialogHelper.tryDimissAlertDialog();
		}
	}
}
