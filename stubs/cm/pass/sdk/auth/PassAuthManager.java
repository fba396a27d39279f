/*
 * Stand-in for the pass SDK's PassAuthManager. The operator's sign-in service is not part of this
 * build: a request reports back at once that no token could be had (code "102199"), and the
 * login screen's reports go to a listener that keeps nothing.
 */
package cm.pass.sdk.auth;

import android.content.Context;

import org.json.JSONObject;

public class PassAuthManager {
    private static PassAuthManager instance;

    public static synchronized PassAuthManager getInstance(Context context) {
        if (instance == null) {
            instance = new PassAuthManager();
        }
        return instance;
    }

    public PassAuthListener getAuthListener() {
        return new PassAuthListener() {
            @Override
            public void onResult(JSONObject result) {
            }
        };
    }

    public void requestAuth(Context context, String appId, String appKey, String loginType,
            String isUserDefined, PassAuthListener listener) {
        if (listener != null) {
            listener.onResult(ResultJson.build("102199", "", "", "", "auth service not available", ""));
        }
    }
}
