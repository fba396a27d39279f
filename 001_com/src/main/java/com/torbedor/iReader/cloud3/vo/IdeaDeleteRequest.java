/*
 * Builds the body that deletes one idea from the cloud. It holds a delItems array with a single
 * item carrying type 2, the book's key and the idea's unique inside uniquecheks.
 */
package com.torbedor.iReader.cloud3.vo;

import cloud.dalvetec.AlreBexUtil;

import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 删除云端一条想法的请求，格式同云端批量删除的 delItems
 */
public class IdeaDeleteRequest {
    private LocalIdeaBean idea;
    private BookItem book;

    public IdeaDeleteRequest(LocalIdeaBean idea, BookItem book) {
        this.idea = idea;
        this.book = book;
    }

    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        try {
            JSONObject item = new JSONObject();
            // Both fields are first read here, not in the constructor. A null idea throws when its
            // unique is read, and the catch, which handles only JSONException, does not stop that.
            item.put("type", 2);
            item.put("bookid", AlreBexUtil.getBookUnique(book));
            item.put("uniquecheks", new JSONArray().put(idea.unique));
            json.put("delItems", new JSONArray().put(item));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
