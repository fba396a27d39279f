/*
 * Sends two startup requests to the server: a GET made at most once per day that carries the
 * package parameter and, when one is available, the phone number encrypted with PUBLIC_KEY; and a
 * launch report posted as a form after a delay. The daily request's date stamp is kept in
 * SPHelperTemp under KEY_SYS_INIT_DATE and is written only from the HTTP listener, so the day
 * counts as done only after event 5 arrives. The launch report's listener reacts to failures by
 * turning off HTTPS in the shared DnsManager config and, for certificate time errors, asking
 * PhoneTimeTipDialog to check the phone clock.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.globalDialog.PhoneTimeTipDialog;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.RsaCipher;
import com.torbedor.iReader.tools.SimUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import dns.DnsManager;
import dnsconfig.DnsConfig;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 启动报数,服务器动态配置拉取
 */

public class AppStartManager {

    /**
     * Public key handed to RsaCipher.encrypt for the phone number that syncDailyInit sends.
     */
    public static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDyfydO3AeznV8gJlS14todEm+tOoXwCK/Nc9zTLHWWgIzfp2L3etUCoBw6CGn4asgR1Das1WpG6Z9rVvYlQ4IyKcTsa+eDXmRdEj0tYuIeH7X1uDQ9O7i15QaJEGovP6hfHOGvNnUj2EdTVu8hWLPBkFmZchZdfQfZZWaF4XkOsQIDAQAB";

    private static final String KEY_SYS_INIT_DATE = "SYS_INIT_DATE";

    private static final String KEY_PROTOCOL_DATE = "zy_protocol_date";


    /**
     * 服务器通知dns,config
     */
    public static void syncDailyInit(String url) {

        //同步网络配置
        int date = SPHelperTemp.getInstance().getInt(KEY_SYS_INIT_DATE, 0);
        // Once event 5 has stored Util.getCurrDate(), later calls on the same day return here
        // without making a request.
        boolean isToday = Util.isToday(date);
        if(isToday)return;

        int netType = Device.getNetType();
        // The code treats a net type of -1 as no network (downloadBook in UriSchemeRouter shows a
        // network error for it), so no request is made and the date stays unset for a later retry.
        if(netType == -1){
            return;
        }
        HttpChannel mChannel = new HttpChannel();
        mChannel.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase httpClient, int what, Object msg) {
                switch (what) {
                    case 5: {
                        // Only event 5 stamps today's date; any other event leaves the key
                        // unchanged, so the next call repeats the request.
                        SPHelperTemp.getInstance().setInt(KEY_SYS_INIT_DATE, Util.getCurrDate());
                        break;
                    }
                }
            }
        });
        String strUrl = URL.appendURLParam(url);
        strUrl += "&package=" + Device.getPackageParam();
        String mobilePhone = SimUtil.getPhoneNumber(IreaderApplication.getInstance());
        // The number is added only when it is non-empty both before and after encryption, because
        // mobilePhone is overwritten by the encrypted result and an empty result drops the
        // parameter.
        if (!TextUtils.isEmpty(mobilePhone)) {
            mobilePhone = RsaCipher.encrypt(mobilePhone, PUBLIC_KEY);
            if (!TextUtils.isEmpty(mobilePhone)) {
                strUrl += "&mobile_phone=" + mobilePhone;
            }
        }
        mChannel.get2(strUrl);
    }

    /**
     * 上报启动日志
     */
    public static void scheduleLaunchReport(final String url) {
        // The network is checked only when the report is scheduled; reportAppLaunch does not check
        // again after the 2000 ms delay on the application handler.
        if (Device.getNetType() != -1) {
            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    reportAppLaunch(url);
                }
            }, 2000);
        }
    }

    /**
     * 上报启动日志
     */
    private static void reportAppLaunch(String url) {
        HttpChannel mChannel = new HttpChannel();
        mChannel.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase httpClient, int what, Object msg) {

                switch (what) {
                    case 0: {
                        try {
                            // msg is cast to String inside the try, so a message that is not a
                            // String throws ClassCastException and reaches the catch, which only
                            // logs it.
                            String raw = (String) msg;
                            if(!TextUtils.isEmpty(raw) && raw.contains("SSLHandshakeException")){
                                // An SSL handshake failure turns off httpsConf on the config
                                // object held by DnsManager, and this affects every later reader
                                // of that config.
                                DnsConfig bean = DnsManager.getInstance().getConfig();
                                if(bean != null && bean.httpsConf != null){
                                    bean.httpsConf.enabled = false;
                                }
                                // A certificate path error in the message, or a not-yet-valid or
                                // expired certificate in the channel tag's errorDetail, sets
                                // pendingCheck and only then calls checkAndShow(null), so the flag
                                // is already in place when the check runs.
                                if(raw.contains("ExtCertPathValidatorException")
                                        || (httpClient != null && httpClient.channelTag != null && !TextUtils.isEmpty(httpClient.channelTag.errorDetail) &&
                                        (httpClient.channelTag.errorDetail.contains("CertificateNotYetValidException")
                                                || httpClient.channelTag.errorDetail.contains("CertificateExpiredException")))
                                        ){
                                    //证书时间错误 require true check
                                    PhoneTimeTipDialog.pendingCheck = true;
                                    PhoneTimeTipDialog.checkAndShow(null);
                                }
                            }
                        }catch (Throwable e){
                            LOG.W("StatisticsAppStart", msg==null?"":msg.toString());
                        }
                        break;
                    }
                    case 5: {
                        //当手机时间改对之后,清除这个标记
                        SPHelperTemp.getInstance().setBoolean("phone_time_tip_never", false);
                        break;
                    }
                }
            }
        });
        String strUrl = URL.appendURLParam(url);

        //StatisticsAppStart
        HashMap<String, String> postData = new HashMap<String, String>();

        JSONObject obj = null;
        // If building the JSON fails, content stays empty and the form is posted without a
        // datapoint field; otherwise datapoint is {"action_type":"launch"}.
        String content = "";
        try {
            obj = new JSONObject();
            obj.put("action_type", "launch");
            content = obj.toString();
        } catch (Exception e) {
        }

        if (!TextUtils.isEmpty(content)) {
            postData.put("datapoint", content);
        }

        mChannel.postForm(strUrl, postData);
    }

}
