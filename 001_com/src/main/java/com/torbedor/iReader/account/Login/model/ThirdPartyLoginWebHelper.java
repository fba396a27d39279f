/*
 * Starts third-party account binding from a WebView page and reports the result back to it.
 * bindThirdParty stores the view, platform and JS callback name, then launches a
 * PlatformLoginManager marked for binding through ThirdAuthorHandler. bindingCallback shows a
 * toast naming the platform for errno 30000 and, on success, calls the named JS function through
 * the application handler. accountChangeCallback shows the same toast when the account id would
 * change, and always returns false.
 */
package com.torbedor.iReader.account.Login.model;

import android.webkit.WebView;

import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.account.PlatformLoginManager;
import com.torbedor.iReader.account.ResultCallback;
import com.torbedor.iReader.account.ThirdAuthorHandler;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

public class ThirdPartyLoginWebHelper {
    private WebView webView;
    private PlatformLoginManager loginManager;
    private String platform;
    private String callbackName;         //H5回调的JS方法名

    public void bindThirdParty(WebView webView, String platform, String callbackName) {
        // Stored before the quick-click guard, so even a skipped call replaces the view and
        // callback used by a result still pending.
        this.webView = webView;
        this.callbackName = callbackName;
        this.platform = platform;

        if(!Util.inQuickClick(200L)) {
            loginManager = new PlatformLoginManager();
            loginManager.setCallback(bindingCallback);
            loginManager.setAccountChangeCallback(accountChangeCallback);
            loginManager.setThirdBindFlag(true);        //标识为第三方绑定

            ThirdAuthorHandler callbackBundler = new ThirdAuthorHandler(loginManager);
            callbackBundler.login(APP.getAppContext(), platform);
        }
    }

    /**
     * Maps qq, weixin and weibo to display names and returns "" for anything else; an empty name
     * suppresses the toasts.
     */
    private String getPlatformName() {
        String palformName = "";
        if (!StringUtil.isEmpty(platform)) {
            switch (platform) {
                case "qq":
                    palformName = "QQ";
                    break;
                case "weixin":
                    palformName = "微信";
                    break;
                case "weibo":
                    palformName = "微博";
                    break;
            }
        }
        return palformName;
    }

    /**
     * 第三方账号绑定回调
     */
    private ResultCallback bindingCallback = new ResultCallback() {
        @Override
        public void onStart() {
        }

        @Override
        public void onResult(boolean success, int errno) {
            // Checked before success, so errno 30000 never triggers the JS callback.
            if (errno == 30000) {
                String platformName = getPlatformName();
                if (!StringUtil.isEmpty(platformName)) {
                    PluginRely.showToast("该" + ThirdPartyLoginWebHelper.this.getPlatformName() + "已绑定其他账号");
                }
            } else if (success && webView != null && !StringUtil.isEmpty(callbackName)) {
                // Posted to the application handler, so loadUrl runs there; for example
                // callbackName "onBind" loads "javascript:onBind()".
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:" + callbackName + "()");
                    }
                });
            }
        }

        @Override
        public void onError() {
        }
    };

    // 第三方账号变更统一回调
    private IAccountChangeCallback accountChangeCallback = new IAccountChangeCallback() {
        @Override
        public boolean onBeforeAccountChange(String uinOld, String uinNew) {
            // The toast appears only when both ids are non-empty and differ; the result is false
            // in every case.
            if(!StringUtil.isEmpty(uinOld) && !StringUtil.isEmpty(uinNew) && !uinOld.equals(uinNew)) {
                String name = getPlatformName();
                if(!StringUtil.isEmpty(name)){
                    PluginRely.showToast("该" + ThirdPartyLoginWebHelper.this.getPlatformName() + "已绑定其他账号");
                }
            }
            return false;
        }

        @Override
        public boolean onAfterAccountChange(String uinOld, String uinNew) {
            return false;
        }
    };
}
