/*
 * Stand-in for the pass SDK's PassAuthListener: receives the result JSON of a sign-in request
 * (built by ResultJson).
 */
package cm.pass.sdk.auth;

import org.json.JSONObject;

public interface PassAuthListener {
    void onResult(JSONObject result);
}
