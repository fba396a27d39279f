/*
 * Receives JSON commands from web pages through the @JavascriptInterface method, moves each onto
 * the main thread, and routes it by its Action name to the app's download, purchase, account,
 * share and page handlers. Each instance is bound to the web view it serves; from that view it
 * takes the activity and, for page commands, the hosting fragment. Every command is handled on its
 * own, and any failure is only logged.
 */
package com.torbedor.iReader.online;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareStatus;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;
import com.torbedor.iReader.uploadicon.UploadIconHelper;

import org.json.JSONObject;

import app.apkdownload.JsBridgeActions;
import app.apkdownload.WebAccountBridge;
import app.syvetia.FeeDispatcher;

/**
 * The JS bridge of the store pages ("TorbeDorJS"), also fed by the app itself with the same
 * commands. A command is a JSON object: {"Enable": …} commands go to
 * JsBridgeActions.handleJsonAction; the others are {"Action": name, "Data": {…}}:
 * <ul>
 * <li>books: download, onlineReader, downloadOrOpen, downloadRange, addBookShelf, requestOrder
 * (Data as the download handler reads it), downloadOthers and downloadAll (Data holds
 * "commands"); downloadIntercept (Data.enable) holds downloads back; bookChanged (Data.valid)
 * says the online book being read changed;</li>
 * <li>purchase: order, orderAudio, recharge (Data: ChargingType …); chapPackDownload, readNow,
 * QRDownload go to FeeDispatcher;</li>
 * <li>apps: addSoft, UseApp, checkApp, openPage, openBrowser, barcode, launchListening;</li>
 * <li>account: login, changePwd, openBindPhone, bindPhone, autoRegister, thirdAuthorize,
 * saveAccount;</li>
 * <li>share: share (Data as Share.shareWeb reads it), weiboshare and weixinshare, shareBook (Data:
 * url), shareComment;</li>
 * <li>page: upload (avatar), setIcon (Data: icon bits 1 back 2 home, visible), registOnResume.</li>
 * </ul>
 */
public class JavascriptAction {

    /**
     * What the page's host (WebFragment) does for its page.
     */
    public interface ActionCallback {
        void setTimedOut(boolean timedOut);

        void showFeedbackMenu();

        void onUploadUrl(String filePath, int position);

        void setIconVisibility(AbsDownloadWebView webView, int iconId, int visiable);

        boolean hasWebView();
    }

    /**
     * May be null (the no-argument constructor). Then getActivity falls back to the app's current
     * activity, and the page-only commands setIcon and registOnResume do nothing.
     */
    private AbsDownloadWebView webView;

    public JavascriptAction() {
        this(null);
    }

    public JavascriptAction(AbsDownloadWebView webView) {
        this.webView = webView;
    }

    @JavascriptInterface
    public void do_command(final String command) {
        // WebView calls the bridge on a background thread, while the handlers touch views and
        // start activities. Dispatch is therefore posted to the application's main handler unless
        // it is already on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dispatch(command);
        } else {
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    dispatch(command);
                }
            });
        }
    }

    private Activity getActivity() {
        // Prefers the web view's own context when that context is an Activity; otherwise uses the
        // app's current activity.
        Context context = webView == null ? null : webView.getContext();
        return context instanceof Activity ? (Activity) context : APP.getCurrActivity();
    }

    private void dispatch(String command) {
        try {
            // A malformed JSON string throws here and is logged by the catch below, so no handler
            // runs.
            JSONObject json = new JSONObject(command);
            Activity act = getActivity();
            // Commands carrying an Enable key bypass the Action switch entirely, whatever else
            // they hold.
            if (json.has("Enable")) {
                JsBridgeActions.handleJsonAction(act, webView, json);
                return;
            }
            // A missing Action becomes the empty string, which reaches the default branch and is
            // logged as unknown.
            String action = json.optString("Action", "");
            JSONObject data = json.optJSONObject("Data");
            // A missing or non-object Data is replaced by an empty object, so handlers that
            // receive data never get null. Their lookups then see defaults; for example,
            // downloadIntercept reads enable as false.
            if (data == null) {
                data = new JSONObject();
            }
            switch (action) {
                // Some handlers take the whole command (json) and others only its Data; the value
                // each case passes must match what that handler parses.
                case "download":
                    JsBridgeActions.defaultDownloadHandler.download(json);
                    break;
                case "onlineReader":
                    JsBridgeActions.defaultDownloadHandler.downloadOnlineRead(json);
                    break;
                case "downloadOrOpen":
                    JsBridgeActions.defaultDownloadHandler.downloadOrOpen(json);
                    break;
                case "downloadRange":
                    JsBridgeActions.defaultDownloadHandler.downloadBookRange(json);
                    break;
                case "addBookShelf":
                    JsBridgeActions.defaultDownloadHandler.addBookToShelf(data);
                    break;
                case "requestOrder":
                    JsBridgeActions.defaultDownloadHandler.requestOrder(data);
                    break;
                case "downloadOthers":
                    JsBridgeActions.defaultDownloadHandler.downloadOtherBooks(data);
                    break;
                case "downloadAll":
                    JsBridgeActions.defaultDownloadHandler.downloadAllCommands(data);
                    break;
                case "downloadIntercept":
                    // Turning interception off replays the queued downloads right away, on this
                    // main thread.
                    DownloadInterceptor.getInstance().setEnabled(data.optBoolean("enable"));
                    break;
                case "bookChanged":
                    // A missing valid flag counts as true, so a bare bookChanged marks the book
                    // changed but still valid.
                    OnlineManager.getInstance().setBookChanged(data.optBoolean("valid", true));
                    break;
                case "order":
                    JsBridgeActions.secondaryActionHandler.doOrder(json);
                    break;
                case "orderAudio":
                    JsBridgeActions.secondaryActionHandler.orderAudio(json);
                    break;
                case "recharge":
                    JsBridgeActions.secondaryActionHandler.recharge(data);
                    break;
                // These three share one entry point and are forwarded whole, Action included, to
                // FeeDispatcher.
                case "chapPackDownload":
                case "readNow":
                case "QRDownload":
                    FeeDispatcher.getInstance().dispatchAction(json);
                    break;
                case "addSoft":
                case "UseApp":
                    // addSoft and UseApp share one handler, which receives the action name along
                    // with Data.
                    JsBridgeActions.downloadHandler.handleAction(act, webView, action, data);
                    break;
                case "checkApp":
                    JsBridgeActions.downloadHandler.checkAppStatus(act, webView, data);
                    break;
                case "openPage":
                    JsBridgeActions.downloadHandler.openPage(act, json);
                    break;
                case "openBrowser":
                    JsBridgeActions.downloadHandler.openBrowser(act, json);
                    break;
                case "barcode":
                    JsBridgeActions.downloadHandler.startCaptureActivity(data);
                    break;
                case "launchListening":
                    WebAccountBridge.launchListening(act, webView, data);
                    break;
                case "login":
                    JsBridgeActions.pluginActionHandler.login(act, data);
                    break;
                case "changePwd":
                    JsBridgeActions.pluginActionHandler.changePassword(act, data);
                    break;
                case "openBindPhone":
                    JsBridgeActions.pluginActionHandler.openBindPhone(act, data);
                    break;
                case "bindPhone":
                    JsBridgeActions.pluginActionHandler.bindPhone(data);
                    break;
                case "autoRegister":
                    JsBridgeActions.pluginActionHandler.autoRegister(data);
                    break;
                case "thirdAuthorize":
                    JsBridgeActions.pluginActionHandler.authorizeThirdParty(data);
                    break;
                case "saveAccount":
                    JsBridgeActions.pluginActionHandler.saveAccount(data);
                    break;
                case "share":
                    Share.getInstance().shareWeb(act, data, new ShareStatus());
                    break;
                case "weiboshare":
                case "weixinshare":
                    // The older share commands pass the whole command; shareBook and shareComment
                    // pass only Data.
                    ShareUtil.parserOldShare(action, json);
                    break;
                case "shareBook":
                    ShareUtil.parserNewShare(action, data);
                    break;
                case "shareComment":
                    ShareUtil.parseCommentShare(data);
                    break;
                case "upload":
                    UploadIconHelper.handleUploadRequest(act, webView, data);
                    break;
                case "setIcon":
                    // Only a CustomWebView has a hosting fragment, and the icon changes only while
                    // that fragment still has its web view. Example: Data {icon: 1, visible: 0}
                    // passes 1 and 0; missing values become 0.
                    ActionCallback callback = webView instanceof CustomWebView ? ((CustomWebView) webView).getFragment() : null;
                    if (callback != null && callback.hasWebView()) {
                        callback.setIconVisibility(webView, data.optInt("icon"), data.optInt("visible"));
                    }
                    break;
                case "registOnResume":
                    // Only a CustomWebView takes this flag; for other view types the command is
                    // ignored.
                    if (webView instanceof CustomWebView) {
                        ((CustomWebView) webView).setRegistOnResume(true);
                    }
                    break;
                default:
                    // Unknown names, including misspellings in page scripts, are only logged; the
                    // page gets no error back.
                    LOG.E("JavascriptAction", "unknown command: " + action);
                    break;
            }
        } catch (Exception e) {
            // Any handler exception is swallowed here after logging, so one bad command cannot
            // break the bridge for later ones.
            LOG.e("JavascriptAction", e);
        }
    }
}
