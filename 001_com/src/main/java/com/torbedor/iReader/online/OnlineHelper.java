/*
 * Turns handler messages from fee, payment, cartoon download, push and book-city pop-up flows into
 * actions on a weakly held page web view, mostly by running JavaScript status callbacks through
 * loadUrl. handleMessage lets the superclass try each message first, then dispatches on msg.what;
 * many cases hide a progress dialog and then report success or failure to the page. Pause state
 * decides whether fee screens open. The re-order URL and its flags are set by the window manager's
 * JSON callback and read again in onActivityResult and message 627. The pop-up flow runs from the
 * listeners set in onResume, to messages 10003 and 10004 on the activity handler, to
 * showCityWindow and handleCityWindowCallback. A broadcast receiver is registered on messages 626,
 * 631 and 632 and unregistered when the matching completion message arrives.
 */
package com.torbedor.iReader.online;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.HandlerMessageHelper;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.cartoon.download.CartoonHeadResult;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.core.fee.FeeHuaFuBao2;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.core.fee.FeeSMS3;
import com.torbedor.iReader.core.softUpdate.SoftUpdateManager;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.ActivityReFee;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.online.ui.OnlinePayHelper;
import com.torbedor.iReader.online.ui.ZhiFuBaoPay;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.thirdplatform.push.PushManager;
import com.torbedor.iReader.thirdplatform.push.PushStartShelfInfo;
import com.torbedor.iReader.tools.ApkInstallUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowManager;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.OnCloseListener;
import com.torbedor.iReader.ui.view.bookCityWindow.OnEventCallback;
import com.torbedor.iReader.ui.view.bookCityWindow.OnJsonCallbackC;
import com.torbedor.iReader.ui.view.bookCityWindow.OnPageStateListener;
import com.torbedor.iReader.ui.view.bookCityWindow.OnVisibilityListener;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowConfig;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.uploadicon.ActivityUploadIcon;
import com.torbedor.iReader.uploadicon.UploadIconHelper;
import permission.PermissionUtils;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message handler tied to one activity, a weakly held web view and a controller of type T; the
 * code checks at run time whether the controller is an Activity, a WebFragment or a BaseFragment
 * before opening screens or attaching views through it.
 */
public class OnlineHelper<T> extends HandlerMessageHelper {
    public static final String KEY_PAY_RESULT_JSON = "KEY_PAY_RESULT_JSON";

    /**
     * 用户取消支付
     */
    public static final int PAY_RESULT_CODE_USER_CANCEL = -9000;
    /**
     * Maps to the network-error text in getPayResultJson.
     */
    public static final int PAY_RESULT_CODE_NET_ERROR = -9001;
    /**
     * 其它错误
     */
    public static final int PAY_RESULT_CODE_UNHANDLE = -8000;
    /**
     * Compared with resultCode in onActivityResult; 0 is also the value of Android's
     * Activity.RESULT_CANCELED.
     */
    public static final int RESULT_CANCELED = 0;
    /**
     * Kept so onConfigurationChanged can dismiss the list dialog built by the latest
     * showPhotoDialog call.
     */
    private ListDialogHelper mDialogHelper;
    /**
     * The photo dialog last built; showPhotoDialog does nothing while it is still showing, which
     * stops a second dialog from stacking on top.
     */
    private AlertDialog mAlertDialog;
    /**
     * Set when a payment starts, then sent along with the 614 or 615 result message once message
     * 613 has parsed the payment result.
     */
    protected int mFeePurpose;
    /**
     * 0 or 1: message 609 stores 0 for a large fee and 1 otherwise, and messages 611, 616 and 617
     * always store 0.
     */
    protected int mIsFullOrder;
    /**
     * 是否允许重新获取订单
     */
    protected boolean mIsReOrder = true;
    /**
     * Set by onPause and onResume; while it is true, messages 600 and 627 delete the pending book
     * file instead of opening a fee screen.
     */
    public boolean mIsPause;
    /**
     * 用户支付失败后，是否可以重新获取订单
     */
    protected boolean mIsCallBack;
    /**
     * Target of the re-order screen; when it is empty, message 627 returns false without doing
     * anything else.
     */
    protected String mReOrderUrl;
    /**
     * Held weakly so the helper does not keep the view alive; loadUrl checks for a cleared
     * reference before using it.
     */
    public WeakReference<CustomWebView> mWebView;
    private boolean mIsInstalling = false;

    /**
     * Stores the web view weakly and sets the inherited isWebPage flag to true.
     */
    public OnlineHelper(Activity activity, CustomWebView webView, Handler.Callback callback, T controler) {
        super(activity, callback, controler);
        mWebView = new WeakReference<CustomWebView>(webView);
        isWebPage = true;
    }

    /**
     * Returns true when the superclass or one of the cases handled the message. Case 627 can
     * return false early, and a few cases leave the result false after acting.
     */
    @Override
    public boolean handleMessage(Message msg) {
        int what = msg.what;
        boolean rlt = false;
        // The superclass goes first, so any message code it handles never reaches the switch
        // below.
        if (super.handleMessage(msg)) {
            rlt = true;
        } else {
            switch (what) {
                case 8101:
                    APP.hideProgressDialog();
                    APP.showToast(APP.getString(R.string.upload_icon_msg_error));
                    rlt = true;
                    break;
                // Codes 13 and 100 both treat msg.obj as a URL string and load it into the page.
                case 13:
                    loadUrl((String) msg.obj);
                    rlt = true;
                    break;
                case 100:
                    loadUrl((String) msg.obj);
                    rlt = true;
                    break;
                case 112:
                    hideProgressDialog();
                    APP.showToast(APP.getString(R.string.chapter_accept_fail));
                    rlt = true;
                    break;
                case 119:
                    hideProgressDialog();
                    APP.showToast(APP.getString(R.string.pack_accept_fail));
                    rlt = true;
                    break;
                case 621:
                    // Reloads the stored configuration first, so the theme is built from the
                    // freshly read reader skin.
                    ConfigMgr.getInstance().load();
                    APP.mITheme.initVersion(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
                    rlt = true;
                    break;
                case 622:
                    // A WebFragment controller validates the URL itself through loadUrlIfValid;
                    // any other controller falls back to this helper's own web view.
                    if (mControler != null && mControler.get() != null && mControler.get() instanceof WebFragment) {
                        ((WebFragment) mControler.get()).loadUrlIfValid(URL.appendURLParam(URL.URL_MY_FINDBOOK));
                    } else {
                        loadUrl(URL.appendURLParam(URL.URL_MY_FINDBOOK));
                    }
                    rlt = true;
                    break;
                case 173:
                    // msg.arg1 is passed as the index to loadUrlAtIndex; without a WebFragment the
                    // index is dropped and only the URL is loaded.
                    if (mControler != null && mControler.get() != null && mControler.get() instanceof WebFragment) {
                        ((WebFragment) mControler.get()).loadUrlAtIndex(String.valueOf(msg.obj), msg.arg1);
                    } else {
                        loadUrl(String.valueOf(msg.obj));
                    }
                    rlt = true;
                    break;
                case 600: //短信计费
                    // Opens the fee screen only while the host is not paused. The "start_from"
                    // extra is 1 when the current activity is the TXT reader, 2 for any other
                    // activity, and absent when there is no current activity.
                    APP.hideProgressDialog();
                    if (!mIsPause) {
                        Intent intent = new Intent(getActivity(), ActivityFee.class);
                        if (APP.getCurrActivity() != null) {
                            if (APP.getCurrActivity() instanceof Activity_BookBrowser_TXT) {
                                intent.putExtra("start_from", 1);
                            } else {
                                intent.putExtra("start_from", 2);
                            }
                        }
                        if (msg.getData() != null) {
                            intent.putExtras(msg.getData());
                        }
                        // Request code 4096 is the one onActivityResult reacts to when the user
                        // cancels.
                        startActivityForResultCompat(intent, 4096);
                        Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);
                    } else {
                        FeeManager.getInstance().deleteBookFile();
                    }
                    rlt = true;
                    break;
                case 601:
                // 601 and 605 confirm the SMS to the page, while 602 and 603 report a failure; the
                // install dialog also sends 603 when it is declined for any APK other than
                // "alipay.apk".
                case 605:
                    loadUrl("javascript:smsSendConfirm(true)");
                    hideProgressDialog();
                    rlt = true;
                    break;
                case 602:
                case 603:
                    loadUrl("javascript:smsSendConfirm(false)");
                    hideProgressDialog();
                    rlt = true;
                    break;
                case 606:
                    // Takes the serialized fee object out of the message bundle and starts the SMS
                    // send from it.
                    FeeSMS3 feeSMS = (FeeSMS3) msg.getData().getSerializable("");
                    feeSMS.sendSMS();
                    rlt = true;
                    break;
                case 627:
                    // Re-order path: the early returns leave the message unhandled when there is
                    // no URL or the network type is -1. The book file is deleted whether or not
                    // the screen opens.
                    APP.hideProgressDialog();
                    if (TextUtils.isEmpty(mReOrderUrl)) {
                        return false;
                    }
                    if (Device.getNetType() == -1) {// 网络不可用
                        return false;
                    }
                    if (!mIsPause) {
                        FeeManager.getInstance().deleteBookFile();
                        Intent intent = new Intent(getActivity(), ActivityReFee.class);
                        intent.putExtra("url", mReOrderUrl);
                        // Request code 4097 is not handled in onActivityResult.
                        startActivityForResultCompat(intent, 4097);
                        Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);
                    } else {
                        FeeManager.getInstance().deleteBookFile();
                    }
                    rlt = true;
                    break;

                case 609:
                    APP.hideProgressDialog();
                    FeeHuaFuBao2 fee = (FeeHuaFuBao2) msg.getData().getSerializable("");
                    // The fee object supplies the purpose; for example, a large fee gives
                    // mIsFullOrder 0 and a small one gives 1, and both values ride along with the
                    // later result message.
                    mFeePurpose = fee.mFeePurpose;
                    mIsFullOrder = fee.isLargeFee() ? 0 : 1;
                    fee.openHuaFuBao();
                    rlt = true;
                    break;
                case 610:
                    hideProgressDialog();
                    //如果没有化伏宝，调用化伏宝安装
                    showInstallDialog(APP.getString(R.string.huafubao_install_tip), "");
                    rlt = true;
                    break;
                case 612:
                    hideProgressDialog();
                    // Without external storage only a toast is shown and no install dialog opens.
                    if (!StorageUtil.isSdcardAvailable()) {
                        APP.showToast(R.string.zhifubao_install_error_no_sdcard);
                        break;
                    }
                    // "alipay.apk" is both the asset to install and the marker that makes a
                    // declined dialog send 615.
                    showInstallDialog(APP.getString(R.string.zhifubao_install_tip), "alipay.apk");
                    rlt = true;
                    break;
                case 611:
                    APP.hideProgressDialog();
                    // Codes 611, 616 and 617 all fix the purpose at 2 and the order type at 0
                    // before handing the order string in msg.obj to the payment call.
                    mFeePurpose = 2;
                    mIsFullOrder = 0;
                    OnlinePayHelper.getInstance().huaFuBaoPrePay((String) msg.obj);
                    rlt = true;
                    break;

                case 616:
                    APP.hideProgressDialog();
                    mFeePurpose = 2;
                    mIsFullOrder = 0;
                    OnlinePayHelper.getInstance().aliPay((String) msg.obj);
                    rlt = true;
                    break;

                case 617:
                    APP.hideProgressDialog();
                    mFeePurpose = 2;
                    mIsFullOrder = 0;
                    ZhiFuBaoPay alipay_buy = new ZhiFuBaoPay();
                    alipay_buy.pay(getActivity(), (String)msg.obj, mFeePurpose, mIsFullOrder);
                    rlt = true;
                    break;

                case 613://支付宝支付sdk支付结果码
                    // Success only when the text before the first ';' contains "9000". For
                    // example, "status={9000};memo=" splits to "status={9000}" and counts as
                    // success, while any string without ';' counts as failure.
                    String resultInfo = (String) msg.obj;
                    boolean isSuccess = false;
                    if (resultInfo != null && resultInfo.indexOf(";") >= 0) {
                        String[] tmpArray = resultInfo.split(";");
                        if (tmpArray != null && tmpArray.length > 0) {
                            if (tmpArray[0].indexOf("9000") >= 0) {
                                isSuccess = true;
                            } else {
                                isSuccess = false;
                            }
                        }
                    }
                    if (isSuccess) {
                        // The outcome comes back as message 614 or 615, carrying the purpose and
                        // order type stored when the payment started.
                        APP.sendMessage(614, mFeePurpose, mIsFullOrder);
                    } else {
                        APP.sendMessage(615, mFeePurpose, mIsFullOrder);
                    }
                    rlt = true;
                    break;

                case 614:
                    loadUrl("javascript:alipay_status(true)");
                    hideProgressDialog();
                    rlt = true;
                    break;

                case 615:
                    // With no payload, the default JSON is used; for example, the page runs
                    // javascript:alipay_status(false,{"code":-8000,"msg":""}).
                    String json = msg.obj == null ? getPayResultDefaultJson() : String.valueOf(msg.obj);
                    loadUrl(new StringBuilder().append("javascript:alipay_status(false,").append(json).append(")").toString());
                    hideProgressDialog();
                    rlt = true;
                    break;

                case 628:
                    String result = (String) msg.obj;
                    // The result is wrapped in single quotes, so the page receives it as a
                    // JavaScript string literal.
                    loadUrl(new StringBuilder().append("javascript:getTokenResult('").append(result).append("')").toString());
                    rlt = true;
                    break;

                case 1111113://升级弹框提示
                    SoftUpdateManager.showUpdateDialog(getActivity());
                    rlt = true;
                    break;

                case 910003:
                    // 910003 marks a downloaded page as finished, while 910004 asks the download
                    // manager to retry it.
                    CartoonDownloadResult downloadResultF = (CartoonDownloadResult) msg.obj;
                    CartoonDownloadManager.getInstance().finishPaint(downloadResultF);
                    rlt = true;
                    break;
                case 910004:
                    CartoonDownloadResult downloadResultE = (CartoonDownloadResult) msg.obj;
                    CartoonDownloadManager.getInstance().retryPaint(downloadResultE);
                    rlt = true;
                    break;
                case 910015:
                    // 910015 and 910016 both forward the result to onSendResult and leave the
                    // return value false.
                    CartoonHelper.onSendResult((CartoonDownloadResult) msg.obj);
                    break;
                case 910016:
                    CartoonHelper.onSendResult((CartoonDownloadResult) msg.obj);
                    break;
                case 910017:
                    CartoonHeadResult cartoon = (CartoonHeadResult) msg.obj;
                    CartoonUtil.openCartoonFromHead(cartoon);
                    rlt = true;
                    break;
                case 910018:
                    // The first failure only sets the flag and a later failure shows the toast; in
                    // both cases the head result is still forwarded.
                    if (ActivityCartoon.hasUpdateFailed()) {
                        APP.showToast(APP.getString(R.string.reminder_update_fail));
                    } else {
                        ActivityCartoon.setUpdateFailed(true);
                    }
                    CartoonHelper.onHeadResult((CartoonHeadResult) msg.obj);
                    rlt = true;
                    break;

                case 910028:
                    // The bundle supplies the upload URL and the position, and the position
                    // decides whether showPhotoDialog offers the third option.
                    Bundle b = msg.getData();
                    if (b != null) {
                        showPhotoDialog(b.getString("uploadUrl"), b.getInt("position"));
                    }
                    rlt = true;
                    break;
                case 3005:
                    // A failing cast or push-handling error is printed and swallowed, and the
                    // message is still reported as handled.
                    try {
                        if (msg.obj != null) {
                            PushStartShelfInfo pushStartShelfInfo = (PushStartShelfInfo) msg.obj;
                            PushManager.getInstance().handleShelfPush(pushStartShelfInfo);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    rlt = true;
                    break;
                case 3006:
                    if (msg.obj != null) {
                        // 3006 posts the same payload again as 3005 after 500 ms; a null payload
                        // is dropped.
                        APP.sendMessageDelay(3005, msg.obj, 500L);
                    }
                    rlt = true;
                    break;
                case 624:
                    // Each completion message (624/625, 629/630 and 633/634) unregisters the
                    // receiver that 626, 631 or 632 registered, then calls the page's status
                    // function with true or false.
                    unregisterWxReceiver();
                    hideProgressDialog();
                    loadUrl("javascript:wx_status(true)");
                    rlt = true;
                    break;
                case 625:
                    // Failures carry msg.obj as JSON when it is present and fall back to the
                    // default code -8000 JSON otherwise.
                    String json2 = msg.obj == null ? getPayResultDefaultJson() : String.valueOf(msg.obj);
                    unregisterWxReceiver();
                    hideProgressDialog();
                    loadUrl(new StringBuilder().append("javascript:wx_status(false,").append(json2).append(")").toString());
                    rlt = true;
                    break;
                case 629:
                    unregisterWxReceiver();
                    hideProgressDialog();
                    loadUrl("javascript:qq_wallet_status(true)");
                    rlt = true;
                    break;
                case 630:
                    String json3 = msg.obj == null ? getPayResultDefaultJson() : String.valueOf(msg.obj);
                    unregisterWxReceiver();
                    hideProgressDialog();
                    loadUrl(new StringBuilder().append("javascript:qq_wallet_status(false,").append(json3).append(")").toString());
                    rlt = true;
                    break;
                case 631:
                    // 631, 626 and 632 each register the result receiver before the external
                    // payment reports back.
                    APP.hideProgressDialog();
                    registerWxReceiver();
                    rlt = true;
                    break;
                case 626:
                    APP.hideProgressDialog();
                    registerWxReceiver();
                    rlt = true;
                    break;
                case 632:
                    APP.hideProgressDialog();
                    registerWxReceiver();
                    rlt = true;
                    break;
                case 633:
                    unregisterWxReceiver();
                    hideProgressDialog();
                    loadUrl("javascript:payeco_status(true)");
                    rlt = true;
                    break;
                case 634:
                    unregisterWxReceiver();
                    hideProgressDialog();
                    loadUrl("javascript:payeco_status(false)");
                    rlt = true;
                    break;
                case 10003:
                    // Both codes come from mWindowMsgListener, with the window JSON string in
                    // msg.obj.
                    showCityWindow((String) msg.obj);
                    rlt = true;
                    break;
                case 10004:
                    handleCityWindowCallback((String) msg.obj);
                    rlt = true;
                    break;
                default:
                    break;
            }
        }
        return rlt;
    }

    /**
     * 将支付失败的结果转化为 json 字符串，供 js 回调使用
     *
     * @return code:-9001 网络错误
     * code:-9000 用户取消支付
     * 其它 code 的 msg 为空
     */
    public static String getPayResultDefaultJson() {
        // Always builds {"code":-8000,"msg":""}, because -8000 matches neither named case in
        // getPayResultJson.
        return getPayResultJson(PAY_RESULT_CODE_UNHANDLE);
    }

    /**
     * Only -9001 and -9000 get localized text and every other code gets an empty msg. A
     * JSONException is printed, and whatever fields were already set are still returned.
     */
    public static String getPayResultJson(int code) {
        JSONObject j = new JSONObject();
        String msg;
        switch (code) {
            case PAY_RESULT_CODE_NET_ERROR:
                msg = APP.getString(R.string.pay_result_fail_net_error);
                break;
            case PAY_RESULT_CODE_USER_CANCEL:
                msg = APP.getString(R.string.pay_result_fail_user_cancel);
                break;
            default:
                msg = "";
                break;
        }
        try {
            j.put("code", code);
            j.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return j.toString();
    }

    @Override
    public void hideProgressDialog() {
        // Only hosts that extend ActivityBase have a dialog to hide; for any other host this does
        // nothing.
        if (getActivity() != null && getActivity() instanceof ActivityBase) {
            ((ActivityBase) getActivity()).hideProgressDialog();
        }
    }

    @Override
    public void onPause() {
        mIsPause = true;
    }

    @Override
    public void onResume() {
        // The pop-up callbacks are handed to the window manager again on every resume, so window
        // events reach this helper's listeners after it comes back to the foreground.
        mIsPause = false;
        //设置书城弹窗回调
        BookCityWindowManager.getInstance().setWindowCallback(mWindowMsgListener);
        BookCityWindowManager.getInstance().setSecondaryJsonCallback(mWindowUrlListener);
    }

    /**
     * Back goes to the pop-up's web history first, then closes a visible pop-up in slot 2, and
     * only otherwise returns false so the caller can handle it.
     */
    public boolean onBackPress() {
        if (mWindowWebView != null && mWindowWebView.canGoBack()) {
            mWindowWebView.goBack();
        } else if (mCityWindow != null && mCityWindow.isShown()) {
            BookCityWindowManager.getInstance().unregisterWindow(2, mCityWindow);
        } else {
            return false;
        }
        return true;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // The list dialog is dismissed on rotation and similar changes, so it is not left showing
        // after the change.
        if (mDialogHelper != null) {
            mDialogHelper.tryDimissAlertDialog();
        }
    }

    /*******************************************化伏宝部分*****************************************/
    private void showInstallDialog(String tip, final String apkName) {
        // APP.showDialog receives the APK name and hands it back as extInfo. Event 11 installs
        // that asset, and any other event reports failure (615 for "alipay.apk", 603 otherwise); a
        // null extInfo does nothing.
        APP.showDialog(tip, new IDefaultFooterListener() {
            @Override
            public void onEvent(int event, Object extInfo) {
                if (extInfo != null) {
                    String apkName = (String) extInfo;
                    if (event == 11) {//立即安装
                        installApkFromAssets((String) extInfo);
                    } else {
                        if (apkName.equals("alipay.apk")) {
                            APP.sendEmptyMessage(615);
                        } else {
                            APP.sendEmptyMessage(603);
                        }
                    }
                }
            }
        }, apkName);
    }

    private void registerWxReceiver() {
        // Listens for six OK/FAIL actions across three payment channels; every call creates a new
        // receiver and stores it in mWxBroadcastReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_OK");
        filter.addAction("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_FAIL");

        filter.addAction("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_OK");
        filter.addAction("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_FAIL");

        filter.addAction("com.torbedor.iReader.RECEIVER_FEE_PAYECO_OK");
        filter.addAction("com.torbedor.iReader.RECEIVER_FEE_PAYECO_FAIL");

        mWxBroadcastReceiver = new HandlerMessageHelper.WxBroadcastReceiver();
        getActivity().registerReceiver(mWxBroadcastReceiver, filter);
    }

    private void unregisterWxReceiver() {
        // Errors are swallowed, such as Android's exception for a receiver that was never
        // registered, so completion messages can arrive without a matching registration.
        try {
            getActivity().unregisterReceiver(mWxBroadcastReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * The receiver from the latest registerWxReceiver call, and the one that unregisterWxReceiver
     * removes.
     */
    protected HandlerMessageHelper.WxBroadcastReceiver mWxBroadcastReceiver;

    private void installApkFromAssets(String assetFileName) {
        // Copies the asset into the cache directory and installs from that file; for example,
        // "alipay.apk" ends up at PATH.getCacheDir() + "alipay.apk". If the asset cannot be
        // opened, the error is logged and no install starts.
        mIsInstalling = true;
        InputStream in;
        try {
            in = APP.getAppContext().getAssets().open(assetFileName);
        } catch (Exception e) {
            LOG.E("ireader2", "huaFuBaoInstall error");
            return;
        }
        String tmpPathName = PATH.getCacheDir() + assetFileName;
        FILE.copy(in, tmpPathName);

        //调用安装方法,跟apk文件的路径
        ApkInstallUtil.installApk(getActivity().getApplicationContext(), tmpPathName);
    }

    /**
     * Web view inside the current pop-up, taken from mCityWindow in showCityWindow; back handling,
     * mask placement and before_close scripts all use it.
     */
    protected WindowWebView mWindowWebView;

    /**
     * Flag 1 queues a show (10003) and flag 2 queues a close callback (10004), and both first
     * remove any pending 10003. Only the latest show request survives, and a close is not followed
     * by a stale show. The cast requires an ActivityBase host.
     */
    private OnEventCallback mWindowMsgListener = new OnEventCallback() {
        @Override
        public void onEvent(String data, int flag) {
            Handler handler = ((ActivityBase) getActivity()).getHandler();
            Message msg = handler.obtainMessage();
            switch (flag) {
                case 1:
                    handler.removeMessages(10003);
                    msg.obj = data;
                    msg.what = 10003;
                    handler.sendMessage(msg);
                    break;
                case 2:
                    handler.removeMessages(10003);
                    msg.obj = data;
                    msg.what = 10004;
                    handler.sendMessage(msg);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Parses the URL to use for re-ordering. An empty URL turns off both re-order flags, and a
     * non-empty one arms mIsCallBack; invalid JSON is printed and leaves all three fields
     * unchanged.
     */
    private OnJsonCallbackC mWindowUrlListener = new OnJsonCallbackC() {
        @Override
        public void onJsonC(String data) {
            try {
                JSONObject json = new JSONObject(data);
                mReOrderUrl = json.optString("url", "");
                if (TextUtils.isEmpty(mReOrderUrl)) {
                    mIsReOrder = false;
                    mIsCallBack = false;
                } else {
                    //设置支付宝重新获取订单标识
                    mIsCallBack = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 4096:
                try {
                    if (resultCode == RESULT_CANCELED) {
                        if (mIsCallBack && mIsReOrder) {
                            ((ActivityBase) getActivity()).getHandler().sendEmptyMessage(627);
                            mIsCallBack = false;
                        }
                    }
                    mIsReOrder = true;
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }
    }

    /**
     * Pop-up currently built by showCityWindow; onHidden detaches it and sets this to null.
     */
    protected CommonWindow mCityWindow;
    /**
     * onHidden takes the window out of its parent and drops the reference only when the window is
     * attached; onShown just makes it visible.
     */
    private OnVisibilityListener mWindowStatusListener = new OnVisibilityListener() {
        @Override
        public void onHidden() {
            if (mCityWindow != null) {
                ViewGroup group = (ViewGroup) mCityWindow.getParent();
                if (group != null) {
                    group.removeView(mCityWindow);
                    mCityWindow = null;
                }
            }
        }

        @Override
        public void onShown() {
            if (mCityWindow != null) {
                mCityWindow.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Page events: 1 shows the window and places the mask at the web view's top, 2 and 3 switch
     * the background between half-transparent and transparent when animation is on, and 4 detaches
     * the window.
     */
    private OnPageStateListener mWindowAnimationListener = new OnPageStateListener() {
        @Override
        public void onPageState(int event) {
            if (mCityWindow != null) {
                switch (event) {
                    case 1:
                        mCityWindow.setVisibility(View.VISIBLE);
                        mCityWindow.setMaskArea(mWindowWebView.getTop());
                        break;
                    case 2:
                        if (mCityWindow.isShowAnimation()) {
                            mCityWindow.setBackgroundColor(APP.getResources().getColor(R.color.search_harf_transparent_bg));
                        }
                        break;
                    case 3:
                        if (mCityWindow != null) {
                            if (mCityWindow.isShowAnimation()) {
                                mCityWindow.setBackgroundColor(APP.getResources().getColor(R.color.transparent));
                            }
                        }
                        break;
                    case 4:
                        // The detach is posted to the application handler, so it runs on a later
                        // turn of that queue instead of inside the callback; mCityWindow keeps its
                        // reference here.
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (mCityWindow != null) {
                                    ViewGroup group = (ViewGroup) mCityWindow.getParent();
                                    if (group != null) {
                                        group.removeView(mCityWindow);
                                    }
                                }
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        }
    };

    private void showCityWindow(final String jString) {
        // Builds a pop-up only when the manager has no registered windows, so at most one is built
        // at a time from here.
        if (BookCityWindowManager.getInstance().isWindowMapEmpty()) {
            WindowConfig windowBean = new WindowConfig();
            windowBean.parse(jString);
            mCityWindow = new CommonWindow(APP.getAppContext());
            boolean flag = !StringUtil.isEmpty(windowBean.title);
            boolean isShowCloseBt = windowBean.isClose;
            mCityWindow.setShowMask(windowBean.mask);
            mCityWindow.setDismissByTouchMask(windowBean.maskClose);
            mCityWindow.setPenetrateMask(windowBean.maskTransparent);
            // The title bar appears when there is a title or a close button; for example, no title
            // with isClose true gives a bar that holds only the close button.
            mCityWindow.setShowTitleBar(flag || isShowCloseBt);
            mCityWindow.setShowCloseBtn(isShowCloseBt);
            mCityWindow.setSize(windowBean.size);
            mCityWindow.setShowTitle(flag, windowBean.title);
            mCityWindow.setStatusListener(mWindowStatusListener);
            mCityWindow.setAnimationListener(mWindowAnimationListener);
            mCityWindow.setIClickCloseIconListener(new OnCloseListener() {
                @Override
                public void onClose() {
                    BookCityWindowManager.getInstance().unregisterWindow(2, mCityWindow);
                }
            });
            mWindowWebView = mCityWindow.getWebView();
            // Inline HTML takes precedence over the URL; when both are empty, nothing is loaded.
            if (!StringUtil.isEmpty(windowBean.html)) {
                mWindowWebView.loadDataWithBaseURL(null, windowBean.html, "text/html", "utf-8", null);
            } else if (!StringUtil.isEmpty(windowBean.url)) {
                mWindowWebView.loadUrl(windowBean.url);
            }
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            p.gravity = Gravity.BOTTOM;
            // Starts hidden and becomes visible through page event 1 or onShown.
            mCityWindow.setVisibility(View.GONE);
            // The window is attached to the controller's activity content or fragment root, and
            // registered in slot 2 only when a controller is present.
            if (mControler != null && mControler.get() != null) {
                if (mControler.get() instanceof Activity) {
                    ((Activity) mControler.get()).addContentView(mCityWindow, p);
                } else if (mControler.get() instanceof BaseFragment) {
                    ((ViewGroup) ((BaseFragment) mControler.get()).getView()).addView(mCityWindow, p);
                }
                BookCityWindowManager.getInstance().registerWindow(2, mCityWindow);
            }
        }
    }

    private void handleCityWindowCallback(String data) {
        // For example, {"before_close":"f","data":"{a:1}","callback":"g"} runs javascript:f({a:1})
        // in the pop-up, closes it, then runs javascript:g({a:1}) on the page. A non-empty
        // "location" is loaded instead of any callback.
        try {
            JSONObject json = new JSONObject(data);
            String callBack = json.optString("callback", null);
            String jdata = json.optString("data", "");
            String beforeClose = json.optString("before_close", "");
            String location = json.optString("location", "");
            if (!StringUtil.isEmpty(beforeClose) && !StringUtil.isEmpty(jdata)) {
                // before_close runs before the window is unregistered, because it targets the
                // pop-up's own web view.
                mWindowWebView.loadUrl("javascript:" + beforeClose + "(" + jdata + ")");
            } else if (!StringUtil.isEmpty(beforeClose)) {
                mWindowWebView.loadUrl("javascript:" + beforeClose + "()");
            }
            BookCityWindowManager.getInstance().unregisterWindow(2, mCityWindow);

            if (!StringUtil.isEmpty(location)) {
                loadUrl(location);
            } else if (!StringUtil.isEmpty(callBack) && !StringUtil.isEmpty(jdata)) {
                loadUrl("javascript:" + callBack + "(" + jdata + ")");
            } else if (!StringUtil.isEmpty(callBack)) {
                loadUrl("javascript:" + callBack + "()");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the screen through the controller, so the result reaches that activity's or
     * fragment's onActivityResult; with no controller, nothing starts.
     */
    private void startActivityForResultCompat(Intent intent, int requestCode) {
        if (mControler != null && mControler.get() != null) {
            if (mControler.get() instanceof Activity) {
                ((Activity) mControler.get()).startActivityForResult(intent, requestCode);
            } else if (mControler.get() instanceof BaseFragment) {
                ((BaseFragment) mControler.get()).startActivityForResult(intent, requestCode);
            }
        }
    }

    public void showPhotoDialog(String uploadUrl, int position) {
        // Options 1 (camera) and 2 (local picture) are always offered, and option 3 (avatar frame)
        // only when position is 2. The item id picks the action.
        if (mAlertDialog == null || !mAlertDialog.isShowing()) {
            Map<Integer, String> data = new ArrayMap<>();
            data.put(1, APP.getString(R.string.upload_icon_take_photo));
            data.put(2, APP.getString(R.string.upload_icon_take_local));
            if (position == 2) {
                data.put(3, APP.getString(R.string.avart_frame_select));
            }
            mDialogHelper = new ListDialogHelper(getActivity(), data);
            OnZYItemClickListener listener = new OnZYItemClickListener() {
                @Override
                public void onItemClick(ZYDialog d, AdapterView<?> parent, View v, int p, long id) {
                    // p is the row index in the list, while the switch below uses the map key that
                    // comes in as id.
                    mDialogHelper.updateView(p);
                    switch ((int) id) {
                        case 1:
                            String pos = "";
                            if (position == 1) {
                                pos = "";
                            } else if (position == 2) {
                                pos = "";
                            }
                            // The camera opens with request code 186 only from the permission
                            // callback; picking a local picture uses 187.
                            PermissionUtils.requestCameraWithPos(pos, new Runnable() {
                                @Override
                                public void run() {
                                    startActivityForResultCompat(UploadIconHelper.createCameraIntent(), 186);
                                }
                            });
                            break;
                        case 2:
                            Intent intent = new Intent(getActivity(), ActivityUploadIcon.class);
                            startActivityForResultCompat(intent, 187);
                            break;
                        case 3:
                            // The avatar frame page opens through the URL router with
                            // "hideRightIcon" set to true.
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("hideRightIcon", true);
                            UrlRouter.openUrl(getActivity(), Util.pinUrlParam(URL.appendURLParamNoSign(URL.URL_AVATAR_FRAME_INDEX), ""), bundle);
                            break;
                        default:
                            break;
                    }
                }
            };
            mAlertDialog = mDialogHelper.buildDialogSys(getActivity(), listener);
            mAlertDialog.show();
        }
    }

    protected void loadUrl(String url) {
        // Page URLs and javascript: calls both go through here, and nothing happens once the web
        // view has been garbage-collected.
        if (mWebView != null && mWebView.get() != null) {
            mWebView.get().loadUrl(url);
        }
    }
}
