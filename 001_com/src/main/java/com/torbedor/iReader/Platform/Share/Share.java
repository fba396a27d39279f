/*
 * Shares books, web content and notes through one channel per request, and loads the sorted list
 * of share types. A single instance first loads its type list from server config, or from the
 * bundled share.cfg asset when the server has none. shareBook asks the server for share data and
 * runs the returned command. shareWeb turns a web JSON object into a MessageReq and downloads its
 * image first if needed. Both paths end in onShare, which builds the channel handler into mBase,
 * reports a statistics event, and then shares directly or opens an editor. Callbacks that arrive
 * later reach whatever handler mBase holds at that moment.
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.msg.channel.TaskFileStore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Share
{
    /**
     * 封装分享结果
     */
    public static class ShareResult
    {
        /**
         * 失败
         */
        public final static int STATUS_FAIL = -1;
        /**
         * 取消
         */
        public final static int STATUS_CANCEL = 0;
        /**
         * 成功
         */
        public final static int STATUS_SUCCESS = 1;
    }

    /*
     * 分享状态 -2147483648 初始化 -1 失败 0 取消 1 成功
     */
    public final static int SHARE_STATUS_INIT = Integer.MIN_VALUE;

    private static Share instance;
    /**
     * Starts at SHARE_STATUS_INIT and changes only through setSharedStatus; this class never reads
     * it.
     */
    private int sharedStatus = SHARE_STATUS_INIT;

    /**
     * Set to true in init's finally block even when parsing fails, so a bad config is never read
     * again for this instance.
     */
    private boolean initialized = false;// 是否已经初始化
    /**
     * Stays null until a non-empty config parses; after a full parse it is sorted by ascending
     * sort value.
     */
    private List<ShareType> shareTypes;

    public BaseShare getmBase() {
        return mBase;
    }

    /**
     * Handler for the most recent onShare call, replaced on each call; onEditedShare,
     * onShareWxSuccess, onShareWeiboCallback and reportShareEvent all act on it.
     */
    private BaseShare mBase;

    /**
     * Uses the application context, so the first getInstance call needs no Activity.
     */
    private Share()
    {
        if (!initialized)
        {
            init(IreaderApplication.getInstance());
        }
    }

    public static final Share getInstance()
    {
        if (Share.instance == null)
        {
            synchronized (Share.class)
            {
                Share.instance = new Share();
                return Share.instance;
            }
        }
        return Share.instance;
    }

    /**
     * Synchronized and guarded by initialized, so the config is loaded at most once.
     */
    public synchronized void init(Context ctx)
    {
        if (!initialized)
        {
            // Server-delivered config stored under key "11" wins; the asset file is read only when
            // that value is empty.
            String shareConfig = TaskFileStore.getInstance().getData(String.valueOf(11));
            InputStream input = null;
            ByteArrayOutputStream output = null;
            try
            {
                if (StringUtil.isEmpty(shareConfig))
                {// 没有服务器数据，用本地配置

                    input = ctx.getAssets().open("share.cfg");
                    byte[] bs = new byte[4096];
                    int len = 0;
                    output = new ByteArrayOutputStream();
                    // read returns -1 at end of stream, so the loop stops on any value of 0 or
                    // below.
                    while ((len = input.read(bs, 0, bs.length)) > 0)
                    {
                        output.write(bs, 0, len);
                    }
                    // An empty asset leaves shareConfig empty, so nothing is parsed and shareTypes
                    // stays null.
                    if (output.size() > 0)
                    {
                        shareConfig = new String(output.toByteArray(), "UTF-8");
                    }
                }

                if (!StringUtil.isEmpty(shareConfig))// 配置不为空
                {
                    // The config must be a JSON array of objects; any other shape throws and lands
                    // in the catch below.
                    JSONArray array = new JSONArray(shareConfig);
                    int size = array == null ? 0 : array.length();

                    shareTypes = new ArrayList<ShareType>(size);

                    // 产生对应类型
                    ShareType tmp;
                    JSONObject obj;
                    String type, iconUrl, name;
                    int sort;
                    Log.e("TEST", array.toString());
                    for (int i = 0; i < size; i++)
                    {
                        obj = array.getJSONObject(i);
                        name = obj.optString("name", "");
                        // type and sort are required: getString and getInt throw when they are
                        // missing, which ends the loop, keeps the entries already added, and skips
                        // the sort.
                        type = obj.getString("type");
                        sort = obj.getInt("sort");
                        iconUrl = obj.optString("iconUrl", "");

                        tmp = new ShareType();
                        // Stored in lower case, so "QQ" in the config becomes "qq".
                        tmp.type = type.toLowerCase();
                        tmp.sort = sort;
                        tmp.iconUrl = iconUrl;
                        tmp.name = name;
                        shareTypes.add(tmp);
                    }

                    if (shareTypes.size() > 0)
                    {// 排序
                        // For example, sort values 3, 1, 2 come out as 1, 2, 3; Collections.sort
                        // is stable, so equal values keep their config order.
                        Collections.sort(shareTypes, shareTypeComparator);
                    }

                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                FILE.close(input);
                FILE.close(output);
                initialized = true;
            }
        }
    }

    /**
     * 分享书籍
     * 
     * @param context 上下文
     * @param bookId 书籍id
     * @param listener 分享监听
     */
    public void shareBook(Context context, String bookId, OnShareSuccessListener listener)
    {
        // Passes an empty position.
        shareBook(context, bookId, "", listener);
    }

    public void shareBook(Context context, String bookId, String position, OnShareSuccessListener listener)
    {
        // Book shares carry no chapter, so the chapter id is empty.
        shareBook(context, bookId, "", ShareUtil.getTypeBook(), position, listener);
    }

    /**
     * 分享书籍
     * 
     * @param context 上下文
     * @param bid 书籍ID
     * @param cid 章节ID
     * @param type 分享类型
     * @param pos 分享位置
     * @param listener 分享监听 分享微信后需：onShareWxSuccess
     */
    public void shareBook(Context context, String bid, String cid, String type, String pos, OnShareSuccessListener listener)
    {
        // An empty type falls back to a book share.
        if (TextUtils.isEmpty(type))
            type = ShareUtil.getTypeBook();

        String params;
        // A book share leaves out cid; for example, bid "12" and pos "p" give "type=<book
        // type>&bid=12&pos=p".
        if (ShareUtil.getTypeBook().equals(type)) {
            params = "type=" + type + "&bid=" + bid+"&pos="+pos;
        } else {
            params = "type=" + type + "&bid=" + bid + "&cid=" + cid + "&pos=" + pos;
        }

        // Only events 0 and 5 below hide this dialog; other events leave it showing.
        APP.showProgressDialog("");
        ShareUtil.fetchShareBookInfo(params, new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase client, int event, Object msg) {
                switch (event) {
                    case 0:// 错误

                        APP.hideProgressDialog();
                        APP.showToast("请检查网络连接");
                        break;
                    case 5:// 完成
                        APP.hideProgressDialog();
                        if (msg != null)
                        {
                            try {
                                // The response is JSON with code, msg and body; a missing code
                                // reads as 0 through optInt and counts as success.
                                JSONObject jsonObject = new JSONObject(String.valueOf(msg));
                                int error = jsonObject.optInt("code");
                                String errorMsg = jsonObject.optString("msg");
                                String callback = jsonObject.optString("body");

                                if (error == 0) {
                                    if (!TextUtils.isEmpty(callback)) {
                                        // On success the body is a command string that is run
                                        // through JavascriptAction; an empty body does nothing.
                                        new JavascriptAction().do_command(callback);
                                    }
                                } else {
                                    APP.showToast(errorMsg);
                                }
                            } catch (JSONException e) {
                                // A malformed response is only logged; no toast is shown.
                                e.printStackTrace();
                            }
                        }
                        break;
                    default:

                        break;
                }

            }
        });
        // The listener is kept only when the context is an ActivityBase; any other context drops
        // it.
        if (context instanceof ActivityBase) {
            ((ActivityBase) context).setOnShareListener(listener);
        }
    }

    public final synchronized void onShare(Activity act, ShareEnum sEnum, MessageReq req, IShareStatus status)
    {
        // Uses no special WeChat-moments title handling.
        onShare(act, sEnum, req, status, false);
    }

    public final synchronized void onShare(final Activity act, final ShareEnum sEnum, final MessageReq req, final IShareStatus status, final boolean isWxFriendSpecial)
    {
        // A null activity or request returns at once without telling the status callback.
        if (act == null || req == null)
            return;
        // Set before posting, so the runnable and the handler built from req both see the chosen
        // channel.
        req.mEnum = sEnum;

        // The handler is always built and the share always started on the UI thread.
        act.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (req.mEnum == ShareEnum.NONE)
                {
                    // NONE builds no handler and leaves mBase as it was; the callback gets code 7
                    // with a prompt to pick a type.
                    if (status != null)
                        status.onShareStatus(req, 7, "请选择分享的类型");
                }
                else
                {
                    switch (req.mEnum)
                    {
                        case NOTE:
                            mBase = new NoteShare(act, req);
                            break;
                        case WEIXIN:
                            mBase = new WeixinShare(act, req);
                            break;
                        case WEIXIN_FRIEND:
                            // 微信朋友圈：Tittle&&Summary => mSummary
                            if (isWxFriendSpecial)
                                req.setTitle(req.mSummary);
                            mBase = new WeixinShare(act, req);
                            break;
                        case QQ:
                        // QQ and QQ_ZONE go through the same QQShare class.
                        case QQ_ZONE:
                            mBase = new QQShare(act, req);
                            break;
                        case WEIBO:
                            mBase = new WeiboShare(act, req);
                            break;
                        case OTHER:
                            mBase = new OtherShare(act, req);
                            break;
                        default:
                            // Every ShareEnum value other than NONE is listed above, so this
                            // return is reached only if new values are added.
                            return;
                    }

                    mBase.setShareStatus(status);
                    if (req instanceof MessageReqNote)
                    {
                        // A note request sent to any channel other than NOTE gets its edit hidden,
                        // so reportShareEvent never opens the note editor for it.
                        if (req.mEnum != ShareEnum.NOTE)
                        {
                            req.isHideEdit = true;
                        }
                    }

                    // This call both reports the event and starts the share.
                    reportShareEvent();
                }
            }
        });

    }

    /**
     * Works on the handler from an earlier onShare: it swaps in the edited request and status,
     * then shares or reopens the editor.
     */
    public final synchronized void onEditedShare(Activity act, MessageReq req, IShareStatus status)
    {
        mBase.mMessageReq = req;
        mBase.setShareStatus(status);
        if (!mBase.hasEdit())
            mBase.share();
        else if (mBase.hasEdit())
            mBase.showEdit();
    }

    /**
     * 第三方接入微信分享成功回调
     */
    public synchronized void onShareWxSuccess()
    {
        // Acts only when the current handler's request targets WEIXIN or WEIXIN_FRIEND; otherwise
        // the call is ignored.
        if (mBase != null && mBase.mMessageReq != null && (mBase.mMessageReq.mEnum == ShareEnum.WEIXIN || mBase.mMessageReq.mEnum == ShareEnum.WEIXIN_FRIEND))
            mBase.onShareSuccess();
    }

    /**
     * 针对WEB请求获取的JSONObject 启动分享 json include as follow: title String 标题 summary String 摘要 url String 分享的url地址
     * picUrl String 默认分享的图片地址 shareType String 分享的应用类型 Speaker String 分享语 attract JSONObject, attract include
     * that key: type String 消息类型 pos String 分享APP的位置 attr JSONObject 具体要分享的内容
     */
    public void shareWeb(final Activity act, JSONObject json, final IShareStatus status)
    {
        // title and shareType are required: getString throws without them, the catch at the end
        // swallows it, and no share starts.
        try
        {
            MessageReq req;
            String pos, tittle, summary, url, picUrl, type, shareType, speaker;
            boolean hasEdit, hasSpeaker;

            tittle = json.getString("title");
            summary = json.optString("summary", "");
            url = json.optString("url", "");
            picUrl = json.optString("picUrl", "");
            shareType = json.getString("shareType");// sina qq qq_zone weixin weixin_friend other default
            hasEdit = json.optBoolean("isEdit", false);
            hasSpeaker = json.has("Speaker");
            speaker = json.optString("Speaker", "");

            JSONObject attract = json.optJSONObject("attract");
            type = attract.optString("type", "");
            pos = attract.optString("pos", "");// 分享APP位置

            // The statistics event is sent before the request is built, so it fires even if later
            // parsing fails.
            BEvent.event("storeShare", (attract == null ? "" : attract.toString()));// 通知BEvent

            // attract.type picks the request class, ignoring case: book, then image, then a link
            // if url is non-empty, else a plain message; summary is passed in two argument slots.
            if (type.equalsIgnoreCase(ShareUtil.getTypeBook()))
            {
                
                req = new MessageReqBook(tittle, summary, summary, pos, type, url, picUrl, "");
            }
            else if (type.equalsIgnoreCase(ShareUtil.getTypeImage()))
            {
                req = new MessageReqImage(tittle, summary, summary, pos, type, picUrl);
            }
            else
            {
                if (!StringUtil.isEmpty(url))
                {
                    req = new MessageReqLink(tittle, summary, summary, pos, type, url, picUrl);
                }
                else
                {
                    req = new MessageReq(tittle, summary, summary, pos, type);
                }
            }

            // With isEdit absent, the edit step is hidden.
            req.isHideEdit = !hasEdit;
            // A Speaker key with an empty value gets the default web speaker; with no Speaker key,
            // mSpeaker is left unset.
            if (hasSpeaker)
            {
                if (StringUtil.isEmpty(speaker))
                    speaker = ShareUtil.defaultWebSpeaker();
                req.mSpeaker = speaker;
            }
            JSONObject attr = attract.optJSONObject("attr");
            if (attr != null)
            {
                // The attr object is added to the request as its JSON string.
                req.add(attr.toString());
            }

            // Mapping ignores case; "default" or any unknown value stays NONE, which onShare
            // reports with code 7.
            ShareEnum tmp = ShareEnum.NONE;
            if (shareType.equalsIgnoreCase("sina"))
                tmp = ShareEnum.WEIBO;
            else if (shareType.equalsIgnoreCase("qq"))
                tmp = ShareEnum.QQ;
            else if (shareType.equalsIgnoreCase("qq_zone"))
                tmp = ShareEnum.QQ_ZONE;
            else if (shareType.equalsIgnoreCase("weixin"))
                tmp = ShareEnum.WEIXIN;
            else if (shareType.equalsIgnoreCase("weixin_friend"))
                tmp = ShareEnum.WEIXIN_FRIEND;
            else if (shareType.equalsIgnoreCase("other"))
                tmp = ShareEnum.OTHER;

            req.mEnum = tmp;

            // 有图片时先下载到缓存目录再分享
            if (!StringUtil.isEmpty(picUrl) && req instanceof MessageReqImage)
            {
                final MessageReqImage tmpReq = (MessageReqImage) req;
                final ShareEnum tEnum = tmp;
                // The cache name is the URL's hashCode added to the cache dir path, so a URL
                // hashing to 12345 maps to cacheDir + "12345" and repeat shares reuse that file.
                final String imagePath = PATH.getCacheDir() + tmpReq.mImageURL.hashCode();
                if (FILE.isExist(imagePath))
                {
                    tmpReq.mImageURL = imagePath;
                    onShare(act, tEnum, req, status);
                }
                else
                {
                    final HttpChannel channel = new HttpChannel();
                    channel.setEventListener(new HttpEventListener() {

                        @Override
                        public void onHttpEvent(HttpClientBase httpClient, int eventType, Object param)
                        {
                            // On event 7 the result is judged by whether the file exists, not by
                            // param.
                            if (eventType == 7)
                            {
                                APP.hideProgressDialog();
                                if (!FILE.isExist(imagePath))
                                    APP.showToast(R.string.share_fail);
                                else
                                {
                                    tmpReq.mImageURL = imagePath;
                                    // tmpReq.mEnum was set above to the same value as tEnum.
                                    onShare(act, tmpReq.mEnum, tmpReq, status);
                                }
                            }
                            else if (eventType == 0)
                            {
                                APP.hideProgressDialog();
                                APP.showToast(R.string.share_fail);
                                // Only ShareStatusCallback implementations are told of the
                                // failure, with value 2.
                                if (status instanceof ShareStatusCallback)
                                    ((ShareStatusCallback) status).onShareResult(2);
                            }
                        }
                    });
                    // Cancelling the dialog cancels the download, and no share happens.
                    APP.showProgressDialog(APP.getString(R.string.tip_loading), new APP.ProgressCancelListener() {

                        @Override
                        public void onCancel(Object obj)
                        {
                            channel.cancel();
                        }
                    }, null);
                    // The download starts only after the listener and the cancelable dialog are in
                    // place.
                    channel.downloadFile(tmpReq.mImageURL, imagePath);
                }
            }
            else
            {
                onShare(act, tmp, req, status);
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * 启动分享之前上报参数 为BEvent统计上报
     */
    private void reportShareEvent()
    {
        // Needs mBase and its request to be set, which onShare does just before calling this.
        try
        {
            // eventid=share01&pos=1&type=orgin&way=1
            String pos, type, way;
            pos = mBase.mMessageReq.mPos;
            type = mBase.mMessageReq.mMsgType;
            // way is the enum name, for example "WEIXIN".
            way = String.valueOf(mBase.mMessageReq.mEnum);
            ArrayMap<String, String> eventParams = new ArrayMap<String, String>();
            eventParams.put("pos", pos);
            eventParams.put("type", type);
            eventParams.put("way", way);
            BEvent.event("share01", eventParams);

        }
        catch (Exception e)
        {

        }

        // No editor means share at once; a note request whose edit is not hidden opens the note
        // editor; every other request opens the normal editor. The reporting try block above
        // cannot stop this step.
        if (!mBase.hasEdit())
            mBase.share();
        else if (mBase.hasEdit() && mBase.mMessageReq instanceof MessageReqNote && !mBase.mMessageReq.isHideEdit)
            mBase.showNoteEdit();
        else if (mBase.hasEdit())
            mBase.showEdit();
    }

    private Comparator shareTypeComparator = new Comparator() {
        public int compare(Object lhs, Object rhs)
        {
            return compareShareTypes((ShareType) lhs, (ShareType) rhs);
        }

        // Orders by ascending sort: sort 3 against 1 returns 1, so 3 goes after 1.
        public int compareShareTypes(ShareType st1, ShareType st2)
        {
            /* For ascending order */
            return (st1.sort > st2.sort) ? 1 : (st1.sort < st2.sort) ? -1 : 0;
        }
    };

    /**
     * Returns the stored list itself, or null when no config was loaded.
     */
    public synchronized List<ShareType> getShareTypes() {
        return shareTypes;
    }

    public final synchronized void recycle()
    {
    }

    public int getSharedStatus() {
        return sharedStatus;
    }

    public void setSharedStatus(int sharedStatus) {
        this.sharedStatus = sharedStatus;
    }

    /**
     * Forwards the value only when the current handler is a WeiboShare; otherwise it is dropped.
     */
    public void onShareWeiboCallback(int value){
        if(mBase instanceof WeiboShare){
            ((WeiboShare) mBase).onShareResult(value);
        }
    }
}
