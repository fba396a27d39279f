/*
 * Carries the fields of one child entry of a slide row, which fromJson copies from the JSON keys
 * of the same meaning.
 */
package com.torbedor.iReader.Slide;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One entry of a slide row; for the plugin row, one plugin offered for download.
 */
public class SlideRowChildren implements Serializable {
    public String mName;
    public String mShowName;
    public String mVersion;
    public String mApplyVersion;
    public String mURL;
    public String mIconURL;
    public String mCRC;

    /**
     * optString gives an empty string for an absent key, so after this every field is non-null,
     * though any of them may be empty.
     */
    static SlideRowChildren fromJson(JSONObject json) {
        SlideRowChildren child = new SlideRowChildren();
        child.mName = json.optString("name");
        child.mShowName = json.optString("showName");
        child.mVersion = json.optString("version");
        child.mApplyVersion = json.optString("applyVersion");
        child.mURL = json.optString("url");
        child.mIconURL = json.optString("iconUrl");
        child.mCRC = json.optString("crc");
        return child;
    }
}
