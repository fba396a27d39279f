/*
 * Stand-in for the pass SDK's ResultJson: builds the result object a PassAuthListener gets.
 */
package cm.pass.sdk.auth;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultJson {

    public static JSONObject build(String resultCode, String accessToken, String uniqueId,
            String expiresIn, String resultDesc, String passId) {
        JSONObject json = new JSONObject();
        try {
            json.put("resultcode", resultCode);
            json.put("resultdesc", resultDesc);
            json.put("accessToken", accessToken);
            json.put("uniqueid", uniqueId);
            json.put("expiresIn", expiresIn);
            json.put("passId", passId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
