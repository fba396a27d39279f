/*
 * Starts a WeChat or Alipay payment from a server JSON object, then tells the hosting web page how
 * it ended. signToPay decrypts the charging URL and routes it by type to openWeixin or openAlipay,
 * which set the static payPending and payType flags. When a custom-scheme return URI arrives,
 * handleSignCallback loads its web callback and later reports Alipay success to the page's
 * alipaySign function. notifyPendingSign reports a 0 result for a still-pending payment, by
 * JavaScript or by broadcast, and then clears the flags. All of this state is static and shared by
 * every caller.
 */
package com.torbedor.iReader.thirdAuthor;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.tencent.mm.opensdk.modelbiz.OpenWebview;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.RsaCipher;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;

import org.json.JSONObject;

public class PayHelper {
    public static final String APP_SCHEME = "ireader";
    public static final String WEIXIN_TYPE = "weixin";
    public static final String ALIPAY_TYPE = "alipay";

    public static void signToPay(JSONObject jsonObject) {
        try {
            // Missing keys default to an empty string, so an absent ChargingType matches neither
            // branch and no app is opened.
            String url = jsonObject.optString("Charging", "");
            String type = jsonObject.optString("ChargingType", "");
            String ui = null;
            try {
                // The charging value must decrypt with this RSA public key; on failure the
                // exception is printed, ui stays null and no app is launched.
                ui = RsaCipher.decryptByPublicKey(url, "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCNmfyIOtU73DFoqN7XHuo9hnBPGVOitnaVf91YNrXwTJLl7pxmRWA0OEd2RWNC/1ajL4Afal4l8kfMMkfLk5ZW884DS6RUiB0rDbvR9B0+3nsEBOfMae7AazP4bj5RlL8SE6trQ/jZqiSa/zHrkAw0viKpIZGB73/4V8GiMITW3QIDAQAB");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (ui != null) {
                if (type.equals(WEIXIN_TYPE)) {
                    openWeixin(ui);
                } else if (type.equals(ALIPAY_TYPE)) {
                    openAlipay(ui);
                }
            }
        } catch (Throwable e) {
            // Any other throwable, for example from starting an activity, is logged and swallowed,
            // so the caller never sees it.
            LOG.E("json", "signToPay error");
        }
    }

    /**
     * Set when a payment app is launched and cleared by notifyPendingSign or by a failed Alipay
     * launch; being static, it is shared across the whole process.
     */
    private static boolean payPending = false;
    /**
     * Which payment app was launched last; an empty string means nothing is pending.
     */
    private static String payType = "";

    public static final void openAlipay(String url) {
        // The flags are set before launching so that a later notifyPendingSign can report the
        // outcome; they are rolled back if starting the activity throws.
        payPending = true;
        payType = ALIPAY_TYPE;
        try {
            Uri uri = Uri.parse(url);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            APP.startActivity(it);
        } catch (Throwable e) {
            payPending = false;
            payType = "";
        }
    }

    public static final void openWeixin(String url) {
        // Unlike openAlipay, the flags stay set even when WeChat is missing, so the next
        // notifyPendingSign still reports weixinSign(0).
        payPending = true;
        payType = WEIXIN_TYPE;
        IWXAPI api = WxApiHelper.createRegisteredApi(APP.getAppContext());
        boolean installed = api.isWXAppInstalled();
        if (!installed) {
            // Without WeChat installed, the user gets a toast and the progress dialog is hidden
            // instead of a request being sent.
            APP.showToast(R.string.can_not_support_wx_pay2);
            APP.hideProgressDialog();
        } else {
            // The decrypted URL is opened in WeChat's web view through an open SDK request sent on
            // an API that was registered first.
            OpenWebview.Req req = new OpenWebview.Req();
            req.url = url;
            LOG.I(WEIXIN_TYPE, url);
            api.sendReq(req);
        }
    }

    public static boolean isWeixinPay() {
        return payType.equals(WEIXIN_TYPE);
    }

    public static boolean isAlipayPay() {
        return payType.equals(ALIPAY_TYPE);
    }

    public static String getReturnUrl(Uri uri, String scheme) {
        // Only URIs with the app's own ireader scheme are accepted; their jscallback value is
        // returned only if its scheme is http or https, and otherwise the result is an empty
        // string.
        if (uri == null || TextUtils.isEmpty(scheme) || !scheme.equals(APP_SCHEME)) {
            return "";
        }
        String callback = uri.getQueryParameter("jscallback");
        return isWebUrl(callback) ? callback : "";
    }

    private static boolean isWebUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String urlScheme = Uri.parse(url).getScheme();
        // The comparison ignores case, so HTTPS also passes; a string without a scheme parses to a
        // null scheme, which fails both tests.
        return "http".equalsIgnoreCase(urlScheme) || "https".equalsIgnoreCase(urlScheme);
    }

    public static boolean isAlipaySignSuccess(Uri uri) {
        // Success means is_success is exactly T; any other value or a missing parameter counts as
        // failure.
        String is_success = uri.getQueryParameter("is_success");
        return "T".equals(is_success);
    }

    public static void handleSignCallback(final Uri uri, final AbsDownloadWebView webView) {
        String scheme = uri.getScheme();
        String url = getReturnUrl(uri, scheme);
        // Nothing happens unless the return URI carries a valid web callback and a web view is
        // available.
        if (!TextUtils.isEmpty(url) && webView != null) {
            // The callback page is loaded with the app's standard URL parameters appended.
            url = URL.appendURLParam(url);
            webView.loadUrl(url);

            final boolean alipaySignSuccess = isAlipaySignSuccess(uri);

            // The 3000 ms delay lets the page loaded above start before alipaySign is called with
            // 1 on success or 0 otherwise.
            webView.postDelayed(new Runnable() {
                int alipaySignResult = alipaySignSuccess ? 1 : 0;

                @Override
                public void run() {
                    webView.loadUrl("javascript:alipaySign(" + alipaySignResult + ")");
                }
            }, 3000);
        }
    }

    public static void notifyPendingSign(final AbsDownloadWebView webView) {
        // Runs only while a launched payment is still pending; every branch reports 0, and the
        // flags are cleared afterwards so each payment is reported once.
        if (payPending && !TextUtils.isEmpty(payType)) {
            if (isWeixinPay()) {
                if (webView != null) {
                    webView.loadUrl("javascript:weixinSign(0)");
                } else {
                    // Without a web view, the result is sent as a broadcast with a
                    // payment-specific action instead.
                    sendWxAutoPayBroadcast();
                }
            } else if (isAlipayPay()) {
                if (webView != null) {
                    webView.loadUrl("javascript:alipaySign(0)");
                } else {
                    sendAlipayAutoPayBroadcast();
                }
            }
            payPending = false;
            payType = "";
        }
    }

    private static void sendWxAutoPayBroadcast() {
        Intent intent = new Intent("com.torbedor.iReader.RECEIVER_AUTO_PAY_SIGN_WX");
        APP.getAppContext().sendBroadcast(intent);
    }

    private static void sendAlipayAutoPayBroadcast() {
        Intent intent = new Intent("com.torbedor.iReader.RECEIVER_AUTO_PAY_SIGN_ZHIFUBAO");
        APP.getAppContext().sendBroadcast(intent);
    }

    /**
     * Reports the result like handleSignCallback but from a launching Intent: it posts at once
     * without reloading the page, and sends alipaySign(0) when no valid callback is present.
     * webView must not be null.
     */
    private static void handleIntentCallback(Intent startedFromIntent, final AbsDownloadWebView webView) {
        String scheme = startedFromIntent.getScheme();
        final Uri uri = startedFromIntent.getData();
        String url = getReturnUrl(uri, scheme);
        if (!TextUtils.isEmpty(url)) {
            final boolean alipaySignSuccess = isAlipaySignSuccess(uri);
            webView.post(new Runnable() {
                int alipaySignResult = alipaySignSuccess ? 1 : 0;

                @Override
                public void run() {
                    webView.loadUrl("javascript:alipaySign(" + alipaySignResult + ")");
                }
            });
        } else {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:alipaySign(0)");
                }
            });
        }
    }
}
