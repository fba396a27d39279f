/*
 * Turns a JSON payload into an action code, a typed body and a validity window, and checks whether
 * the current time falls inside that window. When asked to decrypt, parse first decodes the text
 * with StringCodec and runs decrypt, then reads the JSON. Any decoding, decryption or JSON failure
 * yields null rather than a partly filled object.
 */
package push.message;

import android.text.TextUtils;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import util.StringCodec;
import util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class InternItem {

    public static final int FORMAT_VERSION = 1;
    public static final String DES_KEY = "YOUR_DES_KEY";

    private static final String TAG = "InternIten";

    public int action;

    public Body body = new Body();
    public long startTime;
    public long endTime;

    /**
     * Returns null for empty input and for any exception. Every read uses a strict getter, so a
     * missing action, body.type, body.data, expire.start_time or expire.end_time fails the whole
     * parse.
     */
    public static InternItem parse(String str, boolean isDec) {
        InternItem intern = null;
        JSONObject jsonParser;
        if (!TextUtils.isEmpty(str)) {
            try {
                if (isDec) {
                    byte[] bytes = decrypt(StringCodec.decode(str), DES_KEY);
                    // When decrypt fails it returns null, so this constructor throws and the
                    // generic catch below turns the result into null.
                    String decryData = new String(bytes);
                    Logger.log("parserData:解密后数据:" + decryData);
                    jsonParser = new JSONObject(decryData);
                } else {
                    Logger.log("原始的数据:" + str);
                    jsonParser = new JSONObject(str);
                }

                intern = new InternItem();
                intern.action = jsonParser.getInt("action");

                JSONObject bodyObj = jsonParser.getJSONObject("body");

                intern.body.type = bodyObj.getInt("type");
                intern.body.data = bodyObj.getJSONObject("data").toString();

                JSONObject expireObj = jsonParser.getJSONObject("expire");
                intern.startTime = expireObj.getLong("start_time");
                intern.endTime = expireObj.getLong("end_time");
            } catch (JSONException e) {
                e.printStackTrace();
                intern = null;
            } catch (Exception e) {
                e.printStackTrace();
                intern = null;
            }
        }


        return intern;
    }

    public boolean isValid() {
        long current = System.currentTimeMillis();
        // Both bounds are exclusive and compared with epoch milliseconds. With start 1000 and end
        // 2000, only current times 1001 through 1999 are valid.
        return (current > startTime && current < endTime) ? true : false;
    }

    public class Body {
        public int type;
        public String data;
    }

    /**
     * Runs DES decryption using the key string's bytes as key material. Any failure is swallowed
     * and null is returned.
     */
    public static byte[] decrypt(byte[] src, String key) {
        byte[] decryptedData = null;
        try {
            SecureRandom sr = new SecureRandom();
            DESKeySpec dks = new DESKeySpec(key.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, securekey, sr);
            decryptedData = cipher.doFinal(src);
        } catch (Exception localException) {
        }
        return decryptedData;
    }
}
