/*
 * Sends open-book failure data to a remote log service without user interaction. A single instance
 * owns a background HandlerThread, and upload() queues each map on it. doUpload() wraps the map
 * with any accumulated error records and adds shared device values, a topic, a sign type and a
 * signature. It then posts the pairs through HttpRequester and logs the outcome. Error records are
 * appended and cleared by runnables posted to the UI thread, and buildParams() consumes them into
 * the next payload.
 */
package report.openbook;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.repair.DeviceInfoHelper;
import com.torbedor.iReader.Platform.Collection.behavior.repair.HttpRequester;
import com.torbedor.iReader.Platform.Collection.behavior.repair.HttpResponse;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.report.ReportSender;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 静默日志上报
 *
 */
public class OpenBookUploader {

    /**
     * Null until the first appendRecord, and reset to null after its contents are copied into an
     * upload.
     */
    private StringBuilder errorRecord;

    public void clearRecords() {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                errorRecord = null;
            }
        });
    }

    /**
     * Records are joined with "\r\n## ", and each gets a millisecond timestamp and a closing
     * bracket. Example: appending "a" then "b" gives "a, time=<stamp>)\r\n## b, time=<stamp>)".
     */
    public void appendRecord(final String record) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (errorRecord == null) {
                    errorRecord = new StringBuilder();
                } else {
                    errorRecord.append("\r\n## ");
                }

                errorRecord.append(record);
                errorRecord.append(", time=");
                errorRecord.append(Util.getTimeFormatStr(System.currentTimeMillis(), "yyyyMMdd HH:mm:ss SSS"));
                errorRecord.append(")");
            }
        });
    }

    private HandlerThread uploadThread = new HandlerThread("OpenBookSlientUploader", 10);
    private Handler uploadHandler;

    /**
     * The thread must be started before getLooper() is called, because a HandlerThread that is not
     * running yields no looper for the Handler.
     */
    private OpenBookUploader() {
        CrashHandler.getInstance().wrapIgnoreThread(uploadThread);
        uploadThread.start();
        uploadHandler = new Handler(uploadThread.getLooper());
    }

    /**
     * The JVM initialises this holder class once, on the first getInstance() call, so the upload
     * thread is created only when first needed.
     */
    private static class InstanceHolder {
        public static final OpenBookUploader INSTANCE = new OpenBookUploader();
    }

    public static OpenBookUploader getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns at once. Network state and null data are checked later on the upload thread, and a
     * map dropped there is not queued again.
     */
    public void upload(final Map<String, String> reportData) {
        uploadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (Device.getNetType() == -1) {
                    return;
                }
                if (reportData == null) {
                    return;
                }
                doUpload(reportData);
            }
        });
    }

    private void doUpload(final Map<String, String> stringMap) {
        if (Device.getNetType() != -1) {
            try {
                JSONObject dataObject = new JSONObject(stringMap);
                String params = buildParams(dataObject);

                HttpRequester networkHelper = new HttpRequester(1);
                ArrayMap<String, String> pairs = new ArrayMap<>();
                pairs.put("data", params);
                pairs.put("public_params", buildPublicParams());
                pairs.put("topic", "android.ireader.failed.slient");
                pairs.put("sign_type", "MD5");
                // The signature is computed over the pairs before sign itself is added, so it
                // never covers its own value.
                String sign = DeviceInfoHelper.buildSignature(pairs, "topic");
                pairs.put("sign", sign);
                networkHelper.setParams(pairs);

                String logURL = ReportSender.pickHost() + "log_agent/rlog";
                HttpResponse response = networkHelper.request(logURL);
                // Success needs both HTTP 200 and a JSON body whose code field is 0. A missing
                // code counts as -1.
                if (response == null || response.statusCode != 200) {
                    LOG.e("OpenBookSlientUploader : upload fail because of HTTP code is not 200");
                    return;
                }

                String responseString = response.body;
                JSONObject responseObject = new JSONObject(responseString);
                int code = responseObject.optInt("code", -1);
                if (code == 0) {
                    LOG.d("OpenBookSlientUploader : upload success");
                } else {
                    LOG.e("OpenBookSlientUploader : upload fail because of return code is not zero");
                }
            } catch (IOException e) {
                LOG.e("OpenBookSlientUploader : upload fail because of IOException");
            } catch (JSONException e) {
                LOG.e("OpenBookSlientUploader : upload fail because of JSONException");
            } catch (NullPointerException e) {
                LOG.e("OpenBookSlientUploader : upload fail because of NullPointerException");
            } catch (Exception e) {
                // Any exception, including unchecked ones, is caught and only logged, so a failed
                // upload does not end the worker thread and nothing is retried.
                LOG.e("OpenBookSlientUploader : upload fail because of Exception");
            }
        }
    }

    /**
     * 组装公共参数
     */
    private String buildPublicParams() {
        // Carries the same shared values as BaseReport.fillCommonParams, without scene and book
        // id. On JSONException an empty string is sent.
        String result = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", Account.getInstance().getUserName());
            jsonObject.put("device_id", DeviceInfoHelper.getUtdid(APP.getAppContext()));
            jsonObject.put("app_version", Device.APP_UPDATE_VERSION);
            jsonObject.put("network", "" + DeviceInfor.getNetAndApnType(APP.getAppContext()));
            jsonObject.put("channel_id", Device.CHANNEL_ID);
            jsonObject.put("app_platform", "501603");
            jsonObject.put("model_number", "" + DeviceInfor.mModelNumber);
            jsonObject.put("android_release", "" + Build.VERSION.RELEASE);
            jsonObject.put("ts", "" + System.currentTimeMillis());
            result = jsonObject.toString();
        } catch (JSONException e) {
            LOG.e("OpenBookSlientUploader : buildPublicParams fail::", e);
        }
        return result;
    }

    /**
     * 组装业务参数
     */
    private String buildParams(JSONObject dataObject) throws JSONException {
        // Result shape: event_id, plus params holding data, error_record (empty when nothing was
        // recorded) and the SDK level under p26. Clearing the records is posted to the UI thread
        // rather than done here.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("data", dataObject);

        String errorRecordStr = "";
        if (errorRecord != null) {
            errorRecordStr = errorRecord.toString();
            clearRecords();
        }
        jsonObject.put("error_record", errorRecordStr);
        jsonObject.put("p26", Build.VERSION.SDK_INT);

        JSONObject result = new JSONObject();
        result.put("event_id", "android.ireader.openbook.fail");
        result.put("params", jsonObject);
        return result.toString();
    }
}
