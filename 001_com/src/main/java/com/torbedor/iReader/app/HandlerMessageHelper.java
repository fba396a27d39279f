/*
 * Routes Handler messages by their what code to toasts, progress dialogs, alert dialogs, reader
 * opening, floating-view toggles and payment steps. The activity, callback and controller are held
 * only through weak references. An incoming message is first offered to the callback, and only a
 * message it declines reaches the built-in switches. Payment flows share state across calls:
 * mFeePurpose and mIsFullOrder are set when a payment starts and read again when a result comes
 * back. The fee broadcast receiver is registered when a payment is launched (626, 631, 632) and
 * unregistered when a success or failure code arrives, which then produces a result toast through
 * code 2.
 */
package com.torbedor.iReader.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.Spanned;
import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Entrance.BookReaderNavigator;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.fee.FeeHuaFuBao2;
import com.torbedor.iReader.globalDialog.GlobalDialogMgr;
import com.torbedor.iReader.online.ui.ZhiFuBaoPay;
import com.torbedor.iReader.online.ui.OnlinePayHelper;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.ApkInstallUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.FloatViewGroup;
import com.torbedor.iReader.ui.view.widget.ToastHelper;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统一处理 Handler 传过来的 Message<p/>
 * 处理消息 Dialog Toast Activity view
 */
public class HandlerMessageHelper<T> implements Handler.Callback {
    /**
     * Extra key under which fee broadcasts carry the failure JSON; the receiver copies it into the
     * obj of the 625 and 630 messages.
     */
    public static final String KEY_PAY_RESULT_JSON = "KEY_PAY_RESULT_JSON";
    /**
     * These three codes are the values getPayResultJson understands; only the first two map to a
     * message string.
     */
    public static final int PAY_RESULT_CODE_USER_CANCEL = -9000;
    public static final int PAY_RESULT_CODE_NET_ERROR = -9001;
    public static final int PAY_RESULT_CODE_UNHANDLE = -8000;
    /**
     * While true, the whole second switch of payment codes is skipped; only the generic UI codes
     * are handled.
     */
    protected boolean isWebPage = false;
    /**
     * Starts at -1; onActivityResult sets it to 0 for a pay_result extra and raises it to 1 when
     * that extra equals "success" in any case.
     */
    protected int mFeeResult = -1;
    /**
     * 弱引用防止内存泄露
     */
    protected WeakReference<Activity> mActivity = null;
    /**
     * Weak so the helper never keeps the callback or controller alive; every use must survive
     * get() returning null.
     */
    protected WeakReference<Callback> mCallback = null;
    protected WeakReference<T> mControler = null;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this helper, so
     * messages are handled on that thread; it simply forwards to handleMessage below.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            HandlerMessageHelper.this.handleMessage(msg);
        }
    };
    /**
     * Set when a payment starts and passed back with the 614/615 result sent from
     * onActivityResult.
     */
    protected int mFeePurpose;
    protected int mIsFullOrder;

    /**
     * Wraps all three arguments in weak references; nothing is checked for null here, so a null
     * argument only shows up later as an empty reference.
     */
    public HandlerMessageHelper(Activity activity,
                                Callback callback, T controler) {
        mActivity = new WeakReference<Activity>(activity);
        mCallback = new WeakReference<Callback>(callback);
        mControler = new WeakReference<T>(controler);
    }

    /**
     * Returns true when the message counts as consumed, and false when no case claimed it so the
     * caller may go on.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = false;
        // Consumes the message without acting when the callback or activity has been collected;
        // otherwise the callback gets first refusal, and a true from it stops all built-in
        // handling.
        if (mCallback == null || mCallback.get() == null
                || mActivity == null || mActivity.get() == null
                || (mCallback != null && mCallback.get() != null && mCallback
                .get().handleMessage(msg))) {
            ret = true;
        } else {
            // Dialogs are anchored to the parent activity when this one is embedded in another, so
            // they show on the window that is really in front.
            Activity ac = mActivity.get();
            if (mActivity.get().getParent() != null) {
                ac = mActivity.get().getParent();
            }
            // Generic UI codes: every branch reads msg.obj by cast, so a sender must put the exact
            // type expected, such as String for 2 or Integer for 9.
            switch (msg.what) {
                case 2: {
                    // 普通txt toast
                    ToastHelper.showText((String) msg.obj);
                    ret = true;
                }
                break;
                case 3: {
                    // 进度
                    if (mActivity.get() instanceof ActivityBase) {
                        ((ActivityBase) mActivity.get())
                                .showProgressDialog((String) msg.obj);
                    }
                    ret = true;
                }
                break;
                case 4: {
                    // 隐藏进度
                    if (mActivity.get() instanceof ActivityBase) {
                        ((ActivityBase) mActivity.get()).hideProgressDialog();
                    }
                    ret = true;
                }
                break;
                case 5: {
                    // 取消进度
                    if (mActivity.get() instanceof ActivityBase) {
                        ((ActivityBase) mActivity.get())
                                .cancelProgressDialog();
                    }
                    ret = true;
                }
                break;
                case 6: {
                    SmsSender.send();
                    ret = true;
                }
                break;
                case 9: {
                    // 资源字符串
                    ToastHelper.showStringResource((Integer) msg.obj);
                    ret = true;
                }
                break;
                case 20: {
                    // 高级Toast Spanned字符串
                    ToastHelper.showSpannedText((Spanned) msg.obj);
                    ret = true;
                }
                break;
                // Opens the reader from the book fields in the message Bundle, but only when a
                // current activity exists and it is not already the TXT reader; otherwise ret
                // stays false and the message is reported as not handled.
                case 110: {
                    if (mActivity.get() instanceof ActivityBase) {
                        ((ActivityBase) mActivity.get()).hideProgressDialog();
                    }
                    if (APP.getCurrActivity() != null
                            && !(APP.getCurrActivity() instanceof Activity_BookBrowser_TXT)) {
                        Activity_BookBrowser_TXT.sOpenFromMessage = true;
                        BookReaderNavigator.openBookReaderById(msg.getData().getString("BookPathName"), msg.getData().getInt("BookId"), msg.getData().getInt("ChapID"),
                                msg.getData().getBoolean("OnlineRead"), false, msg.getData().getBoolean("FromWeb"));
                        APP.clearBookStatus();
                        ret = true;
                    }
                }
                break;
                // Two codes share each branch; msg.obj must be the file path, and its name without
                // extension is joined to the failure or completion string.
                case 120:
                case 920023: {
                    APP.hideProgressDialog();
                    APP.showToast(FILE.getNameNoPostfix((String) msg.obj) + mActivity.get().getResources().getString(R.string.download_fail));
                    ret = true;
                }
                break;
                case 920026:
                case 123: {
                    APP.showToast(FILE.getNameNoPostfix((String) msg.obj) + mActivity.get().getResources().getString(R.string.download_complete));
                    ret = true;
                }
                break;
                // msg.obj is a String array of at least two elements, and element 1 is passed
                // before element 0; the 3101 and 3102 variants add a fixed OK or Cancel button
                // set.
                case 3100: {
                    if (mActivity.get() instanceof ActivityBase) {
                        String[] tmp = (String[]) msg.obj;
                        AlertDialogController alertDialog = ((ActivityBase) mActivity
                                .get()).getAlertDialogController();
                        if (alertDialog != null)
                            alertDialog.showDialog(ac,
                                    tmp[1], tmp[0]);
                    }
                    ret = true;
                }
                break;
                case 3101: {
                    if (mActivity.get() instanceof ActivityBase) {
                        String[] tmp = (String[]) msg.obj;
                        AlertDialogController alertDialog = ((ActivityBase) mActivity
                                .get()).getAlertDialogController();
                        if (alertDialog != null)
                            alertDialog.showDialog(ac,
                                    tmp[1], tmp[0],
                                    R.array.btn_ok);
                    }
                    ret = true;
                }
                break;
                case 3102: {
                    if (mActivity.get() instanceof ActivityBase) {
                        String[] tmp = (String[]) msg.obj;
                        AlertDialogController alertDialog = ((ActivityBase) mActivity
                                .get()).getAlertDialogController();
                        if (alertDialog != null)
                            alertDialog.showDialog(ac,
                                    tmp[1], tmp[0],
                                    R.array.btn_cancel);
                    }
                    ret = true;
                }
                break;
                case 3103: {
                    if (mActivity.get() instanceof ActivityBase) {
                        // arg2 of zero or below means portrait, so 0 gives portrait and 1 gives
                        // landscape; arg1 is handed through unchanged.
                        boolean isPortrait = msg.arg2 <= 0;
                        String[] tmp = (String[]) msg.obj;
                        AlertDialogController alertDialog = ((ActivityBase) mActivity
                                .get()).getAlertDialogController();
                        if (alertDialog != null)
                            alertDialog.showDialog(ac,
                                    tmp[1],
                                    tmp[0],
                                    msg.arg1, isPortrait);
                    }
                    ret = true;
                }
                break;
                // The four floating-view codes act only when the controller is a live BaseFragment
                // and never set ret, so they still return false.
                case 920010:
                    if (mControler.get() != null && mControler.get() instanceof BaseFragment) {
                        GlobalDialogMgr.getInstance()
                                .checkToShowFloat((BaseFragment) mControler.get(), mControler.get().getClass().getSimpleName(), ((BaseFragment) mControler.get()).getFragmentKey(), true);
                    }
                    break;
                // 920011 stops the fragment's float view scrolling and 920012 restarts it; a
                // fragment without a float view is skipped.
                case 920011:
                    if (mControler.get() != null && mControler.get() instanceof BaseFragment) {
                        FloatViewGroup view = ((BaseFragment) mControler.get()).mFloatView;
                        if(view != null){
                            view.setScrolling(false);
                        }
                    }
                    break;
                case 920012:{
                    if (mControler.get() != null && mControler.get() instanceof BaseFragment) {
                        FloatViewGroup view = ((BaseFragment) mControler.get()).mFloatView;
                        if(view != null){
                            view.setScrolling(true);
                        }
                    }
                }
                break;
                case 920013:{
                    if (mControler.get() != null && mControler.get() instanceof BaseFragment) {
                        GlobalDialogMgr.getInstance()
                                .checkToShowDialog(mControler.get().getClass().getSimpleName(), ((BaseFragment) mControler.get()).getFragmentKey());
                    }
                }
                break;
                default:
                    break;
            }

            // Payment codes. Codes here do not overlap the first switch, so at most one branch
            // runs for any message.
            if (!isWebPage) {// 支付相关消息
                switch (msg.what) {
                    // The Bundle must hold a FeeHuaFuBao2 under "feeHuaFuBao"; a large fee records
                    // mIsFullOrder 0 and any other fee records 1 before the pay screen opens.
                    case 609: {
                        APP.hideProgressDialog();
                        FeeHuaFuBao2 feeHuaFuBao2 = (FeeHuaFuBao2) msg
                                .getData().getSerializable("feeHuaFuBao");
                        mFeePurpose = feeHuaFuBao2.mFeePurpose;
                        mIsFullOrder = feeHuaFuBao2.isLargeFee() ? 0 : 1;
                        feeHuaFuBao2.openHuaFuBao();
                        ret = true;
                    }
                    break;
                    // Offers to install the bundled installer from assets; the listener in
                    // showInstallDialog decides what happens after the user answers.
                    case 610: {
                        hideProgressDialog();
                        showInstallDialog(
                                APP.getString(R.string.huafubao_install_tip),
                                "huafubao.apk");
                        ret = true;
                    }
                    break;
                    // 611, 616 and 617 all fix purpose 2 and order flag 0, then start a payment
                    // whose order string is msg.obj.
                    case 611: {
                        APP.hideProgressDialog();
                        mFeePurpose = 2;
                        mIsFullOrder = 0;
                        OnlinePayHelper.getInstance().huaFuBaoPrePay((String) msg.obj);
                        ret = true;
                    }
                    break;
                    case 616: {
                        APP.hideProgressDialog();
                        mFeePurpose = 2;
                        mIsFullOrder = 0;
                        OnlinePayHelper.getInstance().aliPay((String) msg.obj);
                        ret = true;
                    }
                    break;
                    // Without an SD card only a toast is shown and ret stays false; the install
                    // dialog appears only when the card is available.
                    case 612: {
                        hideProgressDialog();
                        if (!StorageUtil.isSdcardAvailable()) {
                            APP.showToast(R.string.zhifubao_install_error_no_sdcard);
                            break;
                        }
                        showInstallDialog(
                                APP.getString(R.string.zhifubao_install_tip),
                                "alipay.apk");
                        ret = true;
                    }
                    break;
                    case 617: {
                        APP.hideProgressDialog();
                        mFeePurpose = 2;
                        mIsFullOrder = 0;
                        ZhiFuBaoPay zhiFuBao = new ZhiFuBaoPay();
                        Activity activity = APP.getCurrActivity();
                        zhiFuBao.pay(activity, (String) msg.obj, mFeePurpose,
                                mIsFullOrder);
                        ret = true;
                    }
                    break;
                    // 614 and 615 only toast the outcome and hide progress; the receiver is not
                    // touched on this path.
                    case 614: {
                        sendPayResultMessage(true);
                        hideProgressDialog();
                        ret = true;
                    }
                    break;
                    case 615: {
                        if (msg.obj == null) {
                            String json = HandlerMessageHelper.getPayResultDefaultJson();
                        } else {
                            String failInfo = String.valueOf(msg.obj);
                        }
                        sendPayResultMessage(false);
                        hideProgressDialog();
                        ret = true;
                    }
                    break;
                    // Success and failure pairs from the receiver: each unregisters it first so a
                    // later payment can register a fresh one, then hides progress and toasts.
                    case 624: {
                        unregisterWxReceiver();
                        hideProgressDialog();
                        sendPayResultMessage(true);
                        ret = true;
                    }
                    break;
                    case 625: {
                        // The failure JSON falls back to the default unhandled-code JSON when the
                        // broadcast carried no extra.
                        String json = msg.obj == null ? HandlerMessageHelper.getPayResultDefaultJson() : String.valueOf(msg.obj);
                        unregisterWxReceiver();
                        hideProgressDialog();
                        sendPayResultMessage(false);
                        ret = true;
                    }
                    break;
                    // 626, 631 and 632 each register a new receiver before the outcome broadcast
                    // can arrive; the matching result code later removes it.
                    case 626: {
                        APP.hideProgressDialog();
                        registerWxReceiver();
                        ret = true;
                    }
                    break;
                    case 629: {
                        unregisterWxReceiver();
                        hideProgressDialog();
                        sendPayResultMessage(true);
                        ret = true;
                    }
                    break;
                    case 630: {
                        String json = msg.obj == null ? HandlerMessageHelper.getPayResultDefaultJson() : String.valueOf(msg.obj);
                        unregisterWxReceiver();
                        hideProgressDialog();
                        LOG.I("GlobalPay", "qq fail : " + json);
                        sendPayResultMessage(false);
                        ret = true;
                    }
                    break;
                    case 631: {
                        APP.hideProgressDialog();
                        registerWxReceiver();
                        ret = true;
                    }
                    break;
                    case 632: {
                        APP.hideProgressDialog();
                        registerWxReceiver();
                        ret = true;
                    }
                    break;

                    case 633: {
                        unregisterWxReceiver();
                        hideProgressDialog();
                        sendPayResultMessage(true);
                        ret = true;
                    }
                    break;
                    case 634: {
                        unregisterWxReceiver();
                        hideProgressDialog();
                        sendPayResultMessage(false);
                        ret = true;
                    }
                    break;
                    default:
                }
            }
        }
        // Stays false for any code neither switch claimed, and for the branches noted above that
        // leave it unset.
        return ret;
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Drops only pending alert and progress messages, so a dialog is not shown or hidden after the
     * screen is gone; other queued codes still run.
     */
    public void onDestroy() {
        mHandler.removeMessages(3102);
        mHandler.removeMessages(3101);
        mHandler.removeMessages(3100);
        mHandler.removeMessages(3103);
        mHandler.removeMessages(3);
        mHandler.removeMessages(4);
    }

    /**
     * Returns null instead of throwing when the activity reference is unset or has been collected.
     */
    protected Activity getActivity() {
        return mActivity != null && mActivity.get() != null ? mActivity.get()
                : null;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    /**
     * Handles two kinds of result: an action under the pay package prefix, and an extra named
     * pay_result; nothing happens without extras.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null && data.getExtras() != null) {
            String action = data.getAction();
            // Any action with the prefix counts as a pay result; only the exact success action
            // gives 614, and every other such action gives 615.
            if (!StringUtil.isEmpty(action)
                    && action.indexOf("com.alipay.android.app.pay") > -1) {
                boolean success = false;
                if (action.equals("com.alipay.android.app.pay.ACTION_PAY_SUCCESS")) {
                    success = true;
                }
                APP.sendMessage(success ? 614
                                : 615, mFeePurpose,
                        mIsFullOrder);
            } else if (!TextUtils.isEmpty(data.getExtras().getString(
                    "pay_result"))) {
                // This path only records mFeeResult and mFeePurpose and sends no message.
                String payResult = data.getExtras().getString("pay_result");
                mFeeResult = 0;
                mFeePurpose = 2;
                if (payResult.equalsIgnoreCase("success")) {
                    mFeeResult = 1;
                }
            }
        }
    }

    /**
     * Goes through the app-wide message path with code 4 rather than calling the activity
     * directly, so it also works where this helper's activity is not the one in front.
     */
    public void hideProgressDialog() {
        APP.sendEmptyMessage(4);
    }

    /**
     * Listens for six OK and FAIL actions covering the WX, QQ and PAYECO fees; it must run before
     * those broadcasts are sent or they are missed.
     */
    private void registerWxReceiver() {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_OK");
        intentFilter.addAction("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_FAIL");
        intentFilter.addAction("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_OK");
        intentFilter.addAction("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_FAIL");
        intentFilter.addAction("com.torbedor.iReader.RECEIVER_FEE_PAYECO_OK");
        intentFilter.addAction("com.torbedor.iReader.RECEIVER_FEE_PAYECO_FAIL");

        // Each call makes a new receiver and replaces the field, and unregisterWxReceiver uses
        // that field.
        mWxBroadcastReceiver = new WxBroadcastReceiver();
        getActivity().registerReceiver(mWxBroadcastReceiver, intentFilter);

    }

    protected HandlerMessageHelper<T>.WxBroadcastReceiver mWxBroadcastReceiver;

    /**
     * Turns each fee broadcast into a payment code posted to the activity's handler: OK actions
     * give 624, 629 and 633, and FAIL actions give 625, 630 and 634.
     */
    public class WxBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                // WX and QQ actions are compared exactly, while the PAYECO ones further down are
                // compared ignoring case.
                if (action.equals("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_OK")) {
                    ((ActivityBase) getActivity()).getHandler().sendEmptyMessage(
                            624);
                } else if (action.equals("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_FAIL")) {
                    // The message is taken from this helper's handler but sent through the
                    // activity's handler, and the failure JSON extra rides in obj.
                    Message msg = getHandler().obtainMessage();
                    msg.what = 625;
                    msg.obj = intent.getStringExtra(KEY_PAY_RESULT_JSON);
                    ((ActivityBase) getActivity()).getHandler().sendMessage(msg);
                } else if (action.equals("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_OK")) {
                    ((ActivityBase) getActivity()).getHandler().sendEmptyMessage(
                            629);
                } else if (action.equals("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_FAIL")) {
                    Message msg = getHandler().obtainMessage();
                    msg.what = 630;
                    msg.obj = intent.getStringExtra(KEY_PAY_RESULT_JSON);
                    ((ActivityBase) getActivity()).getHandler().sendMessage(msg);
                } else if (action.equalsIgnoreCase(("com.torbedor.iReader.RECEIVER_FEE_PAYECO_OK"))) {
                    ((ActivityBase) getActivity()).getHandler().sendEmptyMessage(
                            633);
                } else if (action.equalsIgnoreCase(("com.torbedor.iReader.RECEIVER_FEE_PAYECO_FAIL"))) {
                    ((ActivityBase) getActivity()).getHandler().sendEmptyMessage(
                            634);
                }
            }
        }
    }

    /**
     * 解除注册广播接收器
     */
    private void unregisterWxReceiver() {
        // Any exception is swallowed, so a second call or a call with no registered receiver,
        // which makes Android throw, has no effect.
        try {
            getActivity().unregisterReceiver(mWxBroadcastReceiver);
        } catch (Exception m) {

        }
    }

    /**
     * Same as getPayResultJson with the unhandled code -8000.
     */
    public static String getPayResultDefaultJson() {
        return getPayResultJson(PAY_RESULT_CODE_UNHANDLE);
    }

    /**
     * Builds {"code":…,"msg":…}; for example -9001 gives code -9001 with the network-error string,
     * while -8000 and any other code keep the message empty.
     */
    public static String getPayResultJson(int code) {
        JSONObject jsonObject = new JSONObject();
        String message = "";
        switch (code) {
            case PAY_RESULT_CODE_USER_CANCEL:
                message = APP.getString(R.string.pay_result_fail_user_cancel);
                break;
            case PAY_RESULT_CODE_NET_ERROR:
                message = APP.getString(R.string.pay_result_fail_net_error);
                break;
            default:
        }
        // A JSONException is only printed, so the string returned may lack the failed key.
        try {
            jsonObject.put("code", code);
            jsonObject.put("msg", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Passes apkName as the dialog argument, and the footer listener receives it back as arg.
     */
    private void showInstallDialog(String tip, final String apkName) {
        APP.showDialog(tip, new IDefaultFooterListener() {
            @Override
            public void onEvent(int what, Object arg) {
                // A null arg ends the event with no action.
                if (arg == null) {
                    return;
                }
                String fileName = (String) arg;
                // Event 11 installs the named asset; for any other event, alipay.apk reports
                // failure with 615 and other files send 603.
                if (what == 11) {
                    installApkFromAssets((String) arg);
                } else if (fileName.equals("alipay.apk")) {
                    APP.sendEmptyMessage(615);
                } else {
                    APP.sendEmptyMessage(603);
                }
            }
        }, apkName);
    }

    /**
     * Copies the named asset into the cache directory and installs it from there; if the asset
     * cannot be opened, it only logs and returns.
     */
    private void installApkFromAssets(String assetFileName) {
        InputStream in;
        try {
            in = APP.getAppContext().getAssets().open(assetFileName);
        } catch (Exception e) {
            LOG.E("ireader2", "huaFuBaoInstall error");
            return;
        }
        // The cache directory string is joined directly to the asset name, so the result is that
        // directory plus the file name.
        String tmpPathName = PATH.getCacheDir() + assetFileName;
        FILE.copy(in, tmpPathName);
        ApkInstallUtil.installApk(getActivity().getApplicationContext(), tmpPathName);
    }

    /**
     * Builds a code 2 message whose text case 2 shows as a toast; it takes the message from this
     * helper's handler but sends it through the activity's handler.
     */
    private void sendPayResultMessage(boolean isSuccess) {
        Message message = getHandler().obtainMessage();
        message.what = 2;
        String payResult = "支付成功";
        if (!isSuccess) {
            payResult = "充值失败";
        }
        message.obj = payResult;
        ((ActivityBase) getActivity()).getHandler().sendMessage(message);
    }

}
