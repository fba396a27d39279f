/*
 * Base for books parsed off the UI thread. startParsing stores a Handler, marks the state as
 * started and runs openBook on a named thread. Subclasses report progress through sendMessageId
 * and sendMessage. closeBook resets the state, removes pending messages with id 401 and clears the
 * handler, after which further sends are ignored. Reading state is written to the database only
 * when canServe allows it, and the abstract methods are the parsing hooks that subclasses supply.
 */
package com.torbedor.iReader.read.Book;

import android.os.Handler;
import android.os.Message;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.Positon;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;

import java.io.IOException;
import java.util.ArrayList;

import localserver.ProxyStream;

/**
 * 通过Thread和Handler异步解析的书
 *
 */
public abstract class ThreadedParserBook extends BaseBook implements ProxyStream
{

	/**
	 * 0 means not started; startParsing sets 1 and closeBook resets it to 0.
	 */
	protected int parseState;
	/**
	 * Set by startParsing and cleared by closeBook; the send helpers check it for null.
	 */
	protected Handler handler;
	protected Thread parserThread;

	protected ThreadedParserBook(String file)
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
		return false;
	}

	@Override
	public boolean hasCover()
	{
		return false;
	}

	@Override
	public boolean isEncrypted()
	{
		return false;
	}

	@Override
	public boolean isCached()
	{
		return false;
	}

	@Override
	public boolean isReadyToRead()
	{
		return false;
	}

	@Override
	public boolean isFineBook()
	{
		return false;
	}

	@Override
	public String getTitle()
	{
		// Returns the charset that getChapterUrl stored.
		return mBookItem.mCharset;
	}

	@Override
	public Positon parsePosition(String positionString)
	{
		return null;
	}

	@Override
	public ArrayList<ChapterItem> getChapters(boolean fromUI)
	{
		return null;
	}

	@Override
	public ArrayList<BookMark> getBookMarks()
	{
		return DBAdapter.getInstance().queryBookMarksA(mBookItem.mID);
	}

	@Override
	public ArrayList<BookHighLight> getHighLights()
	{
		return null;
	}

	@Override
	public ArrayList<LocalIdeaBean> getIdeas()
	{
		return null;
	}

	@Override
	public int getChapterTotal()
	{
		return 0;
	}

	@Override
	public ProxyStream getCatalog()
	{
		return null;
	}

	public boolean isStarted()
	{
		return parseState != 0;
	}

	public void startParsing(Handler handler)
	{
		// The handler is assigned before the thread starts so openBook can post messages right
		// away.
		parseState = 1;
		this.handler = handler;
		parserThread = new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				openBook();
			}
		});
		parserThread.setName("Thread_OpenParser");
		parserThread.start();
	}

	@Override
	public void closeBook()
	{
		try
		{
			// The state is reset first; if no handler was ever set, removeMessages throws and the
			// exception is printed.
			parseState = 0;
			handler.removeMessages(401);
			handler = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void saveReadState(Object pagedata, float pagerPageOff, float matrixPageOff)
	{
		// Saves the read time only; an unsaved book is inserted, otherwise updated and moved to
		// the front under time sorting.
		if (canServe())
		{
			mBookItem.mReadTime = System.currentTimeMillis();
			if (mBookItem.mID == -1)
				DBAdapter.getInstance().insertBook(mBookItem);
			else
			{
				DBAdapter.getInstance().updateBook(mBookItem);
				if (BookSHUtil.isTimeSort())
					DBAdapter.getInstance().pushBookToFirstOrder(mBookItem.mID);
			}
		}
	}

	@Override
	public String getChapterUrl(String charset)
	{
		mBookItem.mCharset = charset;
		return charset;
	}

	@Override
	public void setScrollOffset(float pagerPageOff, float matrixPageOff)
	{
		// Same as saveReadState but without moving the book to the front.
		if (canServe())
		{
			mBookItem.mReadTime = System.currentTimeMillis();
			if (mBookItem.mID == -1)
				DBAdapter.getInstance().insertBook(mBookItem);
			else
			{
				long count = DBAdapter.getInstance().updateBook(mBookItem);
			}
		}
	}

	@Override
	public boolean onTouchPage(String url, float pagerPageOff, float matrixPageOff)
	{
		return false;
	}

	@Override
	public boolean onTouchArea(String url, float pagerPageOff, float matrixPageOff)
	{
		return false;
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

	public boolean bindWebViewNamed(Object webview, String name)
	{
		return false;
	}

	public boolean bindWebView(Object webview)
	{
		return false;
	}

	/**
	 * Messages sent before startParsing or after closeBook are dropped.
	 */
	protected final void sendMessageId(int id)
	{
		if (handler != null)
			handler.sendEmptyMessage(id);
	}

	protected final void sendMessage(Message msg)
	{
		if (handler != null)
			handler.sendMessage(msg);
	}

	public abstract void parseBook() throws IOException;

	public abstract String resolveFilePath(String name);

	public abstract String resolveFileName(String chapter);

	public abstract ChapterItem parseChapter(Object token);
}
