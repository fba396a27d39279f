/*
 * Treats an Android package as a plugin. install() clears the plugin directory and hands the
 * downloaded archive to ApkInstallUtil for installation. isInstall() asks the device whether the
 * office package from OfficeConstants is installed. uninstall() removes that package, the archive
 * and the plugin directory.
 */
package com.torbedor.iReader.plugin;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.office.OfficeConstants;
import com.torbedor.iReader.tools.ApkInstallUtil;
import com.torbedor.iReader.tools.FILE;

import java.io.File;

public class ApkPlugin extends AbsPlugin {

	public ApkPlugin(String pluginId) {
		super(pluginId);
	}

	@Override
	public String getPluginName() {
		return null;
	}

	@Override
	public double getCurrVersion() {
		return 0;
	}

	@Override
	public boolean hasUpdate(double dstVer) {
		return false;
	}

	@Override
	public boolean isInstall(double dstVer, boolean isVerfyMD5) {
		// Both arguments are ignored; the answer depends only on whether the package is installed
		// on the device.
		return ApkInstallUtil.isAppInstalled(APP.getAppContext(), OfficeConstants.getWpsPackageName());
	}

	public boolean isApkPresent() {
		String moduleTargetPath = PluginUtil.getPlugDir(pluginId);
		String apkPath = moduleTargetPath+pluginId+".apk";
		File apkFile = new File(apkPath);
		return apkFile.exists();
	}

	@Override
	protected boolean install() {
		boolean retValue = false;
		// Whatever sits at the plugin path, file or directory, is removed first, and the plugin
		// context is cleared even if deletion throws, so no loaded state survives a reinstall.
		try {
			//delete files
			File base_module_path = new File(PluginUtil.getPlugDir(pluginId));
			if(!base_module_path.isDirectory()){
				PluginUtil.deleteFile(base_module_path);
			}else{
				PluginUtil.deleteDirectory(base_module_path);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			PlatForm.clearPluginContext(pluginId);
		}
		
		String moduleTargetPath = PluginUtil.getPlugDir(pluginId);
		PluginUtil.createDir(moduleTargetPath);
		
		String apkPath = moduleTargetPath+pluginId+".apk";
		cachedPathInfo = String.valueOf(System.currentTimeMillis());

		String args = PluginUtil.getZipPath(pluginId);
		
		// Returns true once the archive exists and installApk has been called with it; without the
		// archive no path info is written and false is returned.
		if(FILE.isExist(args)){
			PluginUtil.writePathInfo(pluginId, cachedPathInfo);
			ApkInstallUtil.installApk(APP.getAppContext(), args);
			retValue = true;
		}
		
		return retValue;
	}
	
	@Override
	public boolean uninstall() {
		try {
			// Any exception makes the method return false.
			ApkInstallUtil.uninstall(APP.getAppContext(), OfficeConstants.getWpsPackageName());
			
			String zipPath = PluginUtil.getZipPath(pluginId);
			FILE.delete(zipPath);
			
			File base_module_path = new File(PluginUtil.getPlugDir(pluginId));
			PluginUtil.deleteDirectory(base_module_path);
			PlatForm.clearPluginContext(pluginId);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}finally{
			PlatForm.clearPluginContext(pluginId);
		}
		
		return true;
	}
}
