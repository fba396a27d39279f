/*
 * Describes the creative an ad shows: a URL and an integer type, taken from the first element of a
 * JSON array. isValid asks DeviceUtils.getCachedFile whether that resource is already available
 * locally.
 */
package app.ad;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.DeviceUtils;

public class AdResource
{
    static final String KEY_URL = "url";
    static final String KEY_TYPE = "type";
    private String url;
    private int type;

    /**
     * Only element 0 is read. If it isn't an object, the half-built instance is returned with a
     * null url and type 0.
     */
    static AdResource parse(JSONArray array)
    {
        if (null == array || array.length() == 0)
            return null;

        AdResource r = new AdResource();
        try
        {
            JSONObject obj = array.getJSONObject(0);
            r.type = obj.optInt(KEY_TYPE);
            r.url = obj.optString(KEY_URL);
            return r;
        }
        catch (Throwable e)
        {

        }
        return r;
    }

    public int getType()
    {
        return type;
    }

    public String getUrl()
    {
        return url;
    }

    public boolean isValid()
    {
        // An empty or null url counts as valid because there is nothing to look up. Otherwise a
        // cached file must exist for the url and type.
        return TextUtils.isEmpty(url) || null != DeviceUtils.getCachedFile(url, type);
    }
}
