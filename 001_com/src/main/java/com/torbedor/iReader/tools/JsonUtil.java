/*
 * Thin wrappers over fastjson for object and list conversion, plus extraction of the body from the
 * server's {"code","msg","body"} answers.
 */
package com.torbedor.iReader.tools;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.exception.JSONCodeException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * JSON text to objects and back (fastjson), and the body of the server's answers.
 */
public class JsonUtil {

	public static <T> T fromJson(String json, Class<T> clz) {
		return JSON.parseObject(json, clz);
	}

	public static <T> List<T> parseList(String json, Class<T> clz) {
		return JSON.parseArray(json, clz);
	}

	public static String toJson(Object obj) {
		return JSON.toJSONString(obj);
	}

	/**
	 * The "body" of a server answer {"code":..,"msg":..,"body":..} as JSON text; a code other than
	 * 0 throws it with the answer's msg.
	 */
	public static String extractBody(String json) throws JSONException, JSONCodeException {
		JSONObject root = new JSONObject(json);
		// getInt throws JSONException when "code" is missing or is not a number.
		int code = root.getInt("code");
		if (code != 0) {
			throw new JSONCodeException(code, root.optString("msg"));
		}
		// optString returns "" when "body" is missing; an object or array body comes back as its
		// JSON text.
		return root.optString("body");
	}
}
