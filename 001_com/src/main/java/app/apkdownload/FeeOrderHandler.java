/*
 * Turns fee and order JSON into downloads, payment tasks and app messages. doOrder reads Data, may
 * hand the whole object to FeeDispatcher, starts any book download, and reports resource fields to
 * FeeManager. It then either sends message 601 or starts a payment task through payBySmsType,
 * which recharge also uses. orderAudio reports audio purchase results through DrasaLiaHelper, and
 * may add the album to the bookshelf or post a fee request over HTTP. The payecoReady flag is
 * shared between payBySmsType calls and a delayed reset, so that payeco requests are throttled.
 */
package app.apkdownload;

import android.accounts.NetworkErrorException;
import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.download.CartoonHeadManager;
import com.torbedor.iReader.core.fee.FeeHuaFuBao2;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.core.fee.FeeMmAuth;
import com.torbedor.iReader.core.fee.FeeOrder;
import com.torbedor.iReader.core.fee.FeeSMS3;
import com.torbedor.iReader.core.fee.FeeTask;
import com.torbedor.iReader.core.fee.FeeZhiFuBao3;
import com.torbedor.iReader.core.fee.MultiSmsFee;
import com.torbedor.iReader.core.fee.PayecoFee;
import com.torbedor.iReader.core.fee.QQPayFee;
import com.torbedor.iReader.core.fee.SmsFee;
import com.torbedor.iReader.core.fee.TclFee;
import com.torbedor.iReader.core.fee.WeChatFee;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.voice.entity.DrasaLiaBean;
import com.torbedor.iReader.voice.media.VoicePlayManager;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import app.syvetia.FeeDispatcher;
import app.drasalia.DrasaLiaHelper;
import app.drasalia.FeeParamBuilder;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FeeOrderHandler {
    /**
     * A second key segment equal to "0" means no particular audio id, and orderWithQuality treats
     * it as success without checking the audio list.
     */
    private static final String NO_ID = "0";
    private boolean payecoReady = true;//payeco发起后，在延时内不再重复发起

    /**
     * Builds a TclFee from the ChargingChannel object and returns null on any failure. A missing
     * ChargingChannel makes optJSONObject return null, and the NullPointerException this causes is
     * caught here. A false initFormJson also gives null.
     */
    private TclFee parseChargingChannel(JSONObject jsonData) {
        TclFee tclFee = null;
        try {
            JSONObject jsonChargingChannel = jsonData.optJSONObject("ChargingChannel");
            String channelName = jsonChargingChannel.optString("Channel", "");
            JSONObject channelData = jsonChargingChannel.optJSONObject("ChannelData");
            tclFee = new TclFee(channelName);
            if (tclFee.initFormJson(channelData) == false) {
                tclFee = null;
            }
        } catch (Exception ex) {
            tclFee = null;
        }
        return tclFee;
    }

    /**
     * Length of the payeco lockout in milliseconds: 10000 ms, which is 10 seconds. The delayed
     * reset reads this value at the moment it is posted.
     */
    private long payecoDelayMs = 10000;

    /**
     * Picks a FeeTask by type, ignoring case. feePurpose is 1 from doOrder and 2 from recharge; it
     * is stored on the task and sent as the first argument of 602 on failure.
     */
    private void payBySmsType(String smsType, JSONObject jsonData, int feePurpose) {
        FeeTask sms = null;
        if (smsType.equalsIgnoreCase("sms2")) {
            sms = new MultiSmsFee();
        } else if (smsType.equalsIgnoreCase("sms3")) {
            sms = new FeeSMS3();
        } else if (smsType.equalsIgnoreCase("sms4")) {
            sms = new SmsFee();
        } else if (smsType.equalsIgnoreCase("sms5")) {
            sms = new FeeHuaFuBao2();
        } else if (smsType.equalsIgnoreCase("alipay")) {
            sms = new FeeZhiFuBao3();
        } else if (smsType.equalsIgnoreCase("mm")) {
            sms = new FeeMmAuth();
        } else if (smsType.equalsIgnoreCase("unicom_wo")) {
            sms = new FeeOrder();
        } else if (smsType.equalsIgnoreCase("weixin")) {
            sms = new WeChatFee();
        } else if (smsType.equalsIgnoreCase("qqwallet")) {
            sms = new QQPayFee();
        } else if (smsType.equalsIgnoreCase("payeco")) {
            // Only the first payeco call in a window creates a task. Later calls within 10 s leave
            // sms null. The flag is cleared before initFormJson runs, so the lockout applies even
            // if that init fails.
            if (payecoReady) {
                payecoReady = false;
                sms = new PayecoFee();
                APP.getCurrHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        payecoReady = true;
                    }
                }, payecoDelayMs);
            }
        }

        // The task only runs if initFormJson accepts the data, and mFeePurpose is set before exec
        // so the task can see it.
        if (sms != null && sms.initFormJson(jsonData)) {
            sms.mFeePurpose = feePurpose;
            // Every type except sms4 shows the dealing_tip progress dialog before exec.
            if (smsType.equalsIgnoreCase("sms4") == false) {
                sms.showSMSProgressDialog(APP.getString(R.string.dealing_tip));
            }
            sms.exec();
        } else {
            // A payeco request that was skipped inside its lockout window gets no task, so no
            // 602 failure message is sent for it. Unknown types, or tasks whose
            // initFormJson fails, still send 602 with the fee purpose.
            if (!(smsType.equalsIgnoreCase("payeco") && sms == null))
                APP.sendMessage(602, feePurpose, 0);
        }
    }

    /**
     * A missing Data, DownloadInfo, DownloadUrl, Ebk3DownloadUrl, FileName, FileId, FeeUnit or
     * Charging entry throws. The exception is caught below and only logged, so no 601 or 602 is
     * sent.
     */
    public void doOrder(JSONObject json) {
        try {
            JSONObject jsonData = json.getJSONObject("Data");
            JSONObject jsonCatalog = jsonData.optJSONObject("bookCatalog");
            JSONObject jsonDownload = jsonData.getJSONObject("DownloadInfo");
            int downlaodType = jsonDownload.getInt("Type");

            if (jsonCatalog != null) {
                int bookType = jsonCatalog.optInt("bookType");
                // Only catalog bookType 1 with DownloadInfo Type 2 is forwarded to FeeDispatcher,
                // and none of the steps below run for it.
                if (bookType == 1) {
                    if (downlaodType == 2) {
                        FeeDispatcher.getInstance().dispatchAction(json);
                        return;
                    }
                }
            }
            // The download URL, with app parameters appended, reaches FeeManager.sendUrl before
            // FeeType is looked at.
            String downloadURL = URL.appendURLParam(jsonDownload.getString("DownloadUrl"));
            String ebk3DownloadURL = jsonDownload.getString("Ebk3DownloadUrl");
            String ebk3PathName = PATH.getBookDir() + Util.getLegalFileName(jsonDownload.getString("FileName"));
            int bookID = jsonDownload.getInt("FileId");
            int feeUnit = jsonDownload.getInt("FeeUnit");
            FeeManager.getInstance().sendUrl(downloadURL);

            // A book file is downloaded only when ChapterId exists. A non-empty Ebk3DownloadUrl is
            // preferred; otherwise only a FileName ending in ".epub" falls back to the main
            // download URL.
            if (jsonDownload.has("ChapterId")) {
                if (ebk3DownloadURL.length() > 0) {
                    FeeManager.getInstance().downloadBook(bookID, ebk3PathName, URL.appendURLParam(ebk3DownloadURL));
                } else if (ebk3PathName != null && ebk3PathName.endsWith(".epub")) {
                    FeeManager.getInstance().downloadBook(bookID, ebk3PathName, URL.appendURLParam(downloadURL));
                }
            }

            // These defaults (empty name, zeros) are what payWithParams gets when bookCatalog or
            // its data object is absent.
            String mResourceName = "";
            int mResourceVersion = 0;
            int mResourceId = 0;
            int mResourceType = 0;
            if (jsonCatalog != null) {
                JSONObject jsonCatalogData = jsonCatalog.optJSONObject("data");
                mResourceType = jsonCatalog.optInt("type");
                if (jsonCatalogData != null) {
                    mResourceName = jsonCatalogData.optString("genreName");
                    mResourceId = jsonCatalogData.optInt("genreId");
                    // resourceVersion is filled from the catalog data's orderId field.
                    mResourceVersion = jsonCatalogData.optInt("orderId");
                }
            }
            HashMap<String, Object> paramsMap = new HashMap<String, Object>();
            paramsMap.put("resourceName", mResourceName);
            paramsMap.put("resourceId", mResourceId);
            paramsMap.put("resourceType", mResourceType);
            paramsMap.put("resourceVersion", mResourceVersion);
            FeeManager.getInstance().payWithParams(paramsMap);

            JSONObject jsonCharging = jsonData.getJSONObject("Charging");
            // FeeType arrives as a string. A non-numeric value throws NumberFormatException, which
            // the outer catch logs.
            int feeType = Integer.parseInt(jsonCharging.getString("FeeType"));
            // FeeType -1 or 2 saves the optional IsWarn auto-order flag and sends 601 without any
            // payment task. FeeType 1 starts a payment with purpose 1. Any other value is only
            // logged.
            if (feeType == -1 || feeType == 2) {
                if (jsonCharging.has("IsWarn")) {
                    boolean autoOrder = jsonCharging.getBoolean("IsWarn");
                    FeeManager.getInstance().setAutoOrder(bookID, autoOrder);
                }
                switch (mResourceType) {
                    case 2: //漫画
                        // Resource type 2 needs ChapterId. If it is missing, getInt throws, no 601
                        // is sent, and the outer catch logs it.
                        int chapId = jsonDownload.getInt("ChapterId");
                        String filePath = CartoonHeadManager.getInstance().updateTaskAndGetPath(downloadURL, String.valueOf(bookID), chapId, true);
                        // The paint record is written only for FeeType 2 when the task path is
                        // non-empty; FeeType -1 only updates the task.
                        if (feeType == 2 && !TextUtils.isEmpty(filePath))
                            CartoonHeadManager.getInstance().recordDownloadedPaint(filePath);
                        APP.sendMessage(601, Integer.valueOf(1));
                        break;

                    default:
                        // The second argument is 1 only when FeeUnit is 10. For example, FeeUnit
                        // 10 sends (601, 1, 1) and FeeUnit 5 sends (601, 1, 0).
                        APP.sendMessage(601, 1, feeUnit == 10 ? 1 : 0);
                        break;
                }
            } else if (feeType == 1) {
                // ChargingType and SmsInfo are read from Data, not from the Charging object.
                String smsType = jsonData.getString("ChargingType");
                JSONObject jsonSMS = jsonData.getJSONObject("SmsInfo");
                payBySmsType(smsType, jsonSMS, 1);

            } else {
                LOG.E("json", "do_order" + ":FeeType" + feeType);
            }

        } catch (Exception ex) {
            LOG.E("json", "do_order");
        }
    }

    /**
     * ChargingType is read from the top-level object. The ten listed types pay with the Charging
     * object and purpose 2, and UnionPay goes through TclFee. Any other type does nothing and
     * sends no 602.
     */
    public void recharge(JSONObject jsonData) {
        try {
            String smsType = jsonData.getString("ChargingType");
            if (smsType != null) {
                if (smsType.equalsIgnoreCase("sms2") || smsType.equalsIgnoreCase("sms3") || smsType.equalsIgnoreCase("sms4")
                        || smsType.equalsIgnoreCase("sms5") || smsType.equalsIgnoreCase("alipay") || smsType.equalsIgnoreCase("mm")
                        || smsType.equalsIgnoreCase("unicom_wo") || smsType.equalsIgnoreCase("weixin") || smsType.equalsIgnoreCase("qqwallet")
                        || smsType.equalsIgnoreCase("payeco")) {
                    JSONObject jsonChargingData = jsonData.getJSONObject("Charging");
                    payBySmsType(smsType, jsonChargingData, 2);

                } else if (smsType.equalsIgnoreCase("UnionPay")) {
                    TclFee tclFee = parseChargingChannel(jsonData);
                    if (tclFee != null) {
                        tclFee.showSMSProgressDialog(APP.getString(R.string.dealing_tip));
                        tclFee.exec();
                    } else {
                        // A UnionPay parse failure reports 602 with purpose 2, matching the
                        // failure message of payBySmsType.
                        APP.sendMessage(602, 2, 0);
                    }
                }
            }
        } catch (Exception ex) {
            LOG.E("json", "recharge error");
        }
    }

    /**
     * 是否含有某个音频
     */
    private boolean containsAudio(String orders, String audio) {
        // Matches exact strings against the comma-split list. For orders "12,34", audio "34"
        // matches but "3" does not. Spaces are not trimmed, so "12, 34" yields " 34", and "34" no
        // longer matches.
        String[] audios = splitAudioIds(orders);
        if (audios == null || audio == null)
            return false;
        for (int i = 0; i < audios.length; i++) {
            if (audio.equals(audios[i]))
                return true;
        }
        return false;
    }

    /**
     * 处理订购音频内容
     */
    public void orderAudio(JSONObject json) throws Exception {
        // albumId, Data and action are required; a missing one throws to the caller. audioId,
        // reqType and fromType fall back to "" or 0.
        final JSONObject jsonData = json.getJSONObject("Data");
        final int bookId = jsonData.getInt("albumId");
        final String orders = jsonData.optString("audioId");
        int reqType = jsonData.optInt("reqType");
        final String fromType = jsonData.optString("fromType");
        final boolean isBatch = "batch".equals(fromType);
        final String key = jsonData.getString("action");

        // The callback writes the IsWarn flag to the database. It can run more than once: on the
        // UI thread, inside addToBookshelf, and wherever DrasaLiaHelper invokes it.
        final Runnable supportAutoBuyCallback = new Runnable() {//支持自动订购回调
            @Override
            public void run() {
                if (jsonData.has("IsWarn")) {
                    boolean autoOrder = false;
                    try {
                        autoOrder = jsonData.getBoolean("IsWarn");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    FeeManager.getInstance();
                    FeeManager.updateAutoOrderInDb(bookId, autoOrder);
                }
            }
        };
        //通知计费成功
        DrasaLiaHelper.getInstance().deliverSuccess(bookId, key, "", "", "", true, supportAutoBuyCallback);

        // The callback is posted to the UI thread whatever branch follows.
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (supportAutoBuyCallback != null) supportAutoBuyCallback.run();
            }
        });
        VoicePlayManager.getInstance().reloadChapterIfPlaying(bookId);
        // With fromType "batch", the key is not parsed. The album is added to the bookshelf and
        // 601 is sent after a 3000 ms delay.
        if (isBatch) {//批量订购
            addToBookshelf(jsonData, supportAutoBuyCallback);
            APP.sendEmptyMessage(601, 3000L);
        } else {
            // The key is split on "_". For example, "buy_123_2" gives ["buy", "123", "2"], and
            // feeKey[1] is "123". A key with fewer than two parts only sends the delayed 601.
            final String[] feeKey = splitKey(key);
            if (feeKey == null || (feeKey != null && feeKey.length < 2)) {
                APP.sendEmptyMessage(601, 3000L);
                return;
            }
            //xx_id_yy form
            if (key.contains("buy")) {
                // Keys containing "buy" anywhere force reqType 0 and take the quality path. Other
                // keys keep reqType from Data.
                reqType = 0;
                orderWithQuality(feeKey, orders, jsonData, supportAutoBuyCallback, bookId, key, reqType);
            } else {
                orderByFromType(feeKey, orders, jsonData, supportAutoBuyCallback, bookId, key, reqType, fromType);
            }
        }
    }

    /**
     * 带品质的订购
     */
    private void orderWithQuality(String[] feeKey, String orders, JSONObject jsonData, Runnable supportAutoBuyCallback, int bookId, String key, int reqType) {
        // Succeeds when the id is "0" or appears in the audio list. Otherwise the album is added
        // to the bookshelf and the fee is cancelled. Both branches send the delayed 601.
        if (NO_ID.equals(feeKey[1]) || containsAudio(orders, feeKey[1])) {
            DrasaLiaHelper.getInstance().onFeeSuccessSimple(key, "", "", "", true, supportAutoBuyCallback, reqType);
        } else {
            addToBookshelf(jsonData, supportAutoBuyCallback);
            DrasaLiaHelper.getInstance().onFeeCancelled(key);
        }
        APP.sendEmptyMessage(601, 3000L);
    }


    /**
     * 按指定方式订购
     *
     * @param feeKey       上一级传进来的key
     * @param key          上一级传进来的key
     */
    private void orderByFromType(String[] feeKey, String orders, JSONObject jsonData, final Runnable autoBuyCb, int bookId, final String key, int quality, String fromTypeName) {
        // An id missing from the audio list is cancelled the same way orderWithQuality cancels it.
        // A listed id triggers a server fee request.
        if (!containsAudio(orders, feeKey[1])) {
            addToBookshelf(jsonData, autoBuyCb);
            DrasaLiaHelper.getInstance().onFeeCancelled(key);
            APP.sendEmptyMessage(601, 3000L);
        } else {
            // A non-numeric id throws NumberFormatException here. It is not caught in this method
            // and propagates out of orderAudio.
            final int audioId = Integer.valueOf(feeKey[1]);//音频id
            String url = URL.appendURLParam(URL.URL_VOICE_BATCH_FEE);
            final HttpChannel channel = new HttpChannel();
            channel.setEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(final HttpClientBase client, final int event, final Object msg) {
                    // Event 0 is reported as a network failure with an immediate 601. Event 5
                    // parses the response body. Any other event is ignored.
                    switch (event) {
                        case 0:
                            DrasaLiaHelper.getInstance().onFeeFailed(key, new NetworkErrorException(APP.getString(R.string.online_net_error_tip)));
                            APP.sendEmptyMessage(601);
                            break;
                        case 5:
                            try {
                                DrasaLiaBean feeBean = JsonUtil.fromJson((String) msg, DrasaLiaBean.class);
                                // The download URL, token, type and quality come from the parsed
                                // response. A parse error or a null mDownloadInfo lands in the
                                // catch and is reported as onFeeFailed.
                                DrasaLiaHelper.getInstance().onFeeSuccessSimple(key, feeBean.mDownloadInfo.mDownloadUrl, feeBean.mDownloadInfo.mToken, feeBean.mDownloadInfo.mType, true, autoBuyCb, feeBean.mDownloadInfo.isHighQuality);
                            } catch (Exception e) {
                                e.printStackTrace();
                                DrasaLiaHelper.getInstance().onFeeFailed(key, e);
                            }
                            APP.sendEmptyMessage(601, 3000L);
                            break;
                    }
                }
            });
            // The query carries quality as reqType, together with the album id, fromType and the
            // book-store plugin version.
            url = new StringBuilder(url).append("&reqType=").append(quality)
                    .append("&id=").append(bookId)
                    .append("&fromType=").append(fromTypeName)
                    .append("&plug=").append(PluginManager.getBookStoreVersion()).toString();
            // The post is synchronous, so this call blocks the calling thread until the request
            // finishes. The body comes from FeeParamBuilder with quality, album id and audio id.
            channel.postBytesSync(url, FeeParamBuilder.buildQuery(quality, bookId, audioId, 0).getBytes());
        }
    }

    /**
     * 将书加入书架
     */
    private void addToBookshelf(JSONObject jsonData, final Runnable autoBuyCb) {
        //将普通订购的书加入到书架
        HashMap<String, String> map = new HashMap<>();
        // The album's reqType is stored under "type". optString gives "" for absent keys, so every
        // map entry is non-null. The callback runs after the add.
        map.put("type", jsonData.optString("reqType"));
        map.put("albumId", jsonData.optString("albumId"));
        map.put("player", jsonData.optString("player"));
        map.put("albumName", jsonData.optString("albumName"));
        map.put("pic", jsonData.optString("pic"));

        PluginRely.add2Bookshelf(map);
        if (autoBuyCb != null) autoBuyCb.run();

    }

    /**
     * Returns null only for null input. For example, "5,6" gives ["5", "6"], and "" gives [""].
     */
    private String[] splitAudioIds(String audioId) {
        return audioId == null ? null : audioId.split(",");
    }

    /**
     * Returns null only for a null key. For example, "a_1" gives ["a", "1"], and a key without "_"
     * gives one part, which the caller rejects.
     */
    private String[] splitKey(String key) {
        return key == null ? null : key.split("_");
    }

}
