/*
 * Holds one bookmark's position, percent, style, time and summary, and turns it into a JSON object
 * for JsonBean users, with a uniqueness key built from the book's unique string and the position.
 */
package com.torbedor.iReader.read.Book;

import cloud.dalvetec.AlreBexUtil;

import com.torbedor.iReader.idea.bean.JsonBean;
import com.torbedor.iReader.tools.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BookMark implements JsonBean {

    public long mID;
    public long mBookID;

    public String mSummary;
    public long mDate;
    public String mPositon;
    public float mPercent;
    public int mStyle;

    public String mBookUnique;

    public BookMark() {
    }

    public void setID(long iD) {
        mID = iD;
    }

    public void setBookID(long bookID) {
        mBookID = bookID;
    }

    public void setDate(long date) {
        mDate = date;
    }

    public void setStyle(int style) {
        mStyle = style;
    }

    public void setSummary(String summary) {
        mSummary = summary;
    }

    public void setPositon(String posiztion) {
        mPositon = posiztion;
    }

    public void setPercent(float bookmarkPercent) {
        this.mPercent = bookmarkPercent;
    }

    @Override
    public JSONObject getJSONObject() {
        // The uniquecheck value comes from AlreBexUtil using mBookUnique and mPositon as they are
        // at call time.
        String key = AlreBexUtil.buildUniqueKey(mBookUnique, mPositon);
        JSONObject json = new JSONObject();
        try {
            json.put("uniquecheck", key);
            // A summary that StringUtil.isEmptyNull rejects is written as an empty string.
            json.put("marksummary", StringUtil.isEmptyNull(mSummary) ? "" : mSummary);
            json.put("markpostion", mPositon);
            json.put("markpercent", mPercent);
            json.put("markstyle", mStyle);
            json.put("marktime", mDate);
        } catch (JSONException e) {
        }
        return json;
    }

}
