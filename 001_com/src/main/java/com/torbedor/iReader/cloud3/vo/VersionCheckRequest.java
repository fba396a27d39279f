/*
 * Builds a version request with the user name, the rights code and at most one book's version
 * info, wrapped in the versionList array. BookVersionInfo writes its three lists and three digest
 * strings under fixed keys. The lists can come from BookReadState's get methods. The digests are
 * taken as given and not computed here.
 */
package com.torbedor.iReader.cloud3.vo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * 取云端笔记前的版本请求：一本书的书签、划线、想法版本列表及其 MD5
 */
public class VersionCheckRequest {
    public String userName;
    public String rightsCode;
    public BookVersionInfo versionList;

    public JSONObject getJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("usr", userName);
        json.put("rgt", rightsCode);
        JSONArray books = new JSONArray();
        if (versionList != null) {
            // With versionList null, the array is still sent, just empty, rather than left out.
            books.put(versionList.getJSONObject());
        }
        json.put("versionList", books);
        return json;
    }

    public static class BookVersionInfo {
        public String bookId;
        public List<JSONObject> notesVerList;
        public List<JSONObject> scaleNotesVerList;
        public List<JSONObject> bookmarksVerList;
        public String notesMd5;
        public String scaleNotesMd5;
        public String bookmarksMd5;

        /**
         * A null list gives an empty array, so each list key is always present.
         */
        public JSONArray toJsonArray(List<JSONObject> list) {
            JSONArray array = new JSONArray();
            if (list != null) {
                for (JSONObject item : list) {
                    array.put(item);
                }
            }
            return array;
        }

        public JSONObject getJSONObject() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("bookid", bookId);
            json.put("booknotesVerList", toJsonArray(notesVerList));
            json.put("bookScaleNotesVerList", toJsonArray(scaleNotesVerList));
            json.put("bookmarksVerList", toJsonArray(bookmarksVerList));
            // In org.json, putting a null value removes the key, so a null digest, user name or
            // rights code is left out of the output.
            json.put("notesMd5", notesMd5);
            json.put("scaleNotesMd5", scaleNotesMd5);
            json.put("bookmarksMd5", bookmarksMd5);
            return json;
        }
    }
}
