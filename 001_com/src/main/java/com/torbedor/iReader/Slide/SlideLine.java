/*
 * Parsed form of one entry of the slide config's "lines" array: its rows, in order.
 */
package com.torbedor.iReader.Slide;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One group of rows of the slide configuration.
 */
public class SlideLine {
    public ArrayList<SlideRow> rows = new ArrayList<SlideRow>();

    static SlideLine fromJson(JSONObject json) {
        SlideLine line = new SlideLine();
        JSONArray rows = json.optJSONArray("rows");
        // A missing "rows" array leaves the line empty, and entries that are not objects are
        // skipped.
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null) {
                line.rows.add(SlideRow.fromJson(row));
            }
        }
        return line;
    }
}
