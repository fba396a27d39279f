/*
 * Holds the apdid, apdid token, salt, version and client key in static fields, plus a map of
 * tokens kept per client key, all shared across the process. loadBasic and loadFull overwrite the
 * fields from info objects, and snapshot copies them back into a FullInfo. clearAll resets
 * everything to empty, and isTokenFresh judges a stored token's age against a lifetime that can be
 * set through ConfigStore.
 */
package com.alipay.apmobilesecuritysdk.storage;

import android.content.Context;

import com.alipay.apmobilesecuritysdk.logging.ExceptionLogger;
import com.alipay.securitycommon.module.core.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Apdid Token Cache
 * 
 */
public final class ApdidTokenCache
{

    /**
     * Apdid Token Cache - Apdid
     */
    private static String apdid = "";
    
    /**
     * Apdid Token Cache - ApdidToken
     */
    private static String apdidToken = "";
    
    /**
     * Apdid Token Cache - TokenSalt
     */
    private static String tokenSalt = "";
    
    /**
     * Apdid Token Cache - TokenVersion
     */
    private static String tokenVersion = "";
    
    /**
     * Apdid Token Cache - ClientKey
     */
    private static String clientKey = "";
    
    /* 按 clientKey 缓存的 token */
    private static Map<String, String> tokenCache = new HashMap<String, String>();
    
    public static synchronized void init() {
    }

    /**
     * 加载基础 Token
     * @param basicInfo
     */
    public static synchronized void loadBasic(BasicInfo basicInfo) {
        // A null argument leaves every cached field untouched; unlike loadFull, this keeps the
        // earlier tokenSalt and tokenVersion.
        if (basicInfo != null) {
            apdid = basicInfo.getApdid();
            ApdidTokenCache.setApdidToken(basicInfo.getApdidToken());
            clientKey = basicInfo.getClientKey();
        }
    }
    
    /**
     * 加载全量 Token
     * @param fullInfo token 全量信息
     */
    public static synchronized void loadFull(FullInfo fullInfo) {
        if (fullInfo != null) {
            apdid = fullInfo.getApdid();
            ApdidTokenCache.setApdidToken(fullInfo.getApdidToken());
            tokenSalt = fullInfo.getTokenSalt();
            tokenVersion = fullInfo.getTokenVersion();
            clientKey = fullInfo.getClientKey();
        }
    }
    
    /**
     * 
     * @param clientKey
     * @return
     */
    public static synchronized String getCachedToken(String clientKey) {
        // Map keys carry the apdidTokenCache prefix, so through string concatenation a null
        // clientKey becomes the key apdidTokenCachenull instead of failing.
        String fullKey = "apdidTokenCache" + clientKey;
        if (tokenCache.containsKey(fullKey)) {
            String apdidToken = tokenCache.get(fullKey);
            if (StringUtils.isNotEmpty(apdidToken)) {
                return apdidToken;
            }
        }
        // Callers get an empty string both when no entry exists and when the stored token is
        // empty, so they cannot tell the two apart.
        return "";
    }
    
    /**
     * 
     * @param clientKey
     * @param apdidToken
     */
    public static synchronized void putCachedToken(String clientKey, String apdidToken) {
        String fullKey = "apdidTokenCache" + clientKey;
        // Any earlier token for the same client key is replaced, so each key maps to at most one
        // token.
        if (tokenCache.containsKey(fullKey)) {
            tokenCache.remove(fullKey);
        }
        tokenCache.put(fullKey, apdidToken);
    }
    
    public static synchronized boolean isTokenFresh(Context context, String clientKey) {
        // The default lifetime is 86,400,000 ms. A ConfigStore TTL of zero or more replaces it,
        // while a negative TTL or any throw keeps the default.
        long TOKEN_DURATION = 24 * 60 * 60 * 1000; /* 24 小时过期 */
        try {
            long ttl = ConfigStore.getTtl(context);
            if (ttl >= 0) {
                TOKEN_DURATION = ttl;
            }
        } catch (Throwable t) {
            /* ignore */
        }
        try {
            // Math.abs makes a stored time in the future count by its distance too: with the
            // default lifetime, a token stamped 23 hours ago or 23 hours ahead is fresh, and one
            // 25 hours off either way is not. Any throw here is logged and the token reported
            // stale.
            return Math.abs(System.currentTimeMillis() - ConfigStore.getTokenTime(context, clientKey)) < TOKEN_DURATION;
        } catch (Throwable e) {
            ExceptionLogger.log(e);
            return false;
        }
    }
    
    public static void clearAll() {
        tokenCache.clear();

        apdid = "";
        apdidToken = "";
        tokenSalt = "";
        tokenVersion = "";
        clientKey = "";
    }
    
    
    
    public static synchronized String getApdid() {
        return apdid;
    }
    
    public static void setApdid(String apdid) {
        ApdidTokenCache.apdid = apdid;
    }

    public static synchronized String getApdidToken() {
        return apdidToken;
    }
    
    public static void setApdidToken(String apdidToken) {
        ApdidTokenCache.apdidToken = apdidToken;
    }
    
    public static synchronized String getTokenSalt() {
        return tokenSalt;
    }
    
    public static void setTokenSalt(String tokenSalt) {
        ApdidTokenCache.tokenSalt = tokenSalt;
    }
    
    public static synchronized String getTokenVersion() {
        return tokenVersion;
    }
    
    public static void setTokenVersion(String tokenVersion) {
        ApdidTokenCache.tokenVersion = tokenVersion;
    }
    
    public static synchronized String getClientKey() {
        return clientKey;
    }
    
    public static void setClientKey(String clientKey) {
        ApdidTokenCache.clientKey = clientKey;
    }
    
    /**
     * 获取 Token 信息
     * @return Token信息
     */
    public static synchronized FullInfo snapshot() {
        // The argument order is apdid, token, clientKey, salt, version, which has to match
        // FullInfo's constructor.
        return new FullInfo(apdid, apdidToken, clientKey, tokenSalt, tokenVersion);
    }
}
