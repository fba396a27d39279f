/*
 * Builds an ad from a JSON object by combining a Platform, an AdResource and a list of Placement
 * entries, each read by its own class's static parse. A lookup by position id then filters the
 * placements through three checks: the platform's supported-id check, the resource's cache check
 * and each placement's schedule. It returns the first placement that passes. Instances are only
 * created by parse, which fills every field before returning.
 */
package app.ad;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ad
{
    static final String KEY_ADID = "adid";
    static final String KEY_PLACEMENT = "placement";
    static final String KEY_PLATFORM = "platform";
    static final String KEY_RESOURCE = "resource";

    private Ad()
    {
        // Set here so placements is never null, even when every placement entry fails to parse.
        placements = new ArrayList<>();
    }

    private String adId;
    private Platform platform;
    private AdResource resource;
    private List<Placement> placements;

    public String getAdId()
    {
        return adId;
    }

    public AdResource getResource()
    {
        return resource;
    }

    public Platform getPlatform()
    {
        return platform;
    }

    public List<Placement> getPlacements()
    {
        return placements;
    }

    /**
     * Returns null on null input, on a missing required key, when the platform or resource cannot
     * be parsed, or when the placement array is empty. Placements that fail to parse are skipped,
     * so the result may hold an empty list.
     */
    static Ad parse(JSONObject obj)
    {
        if (null == obj)
            return null;

        Ad ad = null;
        try
        {
            String adId = obj.getString(KEY_ADID);
            JSONArray placementObj = obj.getJSONArray(KEY_PLACEMENT);
            JSONObject platformObj = obj.getJSONObject(KEY_PLATFORM);
            JSONArray resourceObj = obj.getJSONArray(KEY_RESOURCE);

            Platform platform = Platform.parse(platformObj);
            AdResource resource = AdResource.parse(resourceObj);

            if (null == platform || null == resource || null == placementObj || placementObj.length() <= 0)
                return null;

            ad = new Ad();
            ad.adId = adId;
            ad.platform = platform;
            ad.resource = resource;

            for (int i = 0; i < placementObj.length(); i++)
            {
                Placement placement = Placement.parse(placementObj.getJSONObject(i));
                if (null != placement)
                {
                    ad.placements.add(placement);
                }
            }

            return ad;
        }
        catch (Throwable e)
        {
            // placements read before the failure are kept
        }
        // Still null when the failure came before the Ad was constructed.
        return ad;
    }

    /**
     * posId is compared with Placement.getPosId, which is the decimal text of an int, so "12"
     * matches pos_id 12 but "012" does not. A null resource passes the resource check; a non-null
     * one must report itself cached. The first matching placement in list order wins.
     */
    public Placement findPlacement(String posId)
    {
        if (TextUtils.isEmpty(posId))
            return null;

        if (null == platform || !platform.isSupportedPlatform())
            return null;

        if (null != resource && !resource.isValid())
            return null;

        for (int i = 0; i < placements.size(); i++)
        {
            Placement placement = placements.get(i);
            if (null != placement && posId.equals(placement.getPosId()) && placement.isWithinLifeCycle())
            {
                // When the platform's showtime is zero or negative, a placement is accepted only
                // if its action has a nonzero type and non-empty data. With a positive showtime,
                // for example 5, the action is not checked.
                if (!platform.isShowTimeUnlimited() || placement.getAction().isValid())
                {
                    return placement;
                }
            }
        }

        return null;
    }

    public boolean isAvailable()
    {
        return null != platform && platform.isSupportedPlatform() && null != resource && !resource.isValid();
    }
}
