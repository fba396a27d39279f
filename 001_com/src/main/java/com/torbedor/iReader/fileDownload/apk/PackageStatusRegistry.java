/*
 * Keeps a process-wide, synchronized map from package name to a status code. Registering stores
 * status 6, and a name counts as registered only while that status is stored. Each method ignores
 * empty names; isRegistered returns false for them.
 */
package com.torbedor.iReader.fileDownload.apk;

import com.torbedor.iReader.tools.StringUtil;

import java.util.LinkedHashMap;

public class PackageStatusRegistry {
    
    /**
     * Master switch that only isRegistered reads. When it is false, every query reports
     * unregistered whatever the map holds.
     */
    private final static boolean ENABLED = true;
    private final static LinkedHashMap<String, Integer> packageStatus = new LinkedHashMap<String, Integer>();
    
    /**
     * 注册包名
     * @param pkgname
     */
    public static final synchronized void register(String pkgname) {
        if (StringUtil.isEmpty(pkgname))
            return;
        packageStatus.put(pkgname, 6);
    }
    
    /**
     * 注销包名
     * @param pkgname
     */
    public static final synchronized void unregister(String pkgname) {
        if (StringUtil.isEmpty(pkgname))
            return;
        if (!packageStatus.containsKey(pkgname))
            return;
        packageStatus.remove(pkgname);
    }
    
    public static final synchronized boolean isRegistered(String pkgname) {
        if (!ENABLED)
            return false;
        
        if (StringUtil.isEmpty(pkgname))
            return false;
        
        if (!packageStatus.containsKey(pkgname))
            return false;
        
        Integer st = packageStatus.get(pkgname);
        return st.intValue() == 6;
    }
}
