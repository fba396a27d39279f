/*
 * Holds a local book whose name and type alone are serialized to JSON, while the grouping and sort
 * fields are kept out of it.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;

public class LocalBookInfo {
	
	@JSONField(name="name")
	public String bookName;
	@JSONField(name="type")
	public int bookType;
	
	@JSONField(serialize=false)
	public int groupId;
	@JSONField(serialize=false)
	public String pinYin;
	@JSONField(serialize=false)
	public int sortKey;
	@JSONField(serialize=false)
	public int sortIndex;
	
	public String getPinYin() {
		// Computes pinyin from bookName on the first call and caches it; a null or empty cached
		// value is computed again.
		if (TextUtils.isEmpty(pinYin)) {
			pinYin = SearchLocalBookUtil.getPinYin(bookName);
		}
		return pinYin;
	}
}
