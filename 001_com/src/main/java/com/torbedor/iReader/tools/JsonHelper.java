/*
 * Turns a server answer into a bean in two steps: JsonUtil checks the code and takes the body out,
 * then fastjson maps the body.
 */
package com.torbedor.iReader.tools;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.exception.JSONCodeException;

import org.json.JSONException;

/**
 * Server answers to beans.
 */
public class JsonHelper {

	/**
	 * The answer's body as a clz; a code other than 0, or a body that doesn't fit clz, throws
	 * JSONCodeException.
	 */
	public static <T> T parse(String json, Class<T> clz) throws JSONException, JSONCodeException {
		// A non-zero code throws here, before any mapping is tried.
		String body = JsonUtil.extractBody(json);
		try {
			return JSON.parseObject(body, clz);
		} catch (com.alibaba.fastjson.JSONException e) {
			// fastjson errors are reported as JSONCodeException with code -1 and fastjson's
			// message.
			throw new JSONCodeException(-1, e.getMessage());
		}
	}
}
