/*
 * Static, stateless converters between the handwriting note classes (resource table, book meta,
 * pages with their pictures, page background table) and org.json objects, plus a reader and writer
 * for theme files. Each reader returns null for a null input and throws JSONException when a
 * required key is missing, while optional parts are written only when present and tested with has
 * or opt on reading. The JSON keys are short names that often differ from the field names, so they
 * must be matched by hand on both sides.
 */
package com.torbedor.iReader.handwrite.engine;

import android.text.TextUtils;

import com.torbedor.iReader.tools.FILE;

import bookpage.PageBackgroundConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts note-book data to and from org.json trees. Each toJson/jsonTo pair must use the same
 * key names, because files written by one are read back by the other.
 */
public class NoteJsonCodec {
	/**
	 * Turns an array of name, md5 and ref objects into a map keyed by md5; all three keys are
	 * required, and a null array gives null rather than an empty map. For example one entry with
	 * name a.png, md5 m1 and ref 2 becomes the map entry m1 with refCount 2.
	 */
	public static Map<String, NoteBook2.ResInfo> parseResMap(JSONArray jArr) throws JSONException {
		if (jArr == null) {
			return null;
		}
		Map<String, NoteBook2.ResInfo> resTable = new HashMap<>();
		JSONObject jObj;
		NoteBook2.ResInfo resInfo;
		// Each element must be an object; a non-object entry throws from getJSONObject.
		for (int i = 0, size = jArr.length(); i < size; i++) {
			jObj = jArr.getJSONObject(i);
			resInfo = new NoteBook2.ResInfo();
			resInfo.name = jObj.getString("name");
			resInfo.md5 = jObj.getString("md5");
			resInfo.refCount = jObj.getInt("ref");
			// The map is keyed by md5, so if two entries share an md5 the later one wins and the
			// earlier is dropped without an error.
			resTable.put(resInfo.md5, resInfo);
		}
		return resTable;
	}

	/**
	 * Writes the inverse of parseResMap, one object per map value; a null map gives null and an
	 * empty map an empty array.
	 */
	public static JSONArray resMapToJsonArray(Map<String, NoteBook2.ResInfo> resTable) throws JSONException {
		if (resTable == null) {
			return null;
		}
		// The output order follows the map's own iteration order, so it can differ from the order
		// the array was read in.
		Collection<NoteBook2.ResInfo> res = resTable.values();
		JSONArray array = new JSONArray();
		JSONObject jsonObject;
		for (NoteBook2.ResInfo resInfo : res) {
			jsonObject = new JSONObject();
			jsonObject.put("name", resInfo.name);
			jsonObject.put("md5", resInfo.md5);
			jsonObject.put("ref", resInfo.refCount);
			array.put(jsonObject);
		}
		return array;
	}

	/**
	 * Field and key names differ here: deviceId goes under author, sourceId under creator,
	 * coverPath under res and previewPath under theme, and jsonToMetaInfo reads the same keys.
	 */
	public static JSONObject metaInfoToJson(NoteBook2.NoteMeta metaInfo) throws JSONException {
		if (metaInfo == null) {
			return null;
		}
		// creTime and lmTime are written as longs and read back with getLong, so the value
		// survives unchanged.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("version", metaInfo.version);
		jsonObject.put("id", metaInfo.noteId);
		jsonObject.put("author", metaInfo.deviceId);
		jsonObject.put("creTime", metaInfo.createTime);
		jsonObject.put("lmTime", metaInfo.modifyTime);
		jsonObject.put("creator", metaInfo.sourceId);
		// Optional paths are written only when set, and the reader checks has() before reading
		// them, so a missing key comes back as null.
		if (metaInfo.coverPath != null) {
			jsonObject.put("res", metaInfo.coverPath);
		}
		if (metaInfo.backgroundPath != null) {
			jsonObject.put("bg", metaInfo.backgroundPath);
		}
		if (metaInfo.previewPath != null) {
			jsonObject.put("theme", metaInfo.previewPath);
		}
		List<String> pages = metaInfo.pageNames;
		// An empty page list is left out entirely, and the reader then leaves pageNames unset, so
		// an empty list comes back as null.
		if (pages != null && pages.size() > 0) {
			JSONArray jsonArray = new JSONArray();
			for (String page : pages) {
				jsonArray.put(page);
			}
			jsonObject.put("page", jsonArray);
		}
		return jsonObject;
	}

	/**
	 * version, id, author, creTime, lmTime and creator are required; any one missing throws and no
	 * partial meta is returned.
	 */
	public static NoteBook2.NoteMeta jsonToMetaInfo(JSONObject jsonObject) throws JSONException {
		if (jsonObject == null) {
			return null;
		}
		NoteBook2.NoteMeta metaInfo = new NoteBook2.NoteMeta();
		metaInfo.version = jsonObject.getInt("version");
		metaInfo.noteId = jsonObject.getString("id");
		metaInfo.deviceId = jsonObject.getString("author");
		metaInfo.createTime = jsonObject.getLong("creTime");
		metaInfo.modifyTime = jsonObject.getLong("lmTime");
		metaInfo.sourceId = jsonObject.getString("creator");
		if (jsonObject.has("res")) {
			metaInfo.coverPath = jsonObject.getString("res");
		}
		if (jsonObject.has("bg")) {
			metaInfo.backgroundPath = jsonObject.getString("bg");
		}

		if (jsonObject.has("theme"))
			metaInfo.previewPath = jsonObject.getString("theme");

		// optJSONArray gives null for a missing or non-array page value, which the size of 0 then
		// treats as no pages.
		JSONArray jsonArr = jsonObject.optJSONArray("page");
		int size = jsonArr == null ? 0 : jsonArr.length();
		if (size > 0) {
			List<String> pages = new ArrayList<String>();
			for (int i = 0; i < size; i++) {
				pages.add(jsonArr.getString(i));
			}
			metaInfo.pageNames = pages;
		}
		return metaInfo;
	}

	/**
	 * The optional text block is nested under textInfo with abbreviated keys; its float fields are
	 * widened to double by put.
	 */
	public static JSONObject picInfoToJson(NotePage.PicInfo picInfo) throws JSONException {
		if (picInfo == null) {
			return null;
		}
		// id, md5, the four edges, name, picOri and coordOri are always written, matching the keys
		// jsonToPicInfo requires.
		JSONObject obj = new JSONObject();
		obj.put("id", picInfo.id);
		obj.put("md5", picInfo.md5);
		obj.put("left", picInfo.left);
		obj.put("top", picInfo.top);
		obj.put("right", picInfo.right);
		obj.put("bottom", picInfo.bottom);
		obj.put("name", picInfo.resName);
		obj.put("picOri", picInfo.picOri);
		obj.put("coordOri", picInfo.coordOri);
		if (picInfo.textInfo != null) {
			NotePage.TextInfo textInfo = picInfo.textInfo;
			JSONObject txtJObj = new JSONObject();
			txtJObj.put("text", textInfo.text);
			txtJObj.put("color", textInfo.color);
			txtJObj.put("textSize", textInfo.fontSize);
			txtJObj.put("lineSpe", textInfo.lineSpacing);
			txtJObj.put("lineSpeExtra", textInfo.lineSpacingExtra);
			txtJObj.put("lineHei", textInfo.lineHeight);
			txtJObj.put("gravity", textInfo.gravity);
			txtJObj.put("pdLeft", textInfo.paddingLeft);
			txtJObj.put("pdRight", textInfo.paddingRight);
			txtJObj.put("pdTop", textInfo.paddingTop);
			txtJObj.put("pdBottom", textInfo.paddingBottom);
			obj.put("textInfo", txtJObj);
		}
		return obj;
	}

	/**
	 * Every geometry field is required, so a missing key throws JSONException instead of falling
	 * back to a default.
	 */
	public static NotePage.PicInfo jsonToPicInfo(JSONObject jObj) throws JSONException {
		if (jObj == null) {
			return null;
		}
		NotePage.PicInfo picInfo = new NotePage.PicInfo();
		// Values are read with getInt, so a fractional number in the file is truncated toward
		// zero.
		picInfo.id = jObj.getInt("id");
		picInfo.md5 = jObj.getString("md5");
		picInfo.left = jObj.getInt("left");
		picInfo.top = jObj.getInt("top");
		picInfo.right = jObj.getInt("right");
		picInfo.bottom = jObj.getInt("bottom");
		picInfo.resName = jObj.getString("name");
		picInfo.picOri = jObj.getInt("picOri");
		picInfo.coordOri = jObj.getInt("coordOri");
		// textInfo is optional as a whole, but once present every one of its eleven keys is
		// required.
		if (jObj.has("textInfo")) {
			JSONObject textJObj = jObj.getJSONObject("textInfo");
			NotePage.TextInfo textInfo = new NotePage.TextInfo();
			textInfo.text = textJObj.getString("text");
			textInfo.color = textJObj.getInt("color");
			// The JSON number comes back as a double and is narrowed to float to match the field
			// type.
			textInfo.fontSize = (float) textJObj.getDouble("textSize");
			textInfo.lineSpacing = (float) textJObj.getDouble("lineSpe");
			textInfo.lineSpacingExtra = (float) textJObj.getDouble("lineSpeExtra");
			textInfo.lineHeight = (float) textJObj.getDouble("lineHei");
			textInfo.gravity = textJObj.getInt("gravity");
			textInfo.paddingLeft = textJObj.getInt("pdLeft");
			textInfo.paddingRight = textJObj.getInt("pdRight");
			textInfo.paddingTop = textJObj.getInt("pdTop");
			textInfo.paddingBottom = textJObj.getInt("pdBottom");
			picInfo.textInfo = textInfo;
		}
		return picInfo;
	}

	/**
	 * wid, hei and creTime are always written; the main drawing goes under drawImg, and the extra
	 * pictures go under pics only when the list is non-empty.
	 */
	public static JSONObject pageToJson(NotePage page) throws JSONException {
		if (page == null) {
			return null;
		}
		JSONObject jObj = new JSONObject();
		jObj.put("wid", page.getWidth());
		jObj.put("hei", page.getHeight());
		jObj.put("creTime", page.getCreateTime());
		if (page.getContent() != null) {
			jObj.put("drawImg", NoteJsonCodec.picInfoToJson(page.getContent()));
		}
		// pics is read back by jsonToPage and passed to page.addPic in the same order.
		List<NotePage.PicInfo> pics = page.getPics();
		if (pics != null && pics.size() > 0) {
			JSONArray jArr = new JSONArray();
			JSONObject picJObj;
			// picInfoToJson runs before the null check, but it returns null for a null entry, so
			// null entries are skipped and never written.
			for (NotePage.PicInfo info : pics) {
				picJObj = NoteJsonCodec.picInfoToJson(info);
				if (info != null) {
					jArr.put(picJObj);
				}
			}
			jObj.put("pics", jArr);
		}
		return jObj;
	}

	/**
	 * wid and hei are required. Pictures read from pics are added in array order through addPic.
	 */
	public static NotePage jsonToPage(JSONObject jObj) throws JSONException {
		if (jObj == null) {
			return null;
		}
		NotePage page = new NotePage();
		page.setWidth(jObj.getInt("wid"));
		page.setHeight(jObj.getInt("hei"));
		// optLong is used so older pages without creTime still load, with a value of 0.
		page.setCreateTime(jObj.optLong("creTime"));

		// drawImg must be an object when present, otherwise getJSONObject throws.
		if (jObj.has("drawImg")) {
			JSONObject picInfoJObj = jObj.getJSONObject("drawImg");
			page.setContent(NoteJsonCodec.jsonToPicInfo(picInfoJObj));
		}

		// One bad entry in pics makes getJSONObject or jsonToPicInfo throw, and the whole page
		// then fails to load.
		if (jObj.has("pics")) {
			JSONArray picsJArr = jObj.getJSONArray("pics");
			int size = picsJArr.length();
			JSONObject picJObj;
			NotePage.PicInfo picInfo;
			for (int n = 0; n < size; n++) {
				picJObj = picsJArr.getJSONObject(n);
				picInfo = NoteJsonCodec.jsonToPicInfo(picJObj);
				if (picInfo != null) {
					page.addPic(picInfo);
				}
			}
		}
		return page;
	}

	/**
	 * A null input gives null; otherwise a table is always returned, possibly with no images.
	 */
	public static NoteBook2.PageImages jsonToBgTable(JSONObject jObj) throws JSONException {
		if (jObj == null) {
			return null;
		}
		NoteBook2.PageImages table = new NoteBook2.PageImages();

		// -1 is the value used when bgColor is absent. On writing, bgColor is always emitted, so a
		// round trip keeps the -1.
		table.bgColor = jObj.optInt("bgColor", -1);

		// optJSONObject also gives null when bgImg is present but not an object, so such a value
		// is ignored instead of throwing.
		JSONObject object = jObj.optJSONObject("bgImg");
		if (object != null) {
			Iterator<String> iterator = object.keys();
			String key;
			String value;
			if (iterator != null) {
				while (iterator.hasNext()) {
					key = iterator.next();
					// Every value under bgImg must be a string for getString to accept it. Keys
					// are added in the JSONObject's own order.
					value = object.getString(key);
					table.putImage(key, value);
				}
			}
		}
		return table;
	}

	/**
	 * Every image entry is copied as a key and string value under bgImg, the shape jsonToBgTable
	 * expects.
	 */
	public static JSONObject bgTableToJson(NoteBook2.PageImages table) throws JSONException {
		if (table == null) {
			return null;
		}
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("bgColor", table.bgColor);
		// An empty or null image map is left out, and the reader then adds no images.
		if (table.images == null || table.images.isEmpty()) {
			return jsonObj;
		}
		JSONObject jObj = new JSONObject();
		for (Map.Entry<String, String> entry : table.images.entrySet()) {
			jObj.put(entry.getKey(), entry.getValue());
		}
		jsonObj.put("bgImg", jObj);
		return jsonObj;
	}

	/**
	 * Reads a theme file from disk. Any read or parse failure, or a missing required key, is
	 * thrown to the caller.
	 */
	public static PageBackgroundConfig readThemeFile(String path) throws Exception {
		String content = FILE.read(path);
		// The whole file is parsed as one JSON object; content that is not an object makes the
		// constructor throw.
		JSONObject jObj = new JSONObject(content);
		PageBackgroundConfig info = new PageBackgroundConfig();
		info.id = jObj.getString("id");
		// category and color are optional and read as an empty string when absent. id, name, type,
		// pageCount and the two flags are required.
		info.category = jObj.optString("category");
		info.name = jObj.getString("name");
		info.type = jObj.getInt("type");
		info.color = jObj.optString("color");
		info.pageCount = jObj.getInt("pageCount");
		info.changeTheme = jObj.getBoolean("changeTheme");
		info.changePage = jObj.getBoolean("changePage");

		// pageBg is optional; when present each element must be an object, and an item without
		// landscape gets an empty string there.
		JSONArray jArr = jObj.optJSONArray("pageBg");
		if (jArr != null && jArr.length() > 0) {
			// The list is sized to the array, and items keep the array order.
			List<PageBackgroundConfig.PageBackgroundItem> bgList = new ArrayList<PageBackgroundConfig.PageBackgroundItem>(jArr.length());
			int size = jArr.length();
			JSONObject itemObj;
			PageBackgroundConfig.PageBackgroundItem bg;
			for (int i = 0; i < size; i++) {
				itemObj = jArr.getJSONObject(i);
				bg = new PageBackgroundConfig.PageBackgroundItem();
				bg.portraitImage = itemObj.optString("portrait");
				bg.landscapeImage = itemObj.optString("landscape");
				// pageNum is required for each item, while the portrait and landscape images may
				// be empty strings.
				bg.pageRange = itemObj.getString("pageNum");
				bgList.add(bg);
			}
			// items stays unset when pageBg is missing or empty.
			info.items = bgList;
		}
		// buildPageMap runs even when pageBg is missing, so it has to cope with items being unset.
		info.buildPageMap();
		return info;
	}

	/**
	 * Writes the keys readThemeFile reads; items go under pageBg only when the list is non-empty.
	 */
	public static JSONObject themeToJson(PageBackgroundConfig theme) throws JSONException {
		if (theme == null) {
			return null;
		}
		JSONObject jObj = new JSONObject();
		jObj.put("id", theme.id);
		// org.json removes a key when put with a null value, so a null category is left out and
		// read back by readThemeFile as an empty string.
		jObj.put("category", theme.category);
		jObj.put("name", theme.name);
		jObj.put("type", theme.type);
		// An empty color is left out, and readThemeFile reads it back as "", so both empty and
		// null end up as "".
		if (!TextUtils.isEmpty(theme.color)) {
			jObj.put("color", theme.color);
		}
		jObj.put("pageCount", theme.pageCount);
		jObj.put("changeTheme", theme.changeTheme);
		jObj.put("changePage", theme.changePage);

		List<PageBackgroundConfig.PageBackgroundItem> bgList = theme.items;
		if (bgList != null && !bgList.isEmpty()) {
			JSONArray jArr = new JSONArray();
			int size = bgList.size();
			JSONObject bgObj;
			PageBackgroundConfig.PageBackgroundItem bg;
			for (int i = 0; i < size; i++) {
				bg = bgList.get(i);
				bgObj = new JSONObject();
				// A null portrait or landscape is likewise left out and read back as an empty
				// string.
				bgObj.put("portrait", bg.portraitImage);
				bgObj.put("landscape", bg.landscapeImage);
				bgObj.put("pageNum", bg.pageRange);
				// Each item is written at index i, which keeps the same order as the list.
				jArr.put(i, bgObj);
			}
			jObj.put("pageBg", jArr);
		}
		return jObj;
	}
}
