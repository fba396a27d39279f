/*
 * Stand-in for the pass SDK's TokenRequester. There is no token service here: the exchange fails
 * and reports code "102199".
 */
package cm.pass.sdk.utils;

import android.content.Context;

import token.TokenCallback;

public class TokenRequester {

    public static void requestToken(Context context, String authCode, String clientId,
            String appKey, String redirectUrl, TokenCallback callback) {
        if (callback != null) {
            callback.onTokenResult(false, "102199", "token service not available", null, null,
                    null, null, null, null);
        }
    }
}
