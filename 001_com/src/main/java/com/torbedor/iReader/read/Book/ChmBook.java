/*
 * Serves a CHM book to a WebView. Opening parses the archive with ChmFile and builds the chapter
 * list, either from the extracted contents file or, when that is unavailable, from the archive's
 * topic list. Afterwards, requests from LocalServer are answered by streaming entries out of the
 * archive. Positions are page URLs: resolveFilePath turns a stored relative path into a
 * local-server or cache URL, and resolveFileName strips that prefix from a WebView URL to get the
 * relative path used for bookmarks, chapter lookup and saved state. canServe reports true only
 * after openBook succeeds and sets mBookState to 3.
 */
package com.torbedor.iReader.read.Book;

import android.net.Uri;
import android.os.Message;
import android.webkit.WebView;

import chm.ChmFile;
import chm.ChmItem;
import chm.DirEntry;
import chm.HhcParser;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.Positon;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.read.Core.Class.PositionInfo;
import com.torbedor.iReader.tools.LOG;
import localserver.LocalServer;
import localserver.ServerResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class ChmBook extends ThreadedParserBook {

	public HhcParser mChapterList = new HhcParser();
	public ChmFile mChmParser = new ChmFile();
	/**
	 * The served script scrolls the window one pixel every 60 ms once initialize() is called; sc()
	 * stops it.
	 */
	private static String JS_SCROLL_SCRIPT = "var currentpos, timer; \r\n" + " function initialize() {\r\n" + " timer = setInterval(\"scrollwindow()\", 60); }\r\n" + "  function sc() {\r\n" + " clearInterval(timer);\r\n" + " }\r\n" + "  function scrollwindow() {\r\n" + "  window.scrollBy(0, 1);\r\n" + "   }\r\n";
	/**
	 * Written in front of every served HTML page; its src is answered by the special path in
	 * writeResponse.
	 */
	private static String SCRIPT_TAG = "<script src='ZHANGYUEscroll.js'></script>";
	/**
	 * True only when the archive has a home entry and extracting it to the contents file
	 * succeeded.
	 */
	boolean mHhcParsed;
	String mStartPosition;
	DirEntry mLastEntry; // 记录最后访问的Entry
	/**
	 * Stays 0 until openBook succeeds and sets it to 3, the only value canServe accepts.
	 */
	private int mBookState;

	/**
	 * Type 3 is forced here as well, so records that already existed are marked too; the local
	 * server is then started with this book as its handler.
	 */
	protected ChmBook(String fileName) {
		super(fileName);
		mBookItem.mType = 3;
		LocalServer.getInstance().start(this, 0);
	}

	@Override
	public int getBookType() {
		return 3;
	}

	@Override
	public void parseBook() throws IOException {
		String hhcFileName = PATH.getHHCFilePathName(mBookItem.mFile);
		mChmParser.initialize(mBookItem.mFile, PATH.getCacheDir());
		if (!mChmParser.isCancelled() && !mChmParser.load(false))
			throw new IOException("Read Fail");
		if (mBookItem.mCharset == null)
			mBookItem.mCharset = mChmParser.getCharset();

		if (mChmParser.hasHomeEntry())
			mHhcParsed = mChmParser.extractHome(hhcFileName);

		if (mChmParser.hasHomeEntry() && mHhcParsed) {
			mChapterList.parseItems(hhcFileName, mChmParser.getCharset());
		} else
			mChmParser.listTopics(mChapterList.getItems());
	}

	@Override
	public void closeBook() {
		if (mChapterList != null)
			mChapterList.cancel();
		if (mChmParser != null) {
			LOG.E("LOG", "CHM CLOSE");
			mChmParser.cancel();
		}
		super.closeBook();
	}

	@Override
	public int openBook() {
		sendMessageId(400);
		try {
			parseBook();
		} catch (Exception e) {
			e.printStackTrace();
			sendMessageId(402);
			return -1;
		}
		mStartPosition = resolveFilePath(mBookItem.mReadPosition);
		PositionInfo pi = new PositionInfo();
		pi.mChapPos = mStartPosition;
		pi.mOffsetX = mBookItem.mReadOffsetX;
		pi.mOffsetY = mBookItem.mReadOffsetY;

		mBookState = 3;

		Message msg = new Message();
		msg.what = 401;
		msg.obj = pi;
		sendMessage(msg);
		return 1;
	}

	@Override
	public synchronized boolean writeResponse(OutputStream outStream, String uri, int start, int end) throws IOException {
		String path = Uri.decode(uri);
		DirEntry e = mChmParser.findEntry(path);

		if ("/ZHANGYUEscroll.js".equals(path)) {
			byte[] jsdata = JS_SCROLL_SCRIPT.getBytes(mChmParser.getCharset());
			ServerResponse.writeHeader(outStream, jsdata.length, "application/x-javascript");
			outStream.write(jsdata);
			outStream.flush();
		} else if (e == null) {
			ServerResponse.writeNotFound(outStream, path);
		} else {
			String type = ServerResponse.getMimeType(path);
			// 在HTML网页里面插入Script
			if (type.equals("text/html")) {
				byte[] jsdata = SCRIPT_TAG.getBytes(mChmParser.getCharset());
				ServerResponse.writeHeader(outStream, e.length + jsdata.length, type);
				ServerResponse.writeBody(outStream, jsdata);
				mChmParser.writeEntryData(outStream, e);
				mLastEntry = e;
			} else {
				ServerResponse.writeHeader(outStream, e.length, type);
				mChmParser.writeEntryData(outStream, e);
			}
		}

		return true;
	}

	@Override
	public boolean isAvailable() {
		return false;
	}

	@Override
	public void refresh() {
	}

	@Override
	public void recycle() {
	}

	@Override
	public boolean isSerialized() {
		return false;
	}

	@Override
	public int getSystemPageCount() {
		return 0;
	}

	@Override
	public void saveReadState(Object view, float offsetX, float offsetY) {
		try {
			WebView web = (WebView) view;
			if (web != null) {
				String url = web.getOriginalUrl();
				url = resolveFileName(url);
				if (isAbsoluteUrl(url)) // 纯url的位置不能保存
				{
					mBookItem.mReadTime = System.currentTimeMillis();
					if (mBookItem.mID == -1) {
						DBAdapter.getInstance().insertBook(mBookItem);
					} else {
						DBAdapter.getInstance().updateBook(mBookItem);
						if (BookSHUtil.isTimeSort()) {
							DBAdapter.getInstance().pushBookToFirstOrder(mBookItem.mID);
						}
					}
					return;
				}

				final String title = web.getTitle();
				if (title != null)
					mBookItem.mLastPageTitle = title;
				if (mBookItem.mLastPageTitle == null)
					mBookItem.mLastPageTitle = url;
				mBookItem.mReadPosition = url;
				mBookItem.mReadOffsetX = offsetX;
				mBookItem.mReadOffsetY = offsetY;
				mBookItem.mReadZoom = (int) (web.getScale() * 100);
				mBookItem.setLastDate();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.saveReadState(view, offsetX, offsetY);
	}

	@Override
	public boolean bindWebViewNamed(Object webView, String name) {
		WebView view = (WebView) webView;
		boolean isok = false;
		if (view != null) {
			String url = view.getOriginalUrl();
			url = resolveFileName(url);
			if (!isAbsoluteUrl(url)) {
				BookMark bk = new BookMark();
				bk.mBookID = mBookItem.mID;
				bk.mPositon = url;
				bk.mPercent = 0;
				bk.mSummary = name;
				bk.mDate = System.currentTimeMillis();
				if (DBAdapter.getInstance().insertBookMark(bk) != -1) {
					isok = true;
				}
			}
		}
		return isok;
	}

	public boolean removeBookMark(WebView view) {
		boolean isok = false;
		if (view != null) {
			String url = view.getOriginalUrl();
			url = resolveFileName(url);
			if (!isAbsoluteUrl(url)) {
				if (DBAdapter.getInstance().deleteBookMark(mBookItem.mID, url)) {
					isok = true;
				}
			}
		}
		return isok;
	}

	@Override
	public boolean bindWebView(Object webView) {
		WebView view = (WebView) webView;
		boolean isok = false;
		if (view != null) {
			String url = view.getOriginalUrl();
			url = resolveFileName(url);
			if (!isAbsoluteUrl(url)) {
				BookMark bk = new BookMark();
				bk.mBookID = mBookItem.mID;
				bk.mPositon = url;
				isok = DBAdapter.getInstance().queryByUniQuecheckBookMarkExsit(bk.mBookID, bk.mPositon);

			}
		}
		return isok;
	}

	@Override
	public Positon parsePosition(String pos) {
		return null;
	}

	@Override
	public long addHighLight(String position, int color) {
		return 0;
	}

	@Override
	public void deleteIdea(LocalIdeaBean bi) {
	}

	@Override
	public void updateIdea(LocalIdeaBean bi, String newIdea) {
	}

	@Override
	public void updateHighLightColor(BookHighLight hi, int color) {
	}

	@Override
	public ArrayList<ChapterItem> getChapters(boolean immediate) {
		return mChapterList.getItems();
	}

	@Override
	public ChapterItem parseChapter(Object webView) {
		WebView view = (WebView) webView;
		boolean close = false;
		ChmItem tmp = null;
		if (view != null) {
			String url = view.getOriginalUrl();
			url = resolveFileName(url);
			if (!isAbsoluteUrl(url)) {
				// 通过url判断目录
				ArrayList<ChapterItem> items = getChapters(true);
				int size = items.size();
				for (int i = 0; i < size; i++) {
					ChmItem item = (ChmItem) items.get(i);
					if (url.equals(item.getPath()) || Uri.decode(url).equals(item.getPath())) // URL解码与没解码两版都判断一下
					{
						tmp = (ChmItem) items.get(i);
						close = true;
					} else if (close)
						break;
				}
			}
		}
		return tmp;
	}

	@Override
	public boolean isSingleFile() {
		return true;
	}

	// 本地服务运行时走http地址，否则转换为缓存文件路径
	@Override
	public String resolveFilePath(String url) {
		if (url == null || "".equals(url))
			url = mChmParser.getStartPage();
		return buildLocalUrl(url);
	}

	@Override
	public String resolveFileName(String url) {
		if (url != null) {
			String localAddr = LocalServer.getInstance().getUrl();
			int idx = url.indexOf(mChmParser.getCacheDir());
			if (-1 != idx) {
				url = url.substring(idx + mChmParser.getCacheDirLength());
			} else if (-1 != (idx = url.indexOf(localAddr))) {
				url = url.substring(idx + localAddr.length() + 1);
			}
		}
		return url;
	}

	public String getHomePosition() {
		return mChmParser.getStartPage();
	}

	/**
	 * When the server is running, one "/" is placed between the server URL and the path, giving
	 * "<server>/a.htm" for both "a.htm" and "/a.htm". Otherwise the path is mapped into the
	 * parser's cache directory.
	 */
	private String buildLocalUrl(String url) {
		LocalServer ls = LocalServer.getInstance();
		if (url == null || "".equals(url))
			url = "";
		if (ls.isRunning()) {
			if (url.length() > 0 && url.charAt(0) != '/')
				url = ls.getUrl() + "/" + url;
			else
				url = ls.getUrl() + url;
		} else
			url = mChmParser.toCachePath(url);
		return url;
	}

	/**
	 * Null is treated as absolute, so callers skip it the same way they skip full URLs.
	 */
	private boolean isAbsoluteUrl(String url) {
		if (url == null || url.contains("://"))
			return true;
		return false;
	}

	@Override
	public boolean canServe() {
		return mBookState == 3;
	}

}
