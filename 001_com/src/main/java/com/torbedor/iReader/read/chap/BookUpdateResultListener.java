package com.torbedor.iReader.read.chap;

import java.util.ArrayList;

/**
 * 章节更新 返回监听事件
 */
public interface BookUpdateResultListener {
	/**
	 * 获取更新章节结果监听
	 */
	void onResult(String url, int result, ChapListItem item, ArrayList<ChapListItem> items, boolean isLocal, String username, boolean withAppends);
}
