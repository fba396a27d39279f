/*
 * Requests a page of a chapter's ideas grouped by percent and parses the JSON reply into a
 * ServerIdeaMap. The map holds the summed group totals and the ideas under each numeric group key.
 * Each idea is tagged with the book and chapter ids given at construction.
 */
package com.torbedor.iReader.idea;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import com.torbedor.iReader.idea.bean.ServerIdea;
import com.torbedor.iReader.idea.bean.ServerIdeaMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdeaPercentTask extends HttpJsonChannel {
	private int bookId;
	private int chapterId;
	
	public IdeaPercentTask(int id, int cid) {
		this.bookId = id;
		this.chapterId = cid;
	}

	@Override
	protected ServerIdeaMap parseBody(String jsonStr) throws JSONException {
		return parseIdeaPercent(jsonStr);
	}

	protected ServerIdeaMap parseIdeaPercent(String resoult) throws JSONException {
		ServerIdeaMap body = new ServerIdeaMap();
		JSONObject json = new JSONObject(resoult);

		// sum of the idea counts of all groups
		JSONObject jsonTotal = json.optJSONObject("total");
		// The total is the sum of every entry under total, whichever groups appear under data.
		Iterator<String> iter = jsonTotal.keys();
		int totalSum = 0;
		while (iter.hasNext()) {
			String groupKey = iter.next();
			totalSum += jsonTotal.optInt(groupKey);
		}
		body.setTotal(totalSum);
		
		// ideas keyed by group percent
		HashMap<Double,ArrayList<ServerIdea>> map = new HashMap<Double,ArrayList<ServerIdea>>();
		JSONObject jsonObject = json.optJSONObject("data");
		iter = jsonObject.keys();
		while (iter.hasNext()) {
			String groupKey = iter.next();
			JSONArray jsonArray = jsonObject.optJSONArray(groupKey);
			// Entries that are not arrays, or whose keys do not parse as numbers, are skipped; key
			// "12.5" becomes group 12.5.
			if (jsonArray == null)
				continue;
			Double groupId;
			try {
				groupId = Double.parseDouble(groupKey);
			} catch (Exception e) {
				continue;
			}
			ArrayList<ServerIdea> list = new ArrayList<ServerIdea>();
			map.put(groupId, list);
			for (int i = 0; i < jsonArray.length(); i++) {
				ServerIdea bean = ServerIdea.fromJson(jsonArray.getString(i));
				// The book id is kept in sortOrder and the chapter id in replyCount, and every
				// idea gets its group key and isAuthor set to true.
				bean.sortOrder = bookId;
				bean.replyCount = chapterId;
				bean.groupId = groupId;
				bean.isAuthor = true;
				list.add(bean);
			}
		}
		body.addIdeas(map);
		
		return body;
	}
}
