/*
 * Parses a server reply of the form {code, msg, body} into public fields, where body is a JSON
 * array and code 0 means success.
 */
package solmeren;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiResponse {

    public static final int SUCCESS_CODE = 0;

    /**
     * Stays -1 when the text cannot be parsed, so such a reply is never reported as success.
     */
    public int code = -1;
    public String msg;
    public JSONArray body;

    public boolean isSuccess() {
        return code == SUCCESS_CODE;
    }

    /**
     * Never returns null: null or malformed text yields the default instance.
     */
    public static ApiResponse parse(String json) {
        ApiResponse data = new ApiResponse();
        JSONObject object = parseJsonObject(json);
        if (object != null) {
            try {
                // A parsed object with no code key gets 0 from optInt and therefore counts as
                // success.
                data.code = object.optInt("code");
                data.msg = object.optString("msg");
                data.body = object.optJSONArray("body");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return data;
    }

    private static JSONObject parseJsonObject(String json) {
        JSONObject object = null;
        try {
            object = new JSONObject(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }
}
