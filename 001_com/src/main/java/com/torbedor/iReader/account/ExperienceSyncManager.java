/*
 * Syncs reading-experience records with the server. startSync first hands the locally stored
 * experience to the callback, then uploads if the stored interval has passed since the last
 * upload, otherwise downloads. An upload runs on a worker thread: the payload from
 * ExperienceUploadCache is compressed, encrypted and posted, and the reply is decrypted and
 * decompressed. A successful reply clears the local file and downloads the server copy, which
 * replaces the local file and is announced again. One channel field is shared, so each new request
 * cancels the previous one, and the stopped flag blocks new requests until the next startSync.
 */
package com.torbedor.iReader.account;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.ZipUtil;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import org.json.JSONObject;

public final class ExperienceSyncManager extends com.torbedor.iReader.account.AccountUserBase
{
    private static ExperienceSyncManager instance;
    private boolean stopped;
    private ExperienceCallback callback;
    private HttpChannel channel;
    /**
     * Limits re-uploads after a status 0 or 3 reply to one per startSync.
     */
    private int retryCount;
    /**
     * Held so syncIfNeeded does not start a second upload while one is still building its payload.
     */
    private Thread uploadThread;
    private HttpEventListener httpListener;

    private ExperienceSyncManager()
    {
        this.stopped = false;
        this.retryCount = 0;
        // Used only for upload posts: event 0 falls back to downloading and event 6 delivers the
        // reply bytes.
        this.httpListener = new HttpEventListener() {
            @Override
            public void onHttpEvent(final HttpClientBase httpClient, final int code, final Object data) {
                switch (code) {
                    // upload failed: fall back to downloading the server state
                    case 0: {
                        ExperienceSyncManager.this.downloadExperience();
                        break;
                    }
                    // upload response received
                    case 6: {
                        final byte[] array = (byte[])data;
                        ExperienceSyncManager.this.parseUploadResponse(array);
                        break;
                    }
                }
            }
        };
    }

    public static ExperienceSyncManager getInstance() {
        if (ExperienceSyncManager.instance == null) {
            synchronized (ExperienceSyncManager.class) {
                ExperienceSyncManager.instance = new ExperienceSyncManager();
                return ExperienceSyncManager.instance;
            }
        }
        return ExperienceSyncManager.instance;
    }

    public synchronized void setCallback(final ExperienceCallback callback) {
        this.callback = callback;
    }

    public synchronized ExperienceCallback getCallback() {
        return this.callback;
    }

    /**
     * Exp_Syn_Date defaults to 0, so the first run always uploads. Example: with the default 10000
     * ms interval, an upload 8 s ago leads to a download instead.
     */
    public synchronized void startSync(final String userName) {
        this.retryCount = 0;
        this.stopped = false;
        this.setUserName(userName);
        this.loadLocalExperience();
        // When getNetType() is -1 only the local data is announced and no request is made.
        if (Device.getNetType() != -1) {
            if (System.currentTimeMillis() - SPHelperTemp.getInstance().getLong("Exp_Syn_Date", 0L) > SPHelperTemp.getInstance().getLong("Exp_Syn_Date_Length", 10000L)) {
                this.upload();
            }
            else {
                this.downloadExperience();
            }
        }
    }

    /**
     * The stopped flag makes later upload and download calls do nothing until startSync clears it.
     */
    public synchronized void stop() {
        if (this.channel != null) {
            this.channel.cancel();
            this.channel = null;
        }
        this.stopped = true;
    }

    public synchronized void setAutoUpload(final int n) {
        SPHelperTemp.getInstance().setInt("AutoUpload", n);
    }

    /**
     * needsAutoUpload is false only when the stored AutoUpload value equals today's date. Since
     * upload stores 0, further calls do nothing until setAutoUpload is called with the current
     * date.
     */
    public synchronized void syncIfNeeded(final String userName) {
        this.setUserName(userName);
        if (!this.needsAutoUpload() && (this.uploadThread == null || !this.uploadThread.isAlive())) {
            this.upload();
        }
    }

    /**
     * The attempt time is recorded before the request, so startSync measures its interval from the
     * attempt even if the post fails.
     */
    public synchronized void upload() {
        if (!TextUtils.isEmpty((CharSequence)this.userName)) {
            if (this.channel != null) {
                this.channel.cancel();
                this.channel = null;
            }
            if (Device.getNetType() != -1 && !this.stopped) {
                SPHelperTemp.getInstance().setLong("Exp_Syn_Date", System.currentTimeMillis());
                this.setAutoUpload(0);
                (this.uploadThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // No file, no valid records or an empty user name give an empty payload,
                        // and the server copy is downloaded instead.
                        final String buildUploadPayload = new ExperienceUploadCache(ExperienceSyncManager.this.userName).buildUploadPayload();
                        if (TextUtils.isEmpty((CharSequence)buildUploadPayload)) {
                            ExperienceSyncManager.this.downloadExperience();
                            return;
                        }
                        try {
                            // Compress first, then encrypt; parseUploadResponse undoes this in the
                            // reverse order with the same key.
                            final byte[] desEncrypt = Util.desEncrypt(ZipUtil.compress(buildUploadPayload.getBytes("UTF-8")), "DES_KEY_PLACEHOLDER");
                            ExperienceSyncManager.this.channel = new HttpChannel();
                            ExperienceSyncManager.this.channel.setEventListener(ExperienceSyncManager.this.httpListener);
                            ExperienceSyncManager.this.channel.postBytes(URL.appendURLParam(URL.URL_EXP_UPLOAD), desEncrypt);
                        } catch (Exception ex) {}
                    }
                }, "Upload Exp")).start();
            }
        }
    }

    /**
     * Builds a response through init() and passes it to the callback; without a callback nothing
     * happens.
     */
    private void loadLocalExperience() {
        final AccountExperienceResp accountExperienceResp = new AccountExperienceResp();
        accountExperienceResp.init();
        this.notifyExperience(accountExperienceResp);
    }

    private void notifyExperience(final AccountExperienceResp experienceResponse) {
        if (this.callback != null) {
            this.callback.onExperienceLoaded(experienceResponse);
        }
    }

    /**
     * The default is today's date, so an absent key gives false, while a stored 0 or any other day
     * gives true.
     */
    private boolean needsAutoUpload() {
        final int savedDate = SPHelperTemp.getInstance().getInt("AutoUpload", Util.getCurrDate());
        return savedDate == 0 || savedDate != Util.getCurrDate();
    }

    /**
     * Without a user name the callback gets result code 1. The download goes to a ".cache" file,
     * so the current file is replaced only once event 7 reports completion.
     */
    private void downloadExperience() {
        if (TextUtils.isEmpty((CharSequence)this.userName)) {
            if (this.callback != null) {
                this.callback.onResultCode(1);
            }
            return;
        }
        if (this.channel != null) {
            this.channel.cancel();
            this.channel = null;
        }
        if (!this.stopped) {
            (this.channel = new HttpChannel()).setEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(final HttpClientBase httpClient, final int event, final Object data) {
                    switch (event) {
                        // download finished: replace the local file with the downloaded cache
                        case 7: {
                            FILE.delete(AccountConstants.expSynTempPath);
                            FILE.rename(AccountConstants.expSynTempPath + ".cache", AccountConstants.expSynTempPath);
                            ExperienceSyncManager.this.loadLocalExperience();
                            break;
                        }
                        // A failed download is reported as result code 2.
                        case 0: {
                            if (ExperienceSyncManager.this.callback != null) {
                                ExperienceSyncManager.this.callback.onResultCode(2);
                                break;
                            }
                            break;
                        }
                    }
                }
            });
            ExperienceSyncManager.this.channel.downloadFile(URL.appendURLParam(URL.URL_EXP_DOWN), AccountConstants.expSynTempPath + ".cache");
        }
    }

    /**
     * The order id is cleared and the interval reset to 10000 before the JSON is parsed, so these
     * defaults stay if parsing fails.
     */
    private void parseUploadResponse(final byte[] body) {
        try {
            final String json = new String(ZipUtil.decompress(Util.desDecrypt(body, "DES_KEY_PLACEHOLDER")), "UTF-8");
            SPHelperTemp.getInstance().setString("Exp_Syn_Date_OrderId", "");
            SPHelperTemp.getInstance().setLong("Exp_Syn_Date_Length", 10000L);
            final JSONObject jsonObject = new JSONObject(json);
            ExperienceOpenBookManager.getInstance().setSynOrderId(jsonObject.optString("nextOrderId", ""));
            // intervalSecond is in seconds, e.g. 30 becomes 30000 ms; when the field is absent,
            // 10000 is multiplied too, giving 10,000,000 ms.
            SPHelperTemp.getInstance().setLong("Exp_Syn_Date_Length", jsonObject.optInt("intervalSecond", 10000) * 1000);
            // A missing status counts as 1 and takes the success branch. Statuses 0 and 3 retry:
            // the first failure raises retryCount to 1 and uploads again, and the second raises it
            // to 2 and stops.
            switch (jsonObject.optInt("status", 1)) {
                case 0:
                case 3: {
                    ++this.retryCount;
                    if (this.retryCount <= 1) {
                        this.upload();
                        break;
                    }
                    break;
                }
                default: {
                    this.retryCount = 0;
                    // On success the local experience file is reset, then after a 3 s pause the
                    // server copy is downloaded and announced.
                    AccountConstants.resetExpFile();
                    ExperienceOpenBookManager.getInstance().setUserName(this.userName);
                    Thread.sleep(3000L);
                    this.downloadExperience();
                    break;
                }
            }
        }
        catch (Exception ex) {
            LOG.I("LOG", "ERROR..paserUploadForResult");
            if (this.callback != null) {
                this.callback.onResultCode(2);
            }
        }
    }
}
