/*
 * Loads server annotations ("ideas") for the chapters around the reading position and merges them
 * with locally stored ones. fetchIdeas uses buildChapterUrl to pick a chapter window and sends one
 * IdeaResponseParser request at a time. The parsed rows go to ServerIdeaTable and are merged into
 * chapterInfo, the in-memory cache that buildChapterUrl checks on the next call. getIdeas and
 * getMergedIdeas combine subclass-loaded local and server lists through mergeIdeas.
 * filterServerIdeas drops the current user's server ideas that are listed in deletedUniques or
 * rejected by containsUnique. Subclasses supply the URLs, counting and loading for their own
 * keying scheme.
 */
package com.torbedor.iReader.idea;

import android.text.TextUtils;

import cloud.dalvetec.AlreBexUtil;
import app.idea.IdeaDatabase;
import app.idea.ServerIdeaTable;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.idea.IdeaManager.ChapterIdeaListener;
import com.torbedor.iReader.idea.IdeaManager.IdeaPageListener;
import com.torbedor.iReader.idea.bean.IdeaBase;
import com.torbedor.iReader.idea.bean.IdeaCache;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.ServerIdea;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.net.HttpClientBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * T is the subclass's key type, handed through as key2 or parId to the abstract count and load
 * methods.
 */
abstract public class AbstractIdeaFetcher<T> {

	/**
	 * These static ranges are shared by every fetcher; with the defaults and an empty cache, a
	 * fetch for chapter 5 requests chapters 4 to 8.
	 */
	public static int lookBehindRange = 1; // 向前多拉取的章节数
	public static int lookAheadRange = 1; // 向后多拉取的章节数
	public static int maxBatchSize = 4; // 一次最多多拉取的章节数

	/**
	 * Only one request is held at a time; it is cleared when a response or error arrives, or by
	 * cancelRequest.
	 */
	private IdeaResponseParser activeRequest; // 当前请求句柄

	protected BookItem bookItem; // 绑定的书籍对象
	protected TreeSet<String> deletedUniques; // 绑定并且已经删除的批注
	/**
	 * Passed to each parser and chooses the duplicate rule in mergeIdeas; it stays false unless a
	 * subclass sets it.
	 */
	protected boolean isPercent; // 是否是标注模式
	/**
	 * Filled with a request's chapter ids in buildChapterUrl and emptied when that request
	 * succeeds or fails.
	 */
	protected ArrayList<Integer> pendingChapterIds; // 缓冲中的章节编号列表
	protected IdeaCache chapterInfo; // 章节批注数据缓存
	private String bookKey;

	/**
	 * Orders ideas by descending getIdeaTime, so the newest comes first.
	 */
	private Comparator ideaTimeComparator = new Comparator() {

		@Override
		public int compare(Object o1, Object o2) {
			return compareIdeaTime((IdeaBase) o1, (IdeaBase) o2);
		}

		public int compareIdeaTime(IdeaBase item1, IdeaBase item2) {
			return item1.getIdeaTime() > item2.getIdeaTime() ? -1 : 1;
		}
	};

	public AbstractIdeaFetcher(BookItem book, TreeSet<String> unique) {
		this.bookItem = book;
		this.chapterInfo = new IdeaCache();
		this.pendingChapterIds = new ArrayList<Integer>();

		// bookKey only gates filterServerIdeas: when it is empty, server lists pass through
		// unfiltered.
		this.bookKey = AlreBexUtil.getBookUnique(book);
		this.deletedUniques = unique;
	}

	/**
	 * 读取数据
	 */
	public IdeaCache getChapterInfo() {
		return chapterInfo;
	}

	/**
	 * 拉取当前章节附近的批注数据
	 */
	public void fetchIdeas(int chapterId, ChapterIdeaListener callback) {
		if (bookItem == null || (bookItem.mBookID == 0))
			return;

		// The request in flight is cancelled before the switch and network checks, so even a call
		// that fetches nothing stops a pending fetch.
		cancelRequest();

		// Nothing is fetched when the idea switch is off or Device.getNetType() returns -1.
		if (!SPHelper.getInstance().isIdeaSwitchOn() || getDeviceType() == -1)
			return;

		if (chapterId <= 0)
			return;

		activeRequest = new IdeaResponseParser(bookItem, isPercent);
		activeRequest.setListener(new JsonResponseListener<IdeaCache>() {

			@Override
			public void onHttpEvent(HttpClientBase absHttpChannel, int connectType, Object eventObject) {
			}

			@Override
			public JsonResponse<IdeaCache> transformResult(JsonResponse<IdeaCache> resoult) {
				// The database rows for the returned chapters are replaced before onSuccess merges
				// the same body into memory. A null body leaves the database untouched.
				if (resoult.body == null)
					return resoult;
				IdeaDatabase.getInstance().initDatabase(false);
				ServerIdeaTable.getInstance().deleteByChapters(bookItem.mBookID, isPercent, resoult.body == null ? null : resoult.body.getChapterIds());
				ServerIdeaTable.getInstance().saveAll(resoult.body.getIdeas());
				return resoult;
			}

			@Override
			public void onSuccess(JsonResponse<IdeaCache> resoult) {
				try {
					// A failing merge is only logged, so the pending list is still cleared and the
					// callback still fires.
					chapterInfo.mergeFrom(resoult.body);
				} catch (Exception e) {
					e.printStackTrace();
				}
				pendingChapterIds.clear();
				// The callback receives the chapter ids of the returned body, or null when the
				// body is null.
				if (callback != null)
					callback.onChaptersLoaded(true, resoult.body == null ? null : resoult.body.getChapterIds());
				activeRequest = null;
			}

			@Override
			public void onError(int errorCode, String errorExt) {
				// Errors clear the pending state but never call the callback.
				pendingChapterIds.clear();
				activeRequest = null;
			}
		});

		// If buildChapterUrl finds nothing to fetch, the url is null and no request is made.
		String url = buildChapterUrl(chapterId);
		if (url == null) {
			activeRequest = null;
			return;
		}
		activeRequest.get2(url);
	}

	/**
	 * Chooses a contiguous run of uncached chapters near chapterId, records it in
	 * pendingChapterIds and returns the request url, or null when no such run exists. With the
	 * defaults and an empty cache, chapterId 5 gives from 4 and to 8, so startChapterId=4 and
	 * step=4.
	 */
	private String buildChapterUrl(int chapterId) {
		// 要拉取的范围
		int from = Math.max(1, chapterId - lookBehindRange);
		// If the current chapter is already cached, the window starts just after it.
		if (chapterInfo.hasChapterId(chapterId))
			from = chapterId + 1;

		int to = from + lookAheadRange;
		// Skips cached chapters at the start of the window, checking at most lookAheadRange + 1 of
		// them; if chapters 5, 6 and 7 are cached, from ends at 8.
		for (int i = from; i <= to && chapterInfo.hasChapterId(i); i++)
			from = from + 1;

		// Gives up when the first uncached chapter lies beyond the look-ahead range; in the
		// example above 8 > 6, so null is returned.
		if (from > chapterId + lookAheadRange)
			return null;

		// 要拉取的数量
		to = from + maxBatchSize;
		// Scanning down from from + maxBatchSize, each cached chapter moves to just below itself,
		// so the run ends before the first cached chapter after from; with from 4 and chapter 7
		// cached, to becomes 6.
		for (int i = to; i >= from; i--)
			if (chapterInfo.hasChapterId(i))
				to = i - 1;
		if (from > to)
			return null;

		// 记录请求中的章节
		for (int i = from; i <= to; i++)
			pendingChapterIds.add(i);

		String url = URL.appendURLParam(getIdeaUrl());
		url += ("&bookId=" + bookItem.mBookID);
		url += ("&startChapterId=" + from);
		// step is the number of extra chapters after startChapterId and is never negative.
		url += ("&step=" + Math.max(0, (to - from)));
		url += ("&usr" + "=" + Account.getInstance().getUserName());
		url += ("&fetchData=" + (getDeviceType() == 3 ? 1 : 0));
		return url;
	}

	/**
	 * Returns an empty string, not null, when the subclass supplies no page value; a non-null
	 * getPageOverride replaces pageIndex in the page parameter.
	 */
	protected String buildPageUrl(int chapterId, Double iterateIndex, T key2, int pageIndex, int pageSize) {

		String url = URL.appendURLParam(getPageUrl());
		String value = getPageValue(chapterId, iterateIndex, key2, pageIndex, pageSize);
		if (TextUtils.isEmpty(value)) {
			url = "";
		} else {
			url += ("&bookId=" + bookItem.mBookID);
			url += ("&usr" + "=" + Account.getInstance().getUserName());
			url += ("&chapterId=" + chapterId);
			url += ("&size=" + pageSize);
			url += ("&value=" + value);
			url += ("&page=" + (getPageOverride() == null ? pageIndex : getPageOverride()));
		}
		return url;
	}

	/**
	 * Adds the dynamic and chapter group counts from chapterInfo through the subclass counter; a
	 * negative sum is reported as 0.
	 */
	protected int getIdeaCount(int chapterid, Double iterateIndex, T key2) {
		int remoteNum = countServerIdeas(chapterInfo.getDynamicGroupCounts(), chapterid, iterateIndex, key2);
		int seriveNum = countServerIdeas(chapterInfo.getChapterGroupCounts(), chapterid, iterateIndex, key2);
		return Math.max(seriveNum + remoteNum, 0);
	}

	/**
	 * Local ideas are always loaded, remote ones only when the idea switch is on; a failure while
	 * loading them is logged and treated as no remote list.
	 */
	public ArrayList<IdeaBase> getIdeas(int chapterid, Double iterateIndex, T key2) {
		ArrayList<ServerIdea> remoteIdeas = null;
		ArrayList<LocalIdeaBean> localIdeas = loadLocalIdeas(chapterid, iterateIndex, key2); // 加载本地的批注
		if (SPHelper.getInstance().isIdeaSwitchOn()) {
			try {
				remoteIdeas = loadRemoteIdeas(chapterid, iterateIndex, key2);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mergeIdeas(localIdeas, remoteIdeas);
	}

	/**
	 * Does the same merge as getIdeas, but with server ideas supplied by the caller; when the
	 * switch is off they are ignored.
	 */
	protected ArrayList<IdeaBase> getMergedIdeas(int chapterid, Double iterateIndex, T key2, ArrayList<ServerIdea> allNewIdeas) {
		ArrayList<LocalIdeaBean> localIdeas = loadLocalIdeas(chapterid, iterateIndex, key2); // 加载本地的批注
		// 只有开关打开才需要进行下面的操作
		if (!SPHelper.getInstance().isIdeaSwitchOn()) {
			allNewIdeas = null;
		}
		return mergeIdeas(localIdeas, allNewIdeas);
	}

	/**
	 * Returns local ideas newest first, followed by the remaining server ideas newest first. It
	 * returns null when both inputs are null, or when server ideas were given and nothing is left.
	 * remarkFormat is filled from the HTML remark on every item, and ideas2 is changed in place.
	 */
	private ArrayList<IdeaBase> mergeIdeas(ArrayList<LocalIdeaBean> ideas1, ArrayList<ServerIdea> ideas2) {
		if (ideas2 == null && ideas1 == null)
			return null;

		// 格式化本地
		if (ideas1 != null)
			for (LocalIdeaBean item1 : ideas1)
				item1.remarkFormat = ZyEditorHelper.fromHtml(item1.remark);

		// 格式化服务器的
		if (ideas2 != null)
			for (ServerIdea item1 : ideas2)
				item1.remarkFormat = ZyEditorHelper.fromHtml(item1.remark);

		ArrayList<IdeaBase> ideas = new ArrayList<IdeaBase>();
		if (ideas2 == null) {
			// ideas1 is non-null here because the both-null case returned above.
			Collections.sort(ideas1, ideaTimeComparator);
			ideas.addAll(ideas1);
		} else {
			// 区分服务器的那种
			String userid = Account.getInstance().getUserName();
			for (int i = 0; i < ideas2.size(); i++) {
				IdeaBase item2 = ideas2.get(i);
				String itemUserId = item2.getUserId();
				// 自己的或没有圈子的批注
				if ((!TextUtils.isEmpty(itemUserId) && itemUserId.equalsIgnoreCase(userid)) || TextUtils.isEmpty(item2.getCycleId())) {
					// 段落批注：服务器中的这类批注一律移除
					if (!isPercent) {
						ideas2.remove(i);

						// A local idea with the same unique, compared ignoring case, takes over
						// the server copy's topic, circle, like, author, vip and level fields.
						int dupIndex = -1;
						int size = (ideas1 == null ? 0 : ideas1.size());
						// 检测是否重复
						for (int j = 0; j < size; j++) {
							if (ideas1.get(j).getUnique().equalsIgnoreCase(item2.getUnique())) {
								dupIndex = j;
								break;
							}
						}

						if (dupIndex != -1) {
							ideas1.get(dupIndex).topic_id = item2.topic_id;
							ideas1.get(dupIndex).circle_id = item2.circle_id;
							ideas1.get(dupIndex).likeNum = item2.likeNum;
							ideas1.get(dupIndex).isAuthor = item2.isAuthor;
							ideas1.get(dupIndex).liked = item2.liked;
							ideas1.get(dupIndex).is_vip = item2.is_vip;
							ideas1.get(dupIndex).level = item2.level;
						}
						// Stepping i back keeps the loop on the element that moved into the
						// removed slot.
						i--;
					} else {
						// In percent mode the server idea is dropped only when a local idea shares
						// its unique, after the same fields are copied over.
						if (ideas1 != null)
							for (int k = 0; k < ideas1.size(); k++)
								if (ideas1.get(k).getUnique().equalsIgnoreCase(item2.getUnique())) {
									ideas2.remove(i);
									ideas1.get(k).topic_id = item2.topic_id;
									ideas1.get(k).circle_id = item2.circle_id;
									ideas1.get(k).likeNum = item2.likeNum;
									ideas1.get(k).isAuthor = item2.isAuthor;
									ideas1.get(k).liked = item2.liked;
									ideas1.get(k).is_vip = item2.is_vip;
									ideas1.get(k).level = item2.level;
									i--;
									break;
								}
					}
				}
			}

			if (ideas1 != null) {
				Collections.sort(ideas1, ideaTimeComparator);
				ideas.addAll(ideas1);
			}
			Collections.sort(ideas2, ideaTimeComparator);
			ideas.addAll(ideas2);
			if (ideas.size() == 0)
				ideas = null;
		}
		return ideas;
	}

	/**
	 * Removes, in place, the current user's server ideas that have a non-empty unique and are
	 * either listed in deletedUniques or rejected by containsUnique for this chapter and index.
	 * Other users' ideas stay, and the same list is returned.
	 */
	protected ArrayList<ServerIdea> filterServerIdeas(int chapterid, Double index, ArrayList<ServerIdea> allNewIdeas) {
		if (allNewIdeas != null && !TextUtils.isEmpty(bookKey)) {
			String userid = Account.getInstance().getUserName();
			for (int i = 0; i < allNewIdeas.size(); i++) {
				ServerIdea item2 = allNewIdeas.get(i);
				String itemUserId = item2.userId;
				String itemUnique = item2.unique;
				if (!TextUtils.isEmpty(itemUnique) && itemUserId != null && itemUserId.equalsIgnoreCase(userid)) {
					if ((deletedUniques != null && deletedUniques.contains(item2.getUnique()))) {
						allNewIdeas.remove(item2);
						i--;
						continue;
					}
					if (!containsUnique(chapterid, index, itemUnique)) {
						allNewIdeas.remove(item2);
						i--;
						continue;
					}
				}
			}
		}
		return allNewIdeas;
	}

	/**
	 * Returning false for one of the user's own server ideas makes filterServerIdeas drop it.
	 */
	protected abstract boolean containsUnique(int index, Double index1, String unique);

	private int getDeviceType() {
		return Device.getNetType();
	}

	/**
	 * Cancels and forgets the request in flight; does nothing when none is active.
	 */
	public void cancelRequest() {
		if (activeRequest != null) {
			activeRequest.cancel();
			activeRequest = null;
		}
	}

	public void cancel() {
		cancelRequest();
	}

	/**
	 * 获取拉取章节批注的地址
	 */
	abstract protected String getIdeaUrl();

	abstract protected String getPageUrl(); // 获取分页拉取批注的接口地址

	abstract protected String getPageValue(int chapterId, Double iterateIndex, T key2, int pageIndex, int pageSize);

	abstract protected String getPageOverride();

	abstract protected int countLocalIdeas(int chapterid, Double iterateIndex, T parId); // 获取本地数据的条数

	abstract protected ArrayList<LocalIdeaBean> loadLocalIdeas(int chapterid, Double iterateIndex, T key2);

	abstract protected int countServerIdeas(ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> dyncCache, int chapterId, Double iterateIndex, T key2); // 获取远端数据的条数

	abstract protected ArrayList<ServerIdea> loadServerIdeas(int chapterid, Double iterateIndex, T parId, ArrayList<ServerIdea> list);

	abstract protected int countPrivateIdeas(int chapterId, Double iterateIndex, T key2);

	abstract protected ArrayList<ServerIdea> loadRemoteIdeas(int chapterId, Double iterateIndex, T key2);

	abstract public int countIdeas(int chapterid, Double iterateIndex, T key2);

	abstract public void fetchIdeaPage(int chapterid, Double iterateIndex, T key2, int pageIndex, int pageSize, String curUserids, IdeaPageListener callback);
}
