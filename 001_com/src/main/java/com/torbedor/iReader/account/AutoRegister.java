/*
 * Registers the device as a user account over HTTP and stores the returned identity in the Account
 * singleton. register() posts device parameters to the regular registration endpoint. A completed
 * reply that parses as failure switches to autoRegister(), which posts the same parameters to a
 * second endpoint that answers with a different JSON layout. Request errors on either path retry
 * through autoRegister(). Each post first drops the current request through cancel(), calls
 * onStart() on the shared StateCallback, and finishes with onResult(); every post also stamps the
 * static lastRequestTime that throttles register().
 */
package com.torbedor.iReader.account;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.net.HttpCallback;
import com.torbedor.net.HttpChannel2;

import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class AutoRegister extends BaseAccountLogin
{
    /**
     * Form field names posted by buildParams; is_create_zyeid is always sent as "1".
     */
    class RequestKeys
    {
        static final String IMEI = "imei";
        static final String DEVICE = "device";
        static final String CLIENT_ID = "client_id";
        static final String CHANNEL_ID = "channel_id";
        static final String VERSION_ID = "version_id";
        static final String IS_CREATE_ZYEID = "is_create_zyeid";
    }
    
    /**
     * JSON keys of the regular registration reply: code 0 means success, and the user fields sit
     * under body.
     */
    class UserResponseKeys
    {
        static final String CODE = "code";
        static final String BODY = "body";
        static final String NAME = "name";
        static final String REG_TYPE = "reg_type";
        static final String NICK = "nick";
        static final String ZYEID = "zyeid";
        static final String PHONE = "phone";
    }

    /**
     * JSON keys of the auto-registration reply: Status must equal OK ignoring case, the user
     * fields sit under Data, and the phone is nested one level deeper in userInfo.
     */
    class RegisterResponseKeys
    {
        static final String STATUS = "Status";
        static final String OK = "OK";
        static final String DATA = "Data";
        static final String USER_NAME = "UserName";
        static final String RGT = "Rgt";
        static final String NICK_NAME = "NickName";
        static final String USER_TOKEN = "UserToken";
        static final String ZYEID = "zyeid";
        static final String USER_INFO = "userInfo";
        static final String PHONE = "phone";
    }

    /**
     * Retries allowed after request errors; retryCount counts them across both register() and
     * autoRegister() on this instance.
     */
    private static final int MAX_RETRY_COUNT = 3;
    /**
     * Throttle window for register(): 1000 * 60 * 2 = 120000 ms, two minutes.
     */
    private static final int TIMEOUT_MS = 1000 * 60 * 2;

    private HttpChannel2 request;
    private StateCallback callback;
    private int retryCount;
    /**
     * Static, so the throttle applies to every AutoRegister instance in the process;
     * autoRegister() also writes it.
     */
    private static long lastRequestTime;

    /**
     * 请求网络，获取用户名
     */
    public void register()
    {
        final long requestTime = System.currentTimeMillis();
        // Math.abs makes the check symmetric, so a clock set backwards also counts as recent.
        // Example: a call 90000 ms after the last request returns here without any callback, while
        // a call at 130000 ms proceeds.
        if (Math.abs(requestTime - lastRequestTime) < TIMEOUT_MS)
        {
            return;
        }
        // Stamped before posting, so further calls made while this request runs are throttled.
        lastRequestTime = requestTime;

        // 上一次请求不成功，设为无效
        cancel();

        request = new HttpChannel2(new HttpCallback()
        {
            @Override
            public void onHttpEvent(int aEvent, Object aData)
            {
                switch (aEvent)
                {
                // 请求完成
                case 5:
                    if (isCancelled())
                    {
                        // A false result here falls back to the auto-registration endpoint instead
                        // of reporting failure. This covers a nonzero code, a missing field, a
                        // veto by accountChangeCallback and a parse exception alike. Only success
                        // reaches the callback from this branch.
                        boolean ret = parseRegisterResponse((String) aData);
                        if (!ret)
                        {
                            autoRegister();
                        }
                        else
                        {
                            if (callback != null)
                            {
                                callback.onResult(ret, resultCode);
                            }
                        }
                    }
                    break;
                // 请求出错
                case 0:
                    if (isCancelled())
                    {
                        // Example: the first error sets retryCount to 1 and retries via
                        // autoRegister(). With MAX_RETRY_COUNT at 3, the fourth error on this
                        // instance reports onResult(false, -1).
                        if (retryCount < MAX_RETRY_COUNT)
                        {
                            retryCount++;
                            autoRegister();
                        }
                        else
                        {
                            if (callback != null)
                            {
                                callback.onResult(false, -1);
                            }
                        }
                    }
                    break;
                }
            }
        });

        Map<String, String> postData = buildParams();
        // onStart() fires before every post, so with retries it can fire more than once for a
        // single register() call.
        if (callback != null)
        {
            callback.onStart();
        }
        request.post(URL.appendURLParamNoSign((URL.URL_ACCOUNT_REGIST)), postData);
    }

    public void setCallback(StateCallback callback)
    {
        this.callback = callback;
    }

    private Map<String, String> buildParams()
    {
        ArrayMap<String, String> postData = new ArrayMap<String, String>();
        postData.put(RequestKeys.IMEI, DeviceInfor.getIMEI());
        postData.put(RequestKeys.CLIENT_ID, Account.getInstance().getClientId());
        postData.put(RequestKeys.CHANNEL_ID, Device.CHANNEL_ID);
        postData.put(RequestKeys.VERSION_ID, Device.APP_UPDATE_VERSION);
        postData.put(RequestKeys.DEVICE, DeviceInfor.mModelNumber);
        postData.put(RequestKeys.IS_CREATE_ZYEID, "1");
        // All fields are put before signParams is called on the same map, which is then returned
        // for posting.
        signParams(postData);

        return postData;
    }

    /**
     * Sets resultCode first so the callback can report it. Returns true only when code is 0 and
     * body holds both name and reg_type (getString throws otherwise, and the catch below turns
     * that into false). accountChangeCallback, if set, must also accept the switch from the
     * current user name to the new one.
     */
    private boolean parseRegisterResponse(String result)
    {
        boolean ret = false;
        try
        {
            JSONObject json = new JSONObject(result);
            resultCode = json.getInt(UserResponseKeys.CODE);
            if (resultCode != 0)
            {
                ret = false;
            }
            else
            {
                JSONObject body = json.getJSONObject(UserResponseKeys.BODY);
                String userName = body.getString(UserResponseKeys.NAME);
                String userType = body.getString(UserResponseKeys.REG_TYPE);
                // nick, zyeid and phone are optional and default to empty strings.
                String userNick = body.optString(UserResponseKeys.NICK, "");
                String zyeid = body.optString(UserResponseKeys.ZYEID, "");
                String phone = body.optString(UserResponseKeys.PHONE, "");
                if (accountChangeCallback != null
                        && !accountChangeCallback.onBeforeAccountChange(Account.getInstance().getUserName(), userName))
                {
                    return false;
                }
                // This reply carries no token, so an empty token is saved with the user data.
                Account.getInstance().saveAccount(null, userName, userType, userNick, "",phone);
                Account.getInstance().setZyeid(zyeid);
                ret = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Posts the same parameters to the auto-registration endpoint without checking the throttle,
     * but restarts the throttle window. Its own request errors recurse into it until the retries
     * run out.
     */
    private void autoRegister()
    {
        long requestTime = System.currentTimeMillis();
        lastRequestTime = requestTime;

        cancel();

        request = new HttpChannel2(new HttpCallback()
        {
            @Override
            public void onHttpEvent(int aEvent, Object aData)
            {
                switch (aEvent)
                {
                // 请求完成
                case 5:
                    if (isCancelled())
                    {
                        // parseAutoRegisterResponse does not set resultCode, so onResult reports
                        // whatever value the field already holds.
                        boolean ret = parseAutoRegisterResponse((String) aData);
                        if (callback != null)
                        {
                            callback.onResult(ret, resultCode);
                        }
                    }
                    break;
                // 请求出错
                case 0:
                    if (isCancelled())
                    {
                        if (retryCount < MAX_RETRY_COUNT)
                        {
                            retryCount++;
                            autoRegister();
                        }
                        else
                        {
                            if (callback != null)
                            {
                                callback.onResult(false, -1);
                            }
                        }
                    }
                    break;
                }
            }
        });

        Map<String, String> postData = buildParams();
        if (callback != null)
        {
            callback.onStart();
        }
        request.post(URL.appendURLParamNoSign((URL.URL_AUTO_REGISTER)), postData);
    }

    private boolean parseAutoRegisterResponse(String result)
    {
        boolean ret = false;
        try
        {
            JSONTokener jsonParser = new JSONTokener(result);
            // nextValue returns whichever JSON value the text begins with; a reply that is not an
            // object fails the cast, the exception is caught, and false is returned.
            JSONObject json = (JSONObject) jsonParser.nextValue();

            String status = json.getString(RegisterResponseKeys.STATUS);

            if (status != null && status.equalsIgnoreCase(RegisterResponseKeys.OK))
            {
                json = json.getJSONObject(RegisterResponseKeys.DATA);
                String userName = json.getString(RegisterResponseKeys.USER_NAME);
                String userType = json.getString(RegisterResponseKeys.RGT);
                String userNick = json.optString(RegisterResponseKeys.NICK_NAME, "");
                String userToken = json.optString(RegisterResponseKeys.USER_TOKEN, "");
                String zyeid = json.optString(RegisterResponseKeys.ZYEID, "");

                String phone = "";
                // userInfo is optional; without it phone stays empty.
                JSONObject userInfo = json.optJSONObject(RegisterResponseKeys.USER_INFO);
                if (userInfo != null)
                {
                    phone = userInfo.optString(RegisterResponseKeys.PHONE, "");
                }
                // A veto from accountChangeCallback leaves the stored account untouched and
                // reports false.
                if (accountChangeCallback != null
                        && !accountChangeCallback.onBeforeAccountChange(Account.getInstance().getUserName(), userName))
                {
                    return false;
                }
                // Unlike the regular path, this one saves the token from the reply.
                Account.getInstance().saveAccount(null, userName, userType, userNick, userToken,phone);

                Account.getInstance().setZyeid(zyeid);
                ret = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return ret;
    }
}
