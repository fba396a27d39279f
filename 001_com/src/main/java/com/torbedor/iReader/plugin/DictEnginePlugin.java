/*
 * Installs a dictionary engine shipped as an asset plugin and loads its implementation class by
 * reflection. install() wipes the old plugin directories, lets the parent class install and then
 * verifies the result. It then builds a fresh engine and removes the older plugin_dict plugin. The
 * engine is cached in dictEngine and built from the cached manifest, so uninstall() clears both.
 * savePathInfo() is a separate static helper for word lookups.
 */
package com.torbedor.iReader.plugin;

import android.net.Uri;
import android.text.TextUtils;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DictEnginePlugin extends AssetPlugin {

	private PluginRely.IDict dictEngine;
	
	public static final String dictFileName = "dict.utf8.xdb";
	
	public DictEnginePlugin(String pluginId){
		super(pluginId);
	}

	@Override
	public boolean install() {
		boolean retValue = false;

		try {
			String moduleName = pluginId;
			String inside_module_path = PATH.getInsidePluginPath() + moduleName + "/";
			File module_path = new File(inside_module_path);
			if(!module_path.isDirectory()) {
				PluginUtil.deleteFile(module_path);
			} else {
				PluginUtil.deleteDirectory(module_path);
			}
			
			File base_module_path = new File(PluginUtil.getPlugDir(moduleName));
			if(!base_module_path.isDirectory()) {
				PluginUtil.deleteFile(base_module_path);
			} else {
				PluginUtil.deleteDirectory(base_module_path);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			PlatForm.clearPluginContext(pluginId);
		}
		
		// Install only counts when the parent install and verifyInstall against the new
		// cachedPathInfo both succeed; the cached engine is dropped first so initDictEngine loads
		// the newly installed class.
		if(super.install() && verifyInstall(pluginId, cachedPathInfo)){
			dictEngine = null;
			initDictEngine();
			AbsPlugin cbPlugin = PluginFactory.createPlugin("plugin_dict");
			String dictPath = FileDownloadConfig.getDownloadFullPath("plugin_dict");
			// Once this engine is in place, any leftover of the older plugin_dict plugin,
			// installed or only downloaded, is removed.
			if(cbPlugin.isInstall(0, false) || FILE.isExist(dictPath)){
				cbPlugin.uninstall();
			}
			
			retValue = true;
		}
		
		return retValue;
	}
	
	/**
	 * 将字典引擎信息拷贝到安装目录
	 */
	@Override
	protected boolean renameZipToInstallDir(){
		// FILE.copy returns -1 on failure, so any other value counts as success.
		return FILE.copy(PluginUtil.getZipPath(pluginId), getInstallDir(pluginId)) != -1;
	}
	
	/**
	 * Returns null without touching the native core when no engine could be loaded; otherwise the
	 * engine is initialised with the plugin_dict2 directory and the core is pointed at the
	 * dictionary file there.
	 */
	public PluginRely.IDict initDictEngine(){
		PluginRely.IDict dictEngine = loadDictEngine();
		if(dictEngine != null){
			dictEngine.initDict(APP.getAppContext(), PluginUtil.getPlugDir("plugin_dict2"));
			core.setDictPath(PluginUtil.getPlugDir("plugin_dict2") + dictFileName);
		}
		
		return dictEngine;
	}
	
	public PluginRely.IDict loadDictEngine(){
		if(dictEngine != null){
			return dictEngine;
		}
		
		try {
			// The class is loaded through the plugin_dict2 context's class loader using the
			// manifest's mainClass; a missing manifest or a reflection failure leaves the result
			// null.
			PlatForm platForm = new PlatForm("plugin_dict2");
			if(resolveManifest() != null){
				Class<?> impClazz = platForm.getAPPContext().getClassLoader().loadClass(resolveManifest().mainClass);
				dictEngine = (PluginRely.IDict)impClazz.newInstance();
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
		
		return dictEngine;
	}
	
	@Override
	public synchronized Plug_Manifest resolveManifest() {
		// The manifest is resolved once and cached under the lock; uninstall resets it through
		// setManifest(null).
		if(manifest != null){
			return manifest;
		}
		manifest = super.resolveManifest();
		return manifest;
	}

	@Override
	public boolean uninstall() {
try {
			
			String zipPath = PluginUtil.getZipPath(pluginId);
			FILE.delete(zipPath);
			PluginManager.unInstalledPlugin(pluginId);
			//delete inside
			String inside_module_path = PATH.getInsidePluginPath() + pluginId + "/";
			File insideModulePath = new File(inside_module_path);
			PluginUtil.deleteDirectory(insideModulePath);
			setManifest(null);
			
			
			dictEngine = null;
			//delete files
			File base_module_path = new File(PluginUtil.getPlugDir(pluginId));
			PluginUtil.deleteDirectory(base_module_path);
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			PlatForm.clearPluginContext(pluginId);
		}
		
		return true;
	}
	
	/**
	 * 按词语是否含汉字拼出有道词典的查询地址
	 * @param word
	 */
	
		public static String savePathInfo(String word) {
		String baseUrl = "http://m.youdao.com/";
		// A null or empty word returns the base address unchanged. Otherwise one character in
		// U+4E00 to U+9FA5 selects the chn template, else the eng template, and the trimmed word
		// is URI-encoded into its %s, so apple gives the eng form with q=apple.
		if (!TextUtils.isEmpty(word)) {
			try {
				String reg = "[\\u4e00-\\u9fa5]";
				Pattern pattern = Pattern.compile(reg);
				Matcher matcher = pattern.matcher(word);

				if (matcher.find()) {
					baseUrl = "http://m.youdao.com/dict?le=chn&q=%s";
				} else {
					baseUrl = "http://m.youdao.com/dict?le=eng&q=%s";
				}
			} catch (NullPointerException e) {
			}

			baseUrl = String.format(baseUrl, Uri.encode(word.trim()));
		}
		return baseUrl;
	}

}
