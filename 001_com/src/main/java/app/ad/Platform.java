/*
 * Describes the ad network an ad runs on. It holds a required integer id, an optional access type,
 * an optional show time and an optional list of key/value pairs. isSupportedPlatform checks the id
 * against SupportedPlatforms. isShowTimeUnlimited drives the action check in Ad.findPlacement.
 */
package app.ad;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.SupportedPlatforms;

public class Platform
{
    Platform()
    {
    }

    static final String KEY_ID = "id";
    static final String KEY_ACCESS_TYPE = "accesstype";
    static final String KEY_SHOW_TIME = "showtime";
    static final String KEY_MAP = "map";
    static final String KEY_MAP_KEY = "key";
    static final String KEY_MAP_VALUE = "value";

    private int platformId;
    private int accessType;
    private int showTime;
    /**
     * Replaced as a whole in parse; entries with an empty key or value never enter it.
     */
    private ArrayMap<String, String> keyValues = new ArrayMap<>();

    public int getPlatformId()
    {
        return platformId;
    }

    public int getAccessType()
    {
        return accessType;
    }

    public int getShowTime()
    {
        return showTime;
    }

    public boolean isShowTimeUnlimited()
    {
        // Zero, which is also the value when showtime is missing, counts as unlimited, as does any
        // negative number.
        return showTime <= 0;
    }

    static Platform parse(JSONObject obj)
    {
        if (null == obj)
            return null;
        try
        {
            // The id is the only required field. If it is missing or not an integer, the catch
            // returns null.
            int id = obj.getInt(KEY_ID);
            int accessType = obj.optInt(KEY_ACCESS_TYPE);
            int showTime = obj.optInt(KEY_SHOW_TIME);
            JSONArray mapField = obj.optJSONArray(KEY_MAP);
            ArrayMap<String, String> map = new ArrayMap<>();

            if (null != mapField)
            {
                for (int i = 0; i < mapField.length(); i++)
                {
                    // A non-object element throws and discards the whole platform.
                    JSONObject pair = mapField.getJSONObject(i);
                    String key = pair.optString(KEY_MAP_KEY);
                    String value = pair.optString(KEY_MAP_VALUE);
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value))
                    {
                        // A repeated key keeps the last value seen.
                        map.put(key, value);
                    }
                }
            }

            Platform p = new Platform();
            p.platformId = id;
            p.accessType = accessType;
            p.showTime = showTime;
            p.keyValues = map;
            return p;
        }
        catch (Throwable e)
        {

        }
        return null;
    }

    public boolean isSupportedPlatform()
    {
        // Linear scan over the supported ids; returns false when the array is empty.
        for (int i = 0; i < SupportedPlatforms.supportPlatforms.length; i++)
        {
            if (SupportedPlatforms.supportPlatforms[i] == platformId)
                return true;
        }
        return false;
    }
}
