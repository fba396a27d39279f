package com.torbedor.iReader.plugin;

import android.text.TextUtils;

/**
 * 插件
 */
public abstract class AbsPlugin {

    public static final double NO_CHECK_VERSION = 0.0;

    protected String cachedPathInfo = "";
    protected String pluginId;

    public AbsPlugin(String pluginId) {
        this.pluginId = pluginId;
    }

    protected abstract boolean install();

    /**
     * 是否需要升级
     * @param version 当前版本号
     * @return true、升级 false不升级
     */
    public abstract boolean hasUpdate(double version);

    public abstract boolean isInstall(double version, boolean resFile);

    /**
     * 插件名称
     */
    public abstract String getPluginName();

    /**
     * 卸载插件
     * @return true、卸载成功 false 卸载失败
     */
    public abstract boolean uninstall();

    /**
     * 返回插件安装路径还是assets路径
     * @see PluginUtil#getPathInfo(String)
     */
    public String getPathInfo() {
        // An empty cache means not resolved yet, so the lookup repeats on every call while
        // PluginUtil.getPathInfo keeps returning empty. A null result is cached as null, which
        // isEmpty also treats as unset.
        if (TextUtils.isEmpty(cachedPathInfo)) {
            cachedPathInfo = PluginUtil.getPathInfo(pluginId);
        }
        return cachedPathInfo;
    }

    /**
     * 返回当前版本
     */
    public abstract double getCurrVersion();
    /**
     * 获取插件的类型，由插件自己返回所对应的类型
     * @return 类型id
     * <ol>
     *    <li>-1：未知； </li>
     *    <li>1：PDF</li>
     *    <li>2：TTS </li>
     *    <li>3：词典 </li>
     *    <li>4：Office </li>
     *    <li>5：web插件 </li>
     * </ol>
     */
    public int getType() {
        // Stays -1 when pluginId is null, empty or matches none of the known ids.
        int type = -1;
        if ("pluginwebdiff_pdf".equals(pluginId)) {
            type = 1;
        } else if ("plugin_tts".equals(pluginId)) {
            type = 2;
        } else if ("plugin_dict2".equals(pluginId)) {
            type = 3;
        } else if ("plugin_office".equals(pluginId)) {
            type = 4;
        } else if (!TextUtils.isEmpty(pluginId) && pluginId.startsWith("pluginweb")) {
            type = 5;
        }
        return type;
    }
}
