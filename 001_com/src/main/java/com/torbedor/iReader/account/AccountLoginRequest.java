/*
 * Builds and sends account login requests for several login types, then hands the server reply to
 * a LoginCallback. login() picks an endpoint and records loginName and loginType in inherited
 * fields. buildLoginParams() then assembles the form fields for that type, merges the caller's
 * extras and signs the map, and an HttpChannel2 posts it. The HTTP listener parses a completed
 * body with the inherited parseLoginResponse() and forwards the inherited result fields to the
 * callback, while a failure event reports false with code -1. setExtraParams, setMerged and
 * setRequestCallback only affect requests started after they are called.
 */
package com.torbedor.iReader.account;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.AesCipher;
import com.torbedor.iReader.tools.RsaCipher;
import com.torbedor.net.HttpCallback;
import com.torbedor.net.HttpChannel2;

import java.util.Map;

import org.json.JSONObject;

public class AccountLoginRequest extends BaseAccountLogin {

    private Map<String, String> responseData;
    private boolean isMerged;
    private Map<String, String> extraParams;
    /**
     * Set only by the Forget branch of login() and not cleared anywhere in this class, so it stays
     * true for every later phone-type request on the same instance.
     */
    private boolean isForgetFlow;
    private LoginCallback requestCallback;
    private HttpChannel2 httpChannel;
    /**
     * One listener serves every request from this instance. Event 5 carries the response body as a
     * String, and event 0 is treated as a failed request.
     */
    private HttpCallback httpEventListener = new HttpCallback() {

        @Override
        public void onHttpEvent(int event, Object param) {
        	switch (event) {
    		case 5:
    			// Both branches deliver a result only while the inherited isCancelled() returns
    			// true.
    			if (isCancelled()) {
    				String data = (String) param;
    				// parseLoginResponse fills resultCode, message, pcodeSid, newlyBound and
    				// mergedFlag, which are read on the next line, so it must run before onResult.
    				boolean success = parseLoginResponse(data);
    				if (requestCallback != null) {
    					requestCallback.onResult(success, data, resultCode, message, pcodeSid, newlyBound, mergedFlag);
    				}
    			}
    			break;
    		case 0:
    			if (isCancelled()) {
    				if (requestCallback != null) {
    					// A failure reports success false, no body, code -1 and the current
    					// message, with no pcode sid and both flags false.
    					requestCallback.onResult(false, null, -1, message, null, false, false);
    				}
    			}
    			break;
    		default:
    			break;
    		}
        }

    };

    public void login(LoginType loginType, String userName,
            String password, String token) {
        // An empty user name or password returns silently, so neither onStart nor onResult fires.
        // For AuthCode the code travels in password, so it must be non-empty as well.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
            return;
        }
        cancel();
        String url = null;
        switch (loginType) {
        case Phone:
            this.loginName = userName;
            this.loginType = LoginType.Phone;
            url = URL.URL_ACCOUNT_PHONENUM_LOGIN;
            url = URL.appendURLParamNoSign(url);
            break;
        case TorbedorId:
            this.loginName = userName;
            this.loginType = LoginType.TorbedorId;
            url = URL.URL_ACCOUNT_PWD_LOGIN;
            url = URL.appendURLParamNoSign(url);
            break;
        // AuthCode leaves loginName untouched, so it keeps whatever value an earlier call on this
        // instance stored.
        case AuthCode:
            this.loginType = LoginType.AuthCode;
            url = URL.URL_ACCOUNT_AUTHCODE_LOGIN;
            url = URL.appendURLParamNoSign(url);
            break;
        case Forget:
            this.loginName = userName;
            isForgetFlow = true;
            this.loginType = LoginType.Forget;
            // Forget, ChangePwd, BundPhone, NeedBindPhone and NeedVerify all post to the
            // phone-login endpoint. They differ only in the fields that buildLoginParams adds.
            url = URL.URL_ACCOUNT_PHONENUM_LOGIN;
            url = URL.appendURLParamNoSign(url);
            break;
        case ChangePwd:
            this.loginName = userName;
            this.loginType = LoginType.ChangePwd;
            url = URL.URL_ACCOUNT_PHONENUM_LOGIN;
            url = URL.appendURLParamNoSign(url);
            break;
        case BundPhone:
            this.loginName = userName;
            this.loginType = LoginType.BundPhone;
            url = URL.URL_ACCOUNT_PHONENUM_LOGIN;
            url = URL.appendURLParamNoSign(url);
            break;
        case NeedBindPhone:
            this.loginName = userName;
            // Here token holds a user name. It is kept in tempUserName and is also sent as
            // user_name with verify_login set by buildLoginParams.
            this.tempUserName = token;
            this.loginType = LoginType.NeedBindPhone;
            url = URL.URL_ACCOUNT_PHONENUM_LOGIN;
            url = URL.appendURLParamNoSign(url);
            break;
        case NeedVerify:
            this.loginName = userName;
            this.loginType = LoginType.NeedVerify;
            url = URL.URL_ACCOUNT_PHONENUM_LOGIN;
            url = URL.appendURLParamNoSign(url);
            break;
        default:

            break;
        }
        
        // Parameters are built only after the switch above has run, because buildLoginParams reads
        // isForgetFlow, which the Forget branch sets.
        Map<String, String> postData = buildLoginParams(loginType, userName, password, token);
        // Each call creates a new channel and replaces the field. The shared listener stays the
        // same.
        httpChannel = new HttpChannel2(httpEventListener);
        if (this.requestCallback != null) {
        	// onStart is called before the post is issued, so the callback sees it ahead of any
        	// onResult.
        	this.requestCallback.onStart();
        }
        httpChannel.post(url, postData);
    }

    public void setExtraParams(Map<String, String> extras) {
        this.extraParams = extras;
    }

    public Map<String, String> currentUserName() {
        return responseData;
    }

    public void setRequestCallback(LoginCallback requestCallback) {
        this.requestCallback = requestCallback;
    }

    public void setMerged(boolean isMerged) {
        this.isMerged = isMerged;
    }

    /**
     * Returns a new map holding the type-specific fields, then encrypt_method, then any extras,
     * and finally the signature added by signParams.
     */
    private Map<String, String> buildLoginParams(LoginType loginType, String userName, String password, String token) {
        Map<String, String> postData = new ArrayMap<>();
        switch (loginType) {
        case Phone:
        case NeedBindPhone:
        case NeedVerify:
        case Forget:
        case ChangePwd:
        case BundPhone:
            postData.put(PhoneLoginParamKeys.KEY_PHONE, userName);
            postData.put(PhoneLoginParamKeys.KEY_PCODE, password);
            postData.put(PhoneLoginParamKeys.KEY_VER, "1.0");
            postData.put(PhoneLoginParamKeys.KEY_CHANNEL_ID, Device.CHANNEL_ID);
            postData.put(PhoneLoginParamKeys.KEY_VERSION_ID, Device.APP_UPDATE_VERSION);
            postData.put(PhoneLoginParamKeys.KEY_IMEI, DeviceInfor.getIMEI());
            postData.put(PhoneLoginParamKeys.KEY_DEVICE, DeviceInfor.mModelNumber);
            // is_bindme is "0" once a Forget login has run on this instance, and "1" otherwise.
            postData.put(PhoneLoginParamKeys.KEY_IS_BINDME, isForgetFlow ? "0" : "1");
            if (isMerged) {
                postData.put(PhoneLoginParamKeys.KEY_IS_MERGEME, "1");
            }

            // NeedBindPhone and NeedVerify send the caller's token as user_name and add
            // verify_login=1. The other phone types send the user name stored in Account.
            if (loginType == LoginType.NeedBindPhone || loginType
                    == LoginType.NeedVerify) {
                postData.put(PhoneLoginParamKeys.KEY_VERIFY_LOGIN, "1");
                postData.put(PhoneLoginParamKeys.KEY_USER_NAME, token);
            } else{
                postData.put(PhoneLoginParamKeys.KEY_USER_NAME, Account.getInstance().getUserName());
            }
            break;
        case TorbedorId:
            try {
                // 密码用随机AES密钥加密，AES密钥再用RSA公钥加密
                String aseKey = AesCipher.generateKey();
                // The posted data field becomes a JSON object: AesKey holds the AES key wrapped
                // with this fixed RSA public key, and Data holds the AES-encrypted JSON
                // {"password": ...}.
                String encodeKey = RsaCipher.encrypt(aseKey, "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCAqSnnZ9BVOZjIMTkATIn29nM0hLOsQsXlPbqrGE4CUmDCncVBHdkfEIF73tSKjhYfLuPH1gDtHRKeCC1DQ4uYJL83oeHtXSldGUlfuv9rh0Q/2Hxl3iG8TUc1drTKTZFfkQWWseTb3vAx8Ggse9xZNTjI6enOEjNyGlAIF+RKrwIDAQAB");
                JSONObject ase = new JSONObject();
                ase.put(PhoneLoginParamKeys.KEY_AES_KEY, encodeKey);
                JSONObject arg = new JSONObject();
                arg.put(TorbedorIdParamKeys.KEY_PASSWORD, password);
                ase.put("Data", AesCipher.encrypt(arg.toString(), aseKey));
                postData.put(TorbedorIdParamKeys.KEY_DATA, ase.toString());
            } catch (Exception x) {
            }
            // If any encryption step throws, the exception is swallowed and data is left out. The
            // user name and device fields below are still added and the request is still sent.
            postData.put(TorbedorIdParamKeys.KEY_USER_NAME, userName);
            postData.put(TorbedorIdParamKeys.KEY_IMEI, DeviceInfor.getIMEI());
            postData.put(TorbedorIdParamKeys.KEY_VER, "1.0");
            postData.put(TorbedorIdParamKeys.KEY_CHANNEL_ID, Device.CHANNEL_ID);
            postData.put(TorbedorIdParamKeys.KEY_VERSION_ID, Device.APP_UPDATE_VERSION);
            postData.put(TorbedorIdParamKeys.KEY_DEVICE, DeviceInfor.mModelNumber);
            if (isMerged) {
                postData.put(TorbedorIdParamKeys.KEY_IS_MERGEME, "1");
            }
            break;
        case AuthCode:
            postData.put(UserLoginParamKeys.KEY_USER_NAME, userName);
            postData.put(UserLoginParamKeys.KEY_AUTH_CODE, password);
            postData.put(UserLoginParamKeys.KEY_IMEI, DeviceInfor.getIMEI());
            postData.put(UserLoginParamKeys.KEY_VER, "1.0");
            postData.put(UserLoginParamKeys.KEY_CHANNEL_ID, Device.CHANNEL_ID);
            postData.put(UserLoginParamKeys.KEY_VERSION_ID, Device.APP_UPDATE_VERSION);
            // Unlike the other types, AuthCode sends is_mergeme "1" whatever setMerged was given,
            // sends refresh_mytoken "0", and sends the p1 value stored in Account.
            postData.put(UserLoginParamKeys.KEY_REFRESH_MYTOKEN, "0");
            postData.put(UserLoginParamKeys.KEY_IS_MERGEME, "1");
            postData.put(UserLoginParamKeys.KEY_P1, Account.getInstance().getP1());
            break;
        default:

            break;
        }
        // encrypt_method=1 is added for every login type.
        postData.put("encrypt_method", "1");
        if (extraParams != null && !extraParams.isEmpty()) {
            // Extras go in after the built-in fields, so an extra with the same key overwrites
            // them. They are added before signing, so they are part of the signed set.
            postData.putAll(extraParams);
        }
        signParams(postData);
        return postData;
	}
    

    /**
     * The three key classes hold the form field names for each request shape. Several names, such
     * as user_name and imei, repeat across them with the same value.
     */
    class PhoneLoginParamKeys {
    	static final String KEY_PHONE = "phone";
    	static final String KEY_PCODE = "pcode";
    	static final String KEY_VER = "ver";
    	static final String KEY_CHANNEL_ID = "channel_id";
    	static final String KEY_VERSION_ID = "version_id";
    	static final String KEY_IMEI = "imei";
    	static final String KEY_DEVICE = "device";
    	static final String KEY_IS_BINDME = "is_bindme";
    	static final String KEY_IS_MERGEME = "is_mergeme";
    	static final String KEY_USER_NAME = "user_name";
    	static final String KEY_VERIFY_LOGIN = "verify_login";
    	static final String KEY_AES_KEY = "AesKey";
    }
    
    class TorbedorIdParamKeys {
    	static final String KEY_USER_NAME = "user_name";
    	static final String KEY_PASSWORD = "password";
    	static final String KEY_VER = "ver";
    	static final String KEY_CHANNEL_ID = "channel_id";
    	static final String KEY_VERSION_ID = "version_id";
    	static final String KEY_IMEI = "imei";
    	static final String KEY_DEVICE = "device";
    	static final String KEY_IS_MERGEME = "is_mergeme";
    	static final String KEY_DATA = "data";
    }
    
    class UserLoginParamKeys {
    	static final String KEY_USER_NAME = "user_name";
    	static final String KEY_AUTH_CODE = "auth_code";
    	static final String KEY_IMEI = "imei";
    	static final String KEY_DEVICE = "device";
    	static final String KEY_CHANNEL_ID = "channel_id";
    	static final String KEY_VERSION_ID = "version_id";
    	static final String KEY_VER = "ver";
    	static final String KEY_REFRESH_MYTOKEN = "refresh_mytoken";
    	static final String KEY_IS_MERGEME = "is_mergeme";
    	static final String KEY_P1 = "p1";
    }
}
