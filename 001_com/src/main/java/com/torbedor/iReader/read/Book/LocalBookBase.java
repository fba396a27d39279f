/*
 * Base for single-file local books driven by a native layout core (mLayoutCore). On open it writes
 * the book's metadata to the database and applies reading settings. It then inserts cover pages,
 * recommendations and saved highlights before jumping to the saved position. Highlights and
 * percent ideas are stored locally through DBAdapter and the DAOs. They are mirrored to the idea
 * manager in mIdeaManagerRef and to cloud sync, keyed by range keys built from the book key and
 * the start and end positions. Reading position, read time and bookmarks go to the database, and
 * most methods do nothing without a layout core.
 */
package com.torbedor.iReader.read.Book;

import android.database.Cursor;
import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.highlight.MarkResult;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.Positon;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.ParagraphIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import java.util.ArrayList;
import java.util.Collections;

import cloud.dalvetec.AlreBexUtil;
import cloud.dalvetec.CloudSyncManager;
import app.idea.ParagraphIdeaDao;
import app.idea.PercentIdeaDao;
import localserver.ProxyStream;
import book.recommend.BookRecommendManager;

public abstract class LocalBookBase extends BaseBook
{

	protected LocalBookBase(String file)
	{
		super(file);
	}

	@Override
	public boolean isPaging()
	{
		return false;
	}

	@Override
	public boolean isLoaded()
	{
		return false;
	}

	@Override
	public boolean isSingleFile()
	{
		return true;
	}

	@Override
	public boolean hasCover()
	{
		return false;
	}

	@Override
	public boolean isEncrypted()
	{
		return true;
	}

	/**
	 * True while no property has been read, otherwise follows canTextToSpeach.
	 */
	@Override
	public boolean isCached()
	{
		return mBookProperty == null || mBookProperty.canTextToSpeach();
	}

	/**
	 * Same null rule, based on canFanjianConversion; applyReadConfig uses it to decide whether the
	 * language setting may stay on.
	 */
	@Override
	public boolean isReadyToRead()
	{
		return mBookProperty == null || mBookProperty.canFanjianConversion();
	}

	@Override
	public boolean isRemoteBook()
	{
		return false;
	}

	@Override
	public boolean isSerialized()
	{
		return false;
	}

	@Override
	public boolean isFixedLayout()
	{
		if (mLayoutCore == null)
		{
			return false;
		}

		// The property is fetched before applyReadConfig because isReadyToRead reads
		// mBookProperty.
		mBookProperty = mLayoutCore.getBookProperty();
		if (mBookProperty != null)
		{
			mBookItem.mAuthor = mBookProperty.getBookAuthor();
			mBookItem.mName = mBookProperty.getBookName();
			mBookItem.mBookID = mBookProperty.getBookId();
			mBookItem.mType = mBookProperty.getBookType();
			DBAdapter.getInstance().updateBook(mBookItem);
		}
		applyReadConfig();

		mLayoutCore.insertCover(1, PATH.getCoverDir() + "copyright.xhtml");
		mLayoutCore.insertCover(2, PATH.getCoverDir() + "copyright.xhtml");
		loadRecommend();
		loadHighLights();
		// Returns what openPosition reports; without a layout core the result is false.
		return mLayoutCore.openPosition(mReadPosition, mOnline);
	}

	protected void applyReadConfig()
	{
		// When conversion is not allowed, the language flag is forced to false in the config
		// object itself, and the core receives it as 1 or 0.
		Config_Read cfg = ConfigMgr.getInstance().getReadConfig();
		cfg.mLanguage = isReadyToRead() ? cfg.mLanguage : false;
		mLayoutCore.setConfigLanguage(cfg.mLanguage ? 1 : 0);

		// Layout direction is pushed and the turn effect reloaded only when the book's orientation
		// differs from the configured one; applyConfigChange runs in every case.
		if (isVerticalLayout() != ConfigMgr.getInstance().getReadConfig().mIsVLayout)
		{
			mLayoutCore.setConfigIsVerticalLayout(isVerticalLayout());
			mLayoutCore.reloadTurnEffect();
		}
		mLayoutCore.applyConfigChange();
	}

	@Override
	public String getTitle()
	{
		return null;
	}

	@Override
	public Positon parsePosition(String position)
	{
		return null;
	}

	@Override
	public ArrayList<ChapterItem> getChapters(boolean fromUI)
	{
		// Built once and cached; if the core is null on the first call, the empty list is cached
		// and returned from then on. fromUI is not used.
		if (mChapters == null)
		{
			mChapters = new ArrayList<ChapterItem>();
			if (mLayoutCore != null)
			{
				int size = mLayoutCore.getCatalogCount();
				for (int i = 0; i < size; i++)
					mChapters.add(mLayoutCore.getCatalogItemByPositon(i));
			}
		}
		return (ArrayList<ChapterItem>) mChapters;
	}

	@Override
	public ArrayList<BookMark> getBookMarks()
	{
		return DBAdapter.getInstance().queryBookMarksA(mBookItem.mID);
	}

	@Override
	public ArrayList<BookHighLight> getHighLights()
	{
		return DBAdapter.getInstance().queryHighLightsList(mBookItem.mID);
	}

	@Override
	public void recycle()
	{
		if (mLayoutCore != null)
			mLayoutCore.clearHighlightItems();
	}

	@Override
	public void deleteIdea(LocalIdeaBean abstractIdeaBean)
	{
		// Highlights are removed from the database and the core; any other idea is handled as a
		// PercentIdeaBean and removed by its unique key.
		if (abstractIdeaBean == null || mLayoutCore == null)
			return;

		if (abstractIdeaBean instanceof BookHighLight)
		{
			DBAdapter.getInstance().deleteHighLight(abstractIdeaBean.id);
			mLayoutCore.deleteHighlightItem(abstractIdeaBean.id, ((BookHighLight) abstractIdeaBean).getType());
		}
		else
			PercentIdeaDao.getInstance().deleteByUnique((PercentIdeaBean) abstractIdeaBean);

		// Without an idea manager only the local removal happens.
		if (mIdeaManagerRef == null || mIdeaManagerRef.get() == null)
			return;

		if (abstractIdeaBean instanceof BookHighLight)
		{
			BookHighLight oldNote = (BookHighLight) abstractIdeaBean;
			// The range key is rebuilt from the book key and positions so that the manager and
			// cloud records match this highlight.
			oldNote.unique = AlreBexUtil.
					buildRangeUniqueKey(AlreBexUtil.getBookUnique(getBookItem()), oldNote.positionS, oldNote.positionE);
			mIdeaManagerRef.get().removeHighLight(oldNote);
		}
		else if (abstractIdeaBean instanceof PercentIdeaBean)
			mIdeaManagerRef.get().removePercentIdea((PercentIdeaBean) abstractIdeaBean);

		// Private ideas leave the manager's lists but are not passed to deleteIdea.
		if (!abstractIdeaBean.isPrivate())
			mIdeaManagerRef.get().deleteIdea(abstractIdeaBean, false, null);

		// Percent ideas affect the info bar, so it is refreshed.
		if (abstractIdeaBean instanceof PercentIdeaBean)
			mLayoutCore.onRefreshInfobar();

	}

	@Override
	public void refresh()
	{
		// Pass 0 asks the core to drop overlapping highlights and returns their row ids.
		long[] ids = mLayoutCore.deleteHighlightOverlap(0);
		//删除重叠的划线，并同步删除线上记录
		if (ids != null && ids.length > 0)
		{
			String bookUnique = AlreBexUtil.getBookUnique(getBookItem());
			// Range keys are read from the rows before the rows are deleted, since the query needs
			// them; with an empty book key nothing is deleted in this pass.
			if (!StringUtil.isEmpty(bookUnique))
			{
				ArrayList<String> del = new ArrayList<>();
				Cursor c = DBAdapter.getInstance().queryHighLightByKeyIds(ids);
				while (c.moveToNext())
				{
					String startpos = c.getString(c.getColumnIndex("positionstart"));
					String endpos = c.getString(c.getColumnIndex("positionend"));
					String unique = AlreBexUtil.buildRangeUniqueKey(bookUnique, startpos, endpos);
					del.add(unique);
				}
				c.close();
				for (int i = 0; i < ids.length; i++)
					DBAdapter.getInstance().deleteHighLight(ids[i]);
				// All collected keys go to cloud sync in one call with type 2.
				CloudSyncManager.getInstance().deleteUniques(2, bookUnique, del);
			}
		}

		// Pass 1 deletes each returned row. When the manager holds a matching note, the note is
		// deleted there with a fresh range key and dropped from the manager's list.
		ids = mLayoutCore.deleteHighlightOverlap(1);
		if (ids != null && ids.length > 0)
		{
			for (int i = 0; i < ids.length; i++)
			{
				DBAdapter.getInstance().deleteHighLight(ids[i]);
				if (mIdeaManagerRef == null || mIdeaManagerRef.get() == null)
					continue;

				BookHighLight oldNote = mIdeaManagerRef.get().findHighLight(ids[i]);
				if (oldNote != null)
				{
					//更新线上数据信息
					oldNote.unique = AlreBexUtil.buildRangeUniqueKey(AlreBexUtil.getBookUnique(getBookItem()), oldNote.positionS, oldNote.positionE);
					mIdeaManagerRef.get().deleteIdea(oldNote, TextUtils.isEmpty(oldNote.remark), null);
					mIdeaManagerRef.get().removeHighLight(oldNote);
				}
			}
		}
	}

	@Override
	public long addHighLight(String desc, int color)
	{
		// Returns the new row id, or -1 when there is no layout core.
		BookHighLight noteModel = createHighLight(desc, color, true);
		return noteModel == null ? -1 : noteModel.id;
	}

	/**
	 * Builds a highlight from the core's current selection, stores it, links a paragraph idea and
	 * lets the core draw it. If the core merges it with overlapping highlights, the old rows are
	 * deleted, their remarks merged and the new row updated. desc_free decides whether merged
	 * remarks are copied into the text. The paragraph idea is stored if new even when the insert
	 * failed. Returns null without a core.
	 */
	public BookHighLight createHighLight(String desc, int color, boolean desc_free)
	{
		if (mLayoutCore == null)
			return null;

		BookHighLight highLight = new BookHighLight();
		highLight.bookId = mBookItem.mID;
		highLight.positionS = mLayoutCore.getHighlightPosition(true);
		highLight.positionE = mLayoutCore.getHighlightPosition(false);
		highLight.summary = mLayoutCore.getHighlightContent(-1, 0);
		highLight.remark = desc;
		highLight.color = color;
		// The database id is needed before the range key, the idea link and the core call; a
		// failed insert gives -1, which skips the manager and the core.
		highLight.id = DBAdapter.getInstance().insertHighLight(highLight);
		highLight.unique = AlreBexUtil.buildRangeUniqueKey(AlreBexUtil.getBookUnique(mBookItem), highLight.positionS, highLight.positionE);

		highLight.mIdea = new ParagraphIdeaBean();
		// Chapter ids are one-based, so core index 4 becomes 5; an empty chapter name falls back
		// to the formatted string using the current index plus one.
		highLight.mIdea.chapterId = mLayoutCore.getHighlightParagraphChapterIndex() + 1;
		highLight.mIdea.paragraphId = mLayoutCore.getHighlightParagraphID();
		highLight.mIdea.paragraphOffset = mLayoutCore.getHighlightParagraphSrcOff();
		highLight.mIdea.notesId = highLight.id;
		highLight.mIdea.chapterName = TextUtils.isEmpty(mLayoutCore.getChapterNameCur()) ?
				String.format(APP.getString(R.string.idea_from_chapter), mLayoutCore.getChapIndexCur() + 1) : mLayoutCore.getChapterNameCur();
		highLight.mIdea.noteType = 2;

		if (mIdeaManagerRef != null && mIdeaManagerRef.get() != null && highLight.id != -1)
			mIdeaManagerRef.get().addHighLight(highLight);

		int[] resServices = new int[]{0, 1};

		// Only a positive id reaches the core; MarkResult then reports whether a merge happened,
		// which rows were removed and the merged range.
		if (highLight.id > 0)
		{
			MarkResult result = new MarkResult();
			mLayoutCore.createHighlight(highLight.id, highLight.getType(), 1, resServices, result);
			if (result.isMerged())
			{
				boolean isRemark = false;
				long[] delIds = result.getDelItems();

				StringBuilder sb = new StringBuilder();
				Cursor c = DBAdapter.getInstance().queryHighLightByKeyIds(delIds);
				// For each removed row, a type 1 remark sets hasRemark and, with desc_free, is
				// appended with a newline. isRemark is reassigned per row, so after the loop it
				// reflects the last row read.
				while (c.moveToNext())
				{
					String tmp = c.getString(c.getColumnIndex("remark"));
					if (BookHighLight.getType(tmp) == 1)
						isRemark = true;
					else
						isRemark = false;

					if (isRemark)
					{
						highLight.hasRemark = true;
						if (desc_free)
						{
							sb.append(tmp);
							sb.append("\n");
						}
					}
				}
				c.close();
				// Drops the trailing newline, so remarks a and b become a, newline, b.
				if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);

				// When the merge reports a paragraph mark, the stored paragraph idea for that note
				// replaces the new one and takes the current chapter.
				if (result.getParagraphMarkType() != -1)
				{
					ParagraphIdeaBean ideaBean = ParagraphIdeaDao.getInstance().findByNoteId(result.getParagraphMarkID());
					if (ideaBean != null)
					{
						ideaBean.chapterId = mLayoutCore.getHighlightParagraphChapterIndex() + 1;
						highLight.mIdea = ideaBean;
					}
				}
				highLight.mIdea.noteType = 1;

				//delete invalid note from local & sdk
				boolean isPrivate = false;
				// Merged rows are deleted locally, and in the manager when it knows them. Any
				// private old note makes the resulting note type 1, otherwise it is 2.
				for (int i = 0; i < delIds.length; i++)
				{
					DBAdapter.getInstance().deleteHighLight(delIds[i]);
					if (mIdeaManagerRef == null || mIdeaManagerRef.get() == null)
						continue;

					BookHighLight oldNote = mIdeaManagerRef.get().findHighLight(delIds[i]);
					if (oldNote != null)
					{
						//更新线上数据信息
						oldNote.unique = AlreBexUtil.buildRangeUniqueKey(AlreBexUtil.getBookUnique(getBookItem()), oldNote.positionS, oldNote.positionE);
						if (oldNote.isPrivate()) isPrivate = true;
						mIdeaManagerRef.get().deleteIdea(oldNote, TextUtils.isEmpty(oldNote.remark), null);
						mIdeaManagerRef.get().removeHighLight(oldNote);
					}
				}


				highLight.mIdea.noteType = isPrivate ? 1 : 2;

				if (desc != null)
				{
					sb.append(desc);
				}

				// The merged range replaces the selection range, so the summary and the range key
				// are computed after this.
				highLight.positionS = result.getMarkPosS();
				highLight.positionE = result.getMarkPosE();

				//正文及笔记内容信息
				highLight.summary = mLayoutCore.getHighlightContent((int) (highLight.id), isRemark ? 1 : 0);

				// Remark becomes the merged text if there is any, an empty string when the last
				// merged row had a remark, else null; style stores the current time.
				highLight.remark = sb.length() > 0 ? sb.toString() : isRemark ? "" : null;
				highLight.style = System.currentTimeMillis();
				DBAdapter.getInstance().updateHighLight(highLight);


				//覆盖线上及本地信息
				if (mIdeaManagerRef != null && mIdeaManagerRef.get() != null)
				{
					// Only non-private highlights are saved to the manager, with a range key built
					// from the merged positions.
					if (!highLight.isPrivate())
					{
						highLight.unique = AlreBexUtil.buildRangeUniqueKey(AlreBexUtil.getBookUnique(getBookItem()), highLight.positionS, highLight.positionE);
						mIdeaManagerRef.get().saveIdea(highLight, TextUtils.isEmpty(highLight.remark), null);
					}
				}
			}
		}

		//java 层存储段落笔记
		ParagraphIdeaDao.getInstance().insertIfNew(highLight.mIdea);

		return highLight;
	}

	@Override
	public void updateIdea(LocalIdeaBean abstractIdeaBean, String desc)
	{
		if (abstractIdeaBean == null)
			return;

		if (abstractIdeaBean instanceof BookHighLight && mLayoutCore != null)
		{
			BookHighLight bookHighLight = (BookHighLight) abstractIdeaBean;
			// The old type is read before the remark changes, so the core receives both old and
			// new type; the plain-text form is empty for a blank remark.
			int oldTye = bookHighLight.getType();
			abstractIdeaBean.remark = desc;
			abstractIdeaBean.remarkSimpleFormat = StringUtil.isBlank(abstractIdeaBean.remark) ? ""
					: ZyEditorHelper.fromHtmlOnlyHandleEmot(abstractIdeaBean.remark);

			DBAdapter.getInstance().updateHighLight(bookHighLight);
			mLayoutCore.editHighlightItem(abstractIdeaBean.id, oldTye, bookHighLight.getType());
		}
		else
		{
			// Percent ideas get a fresh style time and are updated by unique key.
			abstractIdeaBean.style = System.currentTimeMillis();
			abstractIdeaBean.remark = desc;
			abstractIdeaBean.remarkSimpleFormat = StringUtil.isBlank(abstractIdeaBean.remark) ? ""
					: ZyEditorHelper.fromHtmlOnlyHandleEmot(abstractIdeaBean.remark);
			PercentIdeaDao.getInstance().updateByUnique((PercentIdeaBean) abstractIdeaBean);
		}
	}

	/**
	 * 换颜色
	 */
	@Override
	public void updateHighLightColor(BookHighLight highLight, int color)
	{
		// Changes only the stored color; the core is not told here.
		highLight.color = color;
		DBAdapter.getInstance().updateHighLight(highLight);
	}

	@Override
	public void saveReadState(Object pagedata, float pagerPageOff, float matrixPageOff)
	{
	}

	@Override
	public String getChapterUrl(String title)
	{
		return null;
	}

	@Override
	public void setScrollOffset(float pagerPageOff, float matrixPageOff)
	{
		// Position is taken only from an opened book; a null position returns before anything is
		// saved.
		if (mLayoutCore != null && mLayoutCore.isBookOpened())
		{
			String pos = mLayoutCore.getPosition();
			if (pos == null)
				return;

			mBookItem.mReadPosition = pos;
			mBookItem.mReadPercent = mLayoutCore.getPositionPercent();
		}

		mBookItem.mReadTime = System.currentTimeMillis();
		// An unsaved book (id -1) is inserted; otherwise it is updated and moved to the front when
		// the shelf sorts by time.
		if (mBookItem.mID == -1)
			DBAdapter.getInstance().insertBook(mBookItem);
		else
		{
			DBAdapter.getInstance().updateBook(mBookItem);
			if (BookSHUtil.isTimeSort())
				DBAdapter.getInstance().pushBookToFirstOrder(mBookItem.mID);
		}
	}

	@Override
	public boolean onTouchPage(String url, float pagerPageOff, float matrixPageOff)
	{
		if (mLayoutCore == null)
			return false;

		// Adds a bookmark at the current position with a summary of at most 50 characters; true
		// when the insert does not return -1.
		String pos = mLayoutCore.getPosition();
		if (pos == null)
			return false;

		BookMark aBookMark = new BookMark();
		aBookMark.mPositon = pos;
		aBookMark.mPercent = mLayoutCore.getPositionPercent();
		aBookMark.mBookID = mBookItem.mID;
		aBookMark.mSummary = Util.getMaxLenStr(mLayoutCore.getPositionContent(), 50);
		aBookMark.mDate = System.currentTimeMillis();
		return DBAdapter.getInstance().insertBookMark(aBookMark) != -1;
	}

	@Override
	public boolean onTouchArea(String url, float pagerPageOff, float matrixPageOff)
	{
		if (mLayoutCore == null)
			return false;

		// Checks whether a bookmark exists at the current position; with no position it returns
		// true.
		String pos = mLayoutCore.getPosition();
		if (pos == null)
			return true;

		BookMark aBookMark = new BookMark();
		aBookMark.mPositon = pos;
		aBookMark.mBookID = mBookItem.mID;

		return DBAdapter.getInstance().queryByUniQuecheckBookMarkExsit(aBookMark.mBookID, aBookMark.mPositon);
	}

	@Override
	public boolean addBookMark(BookMark bookmark)
	{
		return DBAdapter.getInstance().deleteBookMark(bookmark.mID);
	}

	@Override
	public boolean deleteBookMarks(ArrayList<BookMark> bookmarks)
	{
		return DBAdapter.getInstance().deleteBookMarks(bookmarks);
	}


	@Override
	public int getSystemPageCount()
	{
		return 0;
	}

	@Override
	public int getChapterTotal()
	{
		// Zero without a core.
		return mLayoutCore == null ? 0 : mLayoutCore.getCatalogCount();
	}

	@Override
	public ProxyStream getCatalog()
	{
		return null;
	}

	@Override
	public ArrayList<LocalIdeaBean> getIdeas()
	{
		// Highlights and percent ideas go into one list, which is sorted with the style
		// comparator; each entry is given its plain-text remark.
		ArrayList<LocalIdeaBean> list = new ArrayList<LocalIdeaBean>();
		ArrayList<BookHighLight> subList = DBAdapter.getInstance().queryHighLightsList(mBookItem.mID);
		if (subList != null)
			list.addAll(subList);

		ArrayList<PercentIdeaBean> subIdeaList = PercentIdeaDao.getInstance().queryByBook(mBookItem.mID);
		if (subIdeaList != null)
			list.addAll(subIdeaList);
		Collections.sort(list, AlreBexUtil.localIdeaStyleComparator());

		if (list.size() > 0)
		{
			for (LocalIdeaBean tmp : list)
			{
				tmp.remarkSimpleFormat = ZyEditorHelper.fromHtmlOnlyHandleEmot(tmp.remark);
			}
		}
		return list;
	}

	/**
	 * Created on the first loadRecommend and reused afterwards.
	 */
	protected BookRecommendManager recommendHelper;

	protected void loadRecommend()
	{
		// Only books reporting isEncrypted get recommendations; errors are printed and do not stop
		// the book from opening.
		if (isEncrypted())
		{
			try
			{
				if (recommendHelper == null)
				{
					recommendHelper = new BookRecommendManager();
					recommendHelper.setListener(new BookRecommendManager.RecommendInsertListener()
					{
						@Override
						public void insertRecommend(String content, int percent, int id)
						{
							// Inserts are dropped once the core is gone.
							if (mLayoutCore != null)
								mLayoutCore.insertRecomend(content, percent, id);
						}
					});
				}
				// Features may be null, as this base class returns.
				recommendHelper.updateRecommend(mBookItem, getFeatureChapters(), getChapterTotal());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Default hook with no feature text; DocFeatureBook overrides it with chapter features.
	 */
	protected ArrayList<String> getFeatureChapters()
	{
		return null;
	}
}
