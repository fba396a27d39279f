/*
 * Uploads a report as one binary POST. collector.build() supplies the parameters, and the zip at
 * collector.getZipPath() is read whole into memory. Both are packed into a length-prefixed body
 * and posted to ReportSender.pickHost() plus "log_agent/pflog". HTTP 200 with JSON code 0 deletes
 * the zip and calls onUploadSuccess. The other handled outcomes, including exceptions and no
 * network, call onUploadFailure when a listener is set.
 */
package com.torbedor.report.report;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.repair.HttpRequester;
import com.torbedor.iReader.Platform.Collection.behavior.repair.HttpResponse;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.report.ReportSender;

import logupload.TopicNames;
import report.core.BaseReport;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打包上报
 * 
 * 
 */
public class ZipReporter implements Reporter {

    /**
     * Optional; when null, outcomes are only logged or toasted.
     */
    private UploadListener listener;
    /**
     * Holds the file from the latest upload, so deleteZip removes exactly the zip just sent.
     */
    private File zipFile;

    public static interface UploadListener {
        void onUploadSuccess();

        void onUploadFailure();
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    @Override
    public void report(BaseReport collector) {
        upload(collector);
    }

    /**
     * An IOException (such as an unreadable zip or a network error) or a JSONException (a non-JSON
     * response) reports failure and leaves the zip on disk.
     */
    protected void upload(BaseReport collector) {
        Map<String, String> build = collector.build();
        try {
            zipFile = new File(collector.getZipPath());
            byte[] bodyBuffer = buildFormBody(build, readZipBytes(zipFile));
            sendToServer(bodyBuffer);
        } catch (IOException e) {
            if (listener != null)
                listener.onUploadFailure();
            e.printStackTrace();
        } catch (JSONException e) {
            if (listener != null)
                listener.onUploadFailure();
            e.printStackTrace();
        }
    }

    private void sendToServer(byte[] postEntry) throws IOException,
            JSONException {
        // An empty body or a net type of -1 skips the request and reports failure without a toast.
        if (postEntry != null && postEntry.length > 0 && Device.getNetType() != -1) {
            HttpRequester networkHelper = new HttpRequester(1);

            networkHelper.setEntity(postEntry);
            HttpResponse networkResponse = networkHelper.post(ReportSender.pickHost() + "log_agent/pflog");
            // A null response or any status other than 200 toasts and reports failure without
            // parsing the body.
            if (networkResponse != null && (networkResponse.statusCode == 200)) {
                String responseString = networkResponse.body;
                JSONObject json = new JSONObject(responseString);
                // A missing "code" reads as -1 and counts as a failure, the same as any non-zero
                // code.
                int code = json.optInt("code", -1);
                if (code == 0) {
                    LOG.d("uploadZipFile success");
                    // The zip is removed only after the server returns code 0, so failed uploads
                    // keep the file.
                    deleteZip();
                    if (listener != null)
                        listener.onUploadSuccess();
                } else {
                    APP.showToast(APP.getString(R.string.report_upload_fail));
                    LOG.e("uploadZipFile fail because of return code is not zero");
                    if (listener != null)
                        listener.onUploadFailure();
                }
            } else {
                APP.showToast(APP.getString(R.string.report_upload_fail));
                LOG.e("uploadZipFile fail because of HTTP code is not 200");
                if (listener != null)
                    listener.onUploadFailure();
            }
        } else {
            if (listener != null)
                listener.onUploadFailure();
        }

    }

    protected void deleteZip() {
        if (zipFile != null) {
            zipFile.delete();
        }
    }

    /**
     * Loads the whole file into memory in 4096-byte chunks. The stream closes in finally even when
     * a read throws.
     */
    private byte[] readZipBytes(File zipFile) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(
                zipFile));
        try {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = bis.read(buffer, 0, buffer.length)) > 0) {
                baos.write(buffer, 0, len);
            }
        } finally {
            bis.close();
        }
        return baos.toByteArray();
    }

    /**
     * Joins key=value pairs with "&" in a fixed order. A key absent from the map is written as the
     * text "null", since StringBuilder appends that for a null String.
     */
    private byte[] buildFormBody(Map<String, String> mBuiltinParams, byte[] zipBytes)
            throws IOException {

        StringBuilder paramters = new StringBuilder();
        paramters.append("topic").append("=").append(TopicNames.FAILED_TOPIC);
        paramters.append("&").append("user_id").append("=")
                .append(mBuiltinParams.get("user_id"));
        paramters.append("&").append("model_number").append("=")
                .append(mBuiltinParams.get("model_number"));
        paramters.append("&").append("android_release").append("=")
                .append(mBuiltinParams.get("android_release"));
        paramters.append("&").append("device_id").append("=")
                .append(mBuiltinParams.get("device_id"));
        paramters.append("&").append("app_version").append("=")
                .append(mBuiltinParams.get("app_version"));
        paramters.append("&").append("network").append("=")
                .append(mBuiltinParams.get("network"));
        paramters.append("&").append("channel_id").append("=")
                .append(mBuiltinParams.get("channel_id"));
        paramters.append("&").append("app_platform").append("=")
                .append(mBuiltinParams.get("app_platform"));
        paramters.append("&").append("scene").append("=")
                .append(mBuiltinParams.get("scene"));
        paramters.append("&").append("scene_reason").append("=")
                .append(mBuiltinParams.get("scene_reason"));
        paramters.append("&").append("book_id").append("=")
                .append(mBuiltinParams.get("book_id"));
        paramters.append("&").append("ts").append("=")
                .append(mBuiltinParams.get("ts"));

        // scene_reason_code is the only optional field; it is added only when the map holds it.
        if (mBuiltinParams.get("scene_reason_code") != null) {
            paramters.append("&").append("scene_reason_code").append("=")
                    .append(mBuiltinParams.get("scene_reason_code"));
        }
        // MD5 of the exact zip bytes placed in the body.
        paramters.append("&").append("messageMD5").append("=").append(MD5.getMD5(zipBytes));

        return packEntity(paramters.toString(), zipBytes);// body
    }

    /**
     * Layout is a 4-byte parameter length, the parameter bytes, a 4-byte zip length and the zip
     * bytes. For example, 120 parameter bytes and a 2000-byte zip give 4+120+4+2000 = 2128 bytes.
     * getBytes uses the platform charset, so the length counts encoded bytes, not characters.
     */
    private byte[] packEntity(String params, byte[] messages) throws IOException {
        byte[] p = params.getBytes();

        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        bos.write(intToBytes(p.length));
        bos.write(p);
        bos.write(intToBytes(messages.length));
        bos.write(messages);
        return bos.toByteArray();
    }

    /**
     * Big-endian, most significant byte first: 2128 (0x850) becomes 00 00 08 50.
     */
    private byte[] intToBytes(int num) {
        byte[] i = new byte[4];
        i[0] = (byte) (num >>> 24);
        i[1] = (byte) (num >>> 16);
        i[2] = (byte) (num >>> 8);
        i[3] = (byte) num;
        return i;
    }
}
