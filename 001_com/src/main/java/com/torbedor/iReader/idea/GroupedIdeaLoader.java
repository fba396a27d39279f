/*
 * Pages through a chapter's ideas from the server by percent group, and counts ideas in a percent
 * range from local and server data. The groups in range are split into blocks of groupsPerPage.
 * countGroups records each block's largest idea count in pageBoundaries. buildPercentList names
 * the groups in the current block that still have ideas beyond the pages already fetched.
 * loadIdeaPage sends the request, stores the results in the server idea table and merges them into
 * cachedGroups. pageIndex, currentPage and totalPages carry the paging position between calls, and
 * a request with pageCount 1 resets them.
 */
package com.torbedor.iReader.idea;

import android.text.TextUtils;

import app.idea.IdeaDatabase;
import app.idea.PercentIdeaDao;
import app.idea.ServerIdeaTable;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.idea.bean.IdeaBase;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaCounter;
import com.torbedor.iReader.idea.bean.ServerIdea;
import com.torbedor.iReader.idea.bean.ServerIdeaMap;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpClientBase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class GroupedIdeaLoader extends AbstractIdeaFetcher<Object> {
	public static final int MAX_IDEAS_PER_QUERY = 100;
	/**
	 * Number of percent groups in one block; currentPage and totalPages count these blocks.
	 */
	private int groupsPerPage = 14;
	/**
	 * 1-based page within the current block, sent as the page override. It goes up by one on each
	 * successful response and goes back to 1 when a new block starts.
	 */
	private int pageIndex = 1;
	/**
	 * Number of blocks in range; -1 means not yet computed, so the next buildPercentList call
	 * computes it.
	 */
	private int totalPages = -1;
	private int currentPage = 1;
	/**
	 * Largest idea count of each block, indexed by currentPage - 1; a block is used up once
	 * (pageIndex - 1) * page size reaches this value.
	 */
	private ArrayList<Double> pageBoundaries = new ArrayList<Double>();

	/**
	 * Each override casts the generic key to a Double start percent, so callers must pass a
	 * Double, and then delegates to the matching method below.
	 */
	@Override
	public int countIdeas(int chapterId, Double endPercent,
			Object startPercent) {
		return countIdeasBySwitch(chapterId, endPercent, (Double) startPercent);
	}

	@Override
	protected int countServerIdeas(
			ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> chapterInfoMap,
			int chapterId, Double endPercent, Object startPercent) {
		return countIdeasInMap(chapterInfoMap, chapterId, endPercent,
				(Double) startPercent);
	}

	@Override
	public void fetchIdeaPage(int chapterId, Double groupId,
			Object key2, int pageCount, int pageSize,
			String uuids, IdeaManager.IdeaPageListener listener) {
		loadIdeaPage(chapterId, groupId, (Double) key2, pageCount,
				pageSize, uuids, listener);
	}

	@Override
	protected int countLocalIdeas(int chapterId, Double endPercent,
			Object startPercent) {
		return countAllIdeas(chapterId, endPercent, (Double) startPercent);
	}

	@Override
	protected String getPageValue(int chapterId, Double endPercent,
			Object startPercent, int page, int pageSize) {
		return buildPercentList(chapterId, endPercent, (Double) startPercent, page, pageSize);
	}

	@Override
	protected ArrayList loadServerIdeas(int chapterId, Double groupId,
			Object startPercent, ArrayList serverList) {
		return filterIdeas(chapterId, groupId, (Double) startPercent, serverList);
	}

	@Override
	protected int countPrivateIdeas(int chapterId, Double endPercent,
			Object startPercent) {
		return countUnsyncedIdeas(chapterId, endPercent, (Double) startPercent);
	}

	@Override
	protected ArrayList loadLocalIdeas(int chapterId, Double endPercent,
			Object startPercent) {
		return queryLocalIdeas(chapterId, endPercent, (Double) startPercent);
	}

	@Override
	protected ArrayList loadRemoteIdeas(int chapterId, Double endPercent,
			Object startPercent) {
		return queryServerIdeas(chapterId, endPercent, (Double) startPercent);
	}
	
	/**
	 * Server ideas by group percent for the pages loaded since the last first-page request; page 1
	 * replaces it and later pages merge into it.
	 */
	private HashMap<Double, ArrayList<ServerIdea>> cachedGroups;
	private PercentIdeaCounter ideaGroup;
	private IdeaPercentTask percentTask;
	
	public GroupedIdeaLoader(BookItem item, TreeSet deleteSet) {
		super(item, deleteSet);
		// Marks this fetcher as percent based; the flag is also passed to the server idea table
		// when a range is deleted.
		this.isPercent = true;
	}
	
	public void setIdeaGroup(PercentIdeaCounter group) {
		this.ideaGroup = group;
	}

	@Override
	protected String getIdeaUrl() {
		return URL.URL_IDEA_NUM_PERCENT;
	}

	@Override
	protected String getPageUrl() {
		return URL.URL_IDEA_LIST_PERCENT;
	}
	
	@Override
	protected String getPageOverride() {
		return String.valueOf(this.pageIndex);
	}

	@Override
	protected boolean containsUnique(int chapterId, Double groupId, String unique) {
		// Only the unique value is looked up in the local percent table; chapter and group are
		// ignored.
		return PercentIdeaDao.getInstance().existsByUnique(unique);
	}

	public void loadIdeaPage(final int chapterId, final Double groupId, final Double key2,
			final int pageCount, final int pageSize, String uuids,
			final IdeaManager.IdeaPageListener listener) {
		
		// With no book, or book id 0, there is nothing to fetch, so the listener gets an empty,
		// finished result.
		if ((this.bookItem == null) || (this.bookItem.mBookID == 0)) {
			if (listener != null)
				listener.onIdeasLoaded(true, null, pageCount, 0 , true);
			return;
		}
		// A first page starts paging over: block 1, page 1, and a block count still to be
		// computed.
		if(pageCount == 1){
            pageIndex = 1;
            currentPage = 1;
            totalPages = -1;
        }
		// Only one request is kept; any pending one is cancelled before the next URL is built.
		cancelPercentTask();
		String url = buildPageUrl(chapterId, groupId, key2, pageCount, pageSize);
		// An empty URL means no group is left to request, so the listener is told loading has
		// ended and the cached groups are handed to chapterInfo.
		if (TextUtils.isEmpty(url) && listener != null) {
				listener.onIdeasLoaded(true, new ArrayList<IdeaBase>(), pageCount, 0, true);
				if (cachedGroups != null && cachedGroups.size() > 0)
					chapterInfo.updateChapterIdeas(chapterId, cachedGroups, 0);
			return;
		}
		this.percentTask = new IdeaPercentTask(this.bookItem.mBookID, chapterId);
		this.percentTask.setListener(new JsonResponseListener<ServerIdeaMap>() {

			@Override
			public void onHttpEvent(HttpClientBase absHttpChannel,
					int event, Object data) {
				
			}
			
			@Override
			public void onSuccess(JsonResponse<ServerIdeaMap> response) {
				// pageIndex moves forward only on success, so after an error the same page index
				// is requested again.
				GroupedIdeaLoader.this.pageIndex = 1 + GroupedIdeaLoader.this.pageIndex;
				// Page 1 replaces the cache; later pages add new groups or append to the lists of
				// groups already cached.
				if (pageCount == 1)
					GroupedIdeaLoader.this.cachedGroups = response.body.getIdeaMap();
				else {
					HashMap<Double, ArrayList<ServerIdea>> ideaMap = response.body.getIdeaMap();
					Iterator <Double> iter = ideaMap.keySet().iterator();

					// merge the new page into the cached groups
					while (iter.hasNext ()) {
						Double key = iter.next();
						ArrayList<ServerIdea> href = GroupedIdeaLoader.this.cachedGroups
								.get(key);
						ArrayList<ServerIdea> serverList = ideaMap.get(key);
						if ((href == null) && (serverList != null))
							GroupedIdeaLoader.this.cachedGroups.put(key, serverList);
						else{
							if((href != null) && (serverList != null) ){
								href.addAll(serverList);
							}
						}
					}
				}
				// Only this response's ideas are flattened and sorted for the listener, not the
				// whole merged cache.
				Iterator<ArrayList<ServerIdea>> iter = response.body.getIdeaMap().values().iterator();
				ArrayList<ServerIdea> list = new ArrayList<ServerIdea>();
				while (iter.hasNext()) {
					ArrayList<ServerIdea> subList = iter.next();
					if (subList != null && subList.size() > 0)
						list.addAll(subList);
				}
				if (listener != null) {
					Util.sortServerIdeaBeanList(list);
					boolean isLoadingEnd = false;
					// Loading ends when the current block is used up and no block follows.
					// Example: boundary 250, pageSize 100, totalPages 1: after the third success
					// pageIndex is 4, 3 * 100 >= 250 and 1 + 1 > 1, so isLoadingEnd is true.
					if ((((GroupedIdeaLoader.this.pageIndex - 1) * pageSize) >= (pageBoundaries
							.get(currentPage - 1)))
							&& (GroupedIdeaLoader.this.currentPage + 1 > totalPages))
						isLoadingEnd = true;
					
					listener.onIdeasLoaded(true, getMergedIdeas(chapterId, 
							groupId, key2, list), pageCount, response.body.getTotal(), isLoadingEnd);
				}
				
				// Clearing the field lets cancelPercentTask skip a task that has already finished.
				GroupedIdeaLoader.this.percentTask = null;
			}
			
			@Override
			public void onError(int errorCode, String msg) {
				if (listener != null)
					listener.onIdeasLoaded(false, null, pageCount, 0, false);
				GroupedIdeaLoader.this.percentTask = null;
			}
			
			@Override
			public JsonResponse<ServerIdeaMap> transformResult(JsonResponse<ServerIdeaMap> response) {
				// Filters each group's ideas and skips null keys, then gathers the remaining ideas
				// into one list for the server idea table.
				ArrayList<Double> groupList = new ArrayList<Double>();
				ArrayList<ServerIdea> ideaList = new ArrayList<ServerIdea>();
				if (response.body != null) {
					Iterator<Double> iterator = response.body
							.getIdeaMap().keySet().iterator();

					while (iterator.hasNext()) {
						Double groupKey = iterator.next();
						if (groupKey == null)
							continue;
						groupList.add(groupKey);
						ArrayList<ServerIdea> groupIdeas = response.body
								.getIdeaMap().get(groupKey);
						filterServerIdeas(chapterId, groupKey, groupIdeas);
						if (groupIdeas != null && groupIdeas.size() > 0)
							ideaList.addAll(groupIdeas);
					}
				}

				IdeaDatabase.getInstance().initDatabase(false);
				// On the first page the stored server ideas for this chapter's range are deleted,
				// with both bounds scaled by 100, so the saved list replaces them instead of
				// adding duplicates.
				if (pageCount == 1)
					ServerIdeaTable.getInstance().deleteByParagraphRange(
							GroupedIdeaLoader.this.bookItem.mBookID,
							GroupedIdeaLoader.this.isPercent, chapterId,
							Double.valueOf(100.0D * key2),
							Double.valueOf(100.0D * groupId));
				Util.sortServerIdeaBeanList(ideaList);
				ServerIdeaTable.getInstance().saveList(ideaList);
				return response;
			}
		});
		this.percentTask.get2(url);
	}

	public int countIdeasBySwitch(int chapterId, Double endPercent,
			Double startPercent) {
		int num;
      
		// With the idea switch off, or book id 0, only local ideas are counted. Otherwise the
		// server count is used plus the count from countUnsyncedIdeas. A server count of 0 falls
		// back to the local total.
		if ((!SPHelper.getInstance().isIdeaSwitchOn())
				|| (this.bookItem.mBookID == 0)) {
			num = countAllIdeas(chapterId, endPercent, startPercent);
		} else {
			int serverNum = getIdeaCount(chapterId, endPercent, startPercent);
			if (serverNum == 0)
				num = countAllIdeas(chapterId, endPercent, startPercent);
			else
				num = serverNum + countUnsyncedIdeas(chapterId, endPercent, startPercent);
		}
		return num;
	}

	protected int countAllIdeas(int chapterId, Double endPercent,
			Double startPercent) {
		// Both local counts go through ideaGroup, which must be set with setIdeaGroup first; they
		// differ only in the boolean passed to countBetween.
		return this.ideaGroup.countBetween(chapterId, endPercent, startPercent, false);
	}

	protected int countUnsyncedIdeas(int chapterId, Double endPercent,
			Double startPercent) {
		return this.ideaGroup.countBetween(chapterId, endPercent, startPercent, true);
	}

	/**
	 * Sums a chapter's per-group counts for group keys in (100 * start, 100 * end]. Example: start
	 * 0.2 and end 0.5 with groups 20 -> 3, 35 -> 4 and 50 -> 2 give 6, since 20 is excluded and 50
	 * is included. A missing map or chapter gives 0.
	 */
	protected int countIdeasInMap(
			ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> chapterInfoMap,
			int chapterId, Double endPercent, Double startPercent) {
		int count = 0;
		if (chapterInfoMap == null)
			return count;

		ConcurrentHashMap<Double, Integer> chapterInfo = chapterInfoMap
				.get(chapterId);
		if (chapterInfo == null)
			return count;

		int sum = 0;
		Iterator<Double> iterator = chapterInfo.keySet().iterator();

		while (iterator.hasNext()) {
			Double percent = iterator.next();
			if (percent == null
					|| percent.doubleValue() <= 100.0F * startPercent
							.floatValue()
					|| percent.doubleValue() > 100.0D * endPercent)
				continue;
			Integer percentNum = chapterInfo.get(percent);
			sum += (percentNum != null ? percentNum.intValue() : 0);
		}

		count = sum;
		return count;
	}

	protected ArrayList<LocalIdeaBean> queryLocalIdeas(int chapterId,
			Double endPercent, Double startPercent) {
		ArrayList<LocalIdeaBean> res = null;
		// The local query uses the book's mID and the unscaled fractions; the result is null when
		// the DAO returns null.
		ArrayList<PercentIdeaBean> percentList = PercentIdeaDao
				.getInstance().queryByBookChapterPercent(
						this.bookItem.mID, chapterId,
						startPercent.doubleValue(), endPercent.doubleValue());
		if (percentList != null) {
			res = new ArrayList<LocalIdeaBean>();
			res.addAll(percentList);
		}
		return res;
	}

	protected ArrayList<ServerIdea> queryServerIdeas(int chapterId, Double endPercent, Double startPercent) {
		// Unlike the local query, both bounds are scaled by 100 here to match the group keys.
		return ServerIdeaTable.getInstance().queryByPercentRange(
				this.bookItem.mBookID, Integer.valueOf(chapterId),
				Double.valueOf(100 * startPercent.doubleValue()),
				Double.valueOf(100 * endPercent.doubleValue()));
	}

	protected String buildPercentList(int chapterId, Double endPercent,
			Double startPercent, int page, int maxPerPage) {
		// Returns null when chapter group counts are unavailable. It returns an empty string when
		// every block is done or no group in the block still has ideas. Otherwise it returns the
		// comma-separated group keys to request.
		String str = null;
		if ((this.chapterInfo == null)
				|| (this.chapterInfo.getChapterGroupCounts() == null)
				|| (endPercent == null)) {
			str = null;
			return str;
		}

		ConcurrentHashMap<Double, Integer> chapterInfo = this.chapterInfo
				.getChapterGroupCounts().get(Integer.valueOf(chapterId));
		if (chapterInfo == null) {
			str = null;
			return str;
		}
		// The block count is computed once per paging run, and the same call refills
		// pageBoundaries.
		if (this.totalPages == -1)
			this.totalPages = countGroups(chapterInfo, endPercent, startPercent);

		// move on to the next block of groups once the current one is exhausted
		if ((currentPage - 1 < pageBoundaries.size())
				&& (((pageIndex - 1) * maxPerPage) >= pageBoundaries.get(currentPage - 1))) {
			pageIndex = 1;
			currentPage += 1;
		}

		// Past the last block, an empty string tells the caller nothing is left.
		if (currentPage > totalPages)
			return "";

		// Blocks follow the map's iteration order, the same order countGroups used, so block
		// positions line up only while the map is unchanged.
		Iterator<Double> iter = chapterInfo.keySet().iterator();

		StringBuffer sb = new StringBuffer();
		int groupCount = 1;
		int position = 0;
		while (iter.hasNext() && groupCount <= groupsPerPage){
			Double percent = iter.next();
			if (percent <= 100.0F * startPercent.floatValue()
					|| percent > 100.0D * endPercent)
				continue;

			position++;

			// Skips the groups of earlier blocks. Example: groupsPerPage 14 and currentPage 2 skip
			// positions 1 to 14 and take 15 to 28.
			if (position <= groupsPerPage * (currentPage - 1))
				continue;
		
			BigDecimal bd = new BigDecimal(percent.doubleValue());
			int ideaCount = chapterInfo.get(percent.doubleValue()).intValue();
			// A group is requested only if it has more ideas than the earlier pages covered.
			// Example: pageIndex 3 and maxPerPage 100 keep only groups with over 200 ideas;
			// groupCount still advances for the groups skipped.
			if (ideaCount > (pageIndex - 1) * maxPerPage) {
				sb.append(String.valueOf(bd)).append(",");
			}
			groupCount++;
		}
		
		if (TextUtils.isEmpty(sb.toString()))
			str = "";
		else {
			// Drops the trailing comma.
			if (sb.length() > 1) {
				sb.deleteCharAt(sb.length() - 1);
			}
			str =  sb.toString();
		}
		return str;
	}

	protected ArrayList<ServerIdea> filterIdeas(int chapterId,
			Double groupId, Double startPercent, ArrayList<ServerIdea> serverList) {
		return null;
	}

	public void clearCache() {
		cachedGroups = null;
	}

	public void cancelPercentTask() {
		// Does nothing when no request is pending.
		if (this.percentTask != null) {
			this.percentTask.cancel();
			this.percentTask = null;
		}
	}

	/**
	 * Splits the groups in range into blocks of groupsPerPage, records the largest
	 * idea count of each block and returns the number of blocks.
	 */
	private int countGroups(
			ConcurrentHashMap<Double, Integer> chapterInfo, Double endPercentPage, Double startPercentPage) {
		int res = 0;
		if (chapterInfo != null) {
			Double mostIdeaCountPerPercentNumNumber = 0.0;
			this.pageBoundaries.clear();

			Iterator<Double> iterator = chapterInfo.keySet().iterator();

			while (iterator.hasNext()) {
				Double ideaPercentParagraph = iterator.next();
				if (ideaPercentParagraph <= (startPercentPage * 100)
						|| ideaPercentParagraph > (endPercentPage * 100))
					continue;
				res += 1;
				if (mostIdeaCountPerPercentNumNumber < chapterInfo.get(
						ideaPercentParagraph).intValue()) {
					mostIdeaCountPerPercentNumNumber = chapterInfo.get(
							ideaPercentParagraph).doubleValue();
				}

				// Closes a block after every groupsPerPage groups in range, and a final partial
				// block is closed after the loop. Example: 30 groups with groupsPerPage 14 give
				// blocks of 14, 14 and 2, so 3 boundaries.
				if (res % groupsPerPage != 0)
					continue;
				pageBoundaries.add(mostIdeaCountPerPercentNumNumber);
				mostIdeaCountPerPercentNumNumber = 0.0D;
			}
			if (res % groupsPerPage != 0) {
				pageBoundaries.add(mostIdeaCountPerPercentNumNumber);
			}

			res = this.pageBoundaries.size();
		}
		return res;
	}
	
	@Override
	public void cancel() {
		// Also cancels the pending page request.
		super.cancel();
		cancelPercentTask();
	}
}
