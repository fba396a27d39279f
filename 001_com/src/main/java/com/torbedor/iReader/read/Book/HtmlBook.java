/*
 * Opens a lone HTML file as a one-chapter book and serves it and the files beside it to a WebView.
 * openBook sends message 400 and runs parseBook, which reads the file and builds the single
 * chapter. It then sends 401 with the start position, or sends 402 and returns -1 if reading
 * fails. canServe turns true only after a successful open. resolveFilePath picks the local server
 * address while the server runs and a file URI otherwise.
 */
package com.torbedor.iReader.read.Book;

import android.net.Uri;
import android.os.Message;

import chm.ChmItem;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.read.Core.Class.PositionInfo;
import com.torbedor.iReader.tools.FILE;
import localserver.LocalServer;
import localserver.ServerResponse;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A single HTML file shown in a WebView, like ChmBook, whose bookmarks and chapter menu the reader
 * shares with it. The file and the files beside it (images, styles) are served through the local
 * HTTP server. The book has one chapter, named by the page's &lt;title&gt; or else by the file name.
 */
public class HtmlBook extends ChmBook {

	/**
	 * Captures the text of the first title element in any letter case, with attributes allowed; a
	 * title that holds markup does not match.
	 */
	private static final Pattern TITLE = Pattern.compile("<title[^>]*>([^<]*)</title>", Pattern.CASE_INSENSITIVE);
	private ArrayList<ChapterItem> mChapters = new ArrayList<ChapterItem>();
	private boolean mParsed;

	protected HtmlBook(String fileName) {
		super(fileName);
		// Type 4 is the same value getBookType reports.
		mBookItem.mType = 4;
	}

	@Override
	public int getBookType() {
		return 4;
	}

	@Override
	public void parseBook() throws IOException {
		String html = FILE.read(mBookItem.mFile);
		if (html == null)
			throw new IOException("Read Fail");
		Matcher m = TITLE.matcher(html);
		// An empty or missing title falls back to the book's name; for example, a title of only
		// spaces trims to empty.
		String title = m.find() ? m.group(1).trim() : "";
		mChapters.add(new ChmItem(title.length() > 0 ? title : mBookItem.mName, resolveFileName(mBookItem.mFile), 0));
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
		PositionInfo pi = new PositionInfo();
		// The page is always the whole file, so only the saved scroll offsets are restored.
		pi.mChapPos = resolveFilePath(null);
		pi.mOffsetX = mBookItem.mReadOffsetX;
		pi.mOffsetY = mBookItem.mReadOffsetY;
		mParsed = true;

		Message msg = new Message();
		msg.what = 401;
		msg.obj = pi;
		sendMessage(msg);
		return 1;
	}

	@Override
	public synchronized boolean writeResponse(OutputStream outStream, String uri, int start, int end) throws IOException {
		// The request path is decoded and taken relative to the book's folder; for example,
		// img%2Fa.png reads img/a.png beside the book.
		String path = Uri.decode(uri);
		File dir = new File(mBookItem.mFile).getParentFile();
		// Canonical paths resolve .. segments and links, and the appended separator keeps a
		// sibling folder such as books2 from passing as books.
		File f = new File(dir, path);
		// Only files in the book's own folder are served.
		if (!f.isFile() || !f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
			ServerResponse.writeNotFound(outStream, path);
		} else {
			// The whole file is read into memory and sent in one response.
			byte[] data = FILE.readToByte(f.getPath());
			ServerResponse.writeHeader(outStream, data.length, ServerResponse.getMimeType(path));
			ServerResponse.writeBody(outStream, data);
		}
		// Always reports the request as handled, whether the file was found or not.
		return true;
	}

	@Override
	public ArrayList<ChapterItem> getChapters(boolean immediate) {
		return mChapters;
	}

	@Override
	public ChapterItem parseChapter(Object view) {
		// Before parseBook runs the list is empty, so this gives null.
		return mChapters.isEmpty() ? null : mChapters.get(0);
	}

	@Override
	public String getHomePosition() {
		return null;
	}

	// 本地服务运行时走http地址，否则直接用文件路径
	@Override
	public String resolveFilePath(String url) {
		LocalServer ls = LocalServer.getInstance();
		// For example, a book at /sd/a b.html gives the server URL followed by /a%20b.html.
		if (ls.isRunning())
			return ls.getUrl() + "/" + Uri.encode(resolveFileName(mBookItem.mFile));
		return Uri.fromFile(new File(mBookItem.mFile)).toString();
	}

	@Override
	public String resolveFileName(String url) {
		// Only the last path element is kept, so /sd/book/a.html gives a.html; null stays null.
		return url == null ? null : new File(url).getName();
	}

	@Override
	public boolean canServe() {
		return mParsed;
	}
}
