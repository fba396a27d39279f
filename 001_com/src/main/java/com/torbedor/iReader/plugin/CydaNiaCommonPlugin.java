/*
 * Extends the asset install so that a successful unpack is followed at once by
 * PluginManager.loadDiffPlugin for this plugin id.
 */
package com.torbedor.iReader.plugin;

public class CydaNiaCommonPlugin extends AssetPlugin {

	public CydaNiaCommonPlugin(String pluginId) {
		super(pluginId);
	}

	@Override
	public boolean installFromAssets() {
		boolean ret = super.installFromAssets();

		// 此插件为公共插件，当完成解压和释放后，立即通知PlatForm刷新，以便当该插件对应的WebViewPlugin加载时，PlatForm属性已经完全
		if (ret) {
			PluginManager.loadDiffPlugin(pluginId);
		}

		return ret;
	}
}
