/*
 * Runs one fee query for a DrasaLiaRequest and reports the outcome through the DrasaLiaHelper
 * singleton. run first tries the stored asset for the first chapter, and otherwise posts the body
 * from FeeParamBuilder. The HTTP listener hands the reply to handleFeeResponse, which parses it
 * into a DrasaLiaBean and then reports success, stores a new asset, fails, resubmits the request,
 * or calls queryOrder. queryOrder fetches the order URL from the reply and passes its answer to
 * handleOrderRequest. The same request object runs through all these steps, and its cancelled flag
 * is checked before any work and again after parsing.
 */
package app.drasalia;

import android.accounts.NetworkErrorException;
import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.tools.JsonHelper;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;
import com.torbedor.iReader.voice.entity.DrasaLiaBean;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import app.trends.VoiceConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 计费查询任务体
 * 参数组装
 * 查询
 * 状态分发
 */

public class FeeQueryTask implements Runnable {

    /**
     * Sent as fromType for batch requests; a single request sends fromPage when it is set and
     * FROM_TYPE_SINGLE otherwise.
     */
    public static final String FROM_TYPE_BATCH = "batch";

    public static final String FROM_TYPE_SINGLE = "single";

    public static final int TYPE_DEFAULT = 0;

    public static final int TYPE_PREVIEW = 1;

    /**
     * Values of the autoBuy query parameter; run starts from the default and switches it off per
     * book or action.
     */
    public static final int AUTO_BUY_OFF = 0;

    public static final int AUTO_BUY_ON = 1;

    public static final int AUTO_BUY_DEFAULT = AUTO_BUY_ON;

    /**
     * Shared with the listeners created in run and queryOrder, which read its key, action and
     * cancelled state.
     */
    private DrasaLiaRequest request;

    public FeeQueryTask(DrasaLiaRequest request) {
        this.request = request;
    }

    @Override
    public void run() {
        // A missing or cancelled request does no work, not even the cache lookup.
        if (request == null || request.cancelled) {
            return;
        }

        // A single request whose action is not 0, 7 or 9 first tries the stored asset for its
        // first chapter. A valid one is reported at once and no network call is made.
        if (!request.isBatch && request.action != 0 && request.action != 7 && request.action != 9) {
            AlbumAssetBean bean = VoiceDownloadManager.getInstance().getFileManager(request.type).getAsset(request.bookId, request.firstChapterId());
            if (bean != null && bean.isValid()) {
                DrasaLiaHelper.getInstance().onFeeSuccessSimple(request.key, bean.mUrl, bean.mToken, bean.mTokenType, false, null, bean.mQuality);
                return;
            }
        }

        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase httpClientBase, int msgInfoType, Object msgInfoBody) {
                switch (msgInfoType) {
                    // network error
                    case 0:
                        DrasaLiaHelper.getInstance().onFeeFailed(request.key, new NetworkErrorException(APP.getString(R.string.online_net_error_tip)));
                        break;
                    // response received
                    case 5:
                        VoiceConstants.getFunctionCount("fee query success");
                        handleFeeResponse(request, (String) msgInfoBody);
                        break;
                }
            }
        });
        // autoBuy starts on and drops to off when FeeManager reports that the book is not on
        // auto-order. For action 4 it is forced off, and the parameter is also left out of the URL
        // below.
        int autoBuy = AUTO_BUY_DEFAULT;
        if (!FeeManager.isAutoOrderBook(request.bookId)) {
            autoBuy = AUTO_BUY_OFF;
        }
        if (request.action == 4) {
            autoBuy = AUTO_BUY_OFF;
        }
        final StringBuilder sb = new StringBuilder(URL.appendURLParam(URL.URL_VOICE_BATCH_FEE));
        // The action parameter carries request.key, not the numeric action.
        sb.append("&reqType=").append(request.type)
                .append("&id=").append(request.bookId)
                .append("&action=").append(request.key)
                .append("&fromType=").append(request.isBatch ? FROM_TYPE_BATCH : TextUtils.isEmpty(request.fromPage) ? FROM_TYPE_SINGLE : request.fromPage)
                .append("&plug=").append(PluginManager.getBookStoreVersion());
        if (request.action != 4) {
            sb.append("&autoBuy=").append(autoBuy);
        }
        // The body always uses quality TYPE_DEFAULT, whatever quality the request holds.
        byte[] bodyContent = FeeParamBuilder.buildBatchQuery(request.type, request.bookId, request.chapterIds, request.isBatch, TYPE_DEFAULT).getBytes();
        httpChannel.postBytes(sb.toString(), bodyContent);
    }

    /**
     * 各种状态分发
     *
     * @param request 请求实体
     * @param result  返回字符串
     */
    private void handleFeeResponse(DrasaLiaRequest request, String result) {

        try {
            DrasaLiaBean bean = JsonHelper.parse(result, DrasaLiaBean.class);
            if (bean != null && request != null) {
                // isPreview is set before the cancelled check, so a cancelled request still
                // records it.
                request.isPreview = "Y".equals(bean.isPreview);
            }
            if (request.cancelled) {
                return;
            }

            // For action 7 with a DrasaLiaCallback, the callback may consume the parsed bean. If
            // it does not, a valid stored asset is reported with the cached flag set to true, and
            // the reply's download data is not used.
            if (request.callback instanceof DrasaLiaCallback) {
                if (request.action == 7) {
                    if (((DrasaLiaCallback) request.callback).shouldHandleBean(bean)) {
                        return;
                    }
                    AlbumAssetBean assetBean = VoiceDownloadManager.getInstance().getFileManager(request.type).getAsset(request.bookId, request.firstChapterId());
                    if (assetBean != null && assetBean.isValid()) {
                        DrasaLiaHelper.getInstance().onFeeSuccess(request.key, assetBean.mUrl, assetBean.mToken, assetBean.mTokenType, false, null, true, assetBean.mStatus, assetBean.mQuality);
                        return;
                    }
                }
            }

            // Any status other than STATUS_DONE is read as download data from mDownloadInfo.
            // STATUS_DONE leads to queryOrder, except for actions 2, 6 and 9, which fail with a
            // null error.
            if (bean.mStatus != FeeStatusCodes.STATUS_DONE) {
                // A key containing "buy" reports success with an empty url, token and type and the
                // boolean flag set to true.
                if (request.key.contains("buy")) {
                    DrasaLiaHelper.getInstance().onFeeSuccessSimple(request.key, "", "", "", true, null, bean.mDownloadInfo.isHighQuality);
                } else {
                    AlbumAssetBean assetBean = new AlbumAssetBean();
                    assetBean.mAlbumId = request.bookId;
                    assetBean.mAudioId = request.firstChapterId();
                    assetBean.mType = request.type;
                    assetBean.mToken = bean.mDownloadInfo.mToken;
                    assetBean.mUrl = bean.mDownloadInfo.mDownloadUrl;
                    assetBean.mQuality = bean.mDownloadInfo.isHighQuality;
                    assetBean.mStatus = bean.mStatus;
                    assetBean.mTokenType = bean.mDownloadInfo.mType;
                    assetBean.mVipCode = bean.mDownloadInfo.mVipCode;
                    assetBean.mDrmStatus = bean.mDownloadInfo.mDrmStatus;
                    // A batch reply is reported directly, with no validity check and no storing. A
                    // single reply must pass isValid, is then added to the file manager's store
                    // and reported, and that stored asset is what later runs find in their cache
                    // lookup.
                    if (request.isBatch) {
                        DrasaLiaHelper.getInstance().onFeeSuccessSimple(request.key, bean.mDownloadInfo.mDownloadUrl, bean.mDownloadInfo.mToken, assetBean.mTokenType, false, null, assetBean.mQuality);
                    } else {
                        if (!assetBean.isValid()) {
                            DrasaLiaHelper.getInstance().onFeeFailed(request.key, new Exception("数据缺失关键属性"));
                        } else {
                            VoiceDownloadManager.getInstance().getFileManager(request.type).addAsset(assetBean);
                            DrasaLiaHelper.getInstance().onFeeSuccess(request.key, bean.mDownloadInfo.mDownloadUrl, bean.mDownloadInfo.mToken, assetBean.mTokenType, false, null, false, assetBean.mStatus, assetBean.mQuality);
                        }
                    }
                }
            } else {
                if (request.action == 2 || request.action == 6 || request.action == 9) {
                    DrasaLiaHelper.getInstance().onFeeFailed(request.key, null);
                } else {
                    queryOrder(request, bean);
                }
            }
        } catch (JSONCodeException e) {
            // A coded JSON error for action 7 is still offered to the callback: a bean with
            // STATUS_DONE is filled with preview fields from the reply's body object, and if the
            // callback declines it, a valid stored asset is reported.
            if (request.callback instanceof DrasaLiaCallback) {
                if (request.action == 7) {
                    DrasaLiaBean drasaLiaBean = new DrasaLiaBean();

                    drasaLiaBean.mStatus = FeeStatusCodes.STATUS_DONE;
                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        JSONObject bodyJsonObject = jsonObject.optJSONObject("body");

                        drasaLiaBean.preAudioUrl = bodyJsonObject.optString("preAudioUrl");

                        drasaLiaBean.isPreview = bodyJsonObject.optString("isPreview");

                        drasaLiaBean.audioDuration = bodyJsonObject.optInt("audioDuration");

                        drasaLiaBean.preAudioDuration = bodyJsonObject.optInt("preAudioDuration");
                    } catch (Exception jsone) {
                        e.printStackTrace();
                    }


                    if (((DrasaLiaCallback) request.callback).shouldHandleBean(drasaLiaBean)) {
                        return;
                    }
                    AlbumAssetBean assetBean = VoiceDownloadManager.getInstance().getFileManager(request.type).getAsset(request.bookId, request.firstChapterId());
                    if (assetBean != null && assetBean.isValid()) {
                        DrasaLiaHelper.getInstance().onFeeSuccessSimple(request.key, assetBean.mUrl, assetBean.mToken, assetBean.mTokenType, false, null, assetBean.mQuality);
                        return;
                    }
                }
            }

            e.printStackTrace();
            // Error code 50000 resubmits the same request through launchRequest unless the action
            // is 2, 6 or 9; every other case fails with a null error.
            if (e.mCode == 50000 && request.action != 2 && request.action != 9 && request.action != 6) {
                DrasaLiaHelper.getInstance().launchRequest(request);
            } else {
                DrasaLiaHelper.getInstance().onFeeFailed(request.key, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            DrasaLiaHelper.getInstance().onFeeFailed(request.key, e);
        }
    }

    /**
     * 访问订单号
     */
    private void queryOrder(final DrasaLiaRequest request, final DrasaLiaBean bean) {
        // The order URL comes from the reply's mOrderInfo and is extended without signing. It is
        // fetched with GET, and the same URL is passed on together with the answer.
        final String url = URL.appendURLParamNoSign(bean.mOrderInfo.mUrl);
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase httpClientBase, int msgInfoType, Object msgInfoBody) {
                switch (msgInfoType) {
                    // network error
                    case 0:
                        DrasaLiaHelper.getInstance().onFeeFailed(request.key, new NetworkErrorException(APP.getString(R.string.online_net_error_tip)));
                        break;
                    // response received
                    case 5:
                        DrasaLiaHelper.getInstance().handleOrderRequest(request, url, (String) msgInfoBody);
                        break;
                }
            }
        });
        httpChannel.get2(url);
    }
}
