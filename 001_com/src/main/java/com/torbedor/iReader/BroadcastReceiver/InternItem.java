/*
 * Turns a notification payload into a typed message. parse can first decode the string with
 * StringCodec and DES-decrypt it, then reads a JSON object whose "action", "body" and "expire"
 * parts fill the public fields. Any parse or decryption failure gives null rather than a partly
 * filled object. isValid compares the device clock with the startTime/endTime window read from
 * "expire". Body is a non-static inner class, so each instance is created together with its
 * InternItem.
 */
package com.torbedor.iReader.BroadcastReceiver;

import android.text.TextUtils;

import util.Logger;
import util.StringCodec;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class InternItem {
    private static final String TAG = "InternIten";

    public static final String EMPTY = "";
    public static final int ACTION_VALID = 1;
    /**
     * Value of the required integer "action" key; callers act only when it equals ACTION_VALID.
     */
    public int action;
    /**
     * Read from expire.start_time and expire.end_time and compared directly with
     * System.currentTimeMillis() in isValid, so both are treated as epoch milliseconds.
     */
    public long startTime;
    public long endTime;
    public Body body = new Body();

    /**
     * Returns null for null or empty data. With isDec, a null result from decrypt makes new String
     * throw, and the generic catch turns that into null as well.
     */
    public static InternItem parse(String data, boolean isDec) {
        InternItem internItem = null;
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject object;
                if (isDec) {
                    byte[] bufDec = decrypt(StringCodec.decode(data), EMPTY);
                    String result = new String(bufDec);
                    Logger.log("" + result);
                    object = new JSONObject(result);
                } else {
                    Logger.log("" + data);
                    object = new JSONObject(data);
                }
                internItem = new InternItem();
                internItem.action = object.getInt("action");
                // "action", "body", "body.type" and "expire" are required, because the get* calls
                // throw when they are absent. user_name falls back to an empty string, and a
                // missing "data" object leaves body.data null.
                JSONObject body = object.getJSONObject("body");
                internItem.body.type = body.getInt("type");
                internItem.body.userName = body.optString("user_name");
                JSONObject dataJson = body.optJSONObject("data");
                if (dataJson != null) {
                    internItem.body.data = dataJson.toString();
                }
                JSONObject expire = object.getJSONObject("expire");
                internItem.startTime = expire.getLong("start_time");
                internItem.endTime = expire.getLong("end_time");
            } catch (JSONException e) {
                e.printStackTrace();
                internItem = null;
            } catch (Exception e) {
                e.printStackTrace();
                internItem = null;
            }
        }
        return internItem;
    }

    /**
     * Both bounds are strict: with startTime 1000 and endTime 2000, a time of 1500 is valid, but
     * exactly 1000 or 2000 is not.
     */
    public boolean isValid() {
        long time = System.currentTimeMillis();
        return time > startTime && time < endTime;
    }

    // 解密
    public static byte[] decrypt(byte[] datasource, String password) {
        // Any exception from key creation or decryption is swallowed, so the caller receives null
        // and must handle it.
        byte[] bs = null;
        try {
            // 创建一个随机数字生成器
            SecureRandom random = new SecureRandom();
            // 创建秘密密钥工厂并使用它将 DESKeySpec 转换为 SecretKey 对象
            DESKeySpec desKey = new DESKeySpec(password.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(desKey);
            // 创建 Cipher 对象
            Cipher cipher = Cipher.getInstance("DES");
            // 使用密钥和随机数字生成器初始化此 Cipher
            cipher.init(Cipher.DECRYPT_MODE, securekey, random);
            bs = cipher.doFinal(datasource);
        } catch (Exception e) {
        }
        return bs;
    }
    /**
     * Holds the "body" object. data keeps the nested "data" object re-serialized as a JSON string,
     * which the handler chosen by type parses again.
     */
    public class Body {
        public int type;
        public String data;
        public String userName;
    }
}
