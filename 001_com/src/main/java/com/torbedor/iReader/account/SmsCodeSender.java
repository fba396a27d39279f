/*
 * Asks the server to send a verification code to a phone number by SMS or by voice, then reports
 * the outcome to a DetailCallback. sendCode() builds and signs the form and posts it.
 * parseResponse() stores the reply's code, message, resend interval and remaining count in fields,
 * which the callback then reads. setCountryCode() and setCallback() affect only requests sent
 * after they are called.
 */
package com.torbedor.iReader.account;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.net.HttpCallback;
import com.torbedor.net.HttpChannel2;

import org.json.JSONObject;

public class SmsCodeSender
{
    /**
     * trans_mode carries sendType; flag is "1" for the forgotten-password case and "0" otherwise.
     */
    class RequestKeys
    {
        static final String PHONE = "phone";
        static final String TRANS_MODE = "trans_mode";
        static final String FLAG = "flag";
        static final String COUNTRY_CODE = "country_code";
        static final String FLAG_FALSE = "0";
        static final String FLAG_TRUE = "1";
    }

    class ResponseKeys
    {
        static final String CODE = "code";
        static final String MSG = "msg";
        static final String BODY = "body";
        static final String INTERVAL = "interval";
        static final String REMAINS = "remains";
    }

    /**
     * Values passed as sendType and posted unchanged as trans_mode.
     */
    public static final int SEND_TYPE_SMS = 0;
    public static final int SEND_TYPE_VOICE = 1;
    
    
    enum SendChannel
    {
        sms, phone
    };

    private HttpChannel2 request;
    private DetailCallback callback;
    private int code;
    private String message;
    private String countryCode;
    /**
     * remains and interval are parsed from the reply body; each defaults to 120 when its key is
     * absent.
     */
    private int remains;
    private int interval;

    public void sendCode(String phone, final int sendType, boolean forgetPassword)
    {
        ArrayMap<String, String> postData = new ArrayMap<String, String>();
        // country_code is sent only when it is set and non-empty.
        if (!TextUtils.isEmpty(countryCode))
        {
            postData.put(RequestKeys.COUNTRY_CODE, countryCode);
        }
        postData.put(RequestKeys.PHONE, phone);
        postData.put(RequestKeys.TRANS_MODE, String.valueOf(sendType));
        postData.put(RequestKeys.FLAG, forgetPassword ? RequestKeys.FLAG_TRUE : RequestKeys.FLAG_FALSE);
        
        BaseAccountLogin.signParams(postData);

        request = new HttpChannel2(new HttpCallback()
        {
            @Override
            public void onHttpEvent(int aResult, Object aData)
            {
                switch (aResult)
                {
                // 请求完成
                case 5:
                    boolean ret = parseResponse((String) aData);
                    if (callback != null)
                    {
                        // sendType is final so the listener can echo it back; on completion the
                        // fifth argument is remains.
                        callback.onResult(ret, code, message, sendType, remains);
                    }
                    break;
                // 请求出错
                case 0:
                    if (callback != null)
                    {
                        // No reply is parsed on a request error, so message and interval keep
                        // whatever the last parse left (null and 0 before any parse).
                        callback.onResult(false, -1, message, sendType, interval);
                    }
                    break;
                
                }
            }
        });

        if (callback != null)
        {
            callback.onStart();
        }

        request.post(URL.appendURLParamNoSign(URL.URL_ACCOUNT_PCODE_GET), postData);
    }

    public void setCountryCode(String countryCode)
    {
        this.countryCode = countryCode;
    }

    public void setCallback(DetailCallback callback)
    {
        this.callback = callback;
    }

    private boolean parseResponse(String result)
    {
        boolean ret = false;
        try
        {
            JSONObject json = new JSONObject(result);
            code = json.getInt(ResponseKeys.CODE);
            message = json.optString(ResponseKeys.MSG);
            // optJSONObject returns null when body is absent. The next line then throws, the empty
            // catch swallows it, and false is returned even if code was 0, with code and message
            // already updated.
            JSONObject body = json.optJSONObject(ResponseKeys.BODY);
            interval = body.optInt(ResponseKeys.INTERVAL, 120);
            remains = body.optInt(ResponseKeys.REMAINS, 120);
            if (code == 0)
            {
                ret = true;
            }
        }
        catch (Exception e)
        {

        }

        return ret;
    }
}
