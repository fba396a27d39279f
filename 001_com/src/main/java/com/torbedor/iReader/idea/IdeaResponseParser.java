/*
 * Parses the chapter-window idea response into a fresh IdeaCache: parseBody delegates to
 * parseResponse, which reads per-chapter group counts from "chapter_counts" and idea lists from
 * "data". parsedInfo is created before both helpers run, because each of them records chapter ids
 * in it while parsing.
 */
package com.torbedor.iReader.idea;

import com.torbedor.iReader.idea.bean.IdeaCache;
import com.torbedor.iReader.idea.bean.ServerIdea;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdeaResponseParser extends HttpJsonChannel {

	private BookItem bookItem;
	private boolean isPercent;
	private IdeaCache parsedInfo;

	public IdeaResponseParser(BookItem book, boolean isPercent) {
		this.bookItem = book;
		this.isPercent = isPercent;
	}

	protected IdeaCache parseResponse(String data) throws JSONException {
		JSONObject json = new JSONObject(data);

		parsedInfo = new IdeaCache();
		parsedInfo.putAllGroupCounts(parseChapterCounts(json));
		parsedInfo.setIdeas(parseIdeaList(json));

		return parsedInfo;
	}

	private ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> parseChapterCounts(JSONObject json) throws JSONException {
		ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> numMap = new ConcurrentHashMap<>();

		// getJSONObject throws JSONException when "chapter_counts" is missing, which fails the
		// whole parse.
		JSONObject chapters = json.getJSONObject("chapter_counts");
		Iterator<String> iterator = chapters.keys();
		while (iterator.hasNext()) {
			String nextKey = iterator.next();
			String nextValue = chapters.optString(nextKey);
			int chapterId = -1;
			
			// Keys that are not integers are skipped; a valid id is recorded even when its value
			// carries no groups.
			try {
				chapterId = Integer.parseInt(nextKey);
				parsedInfo.addChapterId(chapterId);
			} catch (Exception e) {
				continue;
			}

			// An object value maps group keys to counts, so {"3":{"1.5":2}} gives chapter 3, group
			// 1.5, count 2. Entries with a non-numeric key or value are skipped, and a non-object
			// value gives an empty map.
			if (nextValue.startsWith("{") && nextValue.endsWith("}")) {
				ConcurrentHashMap<Double, Integer> groupMap = new ConcurrentHashMap<Double, Integer>();
				JSONObject groupJson = new JSONObject(nextValue);
				Iterator<String> inner = groupJson.keys();
				while (inner.hasNext()) {
					String gap = inner.next();
					try {
						groupMap.put(Double.parseDouble(gap), groupJson.getInt(gap));
					} catch (Exception e) {
					}
				}
				numMap.put(chapterId, groupMap);
			}else{
				ConcurrentHashMap<Double, Integer> groupMap = new ConcurrentHashMap<Double, Integer>(1);
				numMap.put(chapterId, groupMap);
			}
		}
		return numMap;
	}

	private ArrayList<ServerIdea> parseIdeaList(JSONObject json) throws JSONException {
		ArrayList<ServerIdea> list = new ArrayList<ServerIdea>();

		JSONObject chapters = json.optJSONObject("data");
		Iterator<String> iterator = chapters.keys();
		while (iterator.hasNext()) {
			String nextKey = iterator.next();
			String nextValue = chapters.optString(nextKey);
			int chapterId = -1;
			
			try {
				chapterId = Integer.parseInt(nextKey);
			} catch (Exception e) {
				continue;
			}

			// Chapter ids found under data are recorded through addSortedChapterId, apart from
			// those taken from chapter_counts.
			parsedInfo.addSortedChapterId(chapterId);

			if (nextValue.startsWith("{") && nextValue.endsWith("}")) {
				JSONObject groupJson = new JSONObject(nextValue);
				Iterator<String> inner = groupJson.keys();
				while (inner.hasNext()) {
					String gapKey = inner.next();
					double gap = 0d;
					try {
						gap = Double.parseDouble(gapKey);
					} catch (Exception e) {
						continue;
					}
					JSONArray detailJsonArray = groupJson.optJSONArray(gapKey);
					for (int i = 0; i < detailJsonArray.length(); i++) {
						// Each idea is stamped with the book id in sortOrder, the chapter id in
						// replyCount, its group key in groupId and the percent flag.
						ServerIdea bean = ServerIdea.fromJson(detailJsonArray.optString(i));
						bean.sortOrder = bookItem.mBookID;
						bean.replyCount = chapterId;
						bean.groupId = gap;
						bean.isPercent = isPercent;

						list.add(bean);
					}
				}
			}
		}
		return list;
	}

	@Override
	protected Object parseBody(String data) throws JSONException {
		return parseResponse(data);
	}

}
