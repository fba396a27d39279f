/*
 * Fetches the signed-in user's profile from the server, stores the raw body through Account, and
 * hands selected fields to a UserInfoCallback in a Bundle. fetchUserInfo() signs the user name,
 * session id and a timestamp, posts them, and passes a completed reply to parseResponse(). That
 * method reports either true with nick, avatar, phone and sex, or false with errno and errmsg. A
 * request error yields onResult(false) with errno -1.
 */
package com.torbedor.iReader.account;

import android.os.Bundle;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpCallback;
import com.torbedor.net.HttpChannel2;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

public class UserInfoFetcher
{
    private HttpChannel2 request;
    private UserInfoCallback callback;

    class RequestKeys
    {
        static final String USER_NAME = "user_name";
        static final String SESSION_ID = "session_id";
        static final String TIMESTAMP = "timestamp";
        static final String SIGN = "sign";
    }

    class ResponseKeys
    {
        static final String CODE = "code";
        static final String MSG = "msg";
        static final String BODY = "body";
        static final String PHONE = "phone";
        /**
         * The server key is upper-case SEX, while the Bundle key written later is lower-case sex.
         */
        static final String SEX = "SEX";
        static final String NICK = "nick";
        static final String AVATAR = "avatar";
    }

    public void fetchUserInfo()
    {
        Map<String, String> postData = buildParams();

        HttpChannel2 channel = new HttpChannel2(new HttpCallback()
        {
            @Override
            public void onHttpEvent(int aEvent, Object aData)
            {
                switch (aEvent)
                {
                // 请求完成
                case 5:
                    parseResponse((String) aData);
                    break;
                // 请求出错
                case 0:
                    if (callback != null)
                    {
                        Bundle bundle = new Bundle();
                        bundle.putInt("errno", -1);
                        callback.onResult(false, bundle);
                    }
                    break;
                }
            }
        });

        if (callback != null)
        {
            callback.onStart();
        }
        channel.post(URL.appendURLParamNoSign(URL.URL_ACCOUNT_USER_INFO), postData);
    }

    public void setCallback(UserInfoCallback callback)
    {
        this.callback = callback;
    }

    protected Map<String, String> buildParams()
    {
        // TreeMap iterates keys in ascending order, so the string passed to sign is built in a
        // fixed key order.
        SortedMap<String, String> postMap = new TreeMap<String, String>();
        // 加入请求参数
        postMap.put(RequestKeys.USER_NAME, Account.getInstance().getUserName());
        postMap.put(RequestKeys.SESSION_ID, Account.getInstance().getSessionId());
        postMap.put(RequestKeys.TIMESTAMP, String.valueOf(System.currentTimeMillis()));
        String postString = Util.getSortedParamStr(postMap);
        String sign = Account.getInstance().sign(postString);
        // Put after signing, so the signature covers only the three fields above.
        postMap.put(RequestKeys.SIGN, sign);

        return postMap;
    }

    protected boolean parseResponse(String result)
    {
        boolean ret = false;
        Bundle bundle = new Bundle();
        int errCode = 0;
        String errMsg = "";
        try
        {
            JSONObject json = new JSONObject(result);

            // A missing or non-numeric code throws; the catch then leads to a report of errno 0
            // with an empty errmsg.
            errCode = json.getInt(ResponseKeys.CODE);

            if (errCode == 0)
            {
                JSONObject body = json.getJSONObject(ResponseKeys.BODY);
                if (body != null)
                {
                    // The whole body is stored as a JSON string before the callback receives the
                    // extracted fields.
                    Account.getInstance().saveUserInfo(body.toString());
                    ret = true;
                    if (callback != null)
                    {
                        parseExtInfo(body.toString(), bundle);
                        callback.onResult(ret, bundle);
                    }
                    
                    // Returns here so the failure report below is not sent as well; true is
                    // returned even when no callback is set.
                    return true;
                }
            }
            else
            {
                errMsg = json.optString(ResponseKeys.MSG);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Reached for a nonzero code, carrying the server's msg, or after an exception, carrying
        // errno 0 unless code had already been read.
        if (callback != null)
        {
            bundle.putInt("errno", errCode);
            bundle.putString("errmsg", errMsg);
            callback.onResult(false, bundle);
        }
        return false;
    }

    private void parseExtInfo(String info, Bundle bundle)
    {
        try
        {
            JSONObject json = new JSONObject(info);
            String nick = json.optString(ResponseKeys.NICK);
            String avatar = json.optString(ResponseKeys.AVATAR);
            try
            {
            	// QQ头像换成100尺寸的地址
				if (!StringUtil.isEmpty(avatar) && avatar.contains("q.qlogo.cn/qqapp")) {
					// Cuts at the last "/40" and appends "/100": a URL ending in /40 becomes the
					// same prefix ending in /100, and anything after that "/40" is dropped.
					// Without "/40", lastIndexOf gives -1, substring throws, and the catch
					// restores the original value.
					avatar = avatar.substring(0, avatar.lastIndexOf("/40")) + "/100";
				}
			} catch (Exception e) {
				avatar = json.optString(ResponseKeys.AVATAR);
				e.printStackTrace();
			}
            String phone = json.optString(ResponseKeys.PHONE);
            // optInt gives 0 when the key is absent.
            int sex = json.optInt(ResponseKeys.SEX);
            bundle.putString("nick", nick);
            bundle.putString("avatar", avatar);
            bundle.putString("phone", phone);
            bundle.putInt("sex", sex);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
