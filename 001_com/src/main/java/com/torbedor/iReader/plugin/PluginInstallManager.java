/*
 * Runs plugin installs and uninstalls on background threads and reports their outcome. A single
 * shared instance keeps pendingTasks, keyed by plugin id plus install or uninstall and guarded by
 * the class lock. A second request for the same plugin and action is dropped while the first runs.
 * Results reach the UI through the download status, DownloadCompleteHandler.postToMainHandler and
 * an action_plugin_install broadcast.
 */
package com.torbedor.iReader.plugin;

import android.content.Intent;
import android.support.v4.util.ArrayMap;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.fileDownload.DownloadCompleteHandler;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.tools.FILE;

public class PluginInstallManager {
	/**
	 * Only the presence of a key matters; each key is removed in its worker thread's finally
	 * block.
	 */
	private ArrayMap<String, Object> pendingTasks = new ArrayMap<String, Object>();
	private static PluginInstallManager instance;
	private PluginInstallManager() {}
	
	/**
	 * Checks again under the class lock so two racing first callers end up with one instance.
	 */
	public static PluginInstallManager getInstance(){
		if(instance == null){
			synchronized (PluginInstallManager.class) {
				if(instance == null){
					instance = new PluginInstallManager();
				}
			}
			
		}
		return instance;
	}
	
	public boolean isInstalling(final AbsPlugin plugin){
		synchronized (PluginInstallManager.class) {
			return pendingTasks.get(plugin.pluginId + "install") != null;
		}
		
	}
	
	/**
	 * Returns at once when an argument is null or an install of this plugin is already pending;
	 * otherwise it marks the task, posts status 4 and does the work on a new thread.
	 */
	public void install(final AbsPlugin plugin, final FileDownloadInfor property){
		if(plugin == null || property == null){
			return;
		}
		
		synchronized (PluginInstallManager.class) {
			if(pendingTasks.get(plugin.pluginId + "install") != null){
				return;
			}else{
				pendingTasks.put(plugin.pluginId + "install", new Object());
			}
		}
		
		property.mDownload_INFO.downloadStatus = 4;
		DownloadCompleteHandler.postToMainHandler(property);
		
		new Thread(){
			@Override
			public void run() {
				try{
					// The archive is looked up by the download's file name, not the plugin id.
					if(FILE.isExist(PluginUtil.getZipPath(property.mFileName))){
						if(!plugin.install()){
							onInstallFailed(plugin, property);
							return;
						}
						property.mDownload_INFO.downloadStatus = 4;
						//安装成功toast
						if(plugin.getType() != 4 && plugin.getType() != 5){
							if(!PluginUtil.isHotFix(plugin.pluginId)){
								APP.showToast(property.mShowName + APP.getResources().getString(R.string.install_success));
							}
							if(plugin.getType() == 1){
								SPHelperTemp.getInstance().seFloat("pdf_new_plug_version", (float) plugin.getCurrVersion());
								SlideManager.getInstance().checkPdfVersion();
							}
						}
						
						DownloadCompleteHandler.postToMainHandler(property);
						Intent intent =	new Intent("action_plugin_install");
						intent.putExtra("pluginId", plugin.pluginId);
						intent.putExtra("pluginVersion", plugin.getCurrVersion());
						intent.putExtra("actionSuccess", true);
						ActionManager.sendBroadcast(intent);
						
						
						
					}else{
						//网页插件不走安装逻辑的时候，插件不存在也不能认为是安装失败，而应该取消任务
						boolean isWebPlugin = PluginUtil.isWebPlugin(property.mFileName);
						if(!isWebPlugin){
							onInstallFailed(plugin, property);
						}else{
							FileDownloadManager.getInstance().cancel(property.getFilePath(), true);
						}
						
					}
					
				}catch(Exception e){
					// Any exception counts as a failed install; the finally block clears the key
					// even after the early return above, so a later retry is accepted.
					onInstallFailed(plugin, property);
				}finally{
					synchronized (PluginInstallManager.class) {
						pendingTasks.remove(plugin.pluginId + "install");
					}
				}
			}
		}.start();
	}
	
	public void uninstall(final AbsPlugin plugin, final FileDownloadInfor property, final boolean isShowToast){
		if(plugin == null || property == null){
			return;
		}
		
		synchronized (PluginInstallManager.class) {
			if(pendingTasks.get(plugin.pluginId + "uninstall") != null){
				return;
			}else{
				pendingTasks.put(plugin.pluginId + "uninstall", new Object());
			}
		}
		// The dialog is shown on the main handler; the finally block hides it there whether or not
		// it was shown.
		if(isShowToast){
			IreaderApplication.getInstance().getHandler().post(new Runnable() {
				
				@Override
				public void run() {
					APP.showProgressDialog(APP.getString(R.string.plugin_uninstalling));
				}
			});
			
		}
		
		
		new Thread(){
			@Override
			public void run() {
				try{
					// On success the plugin's download record is cancelled; a failure shows a
					// toast and exceptions are dropped, and in every case the key is cleared and
					// the info reposted.
					if(plugin.uninstall()){
						String filePath = FileDownloadConfig.getDownloadFullPath(plugin.pluginId);
						FileDownloadManager.getInstance().cancel(filePath, true);
					}else{
						APP.showToast(APP.getString(R.string.uninstall_failed));
					}
				}catch(Exception e){
					
				}finally {
					synchronized (PluginInstallManager.class) {
						pendingTasks.remove(plugin.pluginId + "uninstall");
					}
					
					IreaderApplication.getInstance().getHandler().post(new Runnable() {
						@Override
						public void run() {
							APP.hideProgressDialog();
							DownloadCompleteHandler.postToMainHandler(property);
						}
					});
				}
			}
		}.start();
	}
	
	public void uninstallWithToast(final AbsPlugin plugin, final FileDownloadInfor property){
		uninstall(plugin, property, true);
	}
	
	/**
	 * Sets status 0, or 7 when the plugin reports an update against the newest server version,
	 * then toasts unless it is a web plugin and broadcasts actionSuccess false.
	 */
	private void onInstallFailed(final AbsPlugin plugin, final FileDownloadInfor property){
		property.mDownload_INFO.downloadStatus = 0;
		double serverVersion = PluginUtil.getPluginNewestVersion(plugin.pluginId);
		boolean hasUpdate = plugin.hasUpdate(serverVersion);
		if(hasUpdate){			
			property.mDownload_INFO.downloadStatus = 7;
		}
		boolean isWebPlugin = PluginUtil.isWebPlugin(property.mFileName);
		if(!isWebPlugin){			
			APP.showToast(R.string.install_fail);
		}
		DownloadCompleteHandler.postToMainHandler(property);
		Intent intent =	new Intent("action_plugin_install");
		intent.putExtra("pluginId", plugin.pluginId);
		intent.putExtra("pluginVersion", plugin.getCurrVersion());
		intent.putExtra("actionSuccess", false);
		ActionManager.sendBroadcast(intent);
	}
}
