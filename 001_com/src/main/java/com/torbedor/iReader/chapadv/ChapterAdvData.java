/*
 * Holds one book's chapter-to-ad map and per-ad session counts, reads them from disk on a
 * background thread, and writes them back on save. AdvHashMap stores both maps as "key:value|"
 * text, and each chapter value is a comma-separated list of ad ids whose JSON lives in separate
 * files. Fresh bindings collect in pendingChapterAds and replace a chapter range only in
 * mergePendingChapters, which the controller calls only after isLoaded is true.
 */
package com.torbedor.iReader.chapadv;

import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
	章节广告数据
 */
public class ChapterAdvData {
	private AdvHashMap<String, String> chapterAdIds = new AdvHashMap<String, String>();
	private HashMap<String, String> pendingChapterAds = new HashMap<String, String>();//这里存一批次的广告id
	private AdvHashMap<String, String> adShowCounts = new AdvHashMap<String, String>();//广告已经展示过的阅读次数
	private boolean loaded = false;
	/**
	 * If this is already true when disk loading finishes, load posts message 411 itself, because
	 * the controller's own notification may have been skipped while loading was still running.
	 */
	private boolean requestFinished = false;

	public void load(final String bookId) {

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				File file  = new File(ChapterAdvHelper.getBookAdvDir(bookId));
				// For a book with no directory yet, nothing is read, but loaded still becomes true
				// with empty maps.
				if(!file.exists()){
					file.mkdirs();
				}else {
					String path = ChapterAdvHelper.getChapterAdvMapPath(bookId);
					String content = FILE.read(path);
					if (!TextUtils.isEmpty(content)) {
						chapterAdIds.parseContent(content);
					}
						String pathCount = ChapterAdvHelper.getSessionCountPath(bookId);
						String contentCount = FILE.read(pathCount);
						if(!TextUtils.isEmpty(contentCount)){
							adShowCounts.parseContent(contentCount);
						}
					if (requestFinished) {
						APP.getCurrHandler().sendEmptyMessage(411);
					}
				}

					loaded = true;

			}
		});
		thread.start();
	}

	public boolean hasAdvForChapter(int currentPage) {
		return chapterAdIds.containsKey(String.valueOf(currentPage));
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setRequestFinished(boolean isRequestFinished){
		this.requestFinished = isRequestFinished;
	}

	/**
	 * 读取章节绑定的广告并解析
	 */
	public List<ChapAdvertise> getChapterAdvertises(String mBookId, int catalogIndex) {
		// Returns null when the chapter has no entry, and an empty list when every id's file is
		// missing or fails to parse.
		if (!chapterAdIds.containsKey(String.valueOf(catalogIndex))) {
			return null;
		}

		List<ChapAdvertise> advertises = new ArrayList<>();
		String[] advIDs = chapterAdIds.get(String.valueOf(catalogIndex)).split(",");
		for (String advId : advIDs) {
			if (!TextUtils.isEmpty(advId)) {
				String path = ChapterAdvHelper.getAdvFilePath(mBookId, advId);
				String content = FILE.read(path);
				if (!TextUtils.isEmpty(content)) {
					try {
						JSONObject json = new JSONObject(content);
						ChapAdvertise ad = ChapterAdvHelper.parseAdvertise(mBookId, json);
						ChapterAdvHelper.downloadFirstMaterial(mBookId, ad);
						advertises.add(ad);
					} catch (Exception e) {
							
					}
				}
			}
		}

		return advertises;
	}

	/**
	 * 只在内存中添加或者移除，调用save时一起保存
	 */
	public void mergePendingChapters(int minCatalogIndex, int maxCatalogIndex) {
		for (int j = minCatalogIndex; j <= maxCatalogIndex; j++) {
			String catalogIndex = String.valueOf(j);
			if (pendingChapterAds.containsKey(catalogIndex)) {
				String advId = pendingChapterAds.get(catalogIndex);
				chapterAdIds.put(catalogIndex, advId);
			} else if (chapterAdIds.containsKey(catalogIndex)) {
				chapterAdIds.remove(catalogIndex);
			}
		}
		pendingChapterAds.clear();

	}

	
	public int getChapterCount() {
		return chapterAdIds.size();
	}

	public Map<String, String> getPendingChapterAds() {
		return pendingChapterAds;
	}

	public void save(final String bookId) {
		String path = ChapterAdvHelper.getChapterAdvMapPath(bookId);
		saveMap(chapterAdIds, path);

			String pathCount = ChapterAdvHelper.getSessionCountPath(bookId);
			saveMap(adShowCounts, pathCount);
	}

	private void saveMap(final AdvHashMap hashMap, String path) {
		// An empty map deletes its file, so the next load does not bring back stale entries.
		if (hashMap.size() == 0) {
			FILE.delete(path);
			return;
		}
		String content = hashMap.getContent();
		if (!TextUtils.isEmpty(content)) {
			byte[] bytes = content.getBytes();
			FILE.writeFile(bytes, path);
		}
	}

	/**
	 * Example content: "3:A,B|4:C|". Entry order follows keySet iteration. parseContent keeps only
	 * pieces that split into exactly two parts on ":".
	 */
	public class AdvHashMap<T, S> extends ConcurrentHashMap<String, S> {

		public String getContent() {
			StringBuilder sb = new StringBuilder();
			if (size() == 0) {
				return "";
			}
			Iterator<String> itKey = keySet().iterator();
			while (itKey.hasNext()) {
				String key = itKey.next();
				S value = get(key);
				sb.append(key);
				sb.append(":");
				sb.append(value);
				sb.append("|");
			}
			return sb.toString();
		}

		public void parseContent(String content) {
			if (!TextUtils.isEmpty(content)) {
				String[] outs = content.split("\\|");
				if (outs.length == 0) {
					return;
				}
				for (String str : outs) {					
					if (!TextUtils.isEmpty(str)) {
						String[] pairs = str.split(":");
						if (pairs.length == 2) {
							String key = pairs[0];
							String value = pairs[1];
							put(key, (S) value);
						}
					}
				}
			}
		}
	}
	
	public void incrementShowCount(String advId) {
		int count = 1;
		if (adShowCounts.containsKey(advId)) {
			try {
				String oldValue = adShowCounts.get(advId);
				// An unparsable stored value restarts the count at 1.
				count = Integer.parseInt(oldValue) + 1;
			} catch (Exception e){

			}
		}
		adShowCounts.put(advId, String.valueOf(count));
	}

	public int getShowCount(String advId) {
		int count = 0;
		try {
			// A missing or unparsable value counts as 0.
			String value =  (adShowCounts.containsKey(advId)?adShowCounts.get(advId):"0");
			count = Integer.parseInt(value);
		} catch (Exception e){

		}
		return count;
	}

	public void removeShowCount(String advId){
		if (adShowCounts.containsKey(advId)){
			adShowCounts.remove(advId);
		}
	}
}
