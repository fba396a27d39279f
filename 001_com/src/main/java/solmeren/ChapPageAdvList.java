/*
 * Converts a JSON array of chapter-page ad entries into items, each holding an id, an image
 * address, a link URL and the chapter ids it applies to. parseJson accepts raw text and hands the
 * array to parseArray, which does the field mapping.
 */
package solmeren;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChapPageAdvList {

    static class ChapPageAdvItem {
        public int adId;
        public String image;
        public int[] chapIds;
        public String url;
    }

    public List<ChapPageAdvItem> items;

    /**
     * Returns null for empty text or text that is not a JSON array, and parse errors are
     * swallowed.
     */
    public static ChapPageAdvList parseJson(String json) {
        ChapPageAdvList response = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray array = new JSONArray(json);
                response = ChapPageAdvList.parseArray(array);
            } catch (Exception e) {
            }
        }

        return response;
    }

    /**
     * An element that is not an object yields null from optJSONObject, and the resulting exception
     * ends the loop. Items added before it are kept and the partial result is returned.
     */
    public static ChapPageAdvList parseArray(JSONArray array) {
        if (array == null) {
            return null;
        }

        ChapPageAdvList result = new ChapPageAdvList();
        try {

            result.items = new ArrayList<ChapPageAdvItem>();

            for (int i = 0; i < array.length(); ++i) {
                ChapPageAdvItem item = new ChapPageAdvItem();
                JSONObject object = array.optJSONObject(i);
                item.adId = object.optInt("");
                item.image = object.optString("img");
                item.url = object.optString("andUrl");
                JSONArray chaps = object.optJSONArray("chaps");
                // chapIds stays null when chaps is missing or empty, and the loader skips such
                // items.
                if (chaps != null && chaps.length() > 0) {
                    item.chapIds = new int[chaps.length()];
                    for (int k = 0; k < chaps.length(); ++k) {
                        item.chapIds[k] = chaps.optInt(k);
                    }
                }

                result.items.add(item);
            }

        } catch (Exception e) {
        }

        return result;
    }
}
