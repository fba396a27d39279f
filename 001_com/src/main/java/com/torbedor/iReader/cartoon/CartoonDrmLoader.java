/*
 * Fetches a download token for one cartoon chapter and blocks the calling thread until an
 * asynchronous callback fills in the shared DrmResult. requestToken builds a signed POST form from
 * book, chapter, device, user, type and vipCode, and posts it. On code 0 it writes the
 * Base64-decoded token to the chapter DRM path and rewrites a JSON extension file that the next
 * request reads type and vipCode from. verifyDrm asks DRMHelper for a timestamp instead. Both
 * methods end in waitForResult, which waits on the DrmResult monitor that notifyResult or
 * notifyResultDetail signals. The wait is skipped when status is already not -1, so a result left
 * set by an earlier call returns at once unless reset first.
 */
package com.torbedor.iReader.cartoon;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.core.drm.DrmCallback;
import com.torbedor.iReader.core.drm.DrmPaths;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpCallback;
import com.torbedor.net.HttpChannel2;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 在线获取下载Token
 */

public class CartoonDrmLoader {

    /**
     * Form field names for the token POST; the type and fid values are added after signing, see
     * buildPostData.
     */
    private static final String BOOK_ID_KEY = "bookId";
    private static final String CHAPTER_ID_KEY = "chapterId";
    private static final String DEV_ID_KEY = "devId";
    private static final String USER_NAME_KEY = "usrName";
    private static final String TYPE_KEY = "type";
    private static final String FID_KEY = "fid";
    /**
     * Sent unchanged as the fid field of every token request.
     */
    private static final int DEFAULT_FID = 41;

    private static final String VIP_CODE_PARAM_KEY = "vipCode";
    public static final String TOKEN_KEY = "token";
    public static final String MSG_TYPE_KEY = "msgtype";

    public static final int TOKEN_TYPE_DEFAULT = 1;

    /**
     * Holds the same text as VIP_CODE_PARAM_KEY but serves as the key in the extension JSON and
     * the server reply.
     */
    private final String vipCodeKey = "vipCode";
    /**
     * Filled by loadDrmMsgType; added to the form only when non-empty, and not cleared when the
     * extension file is missing.
     */
    protected String vipCode;
    /**
     * errorStatus, errorMsg and resultCode are set by parseTokenResponse as side effects and
     * forwarded on failure by the HTTP callback.
     */
    private int errorStatus;
    private String bookId;
    private int chapterId;
    private boolean tokenExpired; // token已过期标记
    private HttpChannel2 channel;
    /**
     * Shared monitor: callbacks write it under its lock and waitForResult waits on it.
     */
    public DrmResult result;
    private String errorMsg;
    private int resultCode;
    private int msgType;

    /**
     * paintId is stored as chapterId; the caller keeps the same DrmResult to read the outcome
     * after the blocking call returns.
     */
    public CartoonDrmLoader(String bookId, int paintId, boolean tokenExpired, DrmResult result) {
        this.bookId = bookId;
        this.chapterId = paintId;
        this.tokenExpired = tokenExpired;
        this.result = result;
    }


    /**
     * status -1 means no outcome yet; waitForResult blocks only in that state.
     */
    public static class DrmResult {

        public static final int STATUS_START = 1;
        public static final int STATUS_SUCCESS = 2;
        public static final int STATUS_DRM_READY = 3;
        public static final int STATUS_FAILED = 4;
        public static final int STATUS_DRM_ERROR = 5;

        public int status = -1;
        public int code;
        public String message;
        public int errorStatus;
        public int dialogType;

        /**
         * Puts every field back to -1 or empty so the next blocking call on this object waits
         * again.
         */
        protected void reset() {
            status = -1;
            code = -1;
            message = "";
            errorStatus = -1;
            dialogType = -1;
        }
    }

    /**
     * onResult ignores its argument and always reports STATUS_DRM_ERROR with code 4352; a
     * timestamp reply reports STATUS_DRM_READY with code 0.
     */
    public void verifyDrm() {
        DRMHelper helper = new DRMHelper();
        helper.setListener(new DrmCallback() {
            @Override
            public void onResult(String result) {
                notifyResult(DrmResult.STATUS_DRM_ERROR, 4352, "");
            }

            @Override
            public void onTimeStamp(String timeStamp) {
                notifyResult(DrmResult.STATUS_DRM_READY, 0, "");
            }
        });
        // The listener is attached before the fetch; if the callback fires before waitForResult
        // runs, status is already set and the wait is skipped.
        helper.fetchTimeStamp();
        waitForResult();
    }

    public void requestToken() {
        Map<String, String> param = buildPostData();
        channel = new HttpChannel2(new HttpCallback() {
            @Override
            public void onHttpEvent(int what, Object data) {
                // Event 0 reports STATUS_FAILED with code -1 and the event data as message; event
                // 5 carries the reply body as a String.
                switch (what) {
                    case 0:
                        notifyResult(DrmResult.STATUS_FAILED, -1,
                                data == null ? null : (String) data);
                        break;
                    case 5:
                        // A non-empty token means the reply had code 0 and the token was handed to
                        // saveDrmFile; otherwise the fields parseTokenResponse set are passed on.
                        String token = parseTokenResponse((String) data);
                        if (!TextUtils.isEmpty(token)) {
                            notifyResult(DrmResult.STATUS_SUCCESS, 0, "");
                        } else {
                            notifyResultDetail(DrmResult.STATUS_FAILED, resultCode, errorMsg, msgType, errorStatus);
                        }
                        break;
                }
            }
        });
        channel.post(URL.appendURLParamNoSign(
                URL.URL_DRM_TOKEN_CARTOON_DOWNLOAD), param);
        // Returns only after one of the callback branches above has notified, or after an
        // interrupt.
        waitForResult();
    }

    /**
     * Order matters: signParams runs on the four identity fields only, and loadDrmMsgType must run
     * before type is put because it sets msgType and vipCode.
     */
    private Map<String, String> buildPostData() {
        ArrayMap<String, String> data = new ArrayMap<>();
        data.put(BOOK_ID_KEY, bookId);
        data.put(CHAPTER_ID_KEY, String.valueOf(chapterId));
        // The device id is URL-encoded before it goes into the form.
        data.put(DEV_ID_KEY, Util.urlEncode(DeviceInfor.getDeviceId()));
        data.put(USER_NAME_KEY, Account.getInstance().getUserName());
        BaseAccountLogin.signParams(data);
        loadDrmMsgType();//获取类型和VipCode
        data.put(TYPE_KEY, String.valueOf(msgType));
        data.put(FID_KEY, String.valueOf(DEFAULT_FID));
        if (!StringUtil.isEmpty(vipCode)) {
            data.put(VIP_CODE_PARAM_KEY, vipCode);
        }

        return data;
    }

    /**
     * 加载DRM消息类型
     */
    private void loadDrmMsgType() {
        // Reset so that a missing or unreadable extension file sends type 0.
        msgType = 0;
        //读取DRM扩展文件获取msgType和vipCode
        String path = DrmPaths.getChapterNextPath(Integer.parseInt(bookId), chapterId);
        if (FILE.isExist(path)) {
            String drm = FILE.read(path);
            try {
                JSONObject mJSON;
                JSONTokener mJSONTokener;
                mJSONTokener = new JSONTokener(drm);
                // A non-object value makes the cast throw; the catch only logs, leaving msgType at
                // 0.
                mJSON = (JSONObject) mJSONTokener.nextValue();
                msgType = mJSON.optInt(MSG_TYPE_KEY);
                // optString gives an empty string when the key is absent, so no vipCode field is
                // sent.
                vipCode = mJSON.optString(vipCodeKey);
            } catch (Exception e) {
                LOG.E("CartoonDRM", "getDrmMsgTypeAndVipCode");
            }
        }
    }


    /**
     * 解析Token
     */
    private String parseTokenResponse(String result) {
        // Returns the token only when code is 0, e.g. {"code":0,"body":{"token":"T"}} yields "T";
        // {"code":3,"status":2,"msg":"m"} yields null with resultCode 3, errorStatus 2 and
        // errorMsg "m". Parse errors also yield null.
        String tokenStr = null;
        try {
            JSONObject obj = new JSONObject(result);
            resultCode = obj.getInt("code");
            if (resultCode == 0) {
                tokenStr = obj.getJSONObject("body").getString(TOKEN_KEY);
                // type and vipCode are read from the top level of the reply, not from body.
                int type = obj.optInt(TYPE_KEY);
                String vipCode = obj.optString(vipCodeKey);
                // The boolean from saveDrmFile is not checked; the token is returned even if
                // writing failed.
                saveDrmFile(tokenStr, type, vipCode);
            } else {
                errorStatus = obj.optInt("status");
                errorMsg = obj.optString("msg");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOG.E("CartoonDRM", "parseDRMTokenType");
        }
        return tokenStr;
    }

    /**
     * 保存Token 和Type
     */
    private boolean saveDrmFile(String token, int msgType, String vipCode) {
        boolean result = false;
        try {
            FILE.writeFile(BASE64.decode(token), DrmPaths.getChapterPath(Integer.parseInt(bookId), chapterId));
            JSONObject obj = new JSONObject();
            obj.putOpt(TOKEN_KEY, token);
            obj.putOpt(MSG_TYPE_KEY, msgType);
            obj.putOpt(vipCodeKey, vipCode);

            String pathDrmExpand = DrmPaths.getChapterNextPath(Integer.parseInt(bookId), chapterId);
            // Only the extension path gets its directory created here.
            ensureDirExists(pathDrmExpand);//保证目录存在
            FILE.writeFile(obj.toString().getBytes(), pathDrmExpand);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            LOG.E("CartoonDRM", "writeDrmFile");
        }
        return result;
    }

    /**
     * Cuts the path at its last separator, e.g. "/a/b/c.json" gives "/a/b". A path without a
     * separator makes substring throw, which saveDrmFile catches.
     */
    private void ensureDirExists(String pathDrmExpand) {
        String dir = pathDrmExpand.substring(0, pathDrmExpand.lastIndexOf(File.separator));
        FILE.createDir(dir);
    }

    /**
     * Leaves errorStatus and dialogType untouched; notify wakes one thread waiting on result.
     */
    private void notifyResult(int status, int code, String message) {
        synchronized (result) {
            result.status = status;
            result.code = code;
            result.message = message;
            result.notify();
        }
    }

    /**
     * Stored by position: the fourth argument lands in errorStatus and the fifth in dialogType,
     * and requestToken passes msgType and the server status there.
     */
    private void notifyResultDetail(int status, int code, String message, int msgType, int dialogShowType) {
        synchronized (result) {
            result.status = status;
            result.code = code;
            result.message = message;
            result.errorStatus = msgType;
            result.dialogType = dialogShowType;
            result.notify();
        }
    }

    /**
     * The status check runs under the same lock the notifiers take, so a notify that came first is
     * not missed. On interrupt it prints the trace and returns with status possibly still -1.
     */
    private void waitForResult() {
        synchronized (result) {
            try {
                if (result.status == -1) {
                    result.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
