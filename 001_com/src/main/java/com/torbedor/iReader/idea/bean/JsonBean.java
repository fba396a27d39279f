/*
 * Contract for objects that can serialize themselves into a JSONObject.
 */
package com.torbedor.iReader.idea.bean;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonBean {
    JSONObject getJSONObject() throws JSONException;
}
