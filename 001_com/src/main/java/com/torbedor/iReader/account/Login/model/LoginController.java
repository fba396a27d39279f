/*
 * Drives the login screen's account requests. Each public action (third-party, account or one-key
 * SMS login, SMS code, password set or change) builds a fresh request object, wires it to one of
 * the shared SDK callbacks and fires it, mostly behind a 200 ms quick-click guard. The callbacks
 * hide the loading view, send results to LoginUiCallback or VerifyCodeCallback through a
 * main-looper handler, and turn error numbers into text with getErrorMessage, which depends on the
 * flag bits. State carries between calls: a sid stored by a login result feeds submitPassword, and
 * the SMS send time and countdown deadline drive the SMS observer and the countdown thread. The
 * loading view and both UI callbacks are used without null checks, so they must be set before
 * requests start; the static track methods only emit analytics events.
 */
package com.torbedor.iReader.account.Login.model;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.AccountPWDChanger;
import com.torbedor.iReader.account.AccountLoginRequest;
import com.torbedor.iReader.account.AutoRegister;
import com.torbedor.iReader.account.DetailCallback;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.account.LoginCallback;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.account.PlatformLoginManager;
import com.torbedor.iReader.account.ResultCallback;
import com.torbedor.iReader.account.SmsCodeSender;
import com.torbedor.iReader.account.SmsLogin;
import com.torbedor.iReader.account.StatusCallback;
import com.torbedor.iReader.account.ThirdAuthorHandler;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import permission.PermissionUtils;

public class LoginController {

    /**
     * Bit values tested by the is*Flag methods; FLAG_PASSWORD_RESET has the same value as
     * FLAG_BINDING, so setting it also makes isBindingFlag report true.
     */
    public static final int FLAG_SET_PASSWORD = 1;
    public static final int FLAG_BINDING = 2;
    public static final int FLAG_CHANGE_PHONE = 4;
    public static final int FLAG_PASSWORD_RESET = 2;

    /**
     * Compared against Device.platformId by isPlatformMatch.
     */
    public final static String PLATFORM_ID = "108960";

    /**
     * Bit set replaced as a whole by setFlags; read by getErrorMessage and by loginCallback to
     * choose between the bind and success routes.
     */
    private int flags;
    private Context context;
    /**
     * Bound to the main looper whatever thread builds the controller; UI callbacks, SmsObserver
     * notifications and countdown ticks all run through it.
     */
    private Handler handler;
    private LoadingView loadingView;            // Loading视图
    private LoginUiCallback loginUiCallback;    // 登录结果回调
    private VerifyCodeCallback verifyCodeCallback;

    private ResultCallback  bindingCallback;    // 第三方绑定
    private AccountLoginRequest   accountLogin;           // 账号登录
    private PlatformLoginManager  thirdPartyLogin;        // 第三方登录
    private SmsLogin  oneKeyLoginRequest;   // 一键登录
    private AutoRegister accountActionRequest;  // 帐号操作
    private AccountPWDChanger     passwordChanger;        //修改密码
    private SmsCodeSender     smsCodeRequest;     // 获取短信验证码

    // 账号安全
    private String sid;
    /**
     * Recorded by requestSmsCode when the send is issued, before its result is known.
     */
    private String phoneNumber;
    /**
     * When true, a first login from a new phone reports onLoginSuccess instead of onBindRequired.
     */
    private boolean skipSetPassword;

    // 短信验证码
    private static final String INBOX_URI = "content://sms/inbox";
    /**
     * Only the body and date columns are read back in onChange.
     */
    private static final String[] SMS_QUERY_COLUMNS = {"_id ", "address", "body", "read", "type", "date"};
    /**
     * Together with SMS_QUERY_ARGS this selects unread messages whose body contains the given text
     * anywhere, because of the % wildcards.
     */
    private static final String   SMS_QUERY_SELECTION = "body like ? and read=?";
    private static final String[] SMS_QUERY_ARGS      = {"%示例书城%", "0"};
    /**
     * The first run of 4 to 6 digits is taken; for example "code 123456 valid" yields "123456",
     * and an 8-digit run yields its first 6 digits.
     */
    private static final String   SMS_CODE_PATTERN = "[0-9]{4,6}";

    private boolean smsCodeEnabled;
    /**
     * Wall-clock milliseconds of the last accepted send; it is compared with the SMS date column,
     * so inbox messages dated earlier are ignored.
     */
    private long lastSmsSentTime;
    /**
     * Deadline on the uptime clock, so changing the wall clock does not stretch or cut the
     * countdown.
     */
    private long countdownEndTime;
    private SmsObserver smsObserver;
    private CountdownThread countdownThread;

    public LoginController(Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
    }

    //region Login

    /**
     * 登录账号
     *
     * @param platform 第三方登录平台，QQ：qq，微信：weixin
     */
    public void loginThirdParty(final String platform) {
        // The request is skipped when Util.inQuickClick(200L) reports a repeated tap.
        if(!Util.inQuickClick(200L)) {
            trackBindClick(platform);
            thirdPartyLogin = new PlatformLoginManager();
            // bindingCallback is whatever setBindingCallback stored, or null if it was never set.
            thirdPartyLogin.setCallback(bindingCallback);
            thirdPartyLogin.setAccountChangeCallback(accountChangeCallback);

            ThirdAuthorHandler callbackBundler = new ThirdAuthorHandler(thirdPartyLogin);
            callbackBundler.login(context, platform);
        }
    }

    // 帐号登录
    public void loginByAccount(LoginType accountMode, String userName, String passWord, String authCode) {
        if(!Util.inQuickClick(200L)) {
            // A new request per call; its result reaches loginCallback, which shows and hides the
            // loading view.
            accountLogin = new AccountLoginRequest();
            accountLogin.setMerged(true);
            accountLogin.setRequestCallback(loginCallback);
            accountLogin.setAccountChangeCallback(accountChangeCallback);
            accountLogin.login(accountMode, userName, passWord, authCode);
        }
    }

    /**
     * 一键登录
     */
    public void requestOneKeyLogin() {
        // A net type of -1 is treated as offline; in that case, or when the SIM is not ready, only
        // a toast is shown and no request is made.
        if (DeviceInfor.getNetType(context) == -1) {
            APP.showToast(R.string.tip_net_error);
        } else if (!DeviceInfor.isSimReady(context)) {
            APP.showToast(R.string.sim_not_ready);
        } else {
            // The request is created inside the Runnable passed to PermissionUtils.requestSendSms,
            // so it exists only once that Runnable runs; cancelOneKeyLogin sees null until then.
            PermissionUtils.requestSendSms(new Runnable() {
                @Override
                public void run() {
                    oneKeyLoginRequest = new SmsLogin();
                    oneKeyLoginRequest.setCallback(loginCallback);
                    oneKeyLoginRequest.setAccountChangeCallback(accountChangeCallback);
                    oneKeyLoginRequest.login();
                }
            });
        }
    }
    //endregion

    //region Sms Code

    /**
     * 获取短信验证码
     */
    public void requestSmsCode(final String phonenum, final int sendType, boolean isForgetPwd) {
        if(!Util.inQuickClick(200L)) {
            // Stored before the send result arrives, so getPhoneNumber returns it even if the send
            // fails.
            phoneNumber = phonenum;
            smsCodeRequest = new SmsCodeSender();
            smsCodeRequest.setCallback(smsCodeCallback);
            smsCodeRequest.sendCode(phonenum, sendType, isForgetPwd);
        }
    }

    //endregion

    //region Password

    public void resetPassword(String password) {
    	// Same as submitPassword with the forgot-password flag off.
    	submitPassword(password, false);
    }

    /**
     * 设置/修改密码，找回密码
     */
    public void submitPassword(String password, boolean isForgetPwd) {
        if(!Util.inQuickClick(200L)) {
            passwordChanger = new AccountPWDChanger();
            passwordChanger.setForgetFlag(isForgetPwd);
            passwordChanger.setCallback(passwordChangeCallback);
            // Uses the sid kept by loginCallback or given through setSid; if neither happened, sid
            // is still null here.
            passwordChanger.changePasswordBySid(sid, password);
        }
    }

    /**
     * 修改密码
     */
    public void changePassword(String oldPwd, String newPwd) {
        if(!Util.inQuickClick(200L)) {
            passwordChanger = new AccountPWDChanger();
            passwordChanger.setCallback(passwordChangeCallback);
            // Works from the old password alone; the stored sid is not used.
            passwordChanger.changePasswordByOldPwd(oldPwd, newPwd);
        }
    }
    //endregion

    /**
     * 取消一键登录
     */
    public void cancelOneKeyLogin() {
        if (oneKeyLoginRequest != null) {
            // Only the most recent one-key request is stopped, since each requestOneKeyLogin
            // replaces the field.
            oneKeyLoginRequest.stopPolling();
        }
    }

    //region SmsObserver

    private void registerSmsObserver() {
        // Unregistering first keeps repeated code requests from registering the reused observer
        // twice.
        unregisterSmsObserver();

        PermissionUtils.requestReadSms(new Runnable() {
            @Override
            public void run() {
                if (smsObserver == null) {
                    smsObserver = new SmsObserver(handler);
                }
                context.getContentResolver().registerContentObserver(
                        Uri.parse("content://sms/"), true, smsObserver);
            }
        });
    }

    /**
     * Can be called any number of times; the field is kept, so registerSmsObserver reuses the same
     * instance, and resolver exceptions are ignored.
     */
    public void unregisterSmsObserver() {
        if (smsObserver != null) {
            try {
                context.getContentResolver().unregisterContentObserver(smsObserver);
            } catch (Exception e) { /* Ignore */ }
        }
    }

    /**
     * Runs on the main-looper handler and pulls a verification code from the newest matching
     * unread inbox message.
     */
    class SmsObserver extends ContentObserver {

        public SmsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            Cursor cur = null;
            Uri smsUri = Uri.parse(INBOX_URI);
            try {
                String smsBody = null;

                // Sorted by date descending, so moveToFirst lands on the newest match.
                cur = context.getContentResolver().query(smsUri, SMS_QUERY_COLUMNS,
                        SMS_QUERY_SELECTION, SMS_QUERY_ARGS, "date desc");
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        smsBody = cur.getString(cur.getColumnIndex("body"));
                        long smsTime = cur.getLong(cur.getColumnIndex("date"));
                        // A newest match dated before lastSmsSentTime belongs to an earlier send
                        // and is skipped; with no rows, smsBody stays null and nothing is
                        // reported.
                        if(smsTime < lastSmsSentTime) {
                            return;
                        }
                    }

                    String code = extractSmsCode(smsBody);
                    if (!TextUtils.isEmpty(code)) {
                        // verifyCodeCallback must have been set, or the catch below only prints
                        // the exception.
                        verifyCodeCallback.onSmsCodeReceived(code);
                        // Stops after the first code so later messages do not deliver a second
                        // one.
                        unregisterSmsObserver();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The cursor is closed on every path, including the early return above.
                Util.close(cur);
            }
        }

        /**
         * 正则表达式提取短信中的数字验证码
         */
        private String extractSmsCode(String strSms) {
            if (!TextUtils.isEmpty(strSms)) {
                // The pattern is compiled again on each call; group(0) below is the whole match.
                Pattern p = Pattern.compile(SMS_CODE_PATTERN);
                Matcher match = p.matcher(strSms);
                if (match.find()) {
                    String code = match.group(0);
                    if (!TextUtils.isEmpty(code)) {
                        return code;
                    }
                }
            }
            return null;
        }
    }

    //endregion

    //region Private Method

    private String getErrorMessage(int errno, String errorStr) {
        String errMsg = errorStr;
        switch (errno) {
            case -1:
                errMsg = APP.getString(R.string.login_errno__1);
                break;
            case -2:
                if(isChangePhoneFlag()) {
                    errMsg = APP.getString(R.string.login_bind_phone_fail_switch);
                } else {
                    errMsg = APP.getString(R.string.login_change_pwd_fail_switch);
                }
                break;
            case 30001:
                if (isSetPasswordFlag()) {
                    errMsg = APP.getString(R.string.login_errno_30001);
                } else {
                    errMsg = APP.getString(R.string.login_errno_30001_1);
                }
                break;
            default:
                break;
        }

        return errMsg;
    }

    //endregion

    //region Setter/Getter

    public void setBindingCallback(ResultCallback callback) {
        this.bindingCallback = callback;
    }

    public void setVerifyCodeCallback(VerifyCodeCallback callback) {
        this.verifyCodeCallback = callback;
    }

    public void setLoadingView(LoadingView loadingView) {
        this.loadingView = loadingView;
    }

    public void setLoginUiCallback(LoginUiCallback loginUiCallback) {
        this.loginUiCallback = loginUiCallback;
    }

    //region requesetFlag
    public boolean isSetPasswordFlag() {
        // Bitwise test; for example flags 5 (1|4) makes set-password and change-phone true and
        // binding false.
        return (flags & FLAG_SET_PASSWORD) == FLAG_SET_PASSWORD;
    }

    public boolean isBindingFlag() {
        return (flags & FLAG_BINDING) == FLAG_BINDING;
    }

    public boolean isChangePhoneFlag() {
        return (flags & FLAG_CHANGE_PHONE) == FLAG_CHANGE_PHONE;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    //endregion

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setSkipSetPassword(boolean skipSetPassword) {
        this.skipSetPassword = skipSetPassword;
    }
    //endregion

    //region Countdown Task

    private class CountdownThread extends Thread {

        /**
         * Read once per loop pass, so after stopTicking at most one more tick may still be posted.
         */
        private boolean stopped;
        private Runnable task;

        @Override
        public void run() {
            // Posts the task to the main handler and then sleeps, so the first tick runs at once
            // and later ones about every second.
            while (!stopped) {
                handler.post(task);
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public void startTicking(Runnable runnable) {
            this.task = runnable;
            stopped = false;

            // A Thread can be started only once, so each countdown creates a new CountdownThread.
            start();
        }

        public void stopTicking() {
            stopped = true;
        }
    }

    //endregion

    //region Sdk Callback

    // 账号变更统一回调
    private IAccountChangeCallback accountChangeCallback = new IAccountChangeCallback() {
        private Object lock = new Object();
        private boolean changed;

        @Override
        public boolean onBeforeAccountChange(String uinOld, String uinNew) {
            // Returns true for every pair of ids without looking at them.
            return true;
        }

        @Override
        public boolean onAfterAccountChange(String uinOld, String uinNew) {
            return false;
        }
    };

    /**
     * 登录回调(一键登录、账号登录)
     */
    private LoginCallback loginCallback = new LoginCallback() {
        @Override
        public void onStart() {
            // Assumes setLoadingView was called; there is no null check.
            loadingView.showLoading(APP.getString(R.string.loading));
        }

        @Override
        public void onResult(boolean success, String resultV2, int errno, String errMsg, String sid, boolean bIsNewPhone, boolean isMerged) {
            loadingView.hideLoading();

            // With the set-password or binding flag, any successful login carrying a sid goes to
            // the bind route, and the sid is kept for submitPassword.
            if (success && !TextUtils.isEmpty(sid) && (isSetPasswordFlag() || isBindingFlag())) {
                LoginController.this.sid = sid;
                handler.post(new Runnable() {
                    public void run() {
                        loginUiCallback.onBindRequired(true);
                    }
                });
                return;
            }

            // 登录成功，首次登录需要设置密码
            if (success && !TextUtils.isEmpty(sid) && bIsNewPhone && !skipSetPassword) {
                // Example: success, sid "abc", flags 0, bIsNewPhone true and skipSetPassword false
                // reach this branch and post onBindRequired(true).
                LoginController.this.sid = sid;
                handler.post(new Runnable() {
                    public void run() {
                        loginUiCallback.onBindRequired(true);
                    }
                });
                return;
            }

            if (success) {
                // Called on the callback's own thread, unlike the posted calls in the other
                // branches.
                loginUiCallback.onLoginSuccess(true);
                return;        // 登录成功
            }

            // 登录失败
            if (errno != 0) {
                // A failure with errno 0 reports nothing to the UI.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
	                    // The message is built when the Runnable runs, so the flags in effect at
	                    // that moment pick the text.
	                    String msg = getErrorMessage(errno, errMsg);
                        loginUiCallback.onLoginError(errno, msg, resultV2);
                    }
                });
            }
        }
    };

    /**
     * 设置密码(密码修改、重置)回调
     */
    private StatusCallback passwordChangeCallback = new StatusCallback() {
        @Override
        public void onStart() {
            // Shown for both set and change requests, since both share this callback.
            loadingView.showLoading(APP.getString(R.string.progressing));
        }
        
        @Override
        public void onResult(final boolean success, final int errno, final String errMsg) {
            loadingView.hideLoading();
            
            // Success is reported as a login success; a failure only shows a toast and
            // loginUiCallback is not called.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(success) {
                        loginUiCallback.onLoginSuccess(true);
                    } else {
                        APP.showToast(getErrorMessage(errno, errMsg));
                    }
                }
            });
        }
    };

    /**
     * 验证码发送回调
     */
    private DetailCallback smsCodeCallback = new DetailCallback() {
        @Override
        public void onStart() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The observer is registered as soon as sending starts, before the server
                    // result is known.
                    registerSmsObserver();
                }
            });
        }

        @Override
        public void onResult(boolean success, final int errno, String errMsg, int sendType, int countdownTime) {
            if(errno == 0 && success) {
                // For sendType 1 no timestamp is recorded and no countdown runs.
                if(sendType != 1) {
                    lastSmsSentTime = System.currentTimeMillis();
                    // For example, countdownTime 60 sets the deadline 60000 ms of uptime from now.
                    countdownEndTime = SystemClock.uptimeMillis() + countdownTime * 1000;
                    if(countdownThread != null) {
                        // Any running ticker is stopped so only one countdown posts ticks.
                        countdownThread.stopTicking();
                    }
                    countdownThread = new CountdownThread();
                    countdownThread.startTicking(new Runnable() {
                        @Override
                        public void run() {
                            // Example: 59500 ms left gives the tip text followed by 59, because
                            // integer division truncates; below 1000 ms the countdown ends.
                            long remind = countdownEndTime - SystemClock.uptimeMillis();
                            if (remind < 1000) {
                                unregisterSmsObserver();
                                // -1 here marks that the countdown ran out, so the UI receives the
                                // same callback as for a server error.
                                verifyCodeCallback.onCountdownError(-1);
                                // This stops the ticker that is in the field now, which is the one
                                // running this task unless a newer send replaced it.
                                if(countdownThread != null) {
                                    countdownThread.stopTicking();
                                }
                            } else {
                                String tip = "重新获取" + String.valueOf(remind / 1000);
                                verifyCodeCallback.onCountdownTick(true, false, tip);
                            }
                        }
                    });
                }
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    	boolean showToast = true;
                        String message = getErrorMessage(errno, errMsg);
                        // Error 30023 while setting a password skips the toast, but
                        // onCountdownError still reports the errno.
                        if(isSetPasswordFlag() && errno == 30023) {
                        	showToast = false;
                        }
                        if(showToast) {
                        	APP.showToast(message);
                        }
                        
                        verifyCodeCallback.onCountdownError(errno);
                    }
                });
            }
        }
    };
    //endregion

    //region Interface

    public interface LoginUiCallback {
        /**
         * Posted on the main thread by loginCallback whenever the bind or set-password step comes
         * next.
         */
        void onBindRequired(boolean success);
        void onLoginSuccess(boolean success);
        void onLoginError(int errno, String msg, String ext);
    }

    /**
     * Ticks arrive about once a second with enabled true and sending false; errors carry -1 for
     * timeout or the server errno; codes come from SmsObserver.
     */
    public interface VerifyCodeCallback {
        void onCountdownTick(boolean enabled, boolean sending, String tip);
        void onCountdownError(int errno);
        void onSmsCodeReceived(String sms);
    }

    public interface LoadingView {
        /**
         * Called from the SDK callbacks' onStart, and hideLoading from their onResult.
         */
        void showLoading(String message);
        void hideLoading();
    }

    //endregion

    //region Track

    public static boolean isPlatformMatch(){
        // Calling equals on the constant keeps a null Device.platformId from throwing.
        return PLATFORM_ID.equals(Device.platformId);
    }

    /**
     * A show event, unlike the other track methods, which send click events through
     * Util.clickEvent.
     */
    public static void trackLoginPageShow(int type){
        EventMapData data = new EventMapData();
        data.page_type = "login";
        data.page_name ="登录页";
        data.cli_res_type ="show";

        ArrayMap<String,String> ext = new ArrayMap<>();
        ext.put("login_type", String.valueOf(type));
        data.ext = ext;

        Util.showEvent(data);
    }

    public static void trackAgreeClick(int isAgree){
        EventMapData data = new EventMapData();
        data.page_type = "login";
        data.page_name ="登录页";
        data.cli_res_type ="login";

        ArrayMap<String,String> ext = new ArrayMap<>();
        ext.put("login_type", "0");
        ext.put("is_agree", String.valueOf(isAgree));
        data.ext = ext;
        Util.clickEvent(data);
    }

    public static void trackThirdLoginClick(String type){
        EventMapData data = new EventMapData();
        data.page_type = "login";
        data.page_name ="登录页";
        data.cli_res_type ="login";

        ArrayMap<String,String> ext = new ArrayMap<>();
        ext.put("login_type", type);
        data.ext = ext;
        Util.clickEvent(data);
    }

    /**
     * Called by loginThirdParty with the platform string as bind_type.
     */
    public static void trackBindClick(String type){
        EventMapData data = new EventMapData();
        data.page_type = "login";
        data.page_name ="登录页";
        data.cli_res_type ="third_login";

        ArrayMap<String,String> ext = new ArrayMap<>();
        ext.put("bind_type", type);
        data.ext = ext;
        Util.clickEvent(data);
    }

    public static void trackGetPasswordClick(){
        EventMapData data = new EventMapData();
        data.page_type = "login";
        data.page_name ="登录页";
        data.cli_res_type ="get_password";

        ArrayMap<String,String> ext = new ArrayMap<>();
        ext.put("login_type", "1");
        data.ext = ext;
        Util.clickEvent(data);
    }

    public static void trackGetCodeClick(){
        EventMapData data = new EventMapData();
        data.page_type = "login";
        data.page_name ="登录页";
        data.cli_res_type ="get_code";

        ArrayMap<String,String> ext = new ArrayMap<>();
        ext.put("login_type", "0");
        data.ext = ext;
        Util.clickEvent(data);
    }

    public static void trackAgreeWindowClick(){
        EventMapData data = new EventMapData();
        data.page_type = "login";
        data.page_name ="登录页";
        data.cli_res_type ="argee";
        data.block_type = "window";
        data.block_name = "登录权限弹窗";

        ArrayMap<String,String> ext = new ArrayMap<>();
        ext.put("login_type", "0");
        data.ext = ext;
        Util.clickEvent(data);
    }

    public static void trackCancelWindowClick(){
        EventMapData data = new EventMapData();
        data.page_type = "login";
        data.page_name ="登录页";
        data.cli_res_type ="cancel";
        data.block_type = "window";
        data.block_name = "登录权限弹窗";

        ArrayMap<String,String> ext = new ArrayMap<>();
        ext.put("login_type", "0");
        data.ext = ext;
        Util.clickEvent(data);
    }

    public static void trackAgreementClick(int type){
        EventMapData data = new EventMapData();
        data.page_type = "login";
        data.page_name ="登录页";
        data.cli_res_type ="agreement";
        data.block_type = "window";
        data.block_name = "登录权限弹窗";

        ArrayMap<String,String> ext = new ArrayMap<>();
        ext.put("login_type", String.valueOf(type));
        data.ext = ext;
        Util.clickEvent(data);
    }

    public static void trackPrivacyClick(int type){
        EventMapData data = new EventMapData();
        data.page_type = "login";
        data.page_name ="登录页";
        data.cli_res_type ="privacy";
        data.block_type = "window";
        data.block_name = "登录权限弹窗";

        ArrayMap<String,String> ext = new ArrayMap<>();
        ext.put("login_type", String.valueOf(type));
        data.ext = ext;
        Util.clickEvent(data);
    }
    /**
     * Uses the change_password page, unlike the login-page events above.
     */
    public static void trackChangePwdShow(int type){
        EventMapData data = new EventMapData();
        data.page_type = "change_password";
        data.page_name ="修改密码";
        data.cli_res_type ="show";

        ArrayMap<String,String> ext = new ArrayMap<>();
        ext.put("type", String.valueOf(type));
        data.ext = ext;
        Util.showEvent(data);
    }

    public static void trackChangePwdSuccess(int type){
        EventMapData data = new EventMapData();
        data.page_type = "change_password";
        data.page_name ="修改密码";
        data.cli_res_type ="change_success";

        ArrayMap<String,String> ext = new ArrayMap<>();
        ext.put("type", String.valueOf(type));
        data.ext = ext;
        Util.clickEvent(data);
    }
    //endregion
}
