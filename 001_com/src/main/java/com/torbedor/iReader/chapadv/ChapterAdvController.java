/*
 * Fetches chapter-bound ads for one book, decides which stored ad a chapter shows, and counts
 * showings during the current reading session. onChapterChanged picks a chapter near the one being
 * read that no reply has covered yet and calls requestAdvertise. The listener parses the reply,
 * saves each ad and its material through ChapterAdvHelper, binds ads to chapters, and then merges
 * that chapter range into advData. The merge waits, retrying every two seconds, until advData has
 * finished load. getChapterAdvertise later keeps the best ad that passes isAdvertiseReady,
 * recordShow updates the counters that limit further showings, and save writes advData back to
 * disk.
 */
package com.torbedor.iReader.chapadv;

import android.text.TextUtils;
import android.util.SparseArray;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import galvono.GiftResponse;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 1.请求并储存章节广告
 * 2.获取唯一的广告
 * 3.保存之前请求的广告
 */
public class ChapterAdvController {
	private static final int EVENT_START = 0;
	private ChapterAdvData advData;
	/**
	 * Filled only from a successful reply's min_chapter..max_chapter range, not when a request is
	 * sent, so a chapter keeps being asked for until some reply covers it.
	 */
	private Set<Integer> requestedChapters = new HashSet<>();//本次阅读已经请求过的章节
	private String bookId = "";
	private SparseArray<String> chapterShowedAdv = new SparseArray<String>();//章节与已展示广告的映射，本次阅读使用
	private Map<String, Integer> advShowCounts = new HashMap<String, Integer>();	//本次阅读中广告的展示次数
	/**
	 * Stays -1 until the first onChapterChanged. It also stands in for the current chapter when
	 * readerCore is unset, and decides whether a merged range includes the chapter being read.
	 */
	private int lastChapterIndex = -1;
	private HttpChannel httpChannel;
	private core readerCore;
	private HttpEventListener httpListener = new HttpEventListener() {
		@Override
		public void onHttpEvent(HttpClientBase httpClient, int event, Object data) {
			// Event 0 only marks the request finished and may post message 411. Event 5 carries
			// the reply body as a String. Every other event is ignored.
			switch (event) {
			case EVENT_START:
				advData.setRequestFinished(true);
				notifyIfAdReady();
				break;
			case 5:
				if (data == null)
					return;
				try {
					String body = (String) data;
					JSONObject json = new JSONObject(body);

					String code = json.getString("code");
					// getString throws when "code" is absent; the catch below logs it. Only code
					// "0" is processed.
					if ("0".equals(code)) {
						JSONObject body_json = json.optJSONObject("body");
						if(body_json != null){
							final int minCatalogIndex = body_json.optInt("min_chapter");
							final int maxCatalogIndex  = body_json.optInt("max_chapter");
							// Example: min 3, max 7 adds chapters 3 through 7 to requestedChapters
							// before ad_list is read, so the range counts as covered even when it
							// carries no ads. An inverted range is skipped entirely.
							if (minCatalogIndex <= maxCatalogIndex) {
								for (int chapter = minCatalogIndex; chapter <= maxCatalogIndex; ++chapter) {
									requestedChapters.add(chapter);
								}
								JSONArray jsonArray = body_json.optJSONArray("ad_list");
								if(jsonArray!=null){
									for (int i = 0; i < jsonArray.length(); i++) {
										// Each ad is parsed in its own try, so one malformed entry
										// does not stop the rest from being saved and bound.
										try {
											JSONObject jsonAdv = jsonArray.getJSONObject(i);
											ChapterAdvHelper.saveAdvertiseJson(bookId, advData, jsonAdv);
											ChapterAdvHelper.downloadSourceMaterial(bookId, jsonAdv);
											assignAdToChapters(minCatalogIndex, maxCatalogIndex, jsonAdv);//分配给章节
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
									ChapterAdvHelper.refreshBookshelfAsync();
									//本地数据还未加载完时延时再检查
									if (!advData.isLoaded()){
										APP.getCurrHandler().postDelayed(new Runnable() {
											@Override
											public void run() {
												if (advData.isLoaded()) {
													applyAdRange(minCatalogIndex, maxCatalogIndex);
												} else {
													APP.getCurrHandler().postDelayed(this, 2000);
												}
											}
										}, 2000);
									}else {
										applyAdRange(minCatalogIndex, maxCatalogIndex);
									}
								}

							}
						}
					}

				} catch (JSONException e) {
					LOG.E("chapAdv", e.toString());
				}
				break;
			default:
				break;
			}
		}
	};
	private GiftResponse.AuthorRank authorRankTag;
	private GiftResponse.AuthorInfo galvoNoAuthor;

	public ChapterAdvController(String bookId) {
		this.bookId = bookId;
		advData = new ChapterAdvData();
	}

	public void load() {
		advData.load(bookId);
	}

	public void setReaderCore(core readerCore) {
		this.readerCore = readerCore;
	}

	/**
	 * file.list() is null when the directory is missing or is not a directory, so both that case
	 * and an empty directory lead to deleteBookAdvDir.
	 */
	public void ensureAdvCache() {
		if (!TextUtils.isEmpty(bookId)) {
			//delete empty adv dir
			File file  = new File(ChapterAdvHelper.getBookAdvDir(bookId));
			String[] files  = file.list();
			if(files == null || files.length == 0){
				ChapterAdvHelper.deleteBookAdvDir(bookId);
			}
		}
	}

	public void setAuthorCallbacks(
			GiftResponse.AuthorRank authorRankTag, GiftResponse.AuthorInfo galvoNoAuthor) {
	    this.authorRankTag = authorRankTag;
		this.galvoNoAuthor = galvoNoAuthor;
    }

	/**
	 * Repeated calls for the same chapter are ignored. Example: mCatalog 5 checks chapters 4..6,
	 * while mCatalog 1 checks only 1..2 because the lower bound is clamped to 1.
	 */
	public void onChapterChanged(int mCatalog) {
		if(!TextUtils.isEmpty(bookId) && lastChapterIndex != mCatalog) {
			lastChapterIndex = mCatalog;
			int minChapterIndex = Math.max(mCatalog - 1, 1);
			int maxChapterIndex = mCatalog + 1;
			int chapter = findUnrequestedChapter(minChapterIndex, maxChapterIndex);
			if (chapter != -1) {
				requestAdvertise(chapter);
			}
		}

	}

	/**
	 * Returns one past the first uncovered chapter. Example: range 4..6 with 4 not requested
	 * returns 5. Returns -1 when all are covered.
	 */
	private int findUnrequestedChapter(int minChapterIndex, int maxChapterIndex) {
		for (int j = minChapterIndex; j <= maxChapterIndex; ++j) {
			if (!requestedChapters.contains(j)) {
				return j + 1;
			}
		}
		return -1;
	}

	public void requestAdvertise(int chapterIndex) {
		if (TextUtils.isEmpty(bookId)) {
			return;
		}
		// Only the newest request stays active; any earlier channel is cancelled before the new
		// one starts.
		if (httpChannel != null) {
			httpChannel.cancel();
		}
		int chapterCatalog = Math.max(chapterIndex, 1);
		httpChannel = new HttpChannel();
		httpChannel.setEventListener(httpListener);
		String url = ChapterAdvHelper.buildAdRequestUrl(URL.URL_CHAP_ADVERTISE, bookId, String.valueOf(chapterCatalog));
		httpChannel.get2(url);
	}

	private void notifyIfAdReady() {
		int chapterCatalog = getCurrentChapterIndex();
		// Message 411 goes out only after the disk data is loaded and the current chapter has at
		// least one ad id bound to it.
		if (advData.isLoaded() && advData.hasAdvForChapter(chapterCatalog)) {
			APP.getCurrHandler().sendEmptyMessage(411);
		}
	}

	private void applyAdRange(final int minCatalogIndex, final int maxCatalogIndex) {
		advData.mergePendingChapters(minCatalogIndex, maxCatalogIndex);
		advData.setRequestFinished(true);
		// The merge can add or remove ads for the chapter being read, so message 411 is posted
		// only when that chapter lies inside the merged range.
		if(lastChapterIndex>=minCatalogIndex && lastChapterIndex<=maxCatalogIndex) {
			APP.getCurrHandler().sendEmptyMessage(411);
		}

	}

	/**
	 * 保存好挂到哪几章的广告信息
	 */
	private void assignAdToChapters(int minCatalogIndex, int maxCatalogIndex, JSONObject json) {
		String adId = json.optString("ad_id", "");
		// Missing keys fall back to an empty ad id and version -1. An unknown or missing
		// chapter_type matches no case and binds nothing.
		final int scheduleVersion = json.optInt("schedule_version", -1);//版本号

		//广告展示范围
		int chapter_type = json.optInt("chapter_type", -1);
		String chapters = json.optString("chapters", "");
		switch (chapter_type) {
		case 0://有效范围内章节
			for (int j = minCatalogIndex; j <= maxCatalogIndex; ++j) {
				ChapterAdvHelper.bindChapterAdv(advData, String.valueOf(j), adId, scheduleVersion);
			}
			break;
		case 1://指定章节
			// Listed chapter tokens are bound as given, without clipping them to min..max.
			if (!TextUtils.isEmpty(chapters)) {
				String[] tokens = chapters.split(",");
				for (String token : tokens) {
					ChapterAdvHelper.bindChapterAdv(advData, token, adId, scheduleVersion);
				}
			}
			break;
		case 2://范围
			if (!TextUtils.isEmpty(chapters)) {
				String[] sections = chapters.split(",");
				for (String section : sections) {
					if (!section.contains("-")) {
						ChapterAdvHelper.bindChapterAdv(advData, section, adId, scheduleVersion);
					} else {
						// Ranges are clipped to the reply's range. Example: range 3..7 and
						// chapters "2-5,9" bind 3, 4 and 5 here and 9 through the branch above. A
						// malformed section such as "a-b" or "4-" throws and is silently skipped.
						String[] range = section.split("-");
						try {
							int begin = Integer.parseInt(range[0]);
							int end = Integer.parseInt(range[1]);
							begin = Math.max(minCatalogIndex, begin);
							end = Math.min(maxCatalogIndex, end);
							for (int j = begin; j <= end; ++j) {
								ChapterAdvHelper.bindChapterAdv(advData, String.valueOf(j), adId, scheduleVersion);
							}
						} catch (Exception e) {
						}
					}
				}
			}
			break;
		}
	}

	/**
	 * 获取最优广告位
	 */
	public ChapAdvertise getChapterAdvertise(int catalogIndex) {
		// Any Throwable, including failures in file reads or parsing, becomes a logged null
		// result.
		try {
			List<ChapAdvertise> advertises = advData.getChapterAdvertises(bookId, catalogIndex);
			if (advertises==null || advertises.size()==0) {
				return null;
			}
			return selectBestAdvertise(advertises, catalogIndex);
		} catch (Throwable e){
			LOG.E("chapAdvertise", e.toString());
			return null;
		}
	}

	public JNIChapterPatchItem buildPatchItem(ChapAdvertise advertise) {
		try {
			return ChapterAdvHelper.buildPatchItem(bookId, advertise, authorRankTag, galvoNoAuthor);
		} catch (Throwable e){
			LOG.E("chapAdv", e.toString());
			return null;
		}
	}

	/**
	 * A lower priority value wins, and on equal priority the higher weight wins, with full ties
	 * keeping the earlier ad. Example: (p1,w5), (p0,w1), (p0,w3) selects the third.
	 * isAdvertiseReady runs for every candidate, so its deletions and downloads happen even for
	 * ads that lose.
	 */
	private ChapAdvertise selectBestAdvertise(List<ChapAdvertise> advertises, int chaptrIndex) {
		ChapAdvertise item = null;
		for (int j = 0; j < advertises.size(); ++j) {
			ChapAdvertise it = advertises.get(j);
			if (isAdvertiseReady(it, chaptrIndex)) {
				if (item == null) {
					item = it;
				} else {
					if (it.priority < item.priority) {
						item = it;
					} else if (it.priority == item.priority){
						if(it.weight > item.weight){
							item = it;
						}
					}
				}
			}
		}
		return item;
	}

	/**
	 * First showing this session: the count becomes 1 and the persisted session count is
	 * incremented once. Later showings add 1 only when the chapter has no ad recorded yet.
	 * Example: A in chapter 3 gives {A:1}; A again in 3 changes nothing; A in 4 gives {A:2}.
	 */
	public void recordShow(String adId) {
		int currentPage = getCurrentChapterIndex();
		if (advShowCounts.containsKey(adId)) {
			// 同一章只记录一次，防重入与翻页
			if (chapterShowedAdv.indexOfKey(currentPage) < 0) {
				chapterShowedAdv.put(currentPage, adId);
				int count = advShowCounts.get(adId);
				count +=1;
				advShowCounts.put(String.valueOf(adId), count);
			}
		} else {
			// 记录一次章节展示
			advShowCounts.put(String.valueOf(adId), 1);
			chapterShowedAdv.put(currentPage, adId);
			//存下本次阅读的广告展示
			advData.incrementShowCount(adId);
		}
	}

	// =================================================================================================================
	// 判断广告是否可展示，是否直接移除
	// =================================================================================================================
	public boolean isAdvertiseReady(ChapAdvertise advertise, int currentPage) {
		// An expired ad is removed from disk and never considered again. Missing material starts a
		// download and returns false, so the ad can qualify on a later call.
		if (ChapterAdvHelper.isExpired(advertise)) {
			ChapterAdvHelper.deleteAdvertiseFile(bookId, advertise);
            ChapterAdvHelper.deleteMaterialFile(bookId, advertise);
			return false;
		} else if (ChapterAdvHelper.isNotStarted(advertise) || isShowLimitReached(advertise, currentPage)) {
			return false;
		}

		String url = ChapterAdvHelper.getMaterialUrl(advertise);
		if (TextUtils.isEmpty(url)) {
			return false;
		}

		String filePathName = ChapterAdvHelper.getMaterialFilePath(bookId, url);
		if(!FILE.isExist(filePathName)){
			ChapterAdvHelper.downloadFile(url, filePathName);//素材不存在时先下载，本次不展示
			return false;
		}
		return true;
	}

	private boolean isShowLimitReached(ChapAdvertise advertise, int currentPage) {
		String adId = String.valueOf(advertise.adId);
		// Shown this session: limit by showTimes, where 0 means unlimited. Not yet shown:
		// limit by the number of past sessions (sessionNum), where 0 also means unlimited.
		if (advShowCounts.containsKey(adId)) {// 已经展示过一次
			if (advertise.showTimes == 0) {		  // 为0时不限制本次阅读的展示次数
				return false;
			} else {
				// Example: showTimes 2, with A recorded in chapters 3 and 4, gives count 2.
				// Chapter 5 returns true, but chapter 4 still returns false because A is the ad
				// already recorded there.
				if (chapterShowedAdv.indexOfKey(currentPage) >= 0) {
					String id = chapterShowedAdv.get(currentPage);
					if (adId.equals(id)) {
						return false;		// 本章已展示的就是这个广告，继续展示
					}
				}

				int times = advShowCounts.get(adId);
				if (times >= advertise.showTimes) {
					return true;
				} else {
					return false;
				}
			}
		} else { // 未展示过
			// 为0时不限制展示过的阅读次数
			if (advertise.sessionNum == 0) {
				return false;
			}
			// Example: sessionNum 3 and a persisted count of 3 returns true, so an ad not yet
			// shown this session stays hidden.
			int showCount = advData.getShowCount(String.valueOf(advertise.adId));
			if (showCount >= advertise.sessionNum){
				return true;
			}
		}
		return false;
	}

	/**
	 *  EBK3书籍的章节index需要转换为目录index
	 */
	private int getCurrentChapterIndex() {
		int currentPage;
		if(readerCore ==null){
			currentPage = lastChapterIndex;
		}else {
			// The core's chapter index is zero-based, and adding 1 matches the one-based chapter
			// keys used in advData.
			currentPage = readerCore.getChapIndexCur() + 1;
		}

		if(readerCore != null && readerCore.getBookInfo() !=null && readerCore.getBookInfo().mIsFromEBK3Book){
			// The index is converted back to zero-based for getChapterCatalogIndex, then made
			// one-based again.
			currentPage = readerCore.getChapterCatalogIndex(currentPage - 1) + 1;
		}

		return currentPage;
	}

	/**
	 * Chapter merges and show counts live only in memory until this call writes both maps.
	 */
	public void save() {
		advData.save(bookId);
	}
}
