/*
 * Stores string values in the openapi_file_pri preferences file, encrypted under
 * CryptoUtil.getKey(), and reads them back decrypted. Each value sits under its caller's key with
 * the openApi prefix. All methods synchronize on the class, so within this process a save and a
 * get never interleave.
 */
package com.alipay.apmobilesecuritysdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.alipay.securitycommon.module.core.util.StringUtils;
import com.alipay.securitycommon.module.core.util.crypto.CryptoUtil;
import com.alipay.securitycommon.module.core.storage.PreferenceHelper;

/**
 * OpenApi 数据加密读写
 * 
 */
public final class OpenApiStorage
{
    // SharedPreferences 文件名
    private final static String OPENAPI_PRI = "openapi_file_pri";
    
    /**
     * 获取值
     * @param context
     * @param str
     * @return
     */
    public static synchronized String get(Context context, String str) {
        // Returns an empty string both when nothing is stored and when decryption gives an empty
        // result, so missing and unreadable entries look the same to callers.
        String string = PreferenceHelper.getString(context, OPENAPI_PRI,
                                                                       "openApi" + str, "");
        if (StringUtils.isEmpty(string)) {
            return "";
        }
        
        /* Decrypt */
        String decryptStr = CryptoUtil.decrypt(CryptoUtil.getKey(), string);
        if (!StringUtils.isEmpty(decryptStr)){
            return decryptStr;
        } else {
            return "";
        }
    }

    public static synchronized void reset() {
    }
    
    public static synchronized void clearAll(Context context) {    
        // Empties the whole preferences file, removing every entry in it, prefixed or not.
        SharedPreferences.Editor editor = context.getSharedPreferences(OPENAPI_PRI, Context.MODE_PRIVATE).edit();
        if (editor != null) {
            editor.clear();
            editor.commit();
        }
    }
    
    /**
     * 保存值
     * @param context
     * @param key
     * @param value
     */
    public static synchronized void save(Context context, String key, String value) {
  
        /* Encrypt */
        try
        {
            SharedPreferences.Editor editor = context.getSharedPreferences(OPENAPI_PRI, Context.MODE_PRIVATE).edit();
            if (editor != null) {
                // Uses the same key prefix and cipher key as get, so a saved value reads back
                // unchanged. commit writes synchronously, and any throw is swallowed, so a failed
                // save stays silent.
                editor.putString("openApi" + key, CryptoUtil.encrypt(CryptoUtil.getKey(), value));
                editor.commit();
            }
        }
        catch (Throwable ignore)
        {
            /* Ignore */
        }
    }
}
