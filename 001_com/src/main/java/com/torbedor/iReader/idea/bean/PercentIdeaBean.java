/*
 * Local idea anchored to a reading percentage rather than a paragraph. It is parsed from and
 * written back to a JSON object with the same keys. Its group id is the percent scaled by 100.
 * Privacy comes from noteType.
 */
package com.torbedor.iReader.idea.bean;

import org.json.JSONObject;

public class PercentIdeaBean extends LocalIdeaBean {


    public int chapterId;
    // Hides LocalIdeaBean.chapterName
    public String chapterName;
    public int noteType;
    public double percent;

    @Override
    public boolean isPrivate() {
        // Only notesType 1 counts as private; any other value is public.
        return noteType == 1;
    }


    @Override
    public int getIdeaType() {
        return 3;
    }

    @Override
    public boolean isPercent() {
        return true;
    }

    /**
     * For example, a percent of 0.25 gives group 25.0, matching the keys used in IdeaCache.
     */
    @Override
    public double getGroupId() {
        return percent * 100;
    }

    @Override
    public int getChapterId() {
        return chapterId;
    }


    /**
     * Every key but scale uses opt getters, which give defaults when missing. A missing scale
     * throws JSONException, and a non-numeric one throws NumberFormatException. Parsing as float
     * rounds the percent before it widens to double.
     */
    public static PercentIdeaBean parsreJSON(JSONObject jsonObject) throws Exception {
        PercentIdeaBean ideaBean = new PercentIdeaBean();
        ideaBean.remark = jsonObject.optString("remark");
        ideaBean.summary = jsonObject.optString("summary");
        ideaBean.chapterName = jsonObject.optString("chaptername");
        ideaBean.unique = jsonObject.optString("uniquecheck");
        ideaBean.style = jsonObject.optLong("marktime");
        ideaBean.chapterId = jsonObject.optInt("chapterId");
        // Read as a string and parsed, so a scale stored as a JSON number works as well.
        ideaBean.percent = Float.parseFloat(jsonObject.getString("scale"));
        ideaBean.noteType = jsonObject.optInt("notesType");
        ideaBean.positionS = jsonObject.optString("positionstart");
        ideaBean.positionE = jsonObject.optString("positionend");
        return ideaBean;
    }


    @Override
    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("remark", remark);//remark
            json.put("positionstart", positionS);//start sign
            json.put("positionend", positionE);//end sign
            json.put("summary", summary);//summary
            json.put("chaptername", chapterName);//chapter name
            json.put("uniquecheck", unique);// unique sign
            json.put("marktime", style);// marking time
            json.put("chapterId", chapterId); // chapter id
            json.put("scale", percent); // percent progress
            json.put("notesType", noteType);
        } catch (Exception e) {
            // A failed put yields null rather than a partly filled object, so callers must check
            // for null.
            json = null;
        }
        return json;
    }

    @Override
    public int getUIType() {
        return 3;
    }
}
