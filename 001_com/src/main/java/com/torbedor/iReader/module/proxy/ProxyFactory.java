/*
 * Returns one cached proxy per class, building it through its public no-argument constructor on
 * the first request. A construction failure prints the stack trace and returns null without
 * caching anything, so the next call tries again.
 */
package com.torbedor.iReader.module.proxy;

import java.util.concurrent.ConcurrentHashMap;

public class ProxyFactory {
    private static ConcurrentHashMap<Class<?>, Proxy> sCacheClzProxy  ;

    public static <T extends Proxy> T  createProxy(Class<T> clz  ){

        if(sCacheClzProxy == null){
            sCacheClzProxy = new ConcurrentHashMap<>();
        }

        Proxy  proxy = sCacheClzProxy.get(clz);
        if(proxy == null ){
            try {
                proxy = clz.getConstructor().newInstance();
                sCacheClzProxy.put(clz,proxy);
            } catch (Exception e) {
                e.printStackTrace();
                proxy =  null;
            }
        }

        return (T) proxy;
    }

}
