/*
 * Logs the user in by having the phone send an SMS that carries a fresh random id, then polling
 * the server with that id until it confirms, rejects, or 15 seconds pass. login() picks the SMS
 * port and text format by SIM type from stored preferences and hands the message to SmsSender.
 * When the send is reported, it starts an SmsLoginPoller thread. The poller posts signed requests
 * at least 3 seconds apart and ends in notifySuccess (through a Handler bound to the thread that
 * called login()) or notifyFailure. The cancelled flag, set by stopPolling(), is what ends the
 * polling loop.
 */
package com.torbedor.iReader.account;

import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppStrings;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.SmsSender;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpCallback;
import com.torbedor.net.HttpChannel2;

import java.util.Map;
import java.util.UUID;

public class SmsLogin extends BaseAccountLogin
{
    /**
     * Failure codes passed to LoginCallback.onResult; server result codes are passed through the
     * same argument.
     */
    public static final int ERROR_SMS_UNAVAILABLE = -1;
    public static final int ERROR_TIMEOUT = -2;
    public static final int ERROR_NETWORK = -3;
    public static final int ERROR_STALE_REQUEST = -4;

    /**
     * Used when the stored format is missing or fails; %s receives the unique id.
     */
    private static final String DEFAULT_SMS_FORMAT = "阅读#REG:%s";
    private static final String DEFAULT_SMS_CHANNEL = "12114";

    class SmsLoginKeys
    {
        static final String UNIQUE_ID = "unique_id";
        static final String IMEI = "imei";
        static final String DEVICE = "device";
        static final String CHANNEL_ID = "channel_id";
        static final String VERSION_ID = "version_id";
        static final String USER_NAME = "user_name";
        static final String IS_BINDME = "is_bindme";
        static final String VER = "ver";
    }

    /**
     * Handler message codes; arg1 of MSG_LOGIN_FAILED carries the error code.
     */
    private static final int MSG_LOGIN_SUCCESS = 100;
    private static final int MSG_LOGIN_FAILED = 200;
    /**
     * Server code for a login not yet confirmed; the poller answers it with another request.
     */
    private static final int CODE_RETRY_LATER = 30016;

    private String uniqueId;
    /**
     * Shared by every poller of this instance, so the minimum send interval also spans successive
     * login() calls.
     */
    private long lastSendTime;

    private LoginCallback callback;
    private HttpChannel2 request;
    private Handler handler;
    /**
     * Written by stopPolling() and read on the poller thread before each request.
     */
    private boolean cancelled = false;

    /**
     * 短信登陆接口
     */
    public void login()
    {
        // Cleared first so a stopPolling() from an earlier attempt does not block this attempt's
        // poller.
        cancelled = false;
        cancel();
        initHandler();
        // A new id for each attempt; it goes into both the SMS text and every poll request.
        uniqueId = generateUniqueId();

        // 1、如果回调不为null，开始短信登陆流程
        if (callback != null)
        {
            callback.onStart();
        }

        // 2、根据用户运营商，获取不同的端口和内容
        String SIM_MOBILE = String.valueOf(0);
        String SIM_UNICOM = String.valueOf(1);
        String SIM_TELECOM = String.valueOf(3);

        // 2.1 初始化运营商对应的SharePrefences信息
        String keyChannel = "login_sms_channel_unknow";
        String keyFormat = "login_sms_format_unknow";
        // An empty or unmatched SIM type keeps the _unknow keys, which fall back to the defaults
        // when unset.
        String simType = DeviceInfor.getSimType();
        if (!TextUtils.isEmpty(simType))
        {
            if (SIM_UNICOM.equals(simType))
            {
                keyChannel = "login_sms_channel_unicom";
                keyFormat = "login_sms_format_unicom";
            }
            else if (SIM_TELECOM.equals(simType))
            {
                keyChannel = "login_sms_channel_telecom";
                keyFormat = "login_sms_format_telecom";
            }
            else if (SIM_MOBILE.equals(simType))
            {
                keyChannel = "login_sms_channel_cmcc";
                keyFormat = "login_sms_format_cmcc";
            }
        }
        String sms_content = null;
        String sms_channel = null;

        // 2.2 从SharePrefences中读取短信登陆端口和内容
        try
        {
            String sms_format = SPHelper.getInstance().getString(keyFormat, DEFAULT_SMS_FORMAT);
            sms_channel = SPHelper.getInstance().getString(keyChannel, DEFAULT_SMS_CHANNEL);
            // String.format can throw on a malformed stored format; the empty catch then leaves
            // sms_content null, so the default below is used.
            sms_content = String.format(sms_format, uniqueId);
        }
        catch (Exception e)
        {
        }

        // 2.3容错处理
        if (TextUtils.isEmpty(sms_channel))
        {
            sms_channel = DEFAULT_SMS_CHANNEL;
        }
        if (TextUtils.isEmpty(sms_content))
        {
            sms_content = String.format(DEFAULT_SMS_FORMAT, uniqueId);
        }

        // 3、发送短信，收到回调后执行发送机制
        LOG.E("LOG", "channel:" + sms_channel);
        SmsSender.send(sms_channel, sms_content, new SmsSender.SmsSendCallback()
        {
            @Override
            public void onResult(int code, Object msg)
            {
                // Code 0 reports failure only when a callback is set, code 1 starts polling, and
                // any other code does nothing.
                if (code == 0 && callback != null)
                {
                    notifyFailure(ERROR_SMS_UNAVAILABLE);
                }
                else if (code == 1)
                {
                    Thread requestThread = new SmsLoginPoller();
                    requestThread.start();
                }
            }
        }, null, new Runnable()
        {
            @Override
            public void run()
            {
                // Runnable handed to SmsSender; running it reports ERROR_SMS_UNAVAILABLE.
                notifyFailure(ERROR_SMS_UNAVAILABLE);
            }
        });

    }

    public void stopPolling()
    {
        cancelled = true;
    }

    public void setCallback(LoginCallback callbak)
    {
        this.callback = callbak;
    }

    private Map<String, String> buildParams()
    {
    	ArrayMap<String, String> postData = new ArrayMap<String, String>();
        postData.put(SmsLoginKeys.VER, "1.0");
        postData.put(SmsLoginKeys.CHANNEL_ID, Device.CHANNEL_ID);
        postData.put(SmsLoginKeys.VERSION_ID, Device.APP_UPDATE_VERSION);
        postData.put(SmsLoginKeys.IMEI, DeviceInfor.getIMEI());
        postData.put(SmsLoginKeys.DEVICE, DeviceInfor.mModelNumber);
        postData.put(SmsLoginKeys.USER_NAME, Account.getInstance().getUserName());
        // uniqueId is the value generated by the current login() call.
        postData.put(SmsLoginKeys.UNIQUE_ID, uniqueId);
        postData.put(SmsLoginKeys.IS_BINDME, "1");
        postData.put("encrypt_method", "1");

        signParams(postData);

        return postData;
    }

    private String generateUniqueId()
    {
        return UUID.randomUUID().toString();
    }

    private void initHandler()
    {
        // new Handler() without a Looper binds to the calling thread's Looper, so login() must run
        // on a thread that has one. Success posted from the poller thread is handled there.
        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                case MSG_LOGIN_SUCCESS:
                    notifySuccess();
                    break;
                case MSG_LOGIN_FAILED:
                    notifyFailure(msg.arg1);
                    break;
                }
            }
        };
    }

    /**
     * Stops polling first. For real errors (not stale requests or 0) it shows a toast built from
     * the base-class message when present, then clears that message. Pending failure messages are
     * removed, and the error code goes to the callback.
     */
    private void notifyFailure(int err)
    {
        stopPolling();
        if (err != ERROR_STALE_REQUEST && err != 0)
        {
            APP.showToast(TextUtils.isEmpty(message) ? AppStrings.LOGIN_FAILED_TOAST : (message
                    + APP.getString(R.string.login_fail_tip)));
            message = "";
        }
        handler.removeMessages(MSG_LOGIN_FAILED);
        if (callback != null)
        {
            callback.onResult(false, null, err, "", null, false, false);
        }
    }

    private void notifySuccess()
    {
        APP.showToast(AppStrings.LOGIN_SUCCESS_TOAST);
        handler.removeMessages(MSG_LOGIN_FAILED);
        if (callback != null)
        {
            if (callback != null)
            {
                // Success hands the base-class pcodeSid, newlyBound and mergedFlag values to the
                // callback.
                callback.onResult(true, null, 0, "", pcodeSid, this.newlyBound, this.mergedFlag);
            }
        }
    }

    /**
     * run() sends only the first request; each reply's listener calls sendRequest() for the next,
     * so after run() the listener alone keeps the loop going.
     */
    private class SmsLoginPoller extends Thread
    {
        private static final int TIMEOUT_MS = 1000 * 15;
        private static final int SEND_INTERVAL_MS = 1000 * 3;
    
        /**
         * 0 until the first isTimedOut() call, which starts the 15-second clock.
         */
        private long startTime = 0;
    
        private HttpCallback listener = new HttpCallback()
        {
            @Override
            public void onHttpEvent(int aResult, Object aData)
            {
                switch(aResult)
                {
                // 请求出错，继续轮询
                case 0:
                    // A reply arriving while isCancelled() is false ends the attempt as
                    // ERROR_STALE_REQUEST, which notifyFailure reports without a toast.
                    if (!isCancelled())
                    {
                        notifyFailure(ERROR_STALE_REQUEST);
                        break;
                    }
                    SmsLoginPoller.this.sendRequest();
                    break;
                // 请求完成
                case 5:
                    if (!isCancelled())
                    {
                        notifyFailure(ERROR_STALE_REQUEST);
                        return;
                    }
                    // Success goes through the Handler so notifySuccess runs on the login thread;
                    // failures call notifyFailure directly from here.
                    if (parseLoginResponse((String)aData))
                    {
                        handler.sendEmptyMessage(MSG_LOGIN_SUCCESS);
                    }
                    else
                    {
                        if (resultCode == CODE_RETRY_LATER)
                        {
                            SmsLoginPoller.this.sendRequest();
                        }
                        else
                        {
                            notifyFailure(resultCode);
                        }
                    }
                    break;
                // 网络错误
                case 11:
                    // Ends the attempt with ERROR_NETWORK only when isCancelled() is true;
                    // otherwise the event is ignored, and since no request follows, polling stops.
                    if (isCancelled())
                    {
                        notifyFailure(ERROR_NETWORK);
                    }
                    break;
                }
            }
        };
    
        @Override
        public void run()
        {
            super.run();
            this.sendRequest();
        }
    
        private void sendRequest()
        {
            // Set by stopPolling, including from notifyFailure, so a finished attempt stops polling.
            if (cancelled)
            {
                return;
            }
            if (isTimedOut())
            {
                return;
            }
    
            try
            {
                // 控制时间间隔，两次请求至少间隔3000毫秒
                long picked = System.currentTimeMillis() - lastSendTime;
                // picked > 0 skips the wait when no time has passed or the clock went backwards.
                // Example: a request 1000 ms after the last one sleeps 3000 - 1000 = 2000 ms,
                // while one 4000 ms later is sent at once.
                if (picked < SEND_INTERVAL_MS && picked > 0)
                {
                    Thread.sleep(SEND_INTERVAL_MS - picked);
                     LOG.I("LOGIN", "sleep " + (SEND_INTERVAL_MS - picked));
                }
            }
            catch (InterruptedException e)
            {
                // If interrupted, the request is sent without finishing the wait.
                e.printStackTrace();
            }
    
            // Stamped just before posting, so the next call measures its interval from this send.
            lastSendTime = System.currentTimeMillis();
            Map<String, String> postData = buildParams();
            request = new HttpChannel2(listener);
            request.post(URL.appendURLParamNoSign(URL.URL_ACCOUNT_SMS_LOGIN), postData);
        }
    
        private boolean isTimedOut()
        {
            // Example: with the clock started at t, a check at t + 16000 ms exceeds 15000, reports
            // ERROR_TIMEOUT and returns true, so no further request is sent.
            if (startTime == 0)
            {
                startTime = System.currentTimeMillis();
                return false;
            }
            else if (System.currentTimeMillis() - startTime > TIMEOUT_MS)
            {
                notifyFailure(ERROR_TIMEOUT);
                return true;
            }
            return false;
        }
    }

}
