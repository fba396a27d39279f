/*
 * Per-book front end for annotations: it connects a grouped (percent) loader and a paragraph
 * loader to their local stores and to an IdeaCacheManager that requests counts. Saving and
 * deleting update the loaders' cached group counts and hand the idea to IdeaUploader. Highlights
 * are also kept in the paragraph store and tracked by unique in highLightUniques. syncIdeas
 * fetches both loaders' chapters and then refreshes counts, and release cancels work and nulls
 * every field, so it must be the last call.
 */
package com.torbedor.iReader.idea;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.idea.IdeaUploader.UploadListener;
import com.torbedor.iReader.idea.bean.BookHighLightCache;
import com.torbedor.iReader.idea.bean.BookHighLightMap;
import com.torbedor.iReader.idea.bean.ChapterHighLightHolder;
import com.torbedor.iReader.idea.bean.IdeaBase;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaCounter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;

import cloud.dalvetec.AlreBexUtil;

import java.util.ArrayList;
import java.util.TreeSet;

public class IdeaManager {

	private static final String TAG = "IdeaManager";

	public interface ChapterIdeaListener {
		void onChaptersLoaded(boolean fldSuccess, ArrayList<Integer> fldReadPages);
	}

	public interface IdeaPageListener {
		void onIdeasLoaded(boolean success, ArrayList<IdeaBase> dataMobileIf, int chapterIdx, int pageIdx, boolean refreshHint);
	}

	private BookItem bookItem; // 绑定的书籍对象
	private IdeaUploader uploadManager; // 上传管理器
	private GroupedIdeaLoader percentManager; // 分组管理器
	private IdeaListLoader paragraphManager; // 段落管理器
	private IdeaCacheManager syncManager; // 同步管理器

	private BookHighLightMap paragraphStore; // 段落批注列表
	private PercentIdeaCounter percentStore; // 分组列表
	private BookHighLightCache highLightStore; // 划线数据缓存

	/**
	 * Each set is handed to one loader at construction; addHighLight removes a unique from
	 * highLightUniques, while restoreHighLight and reloadIdeas add uniques.
	 */
	private TreeSet<String> highLightUniques = new TreeSet<String>(); // 划线数据的唯一主键
	private TreeSet<String> ideaUniques = new TreeSet<String>(); // 批注数据的唯一主键

	public IdeaManager(BookItem book) {
		bookItem = book;

		// 上传管理器
		uploadManager = new IdeaUploader(book);

		// 段落批注列表
		paragraphStore = new BookHighLightMap(bookItem);
		// 标注批注取数列表
		percentStore = new PercentIdeaCounter(bookItem);
		// 划线数据缓存
		highLightStore = new BookHighLightCache(bookItem);

		percentManager = new GroupedIdeaLoader(bookItem, highLightUniques);
		percentManager.setIdeaGroup(percentStore);

		paragraphManager = new IdeaListLoader(bookItem, ideaUniques);
		paragraphManager.setIdeaGroup(paragraphStore);

		syncManager = new IdeaCacheManager(bookItem);
	}

	/**
	 * Public ideas with a non-empty remark raise the group count unless isLoadEpub is set. A
	 * highlight is stored locally first and is uploaded only when its mIdea exists with a non-zero
	 * chapter id; other ideas are always uploaded.
	 */
	public void saveIdea(LocalIdeaBean idea, boolean isLoadEpub, UploadListener listener) {
		if (idea == null)
			return;

		if (!isLoadEpub && !idea.isPrivate()) {
			if (!TextUtils.isEmpty(idea.remark))
				adjustIdeaCount(idea, true); // 更新数量
		}

		if (idea instanceof BookHighLight) { // 处理划线数据
			BookHighLight hld = (BookHighLight) idea;
			addHighLight(hld);
			// 没有章节信息的划线不上传
			if (hld.mIdea == null || hld.mIdea.chapterId == 0)
				return;
		}
		// 上传数据
		uploadManager.uploadIdea(idea, listener);
	}

	public void deleteIdea(LocalIdeaBean idea, boolean isLoadEpub, UploadListener listener) {
		// idea is used for logging after the null check below.
		if (idea == null)
			return;
		LOG.I(TAG, "uploadDel " + idea.getRemark());
		// Unlike saveIdea, the count is lowered whatever isPrivate returns, as long as isLoadEpub
		// is false and the remark is non-empty.
		if (!isLoadEpub && !TextUtils.isEmpty(idea.remark)) {
			adjustIdeaCount(idea, false); // 更新数量
		}
		uploadManager.deleteIdea(idea, listener);
	}

	/**
	 * Both loaders fetch first, then refreshIdeas asks for counts for the same chapter, and the
	 * one callback is handed to all four calls.
	 */
	public void syncIdeas(int chapterId, ChapterIdeaListener chapterCallback) {
		percentManager.fetchIdeas(chapterId, chapterCallback);
		paragraphManager.fetchIdeas(chapterId, chapterCallback);
		refreshIdeas(chapterId, chapterCallback);
	}

	public void fetchParagraphIdeas(int x, double y, BookHighLight hightLight, int page, int pageSize, String paragraphMier, IdeaPageListener callback) {
		paragraphManager.fetchIdeaPage(x, y, hightLight, page, pageSize, paragraphMier, callback);
	}

	/**
	 * iam is passed on as the iterate index and position as the key, whereas countPercentIdeas and
	 * getPercentIdeas pass position as the iterate index and the other value as the key.
	 */
	public void fetchPercentIdeas(int chapterId, double position, double iam, int page, int pageSize, String percentMier, IdeaPageListener callback) {
		percentManager.fetchIdeaPage(chapterId, iam, position, page, pageSize, percentMier, callback);
	}

	/**
	 * Returns 0 instead of failing once release has nulled the loader.
	 */
	public int countParagraphIdeas(int chapterId, double index, BookHighLight hightLight) {
		return paragraphManager == null ? 0 : paragraphManager.countIdeas(chapterId, index, hightLight);
	}

	public int countPercentIdeas(int chapterId, double iam, double position) {
		return percentManager == null ? 0 : percentManager.countIdeas(chapterId, position, iam);
	}

	public ArrayList<IdeaBase> getParagraphIdeas(int chapterId, double index, BookHighLight hightLight) {
		return paragraphManager.getIdeas(chapterId, index, hightLight);
	}

	public ArrayList<IdeaBase> getPercentIdeas(int chapterId, double x, double position) {
		return percentManager.getIdeas(chapterId, position, x);
	}

	public boolean hasIdeaInParagraph(int chapterId, int position) {
		ChapterHighLightHolder holder = paragraphStore == null ? null : paragraphStore.getHolder(chapterId, Double.valueOf(position));
		return (holder == null ? false : holder.countRemarks() > 0);
	}

	/**
	 * Percent ideas are counted under the group id cut to an int and paragraph ideas under the raw
	 * group id; a percent group of 12.7 updates group 12.
	 */
	public void adjustIdeaCount(LocalIdeaBean idea, boolean inc) {
		if (idea != null) {
			boolean percent = idea.isPercent();
			if (percent) {
				percentManager.getChapterInfo().updateGroupCount(idea.getChapterId(), (int) idea.getGroupId(), inc);
			} else {
				paragraphManager.getChapterInfo().updateGroupCount(idea.getChapterId(), idea.getGroupId(), inc);
			}
		}
	}

	public BookHighLight findHighLight(long id) {
		return highLightStore == null ? null : highLightStore.takeHighLight(id);
	}

	public void addPercentIdea(PercentIdeaBean add) {
		percentStore.addIdea(add);
	}

	public void removePercentIdea(PercentIdeaBean remove) {
		percentStore.removeIdea(remove);
	}

	public void updatePercentIdea(PercentIdeaBean original, int oldType) {
		percentStore.updateIdea(original, oldType);
	}

	/**
	 * An empty unique is first built from the book unique and the start and end positions, so the
	 * same range always gets the same key; after that the highlight is no longer marked deleted.
	 */
	public void addHighLight(BookHighLight hightLight) {
		if (hightLight != null) {
			if (TextUtils.isEmpty(hightLight.unique))
				hightLight.unique = AlreBexUtil.buildRangeUniqueKey(AlreBexUtil.getBookUnique(bookItem), hightLight.positionS, hightLight.positionE);
			paragraphStore.addHighLight(hightLight);
			highLightUniques.remove(hightLight.unique);
		}
	}

	public void removeHighLight(BookHighLight hightLight) {
		// Removing goes through restoreHighLight, so the highlight is dropped from the store and its
		// unique is marked as deleted.
		restoreHighLight(hightLight);
	}

	public void restoreHighLight(BookHighLight hightLight) {
		paragraphStore.removeHighLight(hightLight);
		highLightUniques.add(hightLight.unique);
	}

	/**
	 * Clears both stores without refilling them and records each idea's unique, using the rebuilt
	 * range key for highlights. It then lowers the group count once for each public idea with a
	 * remark.
	 */
	public void reloadIdeas(ArrayList<LocalIdeaBean> list) {
		paragraphStore.clear();
		percentStore.clear();
		for (int i = 0; i < list.size(); i++) {
			LocalIdeaBean idea = list.get(i);
			if (idea instanceof BookHighLight) {
				highLightUniques.add(AlreBexUtil.buildRangeUniqueKey(AlreBexUtil.getBookUnique(bookItem), idea.positionS, idea.positionE));
			} else
				ideaUniques.add(idea.unique);
			if (!idea.isPrivate())
				if (!TextUtils.isEmpty(idea.remark)) {
					adjustIdeaCount(idea, false); // 更新数量
				}
		}
	}

	public BookHighLight findParagraphHighLight(long startPos) {
		return paragraphStore == null ? null : paragraphStore.findById(startPos);
	}

	public void refreshIdeas(final int chapterid, ChapterIdeaListener callback) {
		syncManager.requestIdeaNum(percentManager.getChapterInfo(), chapterid, true, callback);
		syncManager.requestIdeaNum(paragraphManager.getChapterInfo(), chapterid, false, callback);
	}

	/**
	 * Requests counts with UNSET_CHAPTER_ID and no callback, drops cached chapters around
	 * chapterid, cancels both loaders and then nulls every field. Methods without null checks,
	 * such as saveIdea or flush, throw after this.
	 */
	public void release(final int chapterid) {
		refreshIdeas(IdeaCacheManager.UNSET_CHAPTER_ID, null);
		syncManager.removeAroundChapter(chapterid);

		percentManager.cancel();
		paragraphManager.cancel();

		bookItem = null;
		uploadManager = null;
		percentManager = null;
		paragraphManager = null;
		paragraphStore = null;
		percentStore = null;
		highLightStore = null;
		highLightUniques = null;
		ideaUniques = null;
		syncManager = null;
	}

	public void flush() {
		paragraphStore.reload();
		percentStore.reload();
		highLightStore.reload();
	}

	/**
	 * true clears the percent loader's cache, false the paragraph loader's.
	 */
	public void clearCache(boolean isMobileIF) {
		if (isMobileIF) {
			percentManager.clearCache();
		} else {
			paragraphManager.clearCache();
		}
	}

	/**
	 * Joins the remarks of the holder at this chapter key and position, or returns null when there
	 * is no holder.
	 */
	public String getIdeaText(int parkey, double cid) {
		ChapterHighLightHolder holder = paragraphStore.getHolder(parkey, cid);
		return holder == null ? null : holder.joinRemarks();
	}

	public int getIdeaCount(int parkey, double cid) {
		ChapterHighLightHolder holder = paragraphStore.getHolder(parkey, cid);
		// This returns the number of remarks in the holder.
		return holder == null ? 0 : holder.countRemarks();
	}

}
