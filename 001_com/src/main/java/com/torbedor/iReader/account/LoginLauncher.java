/*
 * Starts LoginActivity from several entry points and keeps, in static fields, the success
 * callback, finish delay and listener that notifyLoginResult() applies when the login result comes
 * back. Because that state is static, only one pending login exists at a time, and a new launch
 * overwrites the earlier callback and delays. Both startLoginActivity and notifyLoginResult throw
 * unless they run on the main thread. The second half checks whether the logged-in user may
 * perform an action. When needed it asks the server, and depending on the reply code it runs a
 * callback, prompts for login, phone binding or level, or shows the server's message.
 */
package com.torbedor.iReader.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Entrance.WebNavigator;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginLauncher {
    
    /**
     * This key is used for the JSON flag that startBindPhoneLogin puts into the data extra.
     */
    public static final String LOGIN_FROM_BIND_PHONE_KEY = "loginFromBindPhone";
    
//    获取“强制登录”开关值 (默认=true)
    public static boolean isForceLoginEnabled(){
        // Reads the stored switch and returns true when it has never been saved.
        return SPHelper.getInstance().getBoolean(
                "MSG_TASK_ID_THRIDPLATFORM_forceLogin", true); 
    }
    
    /**
     * These fields are written by startLoginActivity and read and reset by notifyLoginResult.
     */
    private static Runnable pendingSuccessCallback;
    private static int pendingDelayMillis;
    private static int pendingSendMsgDelay;
    /**
     * Set only by launchLoginForResult. startLoginActivity does not touch it, so it survives any
     * other launch until notifyLoginResult clears it.
     */
    private static LoginResultListener resultListener;

    /**
     * The listener is stored before the launch. finishDelayMillis is what notifyLoginResult
     * returns when the login succeeds.
     */
    public static void launchLoginForResult(Activity act, int finishDelayMillis,
                            LoginResultListener listener){
        resultListener = listener;
        launchLoginDelayed(act, null, finishDelayMillis);
     }
    
    public static void launchLogin(Activity act){
        launchLoginDelayed(act, null, 0);
    }
    
    public static void launchLoginWithCallback(Activity act, Runnable successCallback){
        launchLoginDelayed(act, successCallback, 0);
    }
    
    public static void launchLoginByType(Activity act, LauncherByType launcherType, Runnable successCallback){
        // Starts the login for a result with the given launcher type, no finish delay and no send
        // delay.
        startLoginActivity(act, successCallback, 0, 0, launcherType, true);
    }
    
    public static void launchLoginDelayed(Activity act, Runnable successCallback, int finishDelayMillis){
        startLoginActivity(act, successCallback, finishDelayMillis, 0, null, true);
    }

    public static void startLoginActivity(Activity act, Runnable successCallback,
            int finishDelayMillis, int sendMsgDelay, LauncherByType launcherType,
            boolean isForResult) {
        // The current thread is compared with the main looper's thread, and any other caller gets
        // an IllegalMonitorStateException.
        if(Thread.currentThread() != Looper.getMainLooper().getThread()){
            IllegalMonitorStateException e = new IllegalMonitorStateException("must invoke  methods in main thread");
            throw e;
        }
        
        // With a null activity nothing is stored and nothing is launched, and no error is raised.
        if(act != null){
            pendingSuccessCallback = successCallback;
            pendingDelayMillis = finishDelayMillis;
            pendingSendMsgDelay = sendMsgDelay;
            
            Intent intent = new Intent(act, LoginActivity.class);
            if(launcherType != null){
                intent.putExtra("LauncherBy", launcherType);
            }
            
            if (isForResult) {
                // Every login start in this class uses request code 28672, so the activity's
                // onActivityResult sees the same code whichever entry point was used.
                act.startActivityForResult(intent, 28672);
            } else {
                act.startActivity(intent);
            }
            
            // The slide transition is applied whether or not a result is requested.
            Util.overridePendingTransition(act, R.anim.push_bottom_in, R.anim.options_panel_out);
        }
    }
    
    public static interface LoginResultListener{
        /**
         * 登录结果回调
         * @param success 登录是否成功（==true表示成功，false：表示失败）
         */
        public void onLoginResult(boolean success);
    }
    
    /**
     * 已登录则直接执行successCallback，否则进入登录页，登录成功后执行successCallback
     */
    public static void launchLoginWithDelay(Activity act, Runnable successCallback){
        // Uses a 500 ms finish delay, which notifyLoginResult returns after a successful login.
        loginThenRun(act, successCallback, 500, 0, true, null);
    }
    public static void loginThenRun(Activity act, Runnable successCallback,
            int finishLoginDelay, int sendMsgDelay, boolean isForResult,
            LauncherByType launcherByType) {
        // Both the activity and the callback must be non-null, otherwise nothing happens at all.
        // When the user is already logged in, the callback runs at once on the caller's thread,
        // with no delay.
        if(act != null && successCallback != null){
            boolean hasLogin = Account.getInstance().isLoggedIn();
            if(hasLogin){
               successCallback.run();
            } else{
                startLoginActivity(act, successCallback, finishLoginDelay, sendMsgDelay, launcherByType, isForResult);
            }
        }
    }
    
    
    /**
     * 发送登录结果通知
     * @param isSuccess 是否登录成功(true:登录成功，false:登录失败)
     * @return 登录成功返回预定义的Delay时间，失败返回0。
     */
    public static int notifyLoginResult(boolean isSuccess){
        if(Thread.currentThread() != Looper.getMainLooper().getThread()){
            IllegalMonitorStateException e = new IllegalMonitorStateException("must invoke  methods in main thread");
            throw e;
        }     
        int delayMillis = 0 ; 
        
        // For example, after launchLoginWithDelay the pending delay is 500, so a success returns
        // 500 and a failure returns 0.
        if(isSuccess){        
            delayMillis = pendingDelayMillis;
            
        }
        //登录成功，执行成功回调
        if(pendingSuccessCallback != null && isSuccess){
            IreaderApplication app = IreaderApplication.getInstance(); 
            // The callback is posted to the application handler with the stored send delay rather
            // than run inline. Because of that it runs after the current message finishes.
            app.getHandler().postDelayed(pendingSuccessCallback, pendingSendMsgDelay);
        }
        
        //登录独立结果监听
        if(resultListener != null){
            // The listener hears both success and failure, while the pending callback runs only on
            // success.
            resultListener.onLoginResult(isSuccess);
        }
     // clear state after login action finish
        pendingSuccessCallback = null;
        // pendingSendMsgDelay is not reset here. The next startLoginActivity overwrites it.
        pendingDelayMillis = 0;
        resultListener = null;
        return delayMillis;
    }
    
    ///////////////////////////////////////////////////////
    // 授权功能
    ///////////////////////////////////////////////////////
    
    public static final String SOURCE_IDEA = "idea";
    /**
     * These are authSource values for checkAuthAndRun. An empty source means the general check.
     */
    public static final String SOURCE_BOOKLIST = "booklist";
    
    /**
     * 检查用户authSource是否被授权进行操作，是则执行runSuccess()，否则引导用户授权或登录。
     * @param authSource    授权来源（如：idea，booklist, 空：综合能力）
     * @param runSuccess    授权成功需要执行的Runnable。
     * @param runFailNoNet  授权失败：因网络等原因，需要执行的Runnable。
     * @param strMsgNeedLogin   授权失败：因未登录，需展示的提示文本。(空：表示直接进入登录页)
     * @param strMsgNeedBindPhone   授权失败：因未绑定手机号，需展示的提示文本。(空：表示使用默认文本)
     * @param str   提交给服务器的内容。
     * @param runFailCensor 授权失败：因内容敏感等被屏蔽，需要执行的Runnable。
     */
    public static void checkAuthAndRun(String authSource, Runnable runSuccess, Runnable runFailNoNet, String strMsgNeedLogin, String strMsgNeedBindPhone, String str, Runnable runFailCensor){
        // A user counts as logged in only if the account is valid and isLoggedIn is true.
        boolean isLogined = Account.getInstance().isAccountValid() && Account.getInstance().isLoggedIn();
        if (!isLogined) { //用户未登录
            showLoginPrompt(strMsgNeedLogin);
        } else {    //用户已登录
            // With an empty source there is no local shortcut: whenever a network is available,
            // the server is asked.
            if (StringUtil.isEmpty(authSource)) { //授权综合能力
                // A net type of -1 is treated as no network. If runFailNoNet is null, the call
                // simply returns.
                if (Device.getNetType() == -1) { //网络异常
                    if (runFailNoNet == null) {
                        return;
                    }
                    runFailNoNet.run();
                } else {   //执行接口调用
                    requestAuthFromServer(authSource, runSuccess, runFailNoNet, strMsgNeedLogin, strMsgNeedBindPhone, str, runFailCensor);
                }
            } else {    //授权某个能力
                // The local isAuthorized flag skips the server only when there is no content to
                // submit. runSuccess is called here without a null check, so it must be non-null
                // on this path.
                if (Account.getInstance().isAuthorized() && TextUtils.isEmpty(str)) {
                    runSuccess.run();
                } else if (Device.getNetType() == -1) {
                    if (runFailNoNet == null) {
                        return;
                    }
                    runFailNoNet.run();
                } else {   //执行接口调用
                    requestAuthFromServer(authSource, runSuccess, runFailNoNet, strMsgNeedLogin, strMsgNeedBindPhone, str, runFailCensor);
                }
            }
        }
    }
    
    public static void requestAuthFromServer(final String authSource, final Runnable runSuccess, final Runnable runFailNoNet, 
            final String strMsgNeedLogin, final String strMsgNeedBindPhone, final String str, final Runnable runFailCensor) {
        // Each check uses its own HttpChannel, and cancelling the progress dialog cancels it.
        final HttpChannel httpChannel = new HttpChannel();
        httpChannel.setEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpClientBase client, int event, Object param) {
                switch (event) {
                // Every outcome hides the progress dialog first. The callbacks are then posted to
                // the UI thread, because this listener may run elsewhere.
                case 0:         //网络异常
                    APP.hideProgressDialog();
                    if (null != runFailNoNet) {
                        IreaderApplication.getInstance().runOnUiThread(runFailNoNet);
                    }
                    break;
                case 5:         //数据获取完成
                    APP.hideProgressDialog();
                    if (param != null) {
                        // A body that is not JSON ends in the empty catch, so apart from hiding
                        // the dialog nothing is shown.
                        try {
                            JSONObject obj = new JSONObject(param.toString());
                            // A reply without a code reads as -1 and falls through to the final
                            // branch, which shows the server msg or the default failure text.
                            int code = obj.optInt("code", -1);
                            if (code == 0) {    //授权成功
                                if (null != runSuccess) {
                                    IreaderApplication.getInstance().runOnUiThread(runSuccess);
                                }
                            } else if (code == 50000) {    //未登陆
                                showLoginPrompt(strMsgNeedLogin);
                            } else if (code == 50001) {   //绑定手机
                                showBindPhonePrompt(strMsgNeedBindPhone);
                            } else if (code == 50007){      //  等级不足
                                showLevelPrompt(obj);
                            } else if (code == 60002) {    //内容违规被屏蔽
                                if(null != runFailCensor) {
                                    IreaderApplication.getInstance().runOnUiThread(runFailCensor);
                                }
                            } else {    //其他情况，提示服务器返回消息
                                final JSONObject jsonRoot = obj;
                                IreaderApplication.getInstance().runOnUiThread(new Runnable(){

                                    @Override
                                    public void run() {
                                        APP.showToast(jsonRoot.optString("msg", APP.getAppContext().getString(R.string.account_auth_fail)));
                                    }});
                            }
                        } catch (Exception e) {
                        }
                    }
                    break;
                }
            }
        });
        
        // For example, an authSource of idea gives URL_ACCOUNT_AUTH + "&type=topic&source=idea"
        // before the common URL parameters are appended. str is posted as the content field.
        String url = URL.URL_ACCOUNT_AUTH +"&type=topic";
        if(!StringUtil.isEmpty(authSource)){
            url = url + "&source="+authSource;
        }
        ArrayMap<String, String> postData = new ArrayMap<String, String>();
        postData.put("content", str);

        url = URL.appendURLParam(url);
        httpChannel.postForm(url, postData);
        // The dialog is shown right after the post is issued. Cancelling it aborts this request's
        // channel.
        APP.showProgressDialog(APP.getString(R.string.dealing_tip),
                new APP.CancelListener() {

                    @Override
                    public void onCancel(Object obj) {
                        httpChannel.cancel();
                    }
                });
    }
    
    /** 展示提示对话框，点击按钮后执行runnable */
    public static void showAlertDialog(String strTitle, String str,
            int arrayId, final Runnable runnable) {
        // The dialog appears only when the current activity is an ActivityBase. Otherwise nothing
        // is shown and the runnable never runs.
        Activity current = APP.getCurrActivity();
        if(null != current && current instanceof ActivityBase){
            ((ActivityBase)current).getAlertDialogController().setListenerResult(new IDefaultFooterListener(){
                @Override
                public void onEvent(int which, Object msg) {
                    // Only the button event 11 runs the runnable. Any other event just closes the
                    // flow.
                    if (null != runnable && which == 11) {
                        runnable.run();
                    }
                }
            });
            ((ActivityBase)current).getAlertDialogController().showDialog(current,
                    str, strTitle, arrayId);
        }
    }
    
    private static void showLoginPrompt(final String str){
        IreaderApplication.getInstance().runOnUiThread(new Runnable(){

            @Override
            public void run() {
                // With no prompt text, the user goes straight to the login page instead of seeing
                // a dialog.
                if(StringUtil.isEmpty(str)){  //无提示文本
                    startLoginPage(); //直接进入登陆页
                } else {    //展示提示文本
                    showAlertDialog(APP.getString(R.string.login), str, R.array.alert_btn_login, new Runnable(){
                        @Override
                        public void run() {
                            startLoginPage(); //进入登陆页
                        }});
                }
            }});
    }
    
    private static void startLoginPage(){
        // Opens login from whichever activity is current, using the same request code and the
        // Person launcher type. No pending callback or listener is stored here.
        Intent intent = new Intent(APP.getCurrActivity(), LoginActivity.class);
        intent.putExtra("LauncherBy", LauncherByType.Person);
        APP.getCurrActivity().startActivityForResult(intent, 28672);
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
    }
    
    private static void showBindPhonePrompt(final String str){
        IreaderApplication.getInstance().runOnUiThread(new Runnable(){

            @Override
            public void run() {
                String tempBindPrompt = str;
                // An empty prompt falls back to the default bind-phone text.
                if (StringUtil.isEmpty(tempBindPrompt)) {
                    tempBindPrompt = APP.getString(R.string.account_bindphone);
                }
                
                showAlertDialog(APP.getString(R.string.ask_tital), tempBindPrompt, R.array.alert_btn_account_bindphone, new Runnable(){
                    @Override
                    public void run() {
                        startBindPhoneLogin();
                    }});
            }});
    }
    
    private static void startBindPhoneLogin(){
        Intent intent = new Intent(APP.getCurrActivity(), LoginActivity.class);
        // The bind-phone login is marked by a JSBindPhone launcher, a BIND_PHONE purpose and a
        // data extra holding {"loginFromBindPhone": true}.
        intent.putExtra("LauncherBy", LauncherByType.JSBindPhone);
        intent.putExtra("LauncherFor", LauncherForType.BIND_PHONE);
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put(LOGIN_FROM_BIND_PHONE_KEY, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        intent.putExtra("data", jsonData.toString());
        APP.getCurrActivity().startActivityForResult(intent, 28672);
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
    }
    
    private static void showLevelPrompt(final JSONObject jsonRoot){
        IreaderApplication.getInstance().runOnUiThread(new Runnable(){
            
            @Override
            public void run() {
                String str = jsonRoot.optString("msg");
                // The level dialog shows the server's msg, and its button opens data.url. That URL
                // is empty when the reply has no data object.
                JSONObject jsonData = jsonRoot.optJSONObject("data");
                String url = "";
                if (jsonData != null) {
                    url = jsonData.optString("url");
                }
                
                final String finalUrl = url;
                showAlertDialog(APP.getString(R.string.ask_tital), str, R.array.alert_btn_account_level, new Runnable(){
                    @Override
                    public void run() {
                        openLevelUrl(finalUrl);
                    }});
            }});
    }
    
    private static void openLevelUrl(String url){
        WebNavigator.openUrl(url);
    }
    
}
