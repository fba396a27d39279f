/*
 * Abstract base for an open book. The constructor finds or creates the book's bookshelf database
 * record and reads properties stored in the file. createBook picks a concrete subclass from the
 * file extension, and navigation calls are forwarded to the LayoutCore attached through
 * setLayoutCore. Two positions are kept: a read position, seeded from the record, and a separate
 * pending position. Most navigation methods use mLayoutCore without a null check, so a core must
 * be attached before they are called; a few getters return 0, "" or null when there is none.
 */
package com.torbedor.iReader.read.Book;

import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.Positon;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.threadpool.ThreadPoolHelper;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import localserver.ProxyStream;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseBook {

	// 图书打开模式（支持的阅读模式）
	public static final int MODE_NORMAL = 0; // 普通状态
	public static final int MODE_SINGLE_PAGE = 1; // 单页显示
	public static final int MODE_DOUBLE_PAGE = 2; // 双页显示
	public static final int MODE_SCROLL = 3; // 卷轴模式
	public static final int MODE_COVER = 4;
	public static final int MODE_VERTICAL = 5;
	public static final int MODE_REFLOW = 9;
	public static final int MODE_TEXT = 10;
	// 图书切换动画类型
	public static final int TYPE_PAGE_FLIP = 6; // 纯跳转
	public static final int TYPE_SLIDE = 7; // 平移
	public static final int TYPE_CURL = 8; // 书页

	public static final int FORMAT_EBK3 = 20707; // EBK3
	public static final int FORMAT_TXT = 20704; // TXT
	public static final int FORMAT_UMD = 20708; // UMD
	public static final int FORMAT_EPUB = 20706; // EPUB

	// 解析状态
	protected static final int STATE_CLOSED = 0; // 没有打开
	protected static final int STATE_OPENING = 1; // 打开中
	protected static final int STATE_OPENED = 2; // 已打开

	protected static final int STATE_ERROR = 3;//打开失败

	protected ProxyStream mListener;

	public static final int RESULT_OK = 0;

	public static final int MSG_OPEN_START = 405;
	public static final int MSG_OPEN_DONE = 406;
	public static final int MSG_OPEN_PROGRESS = 407;
	public static final int MSG_OPEN_FAIL = 408;


	protected LayoutCore mLayoutCore;
	protected Book_Property mBookProperty;
	protected List<ChapterItem> mChapters;
	protected WeakReference<IdeaManager> mIdeaManagerRef;

	protected int mReadMode = MODE_SINGLE_PAGE; // 选择阅读模式

	protected BookItem mBookItem;
	protected boolean mNewBook;
	/**
	 * Set only in the constructor from the file's properties, for initial book types 24 and 5; it
	 * drives isFineBook and so isPagingSupported.
	 */
	protected boolean mFineBookNotFromEbk;

	/**
	 * Pending position, held apart from mReadPosition; it is written by setPosition and read back
	 * by getPendingPosition.
	 */
	protected String mPosition;
	/**
	 * Starts as the record's saved position; setReadPosition changes only this field, not
	 * mBookItem.
	 */
	protected String mReadPosition;
	protected boolean mOnline;

	/**
	 * Calls the subclass's getBookType() while the object is still being built, so overrides must
	 * not rely on subclass fields, which are not yet initialised at this point.
	 */
	protected BaseBook(String fileName) {
		mBookItem = DBAdapter.getInstance().queryBook(fileName);
		// The initial type comes from the file name and is checked twice below, once for new books
		// and once for every book.
		int bt = FileItem.getInitBookType(fileName);

		if (mBookItem == null) {
			mNewBook = true;
			mBookItem = new BookItem(fileName);
			mBookItem.mType = getBookType();

			mBookItem.mBookSrc = 4;
			mBookItem.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
			// Inserting the new record is what gives mID its value; mNewBook records that this
			// path was taken.
			mBookItem.mID = DBAdapter.getInstance().insertBook(mBookItem);

			// Only new books of initial type 10 or 9 take their book id from the file; a null
			// property leaves mBookID unchanged.
			if (bt == 10 || bt == 9) {
				Book_Property property = LayoutCore.getFileBookProperty(fileName);
				if (property != null) {
					mBookItem.mBookID = property.getBookId();
				}
			}
		}

		// Runs for new and existing books alike, so the resource fields and the fine-book flag are
		// refreshed from the file on every construction.
		if (bt == 24 || bt == 5) {
			Book_Property property = LayoutCore.getFileBookProperty(fileName);
			if (property != null) {
				mBookItem.mResourceId = property.getBookMagazineId();
				mBookItem.mResourceName = property.getBookMagazineName();
				mBookItem.mResourceType = property.getZYBookType();
				mFineBookNotFromEbk = property.isFineBookNotFromEbk;
				if (mLayoutCore != null) {
					mLayoutCore.setFineBook(property.isFineBookNotFromEbk);
				}
			}
		}
		mReadPosition = mBookItem.mReadPosition;
	}

	/**
	 * Does nothing when no core is attached or the book is already open; otherwise it runs
	 * openBook on a new thread, and the returned code is discarded.
	 */
	public void openBookAsync() {
		//如果书还没有打开
		if (mLayoutCore != null && !mLayoutCore.isBookOpened()) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					openBook();
				}
			});
			thread.start();
		}
	}

	public void setIdeaManager(WeakReference<IdeaManager> manager) {
		mIdeaManagerRef = manager;
	}

	/**
	 * The default opens the record's file through the layout core; subclasses such as ChmBook
	 * replace this with their own parsing.
	 */
	protected int openBook() {
		return mLayoutCore.openBook(mBookItem.mFile, null);
	}

	public abstract void recycle();

	public void closeBook() {
	}

	public abstract int getBookType();

	public abstract boolean isSerialized();

	/**
	 * Whether the book's text is read from the server rather than from its file.
	 */
	public boolean isRemoteBook() {
		return false;
	}

	public boolean isFixedLayout() {
		return false;
	}

	/**
	 * Returns null for a null or missing path. Extensions are compared by exact string equality,
	 * and any unmatched extension falls back to DocFeatureBook, the same class used for "txt". For
	 * example, "a.chm" gives a ChmBook.
	 */
	public static BaseBook createBook(String fileName) {
		BaseBook book = null;

		if (fileName == null || !FILE.isExist(fileName))
			return null;

		String ext = FILE.getExt(fileName);
		// 判断文件类型
		if ("ebk3".equals(ext)) {
			book = new Ebk3Book(fileName);
		} else if ("txt".equals(ext)) {
			book = new DocFeatureBook(fileName);
		} else if ("epub".equals(ext)) {
			book = new ZyEpubBook(fileName);
		} else if ("ebk2".equals(ext)) {
			book = new Type8Book(fileName);
		} else if ("umd".equals(ext)) {
			book = new VariantBook(fileName);
		} else if ("chm".equals(ext)) {
			book = new ChmBook(fileName);
		} else if ("htm".equals(ext) || "html".equals(ext)) {
			book = new HtmlBook(fileName);
		} else if ("opub".equals(ext)) {
			book = new Type23Book(fileName);
		} else if ("mobi".equals(ext)) {
			book = new Type25Book(fileName);
		} else if ("zyepub".equals(ext)) {
			book = new SerializedEpubBook(fileName);
		} else {
			book = new DocFeatureBook(fileName);
		}

		return book;
	}

	public static boolean deleteBook(final BookItem item) {
		return deleteBook(item, true);
	}

	/**
	 * With delteBookList false, the book's own row stays but its bookmarks and highlights are
	 * still removed. Returns false only for a null item; every other path returns true.
	 */
	public static boolean deleteBook(final BookItem item, boolean delteBookList) {
		if (item == null) {
			return false;
		}

		long id = item.mID;
		String fileName = item.mFile;

		if (delteBookList)
			DBAdapter.getInstance().deleteBook(id);
		DBAdapter.getInstance().deleteBookMark(id);
		DBAdapter.getInstance().deleteHighLight(id);

		// Type 24 books live in a directory named by their id, so fixBookId first recovers a
		// missing id from the path before the id's tasks and directory are removed. Other types
		// delete the single file and clear the chapter cache on the thread pool.
		if (item.mType == 24) {
			fixBookId(item);
			SerializedEpubHelper.removeBookTasks(item.mBookID);
			FILE.deleteDirectorySafe(new File(PATH.getSerializedEpubBookDir(item.mBookID)));
		} else {
			FILE.deleteFileSafe(fileName);
			ThreadPoolHelper.submit(new Runnable() {
				@Override
				public void run() {
					FILE.clearChapCache(item.mBookID);
				}
			});
		}

		// These three files are removed for every type; the chapter-list path uses mBookID, which
		// for type 24 may have just been fixed above.
		FILE.deleteFileSafe(PATH.getBookCachePathNamePostfix(fileName));
		FILE.deleteFileSafe(PATH.getCoverPathName(fileName));
		FILE.deleteFileSafe(PATH.getChapListPathName_New(item.mBookID));
		
        // The cartoon check uses mDownTotalSize. The directory is deleted on its own thread, so
        // deletion may still be running after this method returns true.
        if (CartoonUtil.isCartoonResType(item.mDownTotalSize)) {
			// 删除漫画目录
        	new Thread(new Runnable() {
				@Override
				public void run() {
					FILE.deleteDirectorySafe(new File(PATH.getCartoonDir(String.valueOf(item.mBookID))));
				}
			}).start();
		}

		return true;
	}

	/**
	 * Acts only for type 24 records whose id is 0 and whose file lies under the serialized-epub
	 * root. The id is the name of the file's parent directory: for "<root>/12345/book.zyepub", the
	 * last separator comes before "book.zyepub", the one before that comes before "12345", and the
	 * substring between them parses to 12345. A non-numeric name throws, is printed, and leaves
	 * the id at 0.
	 */
	public static void fixBookId(BookItem item) {
		if (item.mType == 24 && item.mBookID == 0) {
			if (!StringUtil.isEmpty(item.mFile) && item.mFile.startsWith(PATH.getSerializedEpubRootDir())) {
				try {
					// 从文件所在目录名取得 bookId
					int tempEndIndex = item.mFile.lastIndexOf(File.separator);
					int tempStartIndex = item.mFile.lastIndexOf(File.separator, tempEndIndex - 1);
					item.mBookID = Integer.parseInt(item.mFile.substring(tempStartIndex + 1, tempEndIndex));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static Book_Property getBookProperty(String fileName) {
		return LayoutCore.getFileBookProperty(fileName);
	}

	// 是否为精品书（非 ebk 转换）
	public boolean isFineBook() {
		return mFineBookNotFromEbk;
	}

	//是否是ZyEpub试读版
	public boolean isZYEpubTrail() {
		return mBookProperty != null && mBookProperty.isZYEpubTrail();
	}

	public int getPageCount() {
		return 0;
	}

	public int getChapterCount() {
		return 0;
	}

	public void gotoChapter(int chapIndex) {}

	public String getChapterName(String position) {
		return mLayoutCore == null ? null : mLayoutCore.getChapterNameByPosition(position);
	}

	public void setLayoutCore(LayoutCore core) {
		mLayoutCore = core;
	}

	// 获取阅读位置
	public String getReadPosition() {
		return mReadPosition;
	}

	// 根据视图当前位置获取当前位置
	public String getLayoutPosition() {
		return mLayoutCore == null ? "" : mLayoutCore.getPosition();
	}

	// 获取阅读章节序号
	public int getChapIndex() {
		return mLayoutCore == null ? 0 : mLayoutCore.getChapIndexCur();
	}

	public void setReadPosition(String pos) {
		mReadPosition = pos;
	}

	public void setPosition(String position) {
		mPosition = position;
	}

	public void setOnline(boolean online) {
		mOnline = online;
	}

	public String getPendingPosition() {
		return mPosition;
	}

	/**
	 * Returns before the database query when no core is attached. Each row's remark is mapped to a
	 * colour type, and the cursor is closed in finally even if a row fails; rows added before the
	 * failure stay in the core.
	 */
	public void loadHighLights() {
		if (mLayoutCore == null)
			return;
		Cursor c = DBAdapter.getInstance().queryHighLights(mBookItem.mID);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					long ID = c.getLong(c.getColumnIndex("id"));
					String start = c.getString(c.getColumnIndex("positionstart"));
					String end = c.getString(c.getColumnIndex("positionend"));
					String remark = c.getString(c.getColumnIndex("remark"));
					int color = BookHighLight.getType(remark);

					mLayoutCore.addHighlightItem(ID, color, start, end);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				Util.close(c);
			}
		}
	}

	// 跳到指定位置
	public boolean gotoPosition(String position) {
		// A null or empty position returns false through short-circuiting, without touching the
		// core.
		return !StringUtil.isEmpty(position) && mLayoutCore.onGotoPosition(position);
	}

	public final boolean isBookOpened() {
		return mLayoutCore != null && mLayoutCore.isBookOpened();
	}

	public final boolean isNewBook() {
		return mNewBook;
	}

	public final BookItem getBookItem() {
		return mBookItem;
	}

	public final int getReadMode() {
		return mReadMode;
	}

	public int getLayoutType() {
		return mBookProperty == null ? 0 : mBookProperty.getLayoutType();
	}

	/**
	 * Layout type 2 forces vertical and 1 forces horizontal. Any other value, including 0 when
	 * there is no property, falls back to the user's vertical-layout setting, but only for books
	 * that support paging.
	 */
	public boolean isVerticalLayout() {
		if (getLayoutType() == 2)
			return true;
		if (getLayoutType() == 1)
			return false;
		return isPagingSupported() && ConfigMgr.getInstance().getReadConfig().mIsVLayout;
	}

	// 是否支持翻页
	public boolean isPagingSupported() {
		// Types 5 and 24 page only when they are not fine books; any type not listed here never
		// pages.
		switch (getBookType()) {
			case 1:
			case 2:
			case 8:
			case 9:
			case 10:
			case 25:
				return true;
			case 5:
			case 24:
				return !isFineBook();
			default:
				return false;
		}
	}

	public abstract boolean onTouchArea(String clickableObjectPosition, float offsetX, float offsetY);

	public abstract boolean onTouchPage(String pageViewPosition, float offsetX, float offsetY);

	public abstract boolean addBookMark(BookMark mark);

	public abstract boolean deleteBookMarks(ArrayList<BookMark> bookMarks);

	public abstract Positon parsePosition(String position);

	public abstract String getTitle();

	public abstract String getChapterUrl(String position);

	public abstract ProxyStream getCatalog();

	public abstract boolean isLoaded();

	/**
	 * Always reports true, whatever the core did; nextPage behaves the same way.
	 */
	public boolean prevPage(int offsetX, int offsetY) {
		mLayoutCore.onPrevPage(offsetX, offsetY);
		return true;
	}

	public boolean nextPage(int offsetX, int offsetY) {
		mLayoutCore.onNextPage(offsetX, offsetY);
		return true;
	}

	public boolean gotoPercent(float percent) {
		// Accepts the closed range 0 to 1 inclusive; for example, 1.5 or -0.1 returns false
		// without calling the core.
		return !(percent < 0.0F) && !(percent > 1.0F) && mLayoutCore.onGotoPercent(percent);
	}

	public boolean gotoPage(int pageIndex) {
		// A negative index returns false before the core is asked.
		return pageIndex >= 0 && mLayoutCore.onGotoPage(pageIndex);
	}

	public boolean nextChapter() {
		mLayoutCore.onNextChap();
		return true;
	}

	public boolean prevChapter() {
		mLayoutCore.onPrevChap();
		return true;
	}

	public abstract int getChapterTotal();

	public abstract boolean isPaging();

	public boolean hasPrevChapter() {
		return mLayoutCore.hasPrevChap();
	}

	public boolean hasNextChapter() {
		return mLayoutCore.hasNextChap();
	}

	public abstract int getSystemPageCount();

	public abstract void refresh();

	public abstract boolean hasCover();

	public abstract boolean isEncrypted();

	public abstract boolean isCached();

	public abstract boolean isSingleFile();

	public abstract boolean isReadyToRead();

	public abstract ArrayList<ChapterItem> getChapters(boolean loadAll);

	public abstract void setScrollOffset(float offsetX, float offsetY);

	public abstract ArrayList<BookMark> getBookMarks();

	public abstract ArrayList<BookHighLight> getHighLights();

	public abstract ArrayList<LocalIdeaBean> getIdeas();

	public abstract void deleteIdea(LocalIdeaBean item);

	public abstract void updateIdea(LocalIdeaBean item, String oldIdea);

	public abstract void updateHighLightColor(BookHighLight item, int colorType);

	public abstract long addHighLight(String text, int colorType);

	/* 保存阅读状态 */
	public abstract void saveReadState(Object view, float offsetX, float offsetY);

}
