/*
 * Holds a user's reading statistics as strings and lists, filled by init() from a JSON file cached
 * at AccountConstants.expSynTempPath. init reads the whole file as UTF-8 and takes its "res"
 * object. It copies the scalar fields with optString, so missing keys become empty strings, then
 * rebuilds mBookTypes from "bookTypeStat" and mTimeLines from "timeline". Callers must run init
 * before reading the fields; until then every field is null. Any read or parse failure is
 * swallowed, and fields assigned before the failure keep their new values.
 */
package com.torbedor.iReader.account;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountExperienceResp implements Serializable {
    private static final long serialVersionUID = 6967006992395585860L;

    public String mUserName;
    public String mReadNum;
    public String mReadCompleteName;
    public String mDayNum;
    public String mSecondNum;
    public String mBeatRate;
    public String mFirstReadTime;
    public ArrayList<ExperienceRespBookType> mBookTypes;
    public ArrayList<ExperienceRespTimeLine> mTimeLines;

    /**
     * Synchronized on this instance so two concurrent init calls cannot interleave their writes to
     * the fields.
     */
    public synchronized void init() {

        File file = new File(AccountConstants.expSynTempPath);

        String result = null;
        // A missing or zero-length file skips everything, leaving the fields null or at their
        // previous values.
        if (file.exists() && file.length() > 0) {
            try {
                FileInputStream fis = new FileInputStream(file);
                byte[] buffer = new byte[1024];
                int length = 0;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Copies the stream in 1024-byte chunks until read stops returning a positive
                // count.
                while ((length = fis.read(buffer, 0, buffer.length)) > 0) {
                    baos.write(buffer, 0, length);
                }
                if (baos.size() > 0) {
                    result = new String(baos
                            .toByteArray(), "UTF-8");
                }
                fis.close();

                if (!TextUtils.isEmpty(result)) {
                    JSONObject object = new JSONObject(result);
                    JSONObject jObject = object.getJSONObject("res");
                    mUserName = jObject.optString("userName", "");
                    mReadNum = jObject.optString("readNum", "");
                    // The field name differs from its JSON key: it is filled from
                    // "readCompleteNum".
                    mReadCompleteName = jObject.optString("readCompleteNum", "");
                    mDayNum = jObject.optString("dayNum", "");
                    mSecondNum = jObject.optString("secondNum", "");
                    mBeatRate = jObject.optString("beatRate", "");
                    mFirstReadTime = jObject.optString("firstReadTime", "");

                    // getJSONArray throws when "bookTypeStat" is absent, which lands in the catch
                    // and leaves mBookTypes and mTimeLines as they were.
                    JSONArray jArray = jObject.getJSONArray("bookTypeStat");
                    JSONObject tmp;
                    int count = 0;
                    if (jArray == null) {
                        count = 0;
                    } else {
                        count = jArray.length();
                    }
                    ExperienceRespBookType bookType;
                    // A fresh list on every call, so re-running init replaces the entries rather
                    // than appending to them.
                    mBookTypes = new ArrayList<ExperienceRespBookType>();
                    for (int i = 0; i < count; i++) {
                        // An array element that is not a JSON object makes this cast throw, ending
                        // the parse in the catch.
                        tmp = (JSONObject) jArray.get(i);
                        // An entry without "count" gets the string "0", and one without "typeName"
                        // gets an empty string.
                        bookType = new ExperienceRespBookType(tmp.optString("typeName", "")
                                , tmp.optString("count", "0"));
                        mBookTypes.add(bookType);
                    }
                    jArray = jObject.getJSONArray("timeline");

                    if (jArray == null) {
                        count = 0;
                    } else {
                        count = jArray.length();
                    }
                    ExperienceRespTimeLine timeLine;
                    // Rebuilt from scratch like mBookTypes; each entry pairs "hours" (default
                    // empty) with "count" (default "0").
                    mTimeLines = new ArrayList<ExperienceRespTimeLine>();
                    for (int i = 0; i < count; i++) {
                        tmp = (JSONObject) jArray.get(i);
                        timeLine = new ExperienceRespTimeLine(tmp.optString("hours", "")
                                , tmp.optString("count", "0"));
                        mTimeLines.add(timeLine);
                    }


                }

            } catch (Exception e) {

            }
        }


    }

}
