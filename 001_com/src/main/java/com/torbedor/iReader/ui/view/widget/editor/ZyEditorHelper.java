/*
 * Static helpers behind the emoticon-capable comment editor, with no instance state. They encode
 * emoticons to and from an underscore-separated save string, build the local paths that also serve
 * as image cache keys, and filter emoticon packs by entrance. They decide whether a pack must be
 * bought, handle purchase results, and turn web-page JSON requests into a ZyEditorView attached to
 * the top fragment of the current ActivityBase. The only shared state is the lazily cached
 * emoticon directory, a shared ColorDrawable, and preference entries for the asset owner and the
 * per-orientation keyboard height. Most UI work is posted to the UI thread and swallows
 * exceptions, so failures stay silent.
 */
package com.torbedor.iReader.ui.view.widget.editor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.ActivityReFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.ParserResultInfo;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotSpan;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import app.html.HtmlRenderer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ZyEditorHelper {

    /**
     * Entrance codes are matched as strings against the comma-separated support_entrace of each
     * pack in isEntranceSupported, where "0" (ENTRANCE_ALL) admits a pack to every entrance.
     */
    public static final int ENTRANCE_ALL = 0;// 全部
    public static final int ENTRANCE_TOPIC = 1;// 发话题
    public static final int ENTRANCE_REPLY = 2;// 回复
    public static final int ENTRANCE_DANMU = 3;
    public static final int ENTRANCE_IDEA = 4;// 灵感
    public static final int ENTRANCE_VOICE_COMMENT = 5;// 好评声音
    public static final int ENTRANCE_VOICE_REPLY = 6;// 回复声音
    public static final int ENTRANCE_BANLI_COMMENT = 7;// 办理证件下的评论
    public static final int ENTRANCE_BOOK_COMMENT = 8;// 书籍 下的评论
    @VersionCode(760)
    public static final int ENTRANCE_FULLSCREEN_TALK = 98;// 全屏评论入口
    @VersionCode(750)
    public static final int ENTRANCE_NOT_FULLSCREEN = 99;// 通用的非全屏评论入口

    /**
     * Parse modes handed to HtmlRenderer and to ZyEditorView.initControlBar; the fromHtml
     * overloads default to MODE_FULL, and fromHtmlOnlyHandleEmot uses MODE_ONLY_EMOT_CHAR.
     */
    public static final int MODE_FULL = 1;
    public static final int MODE_EMOT_CHAR = 2;
    public static final int MODE_ONLY_EMOT_CHAR = 3;

    public static final int STYLE_CHAR_SMALL = 0;
    public static final int STYLE_CHAR_MIDDLE = 1;
    public static final int STYLE_CHAR_LARGE = 2;

    /**
     * Compared with EmotPackInfo.own and is_free in isNeedBuy and checkItemClick.
     */
    public static final int PACK_OWN_NO = 0;
    public static final int PACK_OWN_YES = 1;

    public static final int PACK_FREE_NO = 0;
    public static final int PACK_FREE_YES = 1;


    public static final int PACK_TYPE_CHAR = 0;
    public static final int PACK_TYPE_IMG = 1;

    /**
     * Extra under which handleEmotOrderFinish returns the purchased pack id to the activity that
     * started the fee page, or -1 when the order code was not 0.
     */
    public static final String INTENT_KEY_EMOT_FEE_ID = "INTENT_KEY_EMOT_FEE_ID";

    /**
     * Holds the user name whose emoticon assets were last recorded by updateAssetFinish;
     * getNeedUpdateAsset compares it with the signed-in user.
     */
    private static final String ASSET_USER_KEY = "SP_KEY_ZYEDITOR_ASSET_USR";
    /**
     * Keyboard heights are kept apart per orientation, because the soft keyboard height differs
     * between landscape and portrait.
     */
    private static final String KEYBOARD_HEIGHT_LANDSCAPE_KEY = "SP_KEY_KEYBOARD_HEIGHT_LANDSCAPE";
    private static final String KEYBOARD_HEIGHT_PORTRAIT_KEY = "SP_KEY_KEYBOARD_HEIGHT_PORTRAIT";
    /**
     * Returned by getKeyboardHeight when no height has been saved yet for the current orientation.
     */
    public static final int SP_DEFVALUE_KEYBOARD_HEIGHT = -1;

    /**
     * Filled lazily from PATH.getEmotDir() by the path helpers and then reused, so the directory
     * is looked up once per process.
     */
    private static String emotDirPath;
    private static ColorDrawable emotColorDrawable;//表情背景

    /**
     * Plain holder for one emoticon's identity and size. Only name, packId, emotId, width and
     * height go into the save string; type and strChar are never written by getStrSaveFormat or
     * read back by getEmotSaveFormat.
     */
    public static class EmotSaveFormat {
        public String name;
        public int packId;
        public int emotId;
        public int type;
        public int width;
        public int height;
        public String strChar;
    }

    /**
     * name_packid_emotid_w_h
     * isDanmu 弹幕尺寸表情大小 宽高放大1.25
     */
    public static String getStrSaveFormat(EmotSaveFormat entity, boolean isDanmu) {
        // A null entity gives an empty string rather than null. Example: name "smile", pack 3,
        // emot 12, 40x40 gives "smile_3_12_40_40"; with isDanmu it gives "smile_3_12_50_50", and a
        // 41 width becomes 51 because the (int) cast truncates 51.25.
        StringBuilder result = new StringBuilder("");
        if (entity != null) {
            if (isDanmu) {
                result.append(entity.name).append("_").append(entity.packId).append("_").append(entity.emotId).append("_").append((int) (entity.width * 1.25)).append("_").append((int) (entity.height * 1.25));
            } else {
                result.append(entity.name).append("_").append(entity.packId).append("_").append(entity.emotId).append("_").append(entity.width).append("_").append(entity.height);
            }
        }
        return result.toString();
    }

    /**
     * Non-danmu form, using the stored width and height unchanged.
     */
    public static String getStrSaveFormat(EmotSaveFormat entity) {
        return getStrSaveFormat(entity, false);
    }

    /**
     * Inverse of getStrSaveFormat: it needs at least five parts and reads the first five in order,
     * ignoring any extra parts. It returns null for empty input, too few parts, or any non-numeric
     * id or size, because the catch discards the half-filled entity.
     */
    public static EmotSaveFormat getEmotSaveFormat(String strSaveFormat) {
        EmotSaveFormat entity = null;
        if (!StringUtil.isEmpty(strSaveFormat)) {
            String[] arr = strSaveFormat.split("_");
            if (arr.length > 4) {
                try {
                    entity = new EmotSaveFormat();
                    entity.name = arr[0];
                    entity.packId = Integer.parseInt(arr[1]);
                    entity.emotId = Integer.parseInt(arr[2]);
                    entity.width = Integer.parseInt(arr[3]);
                    entity.height = Integer.parseInt(arr[4]);
                } catch (Exception e) {
                    entity = null;
                }
            }
        }
        return entity;
    }


    /**
     * Keeps only the text before the first underscore and wraps it in brackets, so
     * "smile_3_12_40_40" becomes "[smile]". The result is empty when there is no underscore or
     * when the string starts with one, since indexNameEnd must be greater than 0.
     */
    public static String getEmotSimpleFormat(String strSaveFormat) {
        String strSimple = "";
        if (!TextUtils.isEmpty(strSaveFormat)) {
            int indexNameEnd = strSaveFormat.indexOf("_");
            if (indexNameEnd > 0) {
                strSimple = "[" + strSaveFormat.substring(0, indexNameEnd) + "]";
            }
        }
        return strSimple;
    }

    //表情包zip压缩包存放目录
    public static String getPackIconZipPath(int packId) {
        if (StringUtil.isEmpty(emotDirPath)) {
            emotDirPath = PATH.getEmotDir();
        }
        return emotDirPath + "packzip_" + packId;
    }

    //表情对应的icon路径
    public static String getEmotIconPath(int id) {
        if (StringUtil.isEmpty(emotDirPath)) {
            emotDirPath = PATH.getEmotDir();
        }
        return emotDirPath + id;
    }

    //表情包icon下载存放路径
    public static String getPackIconPath(int id) {
        if (StringUtil.isEmpty(emotDirPath)) {
            emotDirPath = PATH.getEmotDir();
        }
        return emotDirPath + "pack_" + id;
    }

    /**
     * Every fromHtml overload funnels into HtmlRenderer with MODE_FULL and a maxImageWidth of -1,
     * unless the caller passes its own values.
     */
    public static Spanned fromHtml(String text){
        return fromHtml(text, MODE_FULL);
    }

    public static Spanned fromHtml(ParserResultInfo parserResultInfo) {
        return HtmlRenderer.parseResult(parserResultInfo, MODE_FULL, -1);
    }

    public static Spanned fromHtml(String text,int parseMode){
        return fromHtml(text, parseMode, -1);
    }

    public static Spanned fromHtml(String text, int parseMode, int maxImageWidth) {
        return HtmlRenderer.parseHtml(text, parseMode, maxImageWidth);
    }

    /**
     * Renders only emoticon markup, with MODE_ONLY_EMOT_CHAR, and flattens the result to a plain
     * String, so any span styling is dropped.
     */
    public static String fromHtmlOnlyHandleEmot(String text) {
        return HtmlRenderer.parseHtml(text, ZyEditorHelper.MODE_ONLY_EMOT_CHAR, -1).toString();
    }

    public static List<EmotPackInfo> getLstEmot(int entrance) {
        // Always returns a new list, which is empty when the pack manager has no packs yet, so
        // callers can iterate it without a null check.
        List<EmotPackInfo> lstEmot = new ArrayList<>();
        if (EmotPackManager.packList != null && EmotPackManager.packList.size() > 0) {
            for (EmotPackInfo item : EmotPackManager.packList) {
                if (isEntranceSupported(entrance, item.support_entrace)) {
                    lstEmot.add(item);
                }
            }
        }
        return lstEmot;
    }

    /**
     * Example: support "1, 2" with entrance 2 matches after trimming; support "0" matches any
     * entrance; an empty or null support string matches nothing, so such a pack is hidden
     * everywhere.
     */
    private static boolean isEntranceSupported(int currEntrance, String supportEntrance) {
        boolean isContain = false;
        if (!StringUtil.isEmpty(supportEntrance)) {
            String[] arr = supportEntrance.split(",");
            // This local string shadows the int constant of the same name, but it holds the same
            // value, "0".
            String ENTRANCE_ALL = String.valueOf(0);
            String strCurrEntrance = String.valueOf(currEntrance);
            for (String item : arr) {
                if (item.trim().equals(ENTRANCE_ALL) || item.trim().equals(strCurrEntrance)) {
                    isContain = true;
                    break;
                }
            }
        }
        return isContain;
    }

    //刷新当前用户的表情资产
    public static void updateCurUsrAsset() {
        EmotPackManager.requestPackAssets();
    }

    public static boolean getNeedUpdateAsset() {
        // Returns true whenever the stored owner differs from the signed-in user, including before
        // any owner has been saved or after switching accounts; isNeedBuy then treats every pack
        // as not owned.
        String curUsr = SPHelperTemp.getInstance().getString(ASSET_USER_KEY, "");
        return !curUsr.equals(Account.getInstance().getUserName());
    }

    public static void updateAssetFinish() {
        // Records the current user as the owner of the loaded assets, which makes
        // getNeedUpdateAsset false until the account changes.
        SPHelperTemp.getInstance().setString(ASSET_USER_KEY, Account.getInstance().getUserName());
    }

    public static void handleEmotOrderFinish(final JSONObject jsonObject) {
        // Work is posted to the UI thread because it finishes an activity and shows a toast. A
        // missing "Data" object throws inside the try and is silently ignored.
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonData = jsonObject.optJSONObject("Data");
                    int code = jsonData.optInt("Code", -1);
                    int feePackId = -1;
                    // Only code 0 counts as success. The pack id then comes from "Body" and the
                    // pack is marked owned locally without a new asset request; otherwise
                    // feePackId stays -1.
                    if (code == 0) {
                        feePackId = jsonData.optInt("Body");
                        EmotPackManager.markPackOwned(feePackId);
                    }
                    // The fee page is closed with RESULT_OK on both success and failure, so the
                    // activity waiting for the result must check the INTENT_KEY_EMOT_FEE_ID extra
                    // for -1.
                    if (APP.getCurrActivity() != null && (APP.getCurrActivity() instanceof ActivityFee || APP.getCurrActivity() instanceof ActivityReFee)) {
                        Intent data = new Intent();
                        data.putExtra(INTENT_KEY_EMOT_FEE_ID, feePackId);
                        APP.getCurrActivity().setResult(Activity.RESULT_OK, data);
                        APP.getCurrActivity().finish();
                    }
                    String msg = jsonData.optString("Msg", "");
                    if (!StringUtil.isEmpty(msg)) {
                        APP.showToast(msg);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Same flow as handleEmotOrderFinish, but on success it refreshes the whole asset list instead
     * of marking one pack, and the result Intent carries no pack id.
     */
    @VersionCode(760)
    public static void handleEmotVipOrderFinish(final JSONObject jsonObject) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonData = jsonObject.optJSONObject("Data");
                    int code = jsonData.optInt("Code", -1);
                    if (code == 0) {
                        EmotPackManager.requestPackAssets();
                    }
                    if (APP.getCurrActivity() != null && (APP.getCurrActivity() instanceof ActivityFee || APP.getCurrActivity() instanceof ActivityReFee)) {
                        Intent data = new Intent();
                        APP.getCurrActivity().setResult(Activity.RESULT_OK, data);
                        APP.getCurrActivity().finish();
                    }
                    String msg = jsonData.optString("Msg", "");
                    if (!StringUtil.isEmpty(msg)) {
                        APP.showToast(msg);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Bridges a reply request from a web page into the inline editor. It reads the target ids, the
     * hint and the optional JavaScript callback names from "Data", builds a submit listener and a
     * keyboard listener, and hands both to handleReplyInner.
     */
    public static void handleReplyJs(JSONObject object, final WebView webView) {
        JSONObject data = object.optJSONObject("Data");

        final String topicId = data.optString("topicId");

        // optInt yields 0 when parentId is missing, so the string is then "0". This value also
        // serves as the cache key passed to handleReplyInner.
        String tmpParentId = String.valueOf(data.optInt("parentId"));
        final String parentId = tmpParentId;

        final String to = data.optString("to");

        final String toUser = data.optString("toUser");

        String hint = data.optString("hint");
        // An explicit hint wins. Otherwise a reply prefix is joined to toUser, and the hint is
        // empty when toUser is empty too.
        String hintQuick = StringUtil.isEmpty(hint) ? (StringUtil.isEmpty(toUser) ? "" : "回复：" + toUser) : hint;

        String keyboardOpen = "";
        String keyboardClose = "";
        JSONObject jsonFunc = data.optJSONObject("func");
        // The callback names are read only when a WebView exists to run them; without one they
        // stay empty and the UI listener does nothing.
        if (jsonFunc != null && webView != null) {
            keyboardOpen = jsonFunc.optString("keyboardOpen");
            keyboardClose = jsonFunc.optString("keyboardClose");
        }

        IInteractListener listener = new IInteractListener() {
            @Override
            public void submit(final ZyEditorView editorView, String content) {
                // Posts the reply as a form: content plus the captured ids, an empty "res", and
                // account signature parameters added to the same map before it is URL-encoded.
                String urlInteract = URL.appendURLParam(URL.URL_EDITOR_REPLY);
                ArrayMap<String, String> posts = new ArrayMap<>();
                posts.put("content", content);
                posts.put("topicId", topicId);
                posts.put("parentId", parentId);
                posts.put("res", "");
                posts.put("to", to);
                BaseAccountLogin.signParamsWithAccount(posts);
                final HttpChannel httpChannel = new HttpChannel();
                httpChannel.setEventListener(new HttpEventListener() {
                    @Override
                    public void onHttpEvent(HttpClientBase client, int event, Object param) {
                        switch (event) {
                            // Event 0 is treated as a network failure and event 5 as the response
                            // body; both hide the progress dialog, and all other events are
                            // ignored.
                            case 0: {
                                APP.hideProgressDialog();
                                APP.showToast(R.string.network_general_error);
                            }
                            break;
                            case 5: {
                                try {
                                    APP.hideProgressDialog();
                                    JSONObject respJson = new JSONObject(param.toString());
                                    int code = respJson.optInt("code");
                                    // The response is JSON, and only code 0 counts as success. Any
                                    // other code shows the server "msg", or the generic
                                    // submit-failure string when msg is empty.
                                    if (code == 0) {
                                        APP.showToast(R.string.editor_submit_success);
                                        // The editor and the WebView are view operations, so they
                                        // run on the UI thread; the page is scrolled to the top
                                        // and reloaded without the showBox=1 query parameter.
                                        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (editorView != null) {
                                                    editorView.disapear();
                                                }
                                                if (webView != null) {
                                                    webView.scrollTo(0, 0);
                                                    String url = webView.getOriginalUrl().replace("&showBox=1", "").replace("?showBox=1", "");
                                                    webView.loadUrl(url);
                                                }
                                            }
                                        });
                                    } else {
                                        String msg = respJson.optString("msg");
                                        if (StringUtil.isEmpty(msg)) {
                                            msg = APP.getResources().getString(R.string.editor_submit_fail);
                                        }
                                        APP.showToast(msg);
                                    }
                                } catch (JSONException e) {
                                }
                            }
                            break;
                            default:
                                break;
                        }
                    }
                });
                try {
                    // The network is checked before posting; with no network the user only sees a
                    // toast and no request or dialog is made.
                    if (PluginRely.getNetTypeImmediately() == -1) {
                        APP.showToast(R.string.network_general_error);
                    } else {
                        httpChannel.postBytes(urlInteract, Util.getUrledParamStr(posts).getBytes("UTF-8"));
                        // The progress dialog is shown after the post starts, and cancelling it
                        // cancels that same channel.
                        APP.showProgressDialog(APP.getCurrActivity(), APP.getResources().getString(R.string.editor_submit_loading), new APP.ProgressCancelListener() {
                            @Override
                            public void onCancel(Object obj) {
                                httpChannel.cancel();
                            }
                        });
                    }
                } catch (UnsupportedEncodingException e) {
                }
            }

            @Override
            public void insertImg(ZyEditorView editorView) {
            }

            @Override
            public void insertBook(ZyEditorView editorView, String bookId) {
            }
        };
        // Final copies are needed because the anonymous listener below captures them, while the
        // originals are reassigned above.
        final String finalKeyboardOpen = keyboardOpen;
        final String finalKeyboardClose = keyboardClose;
        IUIListener listenerUI = new IUIListener() {
            @Override
            public void show(int top, final int keyboardHeight) {
                if (!StringUtil.isEmpty(finalKeyboardOpen)) {
                    // The 100 ms delay gives the layout time to settle before the page is told
                    // about the keyboard; the WebView and the callback name are checked again when
                    // the delayed task runs.
                    IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (webView != null && !StringUtil.isEmpty(finalKeyboardOpen)) {
                                float density = APP.getResources().getDisplayMetrics().density;

                                int controlBarHeight = 0;
                                // Casts the current activity to ActivityBase and adds the editor
                                // control bar height, when that fragment has an editor, to the
                                // keyboard height reported to the page.
                                BaseFragment baseFragment = ((ActivityBase) APP.getCurrActivity()).getCoverFragmentManager().getTopFragment();
                                if (baseFragment != null && baseFragment.mEditorView != null) {
                                    controlBarHeight = baseFragment.mEditorView.getControlBarHeight();
                                }
                                // Pixels are converted to density-independent units for the page.
                                // Example: keyboard 800 px plus control bar 100 px at density 2.0
                                // gives 450, so the page runs "javascript:" followed by
                                // finalKeyboardOpen and "(450)"; the int cast drops any fraction.
                                float f = ((keyboardHeight + controlBarHeight) * 1.0f) / density;

                                String callback = "javascript:" + finalKeyboardOpen + "(" + (int) f + ")";
                                webView.loadUrl(callback);
                            }
                        }
                    }, 100);
                }
            }

            @Override
            public void hide() {
                if (!StringUtil.isEmpty(finalKeyboardClose)) {
                    IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (webView != null && !StringUtil.isEmpty(finalKeyboardClose)) {
                                // The close callback takes no arguments and uses the same 100 ms
                                // delay as show.
                                String callback = "javascript:" + finalKeyboardClose + "()";
                                webView.loadUrl(callback);
                            }
                        }
                    }, 100);

                }
            }
        };
        // Parent id, hint and a limit of 2000 characters go to the shared editor attach path.
        handleReplyInner(tmpParentId, hintQuick, 2000, listener, listenerUI);
    }

    /**
     * Attaches the inline editor to the top fragment of the current ActivityBase and shows it.
     * Nothing happens without an interaction listener, or when the current activity is not an
     * ActivityBase.
     */
    public static void handleReplyInner(final String cacheKey, final String hint, final int maxCount, final IInteractListener listenerInteract, final IUIListener listenerUI) {
        if (listenerInteract != null) {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase) {
                            // The fragment owns its editor in mEditorView. The view is built once
                            // and then reused, so the mode and maxCount given to initControlBar
                            // apply only on first creation; later calls change only the hint, the
                            // listeners and the visibility.
                            BaseFragment baseFragment = ((ActivityBase) APP.getCurrActivity()).getCoverFragmentManager().getTopFragment();
                            if (baseFragment != null) {
                                if (baseFragment.mEditorView == null) {
                                    baseFragment.mEditorView = new ZyEditorView(APP.getCurrActivity());
                                    baseFragment.mEditorView.initControlBar(ZyEditorHelper.MODE_EMOT_CHAR, maxCount, listenerInteract);
                                    baseFragment.mEditorView.setVisibility(View.INVISIBLE);// 初始不可见
                                    ((ViewGroup) baseFragment.getView()).addView(baseFragment.mEditorView);
                                    // Pan mode keeps the window from resizing when the keyboard
                                    // opens, so the attached editor is panned into view instead.
                                    APP.getCurrActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                                }
                                // Hint and listeners are refreshed on every call, so a reused
                                // editor submits to the newest caller's listener.
                                baseFragment.mEditorView.updateEditTextHint(cacheKey, hint);
                                baseFragment.mEditorView.setUIListener(listenerUI);
                                baseFragment.mEditorView.setInteractListener(listenerInteract);
                                baseFragment.mEditorView.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /*******
     * 非全屏编辑界面
     *******/
    @VersionCode(750)
    public static void handleNotFullScreen(final String cacheKey, final String hint, final int maxCount, final boolean needEmot,
                                           final String submitText, final String maxCountPrompt, final String editText, final IInteractListener listenerInteract, final IUIListener listenerUI) {
        if (listenerInteract != null) {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase) {
                            BaseFragment baseFragment = ((ActivityBase) APP.getCurrActivity()).getCoverFragmentManager().getTopFragment();
                            if (baseFragment != null) {
                                if (baseFragment.mEditorView == null) {
                                    baseFragment.mEditorView = new ZyEditorView(APP.getCurrActivity());
                                    baseFragment.mEditorView.initControlBarNotFullScreen(ENTRANCE_NOT_FULLSCREEN, maxCount, needEmot, submitText, maxCountPrompt, listenerInteract);
                                    baseFragment.mEditorView.setVisibility(View.INVISIBLE);// 初始不可见
                                    ((ViewGroup) baseFragment.getView()).addView(baseFragment.mEditorView);
                                    APP.getCurrActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                                }
                                baseFragment.mEditorView.updateEditTextHint(cacheKey, hint);
                                baseFragment.mEditorView.setUIListener(listenerUI);
                                baseFragment.mEditorView.setInteractListener(listenerInteract);
                                baseFragment.mEditorView.setVisibility(View.VISIBLE);
                                // Prefilled text is written through setTextFormated on every call
                                // when it is not empty, after the view is made visible; empty text
                                // leaves the current content as it is.
                                if (!StringUtil.isEmpty(editText)) {
                                    baseFragment.mEditorView.getViewEditText().setTextFormated(editText);
                                }
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            });
        }
    }

    /**
     * Opens the topic-edit page for a web request. It copies the ids, the image-upload flags and
     * the activity info from "Data", maps the whole Data object into a ParserResultInfo through
     * fastjson, and starts the plugin fragment for a result with request code 8456.
     */
    public static void handleEditTopicJs(final JSONObject object){
        if (APP.getCurrActivity() != null) {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject data = object.optJSONObject("Data");
                        String circleId = data.optString("circleId");
                        String topicId = data.optString("topicId");
                        boolean caUpImg = data.optBoolean("caUpImg");
                        String upImgToast = data.optString("upImgToast");
                        String activityId = data.optString("activityId");
                        String activityDesc = data.optString("activityDesc");

                        String dataStr =  data.toString();
                        ParserResultInfo parserResultInfo = JSON.parseObject(dataStr, ParserResultInfo.class);

                        String entry = UrlRouter.buildPluginUrl("pluginwebdiff_bookdetail") + "/BookCommentFragmentNew";

                        Bundle bundle = new Bundle(); // 传递的值
                        bundle.putInt("supportEntrance",ZyEditorHelper.ENTRANCE_TOPIC);
                        // The topic editor gets entrance ENTRANCE_TOPIC and the same
                        // 2000-character limit as replies.
                        bundle.putInt("maxCount", 2000);

                        bundle.putString("circleId",circleId);
                        bundle.putString("topicId",topicId);
                        bundle.putBoolean("caUpImg",caUpImg);
                        bundle.putString("upImgToast", upImgToast);
                        bundle.putParcelable("parserResultInfo", parserResultInfo);

                        bundle.putString("activityId",activityId);
                        bundle.putString("activityDesc",activityDesc);

                        UrlRouter.openUrlForResultNewActivity(APP.getCurrActivity(), entry, bundle, 8456, true);
                    } catch (Exception e) {

                    }
                }
            });
        }
    }

    /**
     * Keyboard visibility callbacks from the editor; the implementation in handleReplyJs uses only
     * the keyboard height and ignores top.
     */
    public interface IUIListener {
        void show(int top, int keyboard);

        void hide();
    }

    /**
     * Actions raised by the editor; handleReplyJs implements only submit and leaves insertImg and
     * insertBook empty.
     */
    public interface IInteractListener {
        void submit(ZyEditorView zyEditor, String content);

        void insertImg(ZyEditorView zyEditor);

        void insertBook(ZyEditorView zyEditor, String bookId);
    }

    /**
     * Returns false when there is no current activity, so keyboard heights then fall back to the
     * portrait key.
     */
    public static boolean isLandscape() {
        return APP.getCurrActivity() != null && APP.getCurrActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    //根据横竖屏获取键盘高度
    public static int getKeyboardHeight() {
        if (isLandscape()) {
            return SPHelperTemp.getInstance().getInt(KEYBOARD_HEIGHT_LANDSCAPE_KEY, SP_DEFVALUE_KEYBOARD_HEIGHT);
        } else {
            return SPHelperTemp.getInstance().getInt(KEYBOARD_HEIGHT_PORTRAIT_KEY, SP_DEFVALUE_KEYBOARD_HEIGHT);
        }
    }

    //根据横竖屏存储键盘高度
    public static void setKeyboardHeight(int height) {
        if (isLandscape()) {
            SPHelperTemp.getInstance().setInt(KEYBOARD_HEIGHT_LANDSCAPE_KEY, height);
        } else {
            SPHelperTemp.getInstance().setInt(KEYBOARD_HEIGHT_PORTRAIT_KEY, height);
        }
    }

    /**
     * Reads the platform's navigation_bar_height dimension by name, and returns 0 when there is no
     * context or no bar is detected.
     */
    public static int getNavigationHeight(Context context) {
        if (context != null && navigationBarExist(context)) {
            //底部虚拟导航栏高度
            return context.getResources().getDimensionPixelSize(context.getResources().getIdentifier("navigation_bar_height", "dimen", "android"));
        } else {
            return 0;
        }
    }

    public static boolean navigationBarExist(Context context) {
        boolean isExist = false;
        if (context != null) {
            boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            // A device with neither a permanent menu key nor a hardware back key is assumed to
            // have an on-screen bar, and the metrics check is skipped.
            if (!hasMenuKey && !hasBackKey) {
                isExist = true;
            } else {
                isExist = false;
            }
            if (!isExist) {
                //判断是否存在NavigationBar
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display d = windowManager.getDefaultDisplay();

                DisplayMetrics realDisplayMetrics = new DisplayMetrics();

                // Real metrics exist only from API 17. On older versions realDisplayMetrics stays
                // zero, the differences cannot be positive, and the method returns false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    d.getRealMetrics(realDisplayMetrics);
                }

                int realHeight = realDisplayMetrics.heightPixels;
                int realWidth = realDisplayMetrics.widthPixels;

                DisplayMetrics displayMetrics = new DisplayMetrics();
                d.getMetrics(displayMetrics);

                int displayHeight = displayMetrics.heightPixels;
                int displayWidth = displayMetrics.widthPixels;

                // The bar is taken to exist when the full screen is larger than the usable area.
                // Example: a real height of 1920 against a display height of 1794 gives true.
                isExist = (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
            }
        }
        return isExist;
    }

    /**
     * Shows an emoticon icon (isEmot) or a pack icon, keyed by its local path. A cached bitmap is
     * shown at once; otherwise the view is cleared and, when a url is given, loaded
     * asynchronously.
     */
    public static void setBitmap(final ImageView imageView, boolean isEmot, int id, String url) {
        String cacheKey;
        if (isEmot) {
            cacheKey = getEmotIconPath(id);
        } else {
            cacheKey = getPackIconPath(id);
        }


        // Checks the loader cache under the path key first; a recycled bitmap is treated as a
        // miss.
        Bitmap bmpIcon = VolleyLoader.getInstance().get(APP.getAppContext(), cacheKey);
        if (bmpIcon != null && !bmpIcon.isRecycled()) {
            imageView.setImageBitmap(bmpIcon);
        } else {
            imageView.setImageBitmap(null);
            if (!StringUtil.isEmpty(url)) {
                // Tagging the view with the key lets the callback drop a response when a later
                // setBitmap call has since tagged the view with another key, such as in a reused
                // list cell.
                imageView.setTag(cacheKey);
                VolleyLoader.getInstance().get(url, cacheKey, new ImageListener() {
                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        if (response.mBitmap != null && !response.mBitmap.isRecycled()) {
                            if (imageView.getTag() != null) {
                                Object tKey = imageView.getTag();
                                if (response.mCacheKey.equals(tKey)) {
                                    imageView.setImageBitmap(response.mBitmap);
                                }
                            }
                        }
                    }

                    @Override
                    public void onErrorResponse(ErrorVolley error) {
                    }
                });
            }
        }
    }


    /**
     * Returns true only for a paid pack the user does not own. Ownership is ignored while
     * getNeedUpdateAsset is true, so after an account switch every paid pack counts as not bought
     * until the assets are recorded again.
     */
    public static boolean isNeedBuy(EmotPackInfo curPackItem) {
        boolean isOwn = getNeedUpdateAsset() ? false : curPackItem.own == PACK_OWN_YES;
        return curPackItem.is_free != PACK_FREE_NO || isOwn ? false : true;
    }

    /**
     * Shows a toast when Device.getNetType() reports -1 and returns whether the action may
     * proceed.
     */
    public static boolean checkNet() {
        boolean canClick = true;
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.online_net_error_tip);
            canClick = false;
        }
        return canClick;
    }

    /**
     * return true时，表明可以正常使用表情，否则弹出相应的提示
     */
    public static boolean checkItemClick(EmotPackInfo itemPack, EmotInfo itemEmot, String bid, String bname, int type) {
        // The order of checks matters: for paid packs, login and loaded assets are required before
        // the purchase decision, because isNeedBuy relies on the assets. Each blocking branch
        // starts its follow-up (login, asset refresh, fee page) at most once per quick click and
        // returns false; free packs skip straight to the purchase check, which is always false for
        // them.
        boolean canClick = false;
        // 是否需要购买
        boolean needBuy = isNeedBuy(itemPack);
        // 付费表情包
        if (itemPack.is_free == PACK_FREE_NO) {
            if (!PluginRely.isLoginSuccess()) {
                if (!Util.inQuickClick()) {
                    LoginLauncher.launchLogin(APP.getCurrActivity());
                }
                return canClick;
            }
            if (!EmotPackManager.assetsReady) {// 用户已登陆，但是本地还没有自己的assets数据，需要再次请求
                if (!Util.inQuickClick() && checkNet()) {
                    updateCurUsrAsset();
                }
                return canClick;
            }
        }
        if (needBuy) {
            if (checkNet() && !Util.inQuickClick()) {
                startActivityFee(itemPack.id, bid, bname, type);
            }
        } else {
            canClick = true;
        }
        return canClick;
    }

    /**
     * 表情包购买
     */
    public static void startActivityFee(int packId, String bid, String bname, int type) {
        // The fee page is the one handleEmotOrderFinish and handleEmotVipOrderFinish later close
        // with RESULT_OK. The pack id, bid, bname and type are added to the order URL, and the
        // caller receives the result under request code 8454.
        Activity activity = APP.getCurrActivity();
        if (activity != null) {
            StringBuilder url = new StringBuilder();
            url.append(URL.URL_EDITOR_EMOT_ORDER).append(packId).append("&bid=").append(bid)
                    .append("&bname=").append(bname).append("&type=").append(type);
            Intent intent = new Intent(activity, ActivityFee.class);
            Bundle bundle = new Bundle();
            bundle.putString("feeUrl", url.toString());
            intent.putExtras(bundle);
            activity.startActivityForResult(intent, 8454);
            // The page slides in from the bottom, with no exit animation for the current activity.
            Util.overridePendingTransition(activity, R.anim.slide_in_bottom_500, 0);
        }
    }

    /**
     * Points every EmotSpan in the text at one callback that invalidates attachView, so a span
     * drawable asking to redraw repaints the view showing it. Non-spanned text, null input or text
     * without EmotSpans is left alone.
     */
    public static void initEmotDrawableCallback(CharSequence charSequence, final View attachView) {
        if (charSequence != null && attachView != null && charSequence instanceof Spanned) {
            Spanned spanned = (Spanned) charSequence;
            EmotSpan[] arrImgSpans = spanned.getSpans(0, spanned.length(), EmotSpan.class);
            if (arrImgSpans != null && arrImgSpans.length > 0) {
                EmotSpan.EmotCallback emotCallback = new EmotSpan.EmotCallback() {
                    @Override
                    public void invalidateDrawable(@NonNull Drawable who) {
                        attachView.invalidate();
                    }
                };
                for (EmotSpan span : arrImgSpans) {
                    span.setEmotCallback(emotCallback);
                }
            }
        }
    }

    /**
     * Builds clipboard text by replacing each ReplacementSpan's covered text with its "[name]"
     * form from getEmotSimpleFormat. Plain text is returned as is and null becomes "".
     */
    public static String getClipTextFromSpanned(CharSequence charSequence) {
        String clipText = "";
        if (charSequence == null) {
            clipText = "";
        } else if (!(charSequence instanceof Spanned)) {
            clipText = charSequence.toString();
        } else {
            SpannableStringBuilder spannable = new SpannableStringBuilder(charSequence);
            ReplacementSpan[] arrReplaceSpan = spannable.getSpans(0, spannable.length(),
                    ReplacementSpan.class);
            if (arrReplaceSpan != null && arrReplaceSpan.length > 0) {
                for (int i = arrReplaceSpan.length - 1; i >= 0; i--) {
                    ReplacementSpan span = arrReplaceSpan[i];
                    // Span bounds are read fresh for each span just before editing, so earlier
                    // replacements cannot leave stale positions.
                    int indexStart = spannable.getSpanStart(span);
                    int indexEnd = spannable.getSpanEnd(span);
                    String strEmot = spannable.toString().substring(indexStart, indexEnd);
                    // Inserting at indexEnd before deleting keeps indexStart..indexEnd pointing at
                    // the original span text, so the delete removes exactly that text. When the
                    // covered text has no name part, the insert is empty and the span text is
                    // simply removed.
                    spannable.insert(indexEnd, getEmotSimpleFormat(strEmot));
                    spannable.delete(indexStart, indexEnd);
                }
            }

            clipText = spannable.toString();
        }

        return clipText;
    }

    /**
     * One ColorDrawable is created lazily and shared by every caller, so any change made to it is
     * seen by all users of this method.
     */
    public static ColorDrawable getEmotColorDrawable() {
        if (emotColorDrawable == null) {
            emotColorDrawable = new ColorDrawable();
        }
        return emotColorDrawable;
    }

}
