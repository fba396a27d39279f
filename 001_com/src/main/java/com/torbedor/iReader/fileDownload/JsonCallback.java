/*
 * Single-method callback that hands a JSONObject result to its caller.
 */
package com.torbedor.iReader.fileDownload;

import org.json.JSONObject;

public interface JsonCallback {
	public void onResult(JSONObject result);
}
