/*
 * Holds one row parsed from a JSON object: its type, its name and its list of child entries.
 * fromJson is the only code here that fills a row, and it builds one SlideRowChildren for each
 * object in the children array.
 */
package com.torbedor.iReader.Slide;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One row of the slide configuration; the row of type "plugin" lists the plugins.
 */
public class SlideRow implements Serializable {
    public String mType;
    public String mName;
    public ArrayList<SlideRowChildren> mArrayList = new ArrayList<SlideRowChildren>();

    public boolean isPlugin() {
        return "plugin".equalsIgnoreCase(mType);
    }

    public boolean isEmpty() {
        return mArrayList.isEmpty();
    }

    static SlideRow fromJson(JSONObject json) {
        SlideRow row = new SlideRow();
        row.mType = json.optString("type");
        row.mName = json.optString("name");
        JSONArray children = json.optJSONArray("children");
        // A missing children array leaves the list empty, and entries that are not JSON objects
        // are skipped, so isEmpty is true in both cases.
        for (int i = 0; children != null && i < children.length(); i++) {
            JSONObject child = children.optJSONObject(i);
            if (child != null) {
                row.mArrayList.add(SlideRowChildren.fromJson(child));
            }
        }
        return row;
    }
}
