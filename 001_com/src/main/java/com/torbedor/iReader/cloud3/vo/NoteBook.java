/*
 * Holds the cloud's summary of one book's notes, filled from a JSON object by parser. Missing keys
 * fall back to empty strings or zero rather than failing, and mEdit is left as it was.
 */
package com.torbedor.iReader.cloud3.vo;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * 云端一本书的笔记概况，字段与上传时的 json 相同
 */
public class NoteBook implements Serializable {
    private static final long serialVersionUID = 1L;

    public String mUnique;
    public String mBookName;
    public int mBookType;
    public String mReadpostion;
    public float mReadpercent;
    public long mLastUpdateTime;
    public int mMarknums;
    public int mNotenums;
    public int mScaleNotenums;
    public int mTotalNoteNum;
    public boolean mEdit;

    public void parser(JSONObject obj) {
        mUnique = obj.optString("bookid", "");
        mBookName = obj.optString("name", "");
        mBookType = obj.optInt("type", 0);
        mReadpostion = obj.optString("readpostion", "");
        mReadpercent = (float) obj.optDouble("readpercent", 0);
        mLastUpdateTime = obj.optLong("updatetime", 0);
        mMarknums = obj.optInt("marknum", 0);
        mNotenums = obj.optInt("notenum", 0);
        mScaleNotenums = obj.optInt("noteScaleNum", 0);
        // The total is the sum of the three counts: for example, 3 marks, 5 notes and 2 scale
        // notes give 10.
        mTotalNoteNum = mMarknums + mNotenums + mScaleNotenums;
    }
}
