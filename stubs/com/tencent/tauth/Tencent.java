/*
 * Stand-in for the QQ SDK's Tencent class. The QQ SDK is not part of this build: shares and
 * sign-ins go nowhere and each call reports back to its listener that QQ is not available.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {

    public static final int ERROR_UNAVAILABLE = -6;

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    private static void unavailable(IUiListener listener) {
        if (listener != null) {
            listener.onError(new UiError(ERROR_UNAVAILABLE, "QQ is not available", null));
        }
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        unavailable(listener);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        unavailable(listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        unavailable(listener);
    }

    public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
        unavailable(listener);
    }

    /**
     * No QQ screen was started, so no result belongs to QQ.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
