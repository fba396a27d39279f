/*
 * Assembles one outgoing BookSyncItem from local storage: the book row, its bookmarks, highlights
 * and percent ideas, and the uniques CloudSyncManager holds as deleted for that book.
 * buildBookByIds loads exactly the listed row ids, while buildBook loads every item stored under
 * the book id. Each query helper returns null instead of an empty list and records its final size
 * in a count field. queryBookItem also copies the book's name, read state and type into the
 * protected fields, so those fields describe the most recently built book.
 */
package cloud.dalvetec;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.cloud3.vo.BookListSyncRequest.BookSyncItem;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.StringUtil;

import app.idea.PercentIdeaDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

class AlreBexBuilder {
	protected final static String CLOUD = "Cloud";

	/**
	 * Read state copied from the last book loaded by queryBookItem; left at the earlier values
	 * when that load throws.
	 */
	protected int bookType;
	protected String bookName;
	protected float readPercent;
	protected String readPosition;
	protected long readTime;

	/**
	 * Sizes of the lists returned by the latest query helpers, 0 when a helper returned null; each
	 * call overwrites them.
	 */
	private int markCount;
	private int highLightCount;
	private int ideaCount;

	private String deviceName;

	protected AlreBexBuilder(String deviceName) {
		this.deviceName = deviceName;
	}

	/**
	 * Builds from explicit row ids: noteids feed highlights, markids feed bookmarks and scaleIds
	 * feed percent ideas, so ids that no longer exist are dropped.
	 */
	protected BookSyncItem buildBookByIds(ArrayList<Long> noteids, ArrayList<Long> markids, ArrayList<Long> scaleIds, long id, String bookUnique) {
		BookSyncItem book = new BookSyncItem(queryBookItem(id, bookUnique));
		book.setBookMarks(queryMarks(markids, id, bookUnique));
		book.setHighLights(queryHighLights(noteids, id, bookUnique));
		book.setScaleNotes(queryIdeas(scaleIds, id, bookUnique));
		// The delete list is keyed by bookUnique, the same string used to build the marks' and
		// highlights' unique keys.
		book.setDeleteList(CloudSyncManager.getInstance().getUniques(bookUnique));
		return book;
	}

	/**
	 * Builds from every stored item of the book row id, with no id filtering.
	 */
	protected BookSyncItem buildBook(long id, String bookUnique) {
		BookSyncItem book = new BookSyncItem(queryBookItem(id, bookUnique));
		book.setBookMarks(queryMarksByBook(id, bookUnique));
		book.setHighLights(queryHighLightsByBook(id, bookUnique));
		book.setScaleNotes(queryIdeasByBook(id, bookUnique));
		book.setDeleteList(CloudSyncManager.getInstance().getUniques(bookUnique));
		return book;
	}

	/**
	 * If the query throws, or returns null so that reading mName throws, the exception is
	 * swallowed and null is returned to the BookSyncItem constructor.
	 */
	private BookItem queryBookItem(long id, String bookUnique) {
		BookItem item = null;
		try {
			item = DBAdapter.getInstance().queryBook(id);
			bookName = item.mName;
			readPercent = item.mReadPercent;
			readPosition = item.mReadPosition;
			readTime = item.mReadTime;
			bookType = item.mType;

		} catch (Exception e) {
		}
		return item;
	}

	/**
	 * Produces the same keys that the cloud mergers read back in syncMarks, with uniquecheck built
	 * from bookUnique and the mark position; a null or empty summary is written as "".
	 */
	private JSONObject buildMarkJson(BookMark bookMark, String bookUnique) {
		String key = AlreBexUtil.buildUniqueKey(bookUnique, bookMark.mPositon);
		JSONObject obj = new JSONObject();
		try {
			obj.put("uniquecheck", key);
			obj.put("marksummary", StringUtil.isEmptyNull(bookMark.mSummary) ? "" : bookMark.mSummary);
			obj.put("markpostion", bookMark.mPositon);
			obj.put("markpercent", bookMark.mPercent);
			obj.put("markstyle", bookMark.mStyle);
			obj.put("marktime", bookMark.mDate);
		} catch (JSONException e) {
		}
		return obj;
	}

	/**
	 * markCount first holds the number of requested ids and is then reset to the number actually
	 * found; e.g. three ids with one missing row give markCount 2 and a sorted list of two.
	 */
	private ArrayList<BookMark> queryMarks(ArrayList<Long> ids, long id, String bookUnique) {
		markCount = (ids == null ? 0 : ids.size());
		ArrayList<BookMark> mBookMarks = new ArrayList<BookMark>();
		for (int i = 0; i < markCount; i++) {
			BookMark mark = DBAdapter.getInstance().queryBookMarksByKeyId(ids.get(i));
			if (mark != null) {
				// Stamps each loaded mark with the caller's bookUnique.
				mark.mBookUnique = bookUnique;
				mBookMarks.add(mark);
			}
		}

		markCount = (mBookMarks != null ? mBookMarks.size() : 0);
		if (markCount == 0) {
			mBookMarks = null;
		} else if (markCount > 1) {
			Comparator<BookMark> comparator = AlreBexUtil.bookMarkComparator();
			Collections.sort(mBookMarks, comparator);
		}
		return mBookMarks;
	}

	private ArrayList<BookMark> queryMarksByBook(long id, String bookUnique) {
		// Unlike queryMarks, this sorts whenever there is at least one mark, then maps an empty
		// result to null.
		ArrayList<BookMark> mBookMarks = DBAdapter.getInstance().queryBookMarksA(id);
		markCount = (mBookMarks == null ? 0 : mBookMarks.size());
		if (markCount > 0) {
			Comparator<BookMark> comparator = AlreBexUtil.bookMarkComparator();
			Collections.sort(mBookMarks, comparator);
		}
		markCount = (mBookMarks != null ? mBookMarks.size() : 0);
		if (markCount == 0) {
			mBookMarks = null;
		}
		return mBookMarks;
	}

	private ArrayList<BookHighLight> queryHighLights(ArrayList<Long> ids, long id, String bookUnique) {
		highLightCount = (ids == null ? 0 : ids.size());
		ArrayList<BookHighLight> mBookHighLights = new ArrayList<BookHighLight>();
		for (int i = 0; i < highLightCount; i++) {
			BookHighLight highLight = DBAdapter.getInstance().queryHighLightByKeyID(ids.get(i));
			if (highLight != null) {
				// Each highlight's unique is rebuilt from bookUnique and its start and end
				// positions, matching the range keys BookCloudMerger compares against delList.
				highLight.unique = AlreBexUtil.buildRangeUniqueKey(bookUnique, highLight.positionS, highLight.positionE);
				mBookHighLights.add(highLight);
			}
		}
		highLightCount = (mBookHighLights != null ? mBookHighLights.size() : 0);
		if (highLightCount <= 0) {
			mBookHighLights = null;
		} else if (highLightCount > 1) {
			Comparator<BookHighLight> comparator = AlreBexUtil.bookHighLightComparator();
			Collections.sort(mBookHighLights, comparator);
		}
		return mBookHighLights;
	}

	private ArrayList<BookHighLight> queryHighLightsByBook(long id, String bookUnique) {
		// Sorts only when there are two or more highlights; a null or empty query result becomes
		// null.
		ArrayList<BookHighLight> mBookHighLights = DBAdapter.getInstance().queryHighLightsList(id);
		highLightCount = (mBookHighLights == null ? 0 : mBookHighLights.size());
		if (highLightCount > 1) {
			Comparator<BookHighLight> comparator = AlreBexUtil.bookHighLightComparator();
			Collections.sort(mBookHighLights, comparator);
		}
		highLightCount = (mBookHighLights != null ? mBookHighLights.size() : 0);
		if (highLightCount == 0) {
			mBookHighLights = null;
		}
		return mBookHighLights;
	}

	/**
	 * Ideas are loaded one id at a time from PercentIdeaDao; rows that return null are skipped and
	 * no unique is rebuilt, so each idea keeps its stored value.
	 */
	private ArrayList<PercentIdeaBean> queryIdeas(ArrayList<Long> ids, long id, String bookUnique) {
		ideaCount = (ids == null ? 0 : ids.size());
		ArrayList<PercentIdeaBean> percentIdeas = new ArrayList<PercentIdeaBean>();
		for (int i = 0; i < ideaCount; i++) {
			PercentIdeaBean idea = PercentIdeaDao.getInstance().queryById(ids.get(i));
			if (idea != null)
				percentIdeas.add(idea);
		}
		ideaCount = percentIdeas.size();
		if (ideaCount <= 0)
			percentIdeas = null;
		return percentIdeas;
	}

	private ArrayList<PercentIdeaBean> queryIdeasByBook(long id, String bookUnique) {
		// The by-book query is returned unsorted; only its emptiness is checked.
		ArrayList<PercentIdeaBean> percentIdeas = PercentIdeaDao.getInstance().queryByBook(id);
		ideaCount = (percentIdeas == null ? 0 : percentIdeas.size());
		if (ideaCount == 0) {
			percentIdeas = null;
		}
		return percentIdeas;
	}
}
