/*
 * A WebView that holds at most one ApkCallback, which a page registers and which can be read back
 * to decide which JS function to call for which package. The callback is parsed from a JSON object
 * and counts as active only when a function name is present.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * A web view whose page can follow app downloads: the page registers one JS callback (for one
 * package, or for all when packName is empty) and is told each download state change.
 */
public class AbsDownloadWebView extends WebView {

    /**
     * The page's download callback: {"Callback": js function, "packName": package or empty}.
     */
    public static class ApkCallback {
        public String callbackName;
        public String packageName;

        public void parseFrom(JSONObject json) {
            // Missing keys become empty strings, never null: no "Callback" leaves the callback
            // inactive, and no "packName" means every package.
            callbackName = json.optString("Callback", "");
            packageName = json.optString("packName", "");
        }

        public boolean isActive() {
            return !TextUtils.isEmpty(callbackName);
        }
    }

    private ApkCallback apkCallback;

    public AbsDownloadWebView(Context context) {
        super(context);
    }

    public AbsDownloadWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void registerApkMethod(ApkCallback callback) {
        // A new registration replaces the previous one; passing null removes it.
        apkCallback = callback;
    }

    public ApkCallback getRegisterApkMethod() {
        // null until a page has registered a callback.
        return apkCallback;
    }
}
