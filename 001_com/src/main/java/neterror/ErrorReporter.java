/*
 * Uploads reports of network errors to a log endpoint as signed form posts. uploadErrorJson queues
 * each JSON error on a background HandlerThread. There it drops reports with no host, reports made
 * while offline, and repeats of the same host, API and type within two minutes. It then adds local
 * network details and, for most types, a ping result before sending. report(url, throwable, code)
 * builds a simpler report and sends it on the caller's thread without throttling. Both paths end
 * in report(JSONObject, topic), which wraps the data, adds public parameters and a signature, and
 * posts it.
 */
package neterror;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.repair.DeviceInfoHelper;
import com.torbedor.iReader.Platform.Collection.behavior.repair.HttpRequester;
import com.torbedor.iReader.Platform.Collection.behavior.repair.HttpResponse;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.NetInfoUtils;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.report.ReportSender;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description HTTP错误上报
 * @note 单例
 */
public class ErrorReporter {
    /**
     * The one thread runs every queued upload in turn; lastUploadTimes is read and written only
     * from those runnables.
     */
    private HandlerThread thread;
    private Handler handler;
    // host对应上次错误上报时间
    private ArrayMap<String, Long> lastUploadTimes = new ArrayMap<String, Long>();

    /**
     * 2 * 60 * 1000 = 120,000 ms between uploads that share a throttle key.
     */
    private static final long UPLOAD_INTERVAL_MS = 2 * 60 * 1000;
    /**
     * Overwritten by each addLocalNetInfo call, so only the latest values are kept.
     */
    private String localIp;
    private String localGateway;
    private String dns1;
    private String dns2;
    private String localDns;

    /**
     * Holder class: the instance is created on the first getInstance call, and JVM class
     * initialization keeps that to one thread.
     */
    private static class SingletonHolder {
        public final static ErrorReporter INSTANCE = new ErrorReporter();
    }


    private ErrorReporter() {
        thread = new HandlerThread("NetworkErrorUploader", Process.THREAD_PRIORITY_BACKGROUND);
        CrashHandler.getInstance().wrapIgnoreThread(thread);
        thread.start();
        // getLooper is called after start(), so the thread already has a looper for the handler.
        handler = new Handler(thread.getLooper());
    }

    public static ErrorReporter getInstance() {
        return SingletonHolder.INSTANCE;
    }


    public void uploadErrorJson(final String jsonStr) {
        if (StringUtil.isEmpty(jsonStr)) {
            return;
        }
        // The "httpErrorSwitch" preference defaults to true, so uploads are on unless it is set to
        // false.
        boolean uploadSwitch = SPHelper.getInstance().getBoolean("httpErrorSwitch", true);
        if (!uploadSwitch) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try { // 增加保护捕获所有异常
                    // No report is sent when the network type is -1.
                    if (Device.getNetType() == -1) return;
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    int errorType = jsonObject.optInt("type", -1);
                    // A missing host drops the report, since the host is part of the throttle key
                    // and the ping target.
                    String host = jsonObject.optString("host", null);
                    if (StringUtil.isEmpty(host)) {
                        return;
                    }
                    String api = jsonObject.optString("api", "");
                    // Throttle key example: host "h.com", api "/v1/x", type 4 gives
                    // "h.com/v1/x_4". If the last upload was at t, a report at t+60,000 is skipped
                    // and one at t+130,000 is sent. The time is stored only after sending, so
                    // filtered reports do not start a window.
                    if (lastUploadTimes.containsKey(host + api + "_" + errorType)) {
                        long lastUploadtime = lastUploadTimes.get(host + api + "_" + errorType);
                        if (System.currentTimeMillis() - lastUploadtime < UPLOAD_INTERVAL_MS) {
                            LOG.d("skip.." + host + api + "_" + errorType);
                            return;
                        }
                    }

                    // 补充本地网络环境信息
                    addLocalNetInfo(jsonObject);

                    // Types 2 and 5 are sent without a ping. Types 998 and 999 continue into
                    // default unless "more" contains "Socket closed". All other types are pinged
                    // and then sent.
                    switch (errorType) {
                        case 2:
                        case 5:
                            sendException(jsonObject);
                            lastUploadTimes.put(host + api + "_" + errorType, System.currentTimeMillis());
                            return;
                        case 998:
                        case 999:
                            try {//过滤掉已经取消的网络
                                String errorInfo = jsonObject.optString("more");
                                if (!StringUtil.isEmpty(errorInfo) && errorInfo.contains("Socket closed")) {
                                    return;
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        default:
                            // The ping runs on the upload thread, so later queued reports wait
                            // until it ends.
                            addPingResult(jsonObject);
                            sendException(jsonObject);
                            lastUploadTimes.put(host + api + "_" + errorType, System.currentTimeMillis());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * 上报监听日志发生的本地网络错误
     *
     * @param url       错误的URL
     * @param throwable 异常，可以为NULL
     * @param errorCode 错误码
     */
    public void report(String url, Throwable throwable, int errorCode) {
        // A throwable gives type 999 with a stack trace. Otherwise a non-zero code gives type 4.
        // With neither, no type field is set. A malformed URL is caught below and nothing is sent.
        if (StringUtil.isBlank(url)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();

            // 错误类型
            if (throwable != null) {
                jsonObject.put("type", 999);
                jsonObject.put("more", "Monitor log net error");
                putStackTrace(throwable, jsonObject);
            } else if (errorCode != 0) {
                jsonObject.put("type", 4);
                jsonObject.put("code", errorCode);
            }

            URL tmpURL = new URL(url);
            String host = tmpURL.getHost();
            String path = tmpURL.getPath();
            // 错误host
            jsonObject.put("host", host);
            // 错误api
            jsonObject.put("api", path);

            // 发送
            sendException(jsonObject);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // 上报客户端抓到的异常
    private void sendException(JSONObject dataObject) {
        report(dataObject, "ireader.client.exception");
    }


    public void report(JSONObject dataObject, String topic) {
        if(Device.getNetType() == -1){
            return;
        }
        try {
            String paramsStr = buildParams(dataObject);
            HttpRequester networkHelper = new HttpRequester(1);
            ArrayMap<String, String> paramMap = new ArrayMap<>();
            paramMap.put("data", paramsStr);
            paramMap.put("public_params", buildPublicParams());
            paramMap.put("topic", topic);
            paramMap.put("sign_type", "MD5");
            // The signature is built from the parameters set so far, so "sign" is added after it.
            String signStr = DeviceInfoHelper.buildSignature(paramMap, "topic");
            paramMap.put("sign", signStr);
            networkHelper.setParams(paramMap);
            HttpResponse networkResponse = networkHelper.request(ReportSender.pickHost() + "log_agent/rlog");
            // Success needs HTTP 200 and a JSON "code" of 0. Any other result is only logged and
            // never retried.
            if (networkResponse != null && networkResponse.statusCode == 200) {
                String responseString = networkResponse.body;
                JSONObject jsonObject;
                jsonObject = new JSONObject(responseString);
                int code = jsonObject.optInt("code", -1);
                if (code == 0) {
                    LOG.d("upload success");
                } else {
                    LOG.e("upload fail because of return code is not zero");
                }
            } else {
                LOG.e("upload fail because of HTTP code is not 200");
            }
        } catch (IOException e) {
            LOG.e("upload fail because of IOException");
        } catch (JSONException e) {
            LOG.e("upload fail because of JSONException");
        } catch (NullPointerException e) {
            LOG.e("upload fail because of NullPointerException");
        }
    }


    private String buildPublicParams() {
        // Returned as "" if building the JSON throws.
        String s = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", Account.getInstance().getUserName());                       // 用户id
            jsonObject.put("device_id", DeviceInfoHelper.getUtdid(BEvent.getAppContext()));       // 设备识别码
            jsonObject.put("app_version", Device.APP_UPDATE_VERSION);                             // app 的版本号
            jsonObject.put("network", DeviceInfor.getNetAndApnType(BEvent.getAppContext()) + "");// 网络类型
            jsonObject.put("channel_id", Device.CHANNEL_ID);                                      // 渠道id
            jsonObject.put("app_platform", "501603");                                             // app的platform
            jsonObject.put("ts", System.currentTimeMillis() + "");                                // 发起请求的时间，单位为ms
            s = jsonObject.toString();
        } catch (JSONException e) {
            LOG.e("buildPublicParams fail::", e);
        }
        return s;
    }


    /**
     * 补充本地网络环境信息，包括网关 、 IP 、DNS解析等
     *
     * @param jsonObject
     */
    public void addLocalNetInfo(JSONObject jsonObject) {
        try {
            // The gateway is added only for net type 3; for all other types only the IP is added.
            if (Device.getNetType() == 3) { // wifi
                localIp = NetInfoUtils.getWifiIpAddress(APP.getAppContext());
                localGateway = NetInfoUtils.getWifiGateway(APP.getAppContext());
                jsonObject.put("localIP", localIp);
                jsonObject.put("localGateway", localGateway);
            } else {
                localIp = NetInfoUtils.getLocalIpAddress();
                jsonObject.put("localIP", localIp);
            }

            dns1 = NetInfoUtils.getDns("dns1");
            dns2 = NetInfoUtils.getDns("dns2");
            // Stored as, for example, "dns1:A ,dns2:B".
            localDns = "dns1:" + dns1 + " ,dns2:" + dns2;
            jsonObject.put("localDNS", localDns);

        } catch (JSONException e) {
            LOG.e("recordLocalNetEnvironmentInfo fail because of JSONException");
        }

    }

    /**
     * Result shape: {"event_id":..., "params":{"data":<report>, "time", "p3", "usr", "net", "p16",
     * "p26"}}.
     */
    private String buildParams(JSONObject dataObject) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("data", dataObject);

        // 发生错误时间
        jsonObject.put("time", System.currentTimeMillis());

        // 分发渠道
        jsonObject.put("p3", Device.getDistChannel());

        // 用户
        jsonObject.put("usr", Account.getInstance().getUserName());

        // 网络类型
        jsonObject.put("net", Device.getNetType());

        // 手机型号
        jsonObject.put("p16", Build.MODEL);

        // 系统版本
        jsonObject.put("p26", Build.VERSION.SDK_INT);

        JSONObject paramJson = new JSONObject();
        paramJson.put("event_id", "android.ireader.http.error");
        paramJson.put("params", jsonObject);

        return paramJson.toString();
    }

    /**
     * Writes the trace and each cause into one string, and also prints them to standard error.
     */
    private void putStackTrace(Throwable throwable, JSONObject jsonObject) {
        if (throwable == null) {
            return;
        }
        PrintWriter pw = null;
        try {
            Writer info = new StringWriter();
            pw = new PrintWriter(info);
            throwable.printStackTrace(pw);
            Throwable tmp = throwable;
            throwable.printStackTrace();
            while ((tmp = tmp.getCause()) != null) {
                tmp.printStackTrace(pw);
                tmp.printStackTrace();
            }
            pw.close();
            String result = info.toString();
            // A 3,500-character trace is cut to its first 2,000 characters.
            if (result.length() >= 2000) {
                result = result.substring(0, 2000);
            }

            jsonObject.put("error_detail", result);
            jsonObject.put("error_name", throwable.getClass());
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Closes the writer again if an exception came before the close at 538.
            FILE.close(pw);
        }
    }

    /**
     * Sets "ping" to an empty string when the report has no host.
     */
    private void addPingResult(JSONObject jsonObject) {

        try {
            StringBuilder pingResultBuilder = new StringBuilder(500);//ping空间
            NetPing netPing = new NetPing(4);
            String host = jsonObject.optString("host", null);

            if (!StringUtil.isEmpty(host)) {
                pingResultBuilder.append("ping HostIP " + host + "...  ");
                String hostIppingResult = netPing.ping(host);
                pingResultBuilder.append(hostIppingResult);
            }
            jsonObject.put("ping", pingResultBuilder.toString());
        } catch (JSONException e) {
            LOG.e("getPingResult fail because of JSONException");
        }
    }
}
