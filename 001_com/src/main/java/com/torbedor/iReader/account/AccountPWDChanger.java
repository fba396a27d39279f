/*
 * Sends password reset and change requests for the current account and reports the outcome through
 * a StatusCallback. Each request method puts the password fields in a JSON object and encrypts
 * that text with a fresh AES key. It encrypts the AES key with a fixed RSA public key and posts
 * both as the "data" parameter with encrypt_method 1, after signParams has processed the whole
 * map. Responses arrive on responseListener, which parses the body with the inherited
 * parseLoginResponse and forwards success, resultCode and message. Call setCallback before a
 * request, because onStart fires synchronously inside the request method.
 */
package com.torbedor.iReader.account;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.AesCipher;
import com.torbedor.iReader.tools.RsaCipher;
import com.torbedor.net.HttpCallback;
import com.torbedor.net.HttpChannel2;

import org.json.JSONObject;

public class AccountPWDChanger extends BaseAccountLogin {
    /**
     * Replaced by every request, so only the most recent channel is referenced.
     */
    private HttpChannel2 httpTask;
    private StatusCallback callback;
    /**
     * Event 0 is reported as a failure with code -1, and event 5 carries the response body as a
     * String; every other event code is ignored.
     */
    private HttpCallback responseListener = new HttpCallback() {
        @Override
        public void onHttpEvent(int what, Object msg) {
            switch (what) {
                case 0:
                    if (callback != null)
                        callback.onResult(false, -1, message);
                    break;
                case 5:
                    // resultCode and message are inherited fields, read immediately after parsing
                    // and passed to the callback.
                    boolean success = parseLoginResponse((String) msg);
                    if (callback != null) {
                        callback.onResult(success, resultCode, message);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Resets the password using a pcode sid; it sends only the sid, the encrypted password and the
     * encryption method, with no session, device, version or channel fields, and runs no password
     * length check.
     */
    public void resetPasswordBySid(String pcode_sid, String password) {
        ArrayMap<String, String> parms = new ArrayMap<>();
        parms.put(RequestFields.PCODE_SID, pcode_sid);
        try {
            String aesKey = AesCipher.generateKey();
            // The random AES key is RSA-encrypted with the embedded public key, so the receiver
            // needs the matching private key to recover it before it can decrypt Data.
            String serverKey = RsaCipher.encrypt(aesKey, "MIGfMA0GCScPQUb0FUAVFGWKB6CNRMIWuVVGlSJDjBopL3AGLKdIRAlACGt44zN6kGTpUsYbPdedUL2XJaHZemIAAudcQHB33aJUljIrOoEB1wJyXIYaIR4FU1tEUM60fnKrCCknGFeifx1ly3K/1Tcj8iN0QDu9zzNZYSEbxNCGayFn7gBn2Weyx9xOINgS7xtXSyUiAkVOD+IScoAKTFMI");
            JSONObject valueJSON = new JSONObject();
            valueJSON.put(RequestFields.PASSWORD, password);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("AesKey", serverKey);
            // Data is the AES-encrypted JSON text; for a reset it has the single key "password".
            jsonObject.put("Data", AesCipher.encrypt(valueJSON.toString(), aesKey));
            parms.put("data", jsonObject.toString());
        } catch (Exception e) {
        }
        // 1=aes
        parms.put(RequestFields.ENCRYPT_METHOD, "1");
        // Runs after the map is complete, so everything it derives from the parameters sees every
        // field, including data and encrypt_method.
        BaseAccountLogin.signParams(parms);
        httpTask = new HttpChannel2(responseListener);
        // onStart is invoked on the calling thread before the post is issued, so the callback must
        // be set first to see it.
        if (callback != null)
            callback.onStart();
        // The URL helper is the no-sign variant; the body map was already passed through
        // signParams above.
        httpTask.post(URL.appendURLParamNoSign(URL.URL_ACCOUNT_PASSWORD_REST), parms);
    }

    /**
     * Changes the password using a pcode sid plus the current session. It returns without a
     * request or any callback when the new password fails checkPasswordFormat.
     */
    public void changePasswordBySid(String sid, String pwd) {
        if (!checkPasswordFormat(pwd))
            return;

        ArrayMap<String, String> parms = new ArrayMap<>();
        try {
            String aesKey = AesCipher.generateKey();
            String serverKey = RsaCipher.encrypt(aesKey, "MIGfMA0GCScPQUb0FUAVFGWKB6CNRMIWuVVGlSJDjBopL3AGLKdIRAlACGt44zN6kGTpUsYbPdedUL2XJaHZemIAAudcQHB33aJUljIrOoEB1wJyXIYaIR4FU1tEUM60fnKrCCknGFeifx1ly3K/1Tcj8iN0QDu9zzNZYSEbxNCGayFn7gBn2Weyx9xOINgS7xtXSyUiAkVOD+IScoAKTFMI");
            JSONObject valueJSON = new JSONObject();
            valueJSON.put(RequestFields.PASSWORD, pwd);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("AesKey", serverKey);
            jsonObject.put("Data", AesCipher.encrypt(valueJSON.toString(), aesKey));
            parms.put("data", jsonObject.toString());
        } catch (Exception e) {
        }
        parms.put(RequestFields.PCODE_SID, sid);
        // Session, device model, version and channel are sent in plain form next to the encrypted
        // data.
        parms.put(RequestFields.SESSION_ID, Account.getInstance().getSessionId());
        parms.put(RequestFields.DEVICE, DeviceInfor.mModelNumber);
        parms.put(RequestFields.VERSION_ID, Device.getVersionId());
        parms.put(RequestFields.CHANNEL_ID, Device.getChannelId());
        // 1=aes
        parms.put(RequestFields.ENCRYPT_METHOD, "1");
        BaseAccountLogin.signParams(parms);
        httpTask = new HttpChannel2(responseListener);
        if (callback != null)
            callback.onStart();
        httpTask.post(URL.appendURLParamNoSign(URL.URL_ACCOUNT_PWD_CHANGE_SID), parms);
    }

    /**
     * Changes the password by supplying the old one; old and new go together inside the encrypted
     * Data, while user_name is sent as a plain parameter.
     */
    public void changePasswordByOldPwd(String oldPWD, String newPWD) {
        if (!checkPasswordFormat(newPWD))
            return;

        ArrayMap<String, String> parms = new ArrayMap<>();
        parms.put(RequestFields.USER_NAME, Account.getInstance().getUserName());
        try {
            String aesKey = AesCipher.generateKey();
            String serverKey = RsaCipher.encrypt(aesKey, "MIGfMA0GCScPQUb0FUAVFGWKB6CNRMIWuVVGlSJDjBopL3AGLKdIRAlACGt44zN6kGTpUsYbPdedUL2XJaHZemIAAudcQHB33aJUljIrOoEB1wJyXIYaIR4FU1tEUM60fnKrCCknGFeifx1ly3K/1Tcj8iN0QDu9zzNZYSEbxNCGayFn7gBn2Weyx9xOINgS7xtXSyUiAkVOD+IScoAKTFMI");
            JSONObject valueJSON = new JSONObject();
            valueJSON.put(RequestFields.OLD_PWD, oldPWD);
            valueJSON.put(RequestFields.NEW_PWD, newPWD);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("AesKey", serverKey);
            jsonObject.put("Data", AesCipher.encrypt(valueJSON.toString(), aesKey));
            parms.put("data", jsonObject.toString());
        } catch (Exception e) {
        }
        parms.put(RequestFields.SESSION_ID, Account.getInstance().getSessionId());
        parms.put(RequestFields.DEVICE, DeviceInfor.mModelNumber);
        parms.put(RequestFields.VERSION_ID, Device.getVersionId());
        parms.put(RequestFields.CHANNEL_ID, Device.getChannelId());
        // 1=aes
        parms.put(RequestFields.ENCRYPT_METHOD, "1");
        BaseAccountLogin.signParams(parms);
        httpTask = new HttpChannel2(responseListener);
        if (callback != null)
            callback.onStart();
        httpTask.post(URL.appendURLParamNoSign(URL.URL_ACCOUNT_PWD_CHANGE_PWD), parms);
    }

    public void setCallback(StatusCallback callback) {
        this.callback = callback;
    }

    /**
     * Accepts 8 to 16 characters inclusive. A 7- or 17-character, empty or null password shows the
     * format toast and returns false, so the caller sends nothing.
     */
    private boolean checkPasswordFormat(String psd) {
        if (!TextUtils.isEmpty(psd) && psd.length() >= 8 && psd.length() <= 16)
            return true;
        APP.showToast(R.string.login_pwd_format_error);
        return false;
    }

    /**
     * Labels for three password flows: reset by pcode sid, change by old password, change by
     * pcode.
     */
    public enum ChangeType {
        RestByPcodeSid, ChangeByOldPwd, ChangeByPcode
    }

    /**
     * Form parameter names used when building the request maps.
     */
    class RequestFields {
        static final String PCODE_SID = "pcode_sid";
        static final String PASSWORD = "password";
        static final String USER_NAME = "user_name";
        static final String PHONE = "phone";
        static final String PCODE = "pcode";
        static final String OLD_PWD = "old_pwd";
        static final String NEW_PWD = "new_pwd";
        static final String DEVICE = "device";
        static final String SESSION_ID = "session_id";
        static final String VERSION_ID = "version_id";
        static final String CHANNEL_ID = "channel_id";
        static final String ENCRYPT_METHOD = "encrypt_method";
    }

    /**
     * Key names for the code, message and body of a response.
     */
    class ResponseFields {
        static final String CODE = "code";
        static final String MSG = "msg";
        static final String BODY = "body";
    }
}
