/*
 * Installs the plugin_dict dictionary from its downloaded archive. It clears the old plugin
 * directories, unpacks into a timestamped path, checks the CPU architecture and verifies the
 * result. It then initialises the dictionary and points the native core at the dictionary file.
 */
package com.torbedor.iReader.plugin;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.dict.DictWrapper;
import com.torbedor.iReader.tools.FILE;

import java.io.File;

public class DictPlugin extends PluginBase {

	public DictPlugin(String moduleName) {
		super(moduleName);
	}

	@Override
	public boolean install() {
		boolean retValue = false;
		super.install();

		// 先删除本地文件
		try {
			String moduleName = pluginId;
			String inside_module_path = PATH.getInsidePluginPath() + moduleName + "/";
			File module_path = new File(inside_module_path);
			if (!module_path.isDirectory()) {
				PluginUtil.deleteFile(module_path);
			} else {
				PluginUtil.deleteDirectory(module_path);
			}

			File base_module_path = new File(PluginUtil.getPlugDir(moduleName));
			if (!base_module_path.isDirectory()) {
				PluginUtil.deleteFile(base_module_path);
			} else {
				PluginUtil.deleteDirectory(base_module_path);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			PlatForm.clearPluginContext(pluginId);
		}

		PluginUtil.createDir(PluginUtil.getPlugDir(pluginId));
		// A new timestamp names this install; it is used to unzip, check the architecture and
		// verify, and is written as path info only after verification passes.
		cachedPathInfo = String.valueOf(System.currentTimeMillis());
		String args = PluginUtil.getZipPath(pluginId);
		if (FILE.isExist(args)) {
			boolean success = PluginUtil.unZipPlugin(pluginId, cachedPathInfo);
			if (success) {
				if (checkArchitecture(cachedPathInfo, PluginUtil.getCpuArchitecture())) {
					success = verifyInstall(pluginId, cachedPathInfo);
					if (success) {
						PluginUtil.writePathInfo(pluginId, cachedPathInfo);
						if (isInstall(0, false)) {
							// After a confirmed install the install directory entry is deleted,
							// then the dictionary is reloaded from the plugin_dict directory.
							FILE.delete(getInstallDir(pluginId));
							DictWrapper.initDict(PluginUtil.getPlugDir("plugin_dict"), true);// 初始化字典

							core.setDictPath(PluginUtil.getPlugDir("plugin_dict")+ "dict.utf8.xdb");// 重新加载字典文件
							retValue = true;
						}
					}
				}
			}
		}

		return retValue;
	}

	

}
