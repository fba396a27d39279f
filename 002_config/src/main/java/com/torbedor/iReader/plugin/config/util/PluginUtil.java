/*
 * Caches plugin versions by name in a static map. An entry that is missing or not positive is
 * filled from PluginManager's loaded diff plugins, which hold either a Double or a JSON string
 * with a "version" field. When nothing usable is found, the method returns 0.
 */
package com.torbedor.iReader.plugin.config.util;

import com.torbedor.iReader.plugin.PluginManager;

import java.util.HashMap;

import org.json.JSONObject;

public class PluginUtil {
    private static HashMap<String, Double> sPluginVersion = new HashMap<String, Double>();

    public static double getPluginVersion(String pluginName) {
        Double pluginVersion = sPluginVersion.get(pluginName);
        // A cached null or non-positive value triggers a fresh lookup on every call, so only
        // positive versions are served from the cache.
        if (pluginVersion == null || pluginVersion <= 0) {
            HashMap map = PluginManager.getLoadedDiffPlugin();
            Object obj = map.get(pluginName);
            if (obj != null) {
                if (obj instanceof Double) {
                    pluginVersion = (Double) obj;
                } else {
                    // 非Double时按JSON字符串解析其中的version
                    try {
                        String pluginModelJsonString = obj.toString();
                        JSONObject jsonObject = new JSONObject(pluginModelJsonString);
                        // If the version is missing or not numeric, Double.valueOf throws, and the
                        // empty catch leaves the version null.
                        String versionString = jsonObject.optString("version");
                        if (versionString != null) {
                            pluginVersion = Double.valueOf(versionString);
                        }
                    } catch (Throwable e) {
                    }
                }
            }
            // A null is stored as well, and the check above treats it as missing next time.
            sPluginVersion.put(pluginName, pluginVersion);
        }
        return pluginVersion != null ? pluginVersion.doubleValue() : 0;
    }
}
