/*
 * Holds one highlight or note in a book, adding colour, extra link positions and drawing regions
 * to LocalIdeaBean, and serializes it to JSON. Whether it is a plain line or a remark depends only
 * on whether the remark text is empty. The optional ParagraphIdeaBean supplies chapter and
 * paragraph data for the idea methods and the JSON.
 */
package com.torbedor.iReader.JNI.runtime;

import android.graphics.Region;
import android.text.TextUtils;

import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.ParagraphIdeaBean;
import com.torbedor.iReader.tools.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BookHighLight extends LocalIdeaBean {
	/**
	 * Negative values are engine-side mark types; getType returns only 0 or 1.
	 */
	public static final int TYPE_ENGINE_SELECT = -1;
	public static final int TYPE_ENGINE_KEYWORDS = -2;
	public static final int TYPE_ENGINE_PARAGRAPH = -3;
	public static final int TYPE_HIGHLIGHT_LINE = 0;
	public static final int TYPE_HIGHLIGHT_REMARK = 1;
	public static final int TYPE_HIGHLIGHT_ = 2;
	
	public static final int DEFAULT_COLOR = -36352;
	public int color;
	public long positionSL;// 上连接点位置
	public long positionEL;// 下连接点位置
	public boolean hasRemark;
	public Region mMarkPath;
	public Region mHighLightPath;

	public void setSummary(String summary2) {
		summary = summary2;

	}

	/**
	 * A null or empty remark gives TYPE_HIGHLIGHT_LINE, any other text TYPE_HIGHLIGHT_REMARK.
	 */
	public int getType() {
		return TextUtils.isEmpty(remark) ? TYPE_HIGHLIGHT_LINE : TYPE_HIGHLIGHT_REMARK;
	}

	public static int getType(String remark) {
		return TextUtils.isEmpty(remark) ? TYPE_HIGHLIGHT_LINE : TYPE_HIGHLIGHT_REMARK;
	}

	/**
	 * Null or empty summary and remark are written as "", and JSONException is swallowed so a
	 * partial object may be returned.
	 */
	@Override
	public JSONObject getJSONObject() {
		JSONObject jo = new JSONObject();
		try {
			jo.put("uniquecheck", unique);
			jo.put("style", 0);
			jo.put("color", color);
			jo.put("summary", StringUtil.isEmpty(summary) ? "" : summary);
			jo.put("color", color);
			jo.put("remark", StringUtil.isEmpty(remark) ? "" : remark);
			jo.put("positionstart", positionS);
			jo.put("positionend", positionE);
			jo.put("positionstartl", positionSL);
			jo.put("positionendl", positionEL);
			// A zero style means no mark time was set, so every call then stamps the current time.
			jo.put("marktime", this.style == 0 ? System.currentTimeMillis() : this.style);

			// Paragraph fields are added only for remarks that have paragraph data.
			if (mIdea != null && !TextUtils.isEmpty(remark)) {
				jo.put("chapterId", mIdea.chapterId);
				jo.put("chaptername", mIdea.chapterName);
				jo.put("paragraphId", mIdea.paragraphId);
				jo.put("paragraphOffset", mIdea.paragraphOffset);
				jo.put("notesType", mIdea.noteType);
				jo.put("versionId", mIdea.versionId);
			}

		} catch (JSONException e) {
		}
		return jo;
	}

	public ParagraphIdeaBean mIdea;
	
	@Override
	public int getIdeaType() {
		// Line maps to idea type 1, remark to 2.
		return getType() == 0 ? 1 : 2 ;
	}

	@Override
	public boolean isPercent() {
		return false;
	}

	@Override
	public double getGroupId() {
		// -1 when there is no paragraph idea.
		return mIdea != null ? mIdea.paragraphId : -1;
	}

	@Override
	public int getChapterId() {
		return mIdea != null ? mIdea.chapterId : -1;
	}

	@Override
	public boolean isPrivate() {
		// Private unless the paragraph idea's noteType is 2; without an idea it counts as private.
		if (mIdea != null) {
			return mIdea.noteType != 2;
		}
		return true;
	}


	@Override
	public int getUIType() {
		return 2;
	}
}
