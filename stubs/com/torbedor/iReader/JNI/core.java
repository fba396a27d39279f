package com.torbedor.iReader.JNI;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.torbedor.iReader.JNI.engine.JNIPositionContent;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.engine.JNIGalleryImageInfo;
import com.torbedor.iReader.JNI.highlight.ICoreDrawCallback;
import com.torbedor.iReader.JNI.highlight.MarkLineInfo;
import com.torbedor.iReader.JNI.highlight.MarkResult;
import com.torbedor.iReader.JNI.parser.BookInfo;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.reflect.JNIHandler;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIGLRender;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.JNI.ui.JNISearchCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the native layout engine behind com.torbedor.iReader.JNI.core (its library is not
 * available). It is not a renderer: it opens a TXT file (chapters found by their headings) or an
 * EPUB (the text of the spine's xhtml files), keeps a position "chapter:offset" and the current
 * chapter, cuts chapters into pages by a character grid from the surface and font size, answers
 * the queries (position, chapter, catalog, page content, TTS content, search, highlights) from
 * the book's own text, and sends the reader the messages it waits for through JNIHandler:
 * 90001 layout start, 90004 book read (the reader then calls openPosition), 90003 open failure,
 * 90002 layout done, 90007/90008
 * page shown (90008 on the last page), 90019/90020 first/last page reached, 90049 menu tap,
 * 90017/90018 auto scroll started/stopped. The GL frame calls draw nothing; getFontBitmap draws
 * the page as plain text. A catalog the app hands over (online books: clearCatalogList,
 * addCatalogStart/Item/Data/Over) answers the catalog queries in place of the file's own; with
 * the language set to traditional (setConfigLanguage(1)) the page text is converted through the
 * host's ICU transliterator "Hans-Hant", as convertStrFanJian does. An .ebk3 named by its book
 * id is that online book (type 10): a page turn past its last held chapter, where the net has more
 * (setNetMaxChapterIndex, the handed catalog), asks the reader for that chapter (90009) and goes
 * on into it once the reader appends it (notifyDownLoadChapFinish). Another book's id is the one
 * the store's download recorded for its file (its shelf row), as a store's file carries its id.
 */
public class core {
	private static final Pattern TXT_CHAPTER = Pattern.compile(
			"^[ \\t\\u3000]*((第[0-9零一二三四五六七八九十百千万两〇]+[章回节卷集部篇])|(Chapter|CHAPTER)\\s+\\w+)[^\\n]{0,30}$",
			Pattern.MULTILINE);

	private final JNIGLRender mRender;
	private JNIEventCallback mEventCallback;
	private JNITokenLoader mTokenLoader;
	private JNISearchCallback mSearchCallback;
	private ICoreDrawCallback mDrawCallback;
	private JNIChapterPatchLoadCallback mPatchCallback;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private String mPath;
	private BookInfo mInfo;
	private final List<ChapterItem> mCatalog = new ArrayList<ChapterItem>();
	private List<ChapterItem> mGivenCatalog, mGivenNext;
	private int mNetMaxChap;
	private int mAwaitedChap = -1;
	private boolean mTraditional;
	private final List<String> mTexts = new ArrayList<String>();
	private boolean mOpened;
	private int mChap;
	private int mOffset;
	private ZLError mOpenError;
	private ZLError mLastError = new ZLError();
	private volatile boolean mSearchExit;

	private int mWidth = 720, mHeight = 1280, mFontSize = 40, mFontColor = Color.BLACK, mBgColor = Color.WHITE;
	private int mPadL, mPadT, mPadR, mPadB;
	private float mLineSpace = 0.3f;
	private int mScrollSpeed = 5;
	private boolean mAutoScroll, mAutoScrollSuspended, mTts;
	private final Map<Long, String[]> mHighlights = new HashMap<Long, String[]>();
	private int mSelS = -1, mSelE = -1;

	private final Runnable mAutoScrollStep = new Runnable() {
		@Override
		public void run() {
			if (mAutoScroll && !mAutoScrollSuspended && mOpened) {
				onNextPage(0, 0);
			}
			if (mAutoScroll) {
				mHandler.postDelayed(this, autoScrollDelay());
			}
		}
	};

	public core(JNIGLRender render) {
		mRender = render;
	}

	// ---------------------------------------------------------------- positions

	public static String createPosition(int chapIndex, int offset, boolean unused) {
		return chapIndex + ":" + Math.max(0, offset);
	}

	public static int getPositionChapIndex(String pos) {
		return parse(pos)[0];
	}

	public static int comparePosition(String a, String b) {
		int[] x = parse(a), y = parse(b);
		return x[0] != y[0] ? (x[0] < y[0] ? -1 : 1) : (x[1] < y[1] ? -1 : (x[1] == y[1] ? 0 : 1));
	}

	private static int[] parse(String pos) {
		int[] r = {0, 0};
		if (pos == null) {
			return r;
		}
		String[] p = pos.split(":");
		try {
			r[0] = Integer.parseInt(p[0].trim());
			if (p.length > 1) {
				r[1] = Integer.parseInt(p[1].trim());
			}
		} catch (NumberFormatException e) {
			r[0] = 0;
			r[1] = 0;
		}
		return r;
	}

	// ---------------------------------------------------------------- static file helpers

	public static BookInfo getFileBookInfo(String path) {
		try {
			BookData d = load(path);
			return d.info;
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean extractCover(String bookPath, String imgPath) {
		try {
			ZipFile zip = new ZipFile(bookPath);
			try {
				String opf = opfPath(zip);
				String xml = read(zip, opf);
				String href = null;
				Matcher m = Pattern.compile("<item\\b[^>]*>").matcher(xml);
				while (m.find() && href == null) {
					String item = m.group();
					if (item.contains("image/") && (item.toLowerCase().contains("cover"))) {
						href = attr(item, "href");
					}
				}
				if (href == null) {
					return false;
				}
				ZipEntry e = zip.getEntry(resolve(opf, href));
				if (e == null) {
					return false;
				}
				InputStream in = zip.getInputStream(e);
				FileOutputStream out = new FileOutputStream(imgPath);
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; ) {
					out.write(buf, 0, n);
				}
				out.close();
				in.close();
				return true;
			} finally {
				zip.close();
			}
		} catch (Exception e) {
			return false;
		}
	}

	/** Appends a downloaded chapter file to the book file it belongs to. */
	public static boolean appendChapFile(String bookPath, String chapPath, int bookId, ZLError error) {
		try {
			byte[] data = readAll(new FileInputStream(chapPath));
			FileOutputStream out = new FileOutputStream(bookPath, true);
			out.write(data);
			out.close();
			return true;
		} catch (Exception e) {
			if (error != null) {
				error.code = 1;
				error.msg = String.valueOf(e.getMessage());
			}
			return false;
		}
	}

	public static boolean appendEpubFile(String bookPath, String chapPath) {
		return appendChapFile(bookPath, chapPath, 0, null);
	}

	public static boolean checkEbk3ChapCRC(String path) {
		return new File(path).length() > 0;
	}

	public static boolean hasChap(String path, int chapIndex) {
		try {
			return chapIndex >= 0 && chapIndex < load(path).texts.size();
		} catch (Exception e) {
			return false;
		}
	}

	public static int getSerialEpubPubResVersion(String path) {
		return 0;
	}

	private static android.icu.text.Transliterator sToHant, sToHans;

	/** Simplified to traditional characters (mode 1) or back (other modes), by the host's ICU. */
	public static synchronized String convertStrFanJian(String s, int mode) {
		if (s == null || s.length() == 0) {
			return s;
		}
		if (mode == 1) {
			if (sToHant == null) {
				sToHant = android.icu.text.Transliterator.getInstance("Hans-Hant");
			}
			return sToHant.transliterate(s);
		}
		if (sToHans == null) {
			sToHans = android.icu.text.Transliterator.getInstance("Hant-Hans");
		}
		return sToHans.transliterate(s);
	}

	/** The page's text as shown: in traditional characters when the language is set so. */
	private String shown(String s) {
		return mTraditional ? convertStrFanJian(s, 1) : s;
	}

	/** The pinyin initials of the name in upper case ("雨夜" gives "YY"); other characters stay as they are, upper-cased. */
	public static String getPinYinStr(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (com.torbedor.iReader.bookshelf.search.PinyinConverter.Token t : com.torbedor.iReader.bookshelf.search.PinyinConverter.getInstance().getTokens(s)) {
			sb.append(t.type == 2 && t.target.length() > 0 ? t.target.substring(0, 1) : t.source);
		}
		return sb.toString().toUpperCase(java.util.Locale.ROOT);
	}

	public static void setDictPath(String path) {
	}

	public static void setInformationPowerStatic(float power) {
	}

	public static void setInformationTimeStatic(String time) {
	}

	public static void setMinMoveDistance(int distance) {
	}

	/** DRM clocks: without a DRM engine every clock is refused. */
	public static int setMemTime(String time) {
		return -1;
	}

	public static int setPhoneCurtTime(long time) {
		return -1;
	}

	// ---------------------------------------------------------------- callbacks and config

	public void setEventCallback(JNIEventCallback callback) {
		mEventCallback = callback;
	}

	public void setTokenLoader(JNITokenLoader loader) {
		mTokenLoader = loader;
	}

	public void setSearchCallback(JNISearchCallback callback) {
		mSearchCallback = callback;
	}

	public void setCoreDrawCallback(ICoreDrawCallback callback) {
		mDrawCallback = callback;
	}

	public void setChapterPatchLoadCallback(JNIChapterPatchLoadCallback callback) {
		mPatchCallback = callback;
	}

	public void setGestureArea(int rows, int[] left, int[] center, int[] right) {
	}

	public void setConfigFontSize(int size) {
		if (size > 0) {
			mFontSize = size;
		}
	}

	public void setConfigDefFontSize(int size) {
		setConfigFontSize(size);
	}

	public void setConfigFontColor(int color) {
		mFontColor = color;
	}

	public void setConfigBg(int color, String image, boolean tile) {
		mBgColor = color;
	}

	public void setConfigPadding(int l, int t, int r, int b) {
		mPadL = l;
		mPadT = t;
		mPadR = r;
		mPadB = b;
	}

	public void setConfigMargin(int l, int t, int r, int b) {
		setConfigPadding(l, t, r, b);
	}

	public void setConfigLineSpacePer(float per) {
		mLineSpace = per;
	}

	public void setConfigScrollSpeed(int speed) {
		mScrollSpeed = speed;
	}

	public void setConfigEnableFlag(int flag) {
	}

	public void setConfigEffectMode(int mode) {
	}

	public void setConfigFontFamily(String name) {
	}

	public void setConfigFontEnFamily(String name) {
	}

	public void setConfigIsVerticalLayout(boolean vertical) {
	}

	public void setConfigLanguage(int language) {
		mTraditional = language == 1;
	}

	public void setConfigLineSpaceInnerPer(float per) {
	}

	public void setConfigSectSpacePer(float per) {
	}

	public void setConfigSectSpaceInnerPer(float per) {
	}

	public void setConfigScrollMode(int mode) {
	}

	public void setConfigInfobarH(int h) {
	}

	public void setConfigInfobarH(int top, int bottom) {
	}

	public void setConfigInfobarFontSize(float size) {
	}

	public void setConfigActiveImageBorder(float border) {
	}

	public void setConfigLowMemory(boolean low) {
	}

	public void setConfigMiddleRidge(int width) {
	}

	public void setIsMainTextUseSystemFont(boolean system) {
	}

	public void setEnableSerialFullProgress(boolean full) {
	}

	public void setForceFullscreenBgContainLayout(boolean force) {
	}

	public void setInformationIdeaRectParam(RectF rect) {
	}

	public void setInformationPowerParam(float power) {
	}

	public void setInformationTimeParam(String time) {
	}

	public void setNetMaxChapterIndex(int index) {
		mNetMaxChap = index;
	}

	public void setCatalogStatus(boolean complete) {
	}

	public void setCatalogUpdated() {
	}

	public void setGalleryIndex(int galleryId, int index) {
	}

	public int getLanguageMode() {
		return mTraditional ? 1 : 0;
	}

	/** A changed font size or padding moves the page grid; the reading offset stays. */
	public void applyConfigChange() {
		refresh();
	}

	public void reloadTurnEffect() {
	}

	public void reloadScrollEffect() {
	}

	public void reloadPage() {
		refresh();
	}

	public void onRefreshPage(boolean now) {
		refresh();
	}

	public void onRefreshInfobar() {
	}

	public void reloadChapterPatchItem(boolean all) {
	}

	public boolean reloadFeeHtml(int[] chaps) {
		return false;
	}

	public void insertCover(int index, String path) {
	}

	public void insertEpubDownload(String path, String url) {
	}

	public void insertRecomend(String content, int percent, int id) {
	}

	public void clearCatalogList() {
		mGivenCatalog = null;
		mGivenNext = null;
	}

	public void addCatalogStart(int pageCount, int chapterCount) {
		mGivenNext = new ArrayList<ChapterItem>();
	}

	public void addCatalogItem(String name, int wordCount, int chapIndex, int editVersion, boolean deleted) {
		if (mGivenNext != null) {
			ChapterItem item = new ChapterItem(name);
			item.mId = chapIndex;
			mGivenNext.add(item);
		}
	}

	public void addCatalogData(int chapIndex, int level, String[] files, int[] words, int[] sizes) {
		if (mGivenNext != null) {
			for (ChapterItem item : mGivenNext) {
				if (item.mId == chapIndex) {
					item.mLevel = level;
				}
			}
		}
	}

	/** The handed catalog stands from now on; its chapters the engine holds no text of are missing. */
	public void addCatalogOver() {
		if (mGivenNext != null) {
			mGivenCatalog = mGivenNext;
			mGivenNext = null;
			markMissing();
		}
	}

	private void markMissing() {
		for (ChapterItem item : mGivenCatalog == null ? new ArrayList<ChapterItem>() : mGivenCatalog) {
			item.mMissing = isMissingChap(item.mId);
		}
	}

	private List<ChapterItem> catalog() {
		return mGivenCatalog != null ? mGivenCatalog : mCatalog;
	}

	// ---------------------------------------------------------------- surface and drawing

	public void onSurfaceCreate() {
	}

	public void onSurfaceChange(int width, int height) {
		if (width > 0 && height > 0) {
			mWidth = width;
			mHeight = height;
		}
	}

	public void onSurfaceDrawFrame() {
	}

	public Bitmap getBgBitmap() {
		Bitmap bmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(mBgColor);
		return bmp;
	}

	/** The current page as plain text, for the magnifier of the highlight layer. */
	public Bitmap getFontBitmap() {
		Bitmap bmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		if (!mOpened) {
			return bmp;
		}
		Canvas c = new Canvas(bmp);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(mFontColor);
		p.setTextSize(mFontSize);
		String text = getPageContent();
		int cols = cols(), lh = lineHeight(), y = mPadT + mFontSize, col = 0;
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch != '\n') {
				line.append(ch);
			}
			if (ch == '\n' || ++col >= cols || i == text.length() - 1) {
				c.drawText(line.toString(), mPadL, y, p);
				line.setLength(0);
				col = 0;
				y += lh;
			}
		}
		return bmp;
	}

	// ---------------------------------------------------------------- open and close

	/**
	 * Reads the book; the reader hears of success (90004), on which it lays the book out at its
	 * position through openPosition, or of failure (90003).
	 */
	public int openBook(String path, String password) {
		mPath = path;
		JNIHandler.sendEmptyMessage(90001);
		if (!load()) {
			JNIHandler.sendEmptyMessage(90003);
			return -1;
		}
		JNIHandler.sendEmptyMessage(90004);
		return 0;
	}

	/** Lays the read book out at pos and shows that page. */
	public boolean openPosition(String pos, boolean online) {
		if (mTexts.isEmpty() && !load()) {
			return false;
		}
		mOpened = true;
		moveTo(parse(pos)[0], parse(pos)[1]);
		JNIHandler.sendEmptyMessage(90002);
		pageShown();
		return true;
	}

	private boolean load() {
		try {
			BookData d = load(mPath);
			mInfo = d.info;
			mCatalog.clear();
			mCatalog.addAll(d.catalog);
			mTexts.clear();
			mTexts.addAll(d.texts);
			mOpenError = null;
			return true;
		} catch (Exception e) {
			mOpenError = new ZLError();
			mOpenError.code = 1;
			mOpenError.msg = String.valueOf(e.getMessage());
			mLastError = mOpenError;
			return false;
		}
	}

	public boolean isBookOpened() {
		return mOpened;
	}

	public void cancelOpen() {
	}

	public void close() {
		mOpened = false;
		onStopAutoScroll();
	}

	public ZLError getOpenError() {
		return mOpenError;
	}

	public ZLError getLastError() {
		return mLastError;
	}

	public BookInfo getBookInfo() {
		return mInfo;
	}

	/** Adds a downloaded chapter (a text file) after the last one. */
	public boolean appendChap(String path, ZLError error) {
		try {
			String text = decode(readAll(new FileInputStream(path)));
			ChapterItem item = new ChapterItem(firstLine(text, new File(path).getName()));
			item.mId = mCatalog.size();
			mCatalog.add(item);
			mTexts.add(text);
			markMissing();
			return true;
		} catch (Exception e) {
			if (error != null) {
				error.code = 1;
				error.msg = String.valueOf(e.getMessage());
			}
			return false;
		}
	}

	public boolean appendEpub(String path) {
		return appendChap(path, null);
	}

	/** A chapter the reader waited for has arrived (or not): show where the reader is. */
	public void notifyDownLoadChapFinish(boolean success) {
		if (success && mOpened) {
			if (mAwaitedChap > 0 && mAwaitedChap < mTexts.size()) {
				moveTo(mAwaitedChap, 0);
			}
			mAwaitedChap = -1;
			pageShown();
		}
	}

	/** A resource (image, style) of an EPUB by its path in the zip. */
	public InputStream createResStream(String path) throws java.io.IOException {
		ZipFile zip = new ZipFile(mPath);
		try {
			ZipEntry e = zip.getEntry(path.startsWith("/") ? path.substring(1) : path);
			return e == null ? null : new ByteArrayInputStream(readAll(zip.getInputStream(e)));
		} finally {
			zip.close();
		}
	}

	public String extractHtmlContentAbove(JNIHtmlItem item, float height) {
		return item == null || item.htmlData == null ? null : stripTags(new String(item.htmlData, Charset.forName("UTF-8")));
	}

	public String[] getUnSupportFonts() {
		return null;
	}

	// ---------------------------------------------------------------- navigation

	public void onNextPage(int x, int y) {
		int[] page = pageRange();
		if (page[1] < text().length()) {
			moveTo(mChap, page[1]);
		} else if (mChap + 1 < mTexts.size()) {
			moveTo(mChap + 1, 0);
		} else if (mInfo.mBookID > 0 && isMissingChap(mTexts.size())) {
			// an online book's next chapter not held yet: the reader fetches it (90009)
			mAwaitedChap = mTexts.size();
			JNIHandler.sendMessage(90009, mInfo.mBookID, mAwaitedChap, 0, 0);
			return;
		} else {
			JNIHandler.sendEmptyMessage(90020);
			return;
		}
		pageShown();
	}

	public void onPrevPage(int x, int y) {
		if (mOffset > 0) {
			moveTo(mChap, pageStart(mChap, mOffset - 1));
		} else if (mChap > 0) {
			moveTo(mChap - 1, pageStart(mChap - 1, mTexts.get(mChap - 1).length() - 1));
		} else {
			JNIHandler.sendEmptyMessage(90019);
			return;
		}
		pageShown();
	}

	public void onNextChap() {
		onGotoChap(mChap + 1);
	}

	public void onPrevChap() {
		onGotoChap(mChap - 1);
	}

	public boolean onGotoChap(int chap) {
		if (chap < 0 || chap >= mTexts.size()) {
			return false;
		}
		moveTo(chap, 0);
		pageShown();
		return true;
	}

	public boolean onGotoPosition(String pos) {
		if (!mOpened || pos == null) {
			return false;
		}
		int[] p = parse(pos);
		moveTo(p[0], p[1]);
		pageShown();
		return true;
	}

	/** percent is of the whole book, counted in characters. */
	public boolean onGotoPercent(float percent) {
		if (!mOpened) {
			return false;
		}
		long target = (long) (percent * totalLength()), seen = 0;
		for (int i = 0; i < mTexts.size(); i++) {
			int len = mTexts.get(i).length();
			if (target < seen + len || i == mTexts.size() - 1) {
				moveTo(i, (int) Math.max(0, Math.min(target - seen, len - 1)));
				pageShown();
				return true;
			}
			seen += len;
		}
		return false;
	}

	public boolean onGotoPage(int page) {
		return onGotoPercent(getBookPageCount() == 0 ? 0 : (float) page / getBookPageCount());
	}

	public boolean hasNextChap() {
		return mChap + 1 < mTexts.size();
	}

	public boolean hasPrevChap() {
		return mChap > 0;
	}

	public boolean hasNextPageThisChap() {
		return pageRange()[1] < text().length();
	}

	public boolean hasPrevPageThisChap() {
		return mOffset > 0;
	}

	// ---------------------------------------------------------------- touch and keys

	/** Taps: left third back, right third on, the middle opens the menu (thirds of the view). */
	public boolean onSingleTap(int x, int y) {
		int w = mRender instanceof View && ((View) mRender).getWidth() > 0 ? ((View) mRender).getWidth() : mWidth;
		if (x < w / 3) {
			onPrevPage(x, y);
		} else if (x > w * 2 / 3) {
			onNextPage(x, y);
		} else {
			JNIHandler.sendEmptyMessage(90049);
		}
		return true;
	}

	public boolean onFliping(int x1, int y1, int x2, int y2, float vx, float vy) {
		if (x2 < x1) {
			onNextPage(x2, y2);
		} else {
			onPrevPage(x2, y2);
		}
		return true;
	}

	public boolean onScroll(int x1, int y1, int x2, int y2, float dx, float dy) {
		return false;
	}

	/** Selects the sentence under the point and has the reader show its selection layer. */
	public boolean onLongPress(int x, int y) {
		if (!highlightPoint(x, y)) {
			return false;
		}
		if (mDrawCallback != null) {
			MarkLineInfo info = new MarkLineInfo();
			info.topMarkRect.set(charRect(mSelS));
			info.bottomMarkRect.set(charRect(mSelE - 1));
			mDrawCallback.setDrawVisibility(true);
			mDrawCallback.setPoints(new PointF(x, y), info, 3);
		}
		return true;
	}

	public boolean onTouchEventBeforeGST(int x, int y, int gx, int gy, int action) {
		return false;
	}

	public boolean onTouchEventAfterGST(int x, int y, int gx, int gy, int action) {
		return false;
	}

	public boolean onTwoFingerPress(int x1, int y1, int x2, int y2) {
		return false;
	}

	/** Volume down turns on, volume up back (codes and actions as JNIEnum numbers them). */
	public boolean onKey(int code, int action) {
		if (code != 2 && code != 3) {
			return false;
		}
		if (action == 1) {
			if (code == 3) {
				onNextPage(0, 0);
			} else {
				onPrevPage(0, 0);
			}
		}
		return true;
	}

	// ---------------------------------------------------------------- auto scroll

	public void onTryStartAutoScroll() {
		mAutoScroll = true;
		mAutoScrollSuspended = false;
		mHandler.removeCallbacks(mAutoScrollStep);
		mHandler.postDelayed(mAutoScrollStep, autoScrollDelay());
		JNIHandler.sendEmptyMessage(90017);
	}

	public void onStopAutoScroll() {
		if (mAutoScroll) {
			mAutoScroll = false;
			mHandler.removeCallbacks(mAutoScrollStep);
			JNIHandler.sendEmptyMessage(90018);
		}
	}

	public void onSuspendAutoScroll() {
		mAutoScrollSuspended = true;
	}

	public void onResumeAutoScroll() {
		mAutoScrollSuspended = false;
	}

	/** The app's speed runs 1 (fastest) to 100 (slowest): a tenth of a second a step. */
	private long autoScrollDelay() {
		return 100L * Math.max(1, mScrollSpeed);
	}

	// ---------------------------------------------------------------- queries

	public String getPosition() {
		return mOpened ? createPosition(mChap, mOffset, false) : "";
	}

	public int getChapIndexCur() {
		return mChap;
	}

	public int getPageIndexCur() {
		return (int) ((long) getBookPageCount() * globalOffset(mChap, mOffset) / Math.max(1, totalLength()));
	}

	public int getBookPageCount() {
		return (int) ((totalLength() + pageChars() - 1) / pageChars());
	}

	public boolean isDividePageFinished() {
		return mOpened;
	}

	public float getPositionPercent() {
		return totalLength() == 0 ? 0 : (float) globalOffset(mChap, mOffset) / totalLength();
	}

	public int getCatalogCount() {
		return catalog().size();
	}

	public ChapterItem getCatalogItemByPositon(int index) {
		return index >= 0 && index < catalog().size() ? catalog().get(index) : null;
	}

	public ChapterItem getCatalogItemCur() {
		return getCatalogItemByPositon(mChap);
	}

	public int getChapterCatalogIndex(int chap) {
		return chap;
	}

	public boolean hasCatalogChapter(int chap) {
		return chap >= 0 && chap < catalog().size();
	}

	/** A chapter of the handed catalog (or up to the net's last chapter) whose text the engine does not hold. */
	public boolean isMissingChap(int chap) {
		return chap >= mTexts.size() && chap < Math.max(catalog().size(), mNetMaxChap);
	}

	public boolean isTempChapterCur() {
		return false;
	}

	public boolean isTempChapterPosition(String pos) {
		return false;
	}

	public boolean isHtmlFeePageCur() {
		return false;
	}

	public boolean isTwoPage() {
		return false;
	}

	public boolean isCurtPageSupportWriteIdea() {
		return mOpened;
	}

	public String getChapterNameCur() {
		ChapterItem item = getCatalogItemCur();
		return item == null ? "" : item.mName;
	}

	public String getChapterNameByPosition(String pos) {
		ChapterItem item = getCatalogItemByPositon(parse(pos)[0]);
		return item == null ? "" : item.mName;
	}

	public String getChapterNameByPercent(float percent) {
		long target = (long) (percent * totalLength()), seen = 0;
		for (int i = 0; i < mTexts.size(); i++) {
			seen += mTexts.get(i).length();
			if (target < seen && getCatalogItemByPositon(i) != null) {
				return getCatalogItemByPositon(i).mName;
			}
		}
		return getChapterNameCur();
	}

	public String getChapterNameByPageIndex(int page) {
		return getChapterNameByPercent(getBookPageCount() == 0 ? 0 : (float) page / getBookPageCount());
	}

	public boolean isPositionInCurPage(String pos) {
		int[] p = parse(pos), page = pageRange();
		return mOpened && p[0] == mChap && p[1] >= page[0] && p[1] < Math.max(page[1], page[0] + 1);
	}

	public String getPageContent() {
		if (!mOpened) {
			return "";
		}
		int[] page = pageRange();
		return shown(text().substring(page[0], page[1]));
	}

	public String getPositionContent() {
		return getPageContent();
	}

	public String getPageMinPosition() {
		return getPosition();
	}

	public String getPageMaxPosition() {
		return createPosition(mChap, pageRange()[1], false);
	}

	public int getPageMinChapterIndex() {
		return mChap;
	}

	public int getPageMaxChapterIndex() {
		return mChap;
	}

	public float getPageMinPercentInChapter() {
		return text().length() == 0 ? 0 : (float) mOffset / text().length();
	}

	public float getPageMaxPercentInChapter() {
		return text().length() == 0 ? 0 : (float) pageRange()[1] / text().length();
	}

	public int convertEBK3ChapIndexToSerialEpub(int chap) {
		return chap;
	}

	public String convertEBK3PosToSerialEpub(String pos) {
		return pos;
	}

	public JNIGalleryImageInfo getCurGalleryInfo(int galleryId) {
		return null;
	}

	// ---------------------------------------------------------------- TTS

	/** Up to count sentences after pos, or before it for the directions pre (1) and pre_here (3) of LoadDirction. */
	public JNIPositionContent[] getTTSContent(String pos, int dir, int count) {
		List<JNIPositionContent> list = new ArrayList<JNIPositionContent>();
		if (!mOpened) {
			return new JNIPositionContent[0];
		}
		int[] p = parse(pos == null || pos.length() == 0 ? getPosition() : pos);
		String text = mTexts.get(Math.min(p[0], mTexts.size() - 1));
		int at = Math.min(p[1], text.length());
		for (int n = 0; n < Math.max(1, count); n++) {
			int s, e;
			if (dir == 1 || dir == 3) {
				if (at <= 0) {
					break;
				}
				e = at;
				s = sentenceStart(text, e - 1);
				at = s;
			} else {
				if (at >= text.length()) {
					break;
				}
				s = at;
				e = sentenceEnd(text, s);
				at = e;
			}
			String content = text.substring(s, e).trim();
			if (content.length() > 0) {
				list.add(dir == 1 || dir == 3 ? 0 : list.size(), new JNIPositionContent(createPosition(p[0], s, false), createPosition(p[0], e, false), content));
			}
		}
		return list.toArray(new JNIPositionContent[list.size()]);
	}

	public void startTTS() {
		mTts = true;
	}

	public void stopTTS() {
		mTts = false;
	}

	/** Marks the sentence being read; the page follows it when it starts on another page. */
	public void addTTSMark(String posStart, String posEnd, boolean follow) {
		if (follow && mOpened && !isPositionInCurPage(posStart)) {
			onGotoPosition(posStart);
		}
	}

	public void clrTTSMark() {
	}

	/** The index in the sentence of the current page's last character, or -1 if it is not in it. */
	public int getPageTailCharIndexInPosition(String posStart, String posEnd) {
		int[] s = parse(posStart), e = parse(posEnd);
		int end = pageRange()[1];
		return s[0] == mChap && e[0] == mChap && s[1] < end && end < e[1] ? end - 1 - s[1] : -1;
	}

	/** Up to len characters of chapter chap, from its start or (fromStart false) its end. */
	public String readStringFromTxt(int chap, int len, boolean fromStart) {
		if (chap < 0 || chap >= mTexts.size()) {
			return null;
		}
		String text = mTexts.get(chap);
		return fromStart ? text.substring(0, Math.min(len, text.length())) : text.substring(Math.max(0, text.length() - len));
	}

	// ---------------------------------------------------------------- search

	/**
	 * mode 2 (a new search) runs over the whole book from its start, 0 forward from pos (more of
	 * the same search), 1 back from pos; hits go to the search callback in that order.
	 */
	public void searchText(String keywords, String pos, int mode) {
		JNISearchCallback cb = mSearchCallback;
		if (cb == null) {
			return;
		}
		mSearchExit = false;
		cb.onSearchStart();
		if (mOpened && keywords != null && keywords.length() > 0) {
			int[] p = mode == 2 ? new int[]{0, 0} : parse(pos);
			boolean back = mode == 1;
			for (int c = p[0]; c >= 0 && c < mTexts.size() && !mSearchExit; c += back ? -1 : 1) {
				String text = mTexts.get(c);
				int i = c == p[0] ? (back ? text.lastIndexOf(keywords, p[1] - 1) : text.indexOf(keywords, p[1]))
						: (back ? text.lastIndexOf(keywords) : text.indexOf(keywords));
				while (i >= 0 && !mSearchExit) {
					int e = i + keywords.length();
					cb.onFind(createPosition(c, i, false), createPosition(c, e, false),
							text.substring(Math.max(0, i - 10), Math.min(text.length(), e + 20)).replace('\n', ' '));
					i = back ? (i == 0 ? -1 : text.lastIndexOf(keywords, i - 1)) : text.indexOf(keywords, e);
				}
			}
		}
		cb.onSearchEnd(mSearchExit);
	}

	public void exitSearch() {
		mSearchExit = true;
	}

	public void enterSearchHighlight(String keywords) {
	}

	public void exitSearchHighlight() {
	}

	// ---------------------------------------------------------------- selection and highlights

	/** Selects the sentence under the point. */
	public boolean highlightPoint(float x, float y) {
		int at = offsetAt(x, y);
		if (at < 0) {
			return false;
		}
		mSelS = sentenceStart(text(), at);
		mSelE = sentenceEnd(text(), at);
		return true;
	}

	public boolean highlightSect(float x, float y) {
		return highlightPoint(x, y);
	}

	/** Moves the selection's start (or end) to the point. */
	public boolean highlightTo(float x, float y, boolean start) {
		int at = offsetAt(x, y);
		if (at < 0 || mSelS < 0) {
			return false;
		}
		if (start) {
			mSelS = Math.min(at, mSelE);
		} else {
			mSelE = Math.max(at + 1, mSelS);
		}
		return true;
	}

	public boolean highlightRect(float l, float t, float r, float b, boolean start) {
		return highlightTo(start ? l : r, start ? t : b, start);
	}

	public boolean onHighlightNextPage() {
		return false;
	}

	public boolean onHighlightPrevPage() {
		return false;
	}

	public void highlightParagraph(int paragraphId) {
	}

	public void exitHighlight() {
		if (mSelS >= 0 && mDrawCallback != null) {
			mDrawCallback.setDrawVisibility(false);
		}
		mSelS = mSelE = -1;
	}

	public String getHighlightPosition(boolean start) {
		return mSelS < 0 ? "" : createPosition(mChap, start ? mSelS : mSelE, false);
	}

	/** The selected text (id -1) or the text of a stored highlight. */
	public String getHighlightContent(int id, int remark) {
		if (id < 0) {
			return mSelS < 0 ? "" : text().substring(mSelS, Math.min(mSelE, text().length()));
		}
		String[] h = mHighlights.get((long) id);
		if (h == null) {
			return "";
		}
		int[] s = parse(h[0]), e = parse(h[1]);
		if (s[0] != e[0] || s[0] >= mTexts.size()) {
			return "";
		}
		String text = mTexts.get(s[0]);
		return text.substring(Math.min(s[1], text.length()), Math.min(e[1], text.length()));
	}

	public int getHighlightParagraphChapterIndex() {
		return mChap;
	}

	public int getHighlightParagraphID() {
		return text().lastIndexOf('\n', Math.max(0, mSelS)) + 1;
	}

	public int getHighlightParagraphSrcOff() {
		return Math.max(0, mSelS - getHighlightParagraphID());
	}

	public void addHighlightItem(long id, int color, String start, String end) {
		mHighlights.put(id, new String[]{start, end});
	}

	/** Stores the current selection as highlight id; it is never merged with others here. */
	public void createHighlight(long id, int type, int flag, int[] services, MarkResult result) {
		mHighlights.put(id, new String[]{getHighlightPosition(true), getHighlightPosition(false)});
		if (result != null) {
			result.set(false, new long[0], getHighlightPosition(true), getHighlightPosition(false), -1, -1);
		}
	}

	public void editHighlightItem(long id, int oldType, int newType) {
	}

	public void deleteHighlightItem(long id, int type) {
		mHighlights.remove(id);
	}

	/** Removes the highlights overlapping the selection and gives their ids. */
	public long[] deleteHighlightOverlap(int type) {
		List<Long> ids = new ArrayList<Long>();
		for (Map.Entry<Long, String[]> e : mHighlights.entrySet()) {
			if (overlapsSelection(e.getValue())) {
				ids.add(e.getKey());
			}
		}
		long[] r = new long[ids.size()];
		for (int i = 0; i < r.length; i++) {
			r[i] = ids.get(i);
			mHighlights.remove(ids.get(i));
		}
		return r;
	}

	public boolean isHighlightOverlap(int type) {
		for (String[] h : mHighlights.values()) {
			if (overlapsSelection(h)) {
				return true;
			}
		}
		return false;
	}

	public void clearHighlightItems() {
		mHighlights.clear();
	}

	private boolean overlapsSelection(String[] h) {
		int[] s = parse(h[0]), e = parse(h[1]);
		return mSelS >= 0 && s[0] == mChap && s[1] < mSelE && e[1] > mSelS;
	}

	// ---------------------------------------------------------------- layout

	private String text() {
		return mOpened && mChap < mTexts.size() ? mTexts.get(mChap) : "";
	}

	private void moveTo(int chap, int offset) {
		mChap = Math.max(0, Math.min(chap, mTexts.size() - 1));
		mOffset = pageStart(mChap, Math.max(0, offset));
	}

	/** Tells the reader which page is shown and asks the view to draw it. */
	private void pageShown() {
		JNIHandler.sendEmptyMessage(hasNextPageThisChap() || hasNextChap() ? 90007 : 90008);
		refresh();
	}

	private void refresh() {
		if (mRender != null) {
			mRender.requestRender();
		}
	}

	private int cols() {
		return Math.max(8, (mWidth - mPadL - mPadR) / Math.max(1, mFontSize));
	}

	private int lineHeight() {
		return Math.max(1, (int) (mFontSize * (1 + mLineSpace)));
	}

	private int rows() {
		return Math.max(4, (mHeight - mPadT - mPadB) / lineHeight());
	}

	private int pageChars() {
		return cols() * rows();
	}

	/** The end of the page that starts at offset start of chapter chap. */
	private int pageEnd(String text, int start) {
		int cols = cols(), rows = rows(), col = 0, row = 0, i = start;
		while (i < text.length() && row < rows) {
			if (text.charAt(i++) == '\n' || ++col >= cols) {
				col = 0;
				row++;
			}
		}
		return i;
	}

	/** The start of the page holding offset at: pages are cut from the chapter's start. */
	private int pageStart(int chap, int at) {
		String text = chap < mTexts.size() ? mTexts.get(chap) : "";
		int start = 0;
		while (start < text.length()) {
			int end = pageEnd(text, start);
			if (at < end) {
				break;
			}
			start = end;
		}
		return Math.min(start, Math.max(0, text.length()));
	}

	private int[] pageRange() {
		return new int[]{mOffset, pageEnd(text(), mOffset)};
	}

	private int offsetAt(float x, float y) {
		int[] page = pageRange();
		int row = (int) ((y - mPadT) / lineHeight()), col = (int) ((x - mPadL) / Math.max(1, mFontSize));
		int cols = cols(), r = 0, c = 0;
		String text = text();
		for (int i = page[0]; i < page[1]; i++) {
			if (r == row && (c == col || text.charAt(i) == '\n')) {
				return i;
			}
			if (text.charAt(i) == '\n' || ++c >= cols) {
				c = 0;
				r++;
			}
		}
		return page[1] > page[0] ? page[1] - 1 : -1;
	}

	/** Where the character at offset at of the current page is drawn. */
	private RectF charRect(int at) {
		int[] page = pageRange();
		int cols = cols(), r = 0, c = 0;
		String text = text();
		for (int i = page[0]; i < at && i < page[1]; i++) {
			if (text.charAt(i) == '\n' || ++c >= cols) {
				c = 0;
				r++;
			}
		}
		float l = mPadL + c * mFontSize, t = mPadT + r * lineHeight();
		return new RectF(l, t, l + mFontSize, t + lineHeight());
	}

	private long totalLength() {
		long n = 0;
		for (String t : mTexts) {
			n += t.length();
		}
		return n;
	}

	private long globalOffset(int chap, int offset) {
		long n = offset;
		for (int i = 0; i < chap && i < mTexts.size(); i++) {
			n += mTexts.get(i).length();
		}
		return n;
	}

	private static int sentenceEnd(String text, int from) {
		for (int i = from; i < text.length(); i++) {
			if ("。！？!?\n".indexOf(text.charAt(i)) >= 0 || (text.charAt(i) == '.' && (i + 1 == text.length() || text.charAt(i + 1) == ' '))) {
				return i + 1;
			}
		}
		return text.length();
	}

	private static int sentenceStart(String text, int at) {
		for (int i = Math.min(at, text.length()) - 1; i >= 0; i--) {
			if ("。！？!?\n".indexOf(text.charAt(i)) >= 0) {
				return i + 1;
			}
		}
		return 0;
	}

	// ---------------------------------------------------------------- reading files

	private static class BookData {
		BookInfo info = new BookInfo();
		List<ChapterItem> catalog = new ArrayList<ChapterItem>();
		List<String> texts = new ArrayList<String>();

		void add(String name, String text) {
			ChapterItem item = new ChapterItem(name);
			item.mId = catalog.size();
			catalog.add(item);
			// blank lines at a chapter's end are not laid out: no page of line breaks alone
			texts.add(text.replaceAll("\\n[\\s\\u3000]*$", "\n"));
		}
	}

	private static BookData load(String path) throws Exception {
		File file = new File(path);
		byte[] head = new byte[4];
		FileInputStream in = new FileInputStream(file);
		int n = in.read(head);
		in.close();
		BookData d = new BookData();
		String name = file.getName().replaceAll("\\.[^.]*$", "");
		d.info.mTitle = name;
		if (n == 4 && head[0] == 'P' && head[1] == 'K') {
			loadEpub(file, d);
		} else {
			d.info.mBookType = 1;
			if (path.endsWith(".ebk3") && name.matches("[0-9]+")) {
				// an online book's file, named by its book id as the server's orders name it
				d.info.mBookType = 10;
				d.info.mBookID = Integer.parseInt(name);
			}
			String text = decode(readAll(new FileInputStream(file)));
			Matcher m = TXT_CHAPTER.matcher(text);
			int last = 0;
			String title = name;
			while (m.find()) {
				if (m.start() > last && text.substring(last, m.start()).trim().length() > 0) {
					d.add(title, text.substring(last, m.start()));
				}
				title = m.group().trim();
				last = m.start();
			}
			if (last < text.length() || d.texts.isEmpty()) {
				d.add(title, text.substring(last));
			}
		}
		if (d.texts.isEmpty()) {
			throw new IllegalStateException("no text in " + path);
		}
		if (d.info.mBookID == 0) {
			// a store's file carries its book id: here the id its download recorded for the file
			com.torbedor.iReader.read.Book.BookItem row = com.torbedor.iReader.DB.DBAdapter.getInstance().queryBook(path);
			d.info.mBookID = row == null ? 0 : row.mBookID;
		}
		return d;
	}

	private static void loadEpub(File file, BookData d) throws Exception {
		d.info.mBookType = 5;
		ZipFile zip = new ZipFile(file);
		try {
			String opf = opfPath(zip);
			String xml = read(zip, opf);
			Matcher t = Pattern.compile("<dc:title[^>]*>([^<]*)<").matcher(xml);
			if (t.find()) {
				d.info.mTitle = t.group(1).trim();
			}
			Matcher a = Pattern.compile("<dc:creator[^>]*>([^<]*)<").matcher(xml);
			if (a.find()) {
				d.info.mAuthor = a.group(1).trim();
			}
			Map<String, String> hrefs = new HashMap<String, String>();
			Matcher m = Pattern.compile("<item\\b[^>]*>").matcher(xml);
			while (m.find()) {
				hrefs.put(attr(m.group(), "id"), attr(m.group(), "href"));
			}
			Matcher s = Pattern.compile("<itemref\\b[^>]*>").matcher(xml);
			while (s.find()) {
				String href = hrefs.get(attr(s.group(), "idref"));
				if (href == null) {
					continue;
				}
				String html = read(zip, resolve(opf, href));
				String text = stripTags(html.replaceAll("(?is)<head.*?</head>", ""));
				if (text.trim().length() == 0) {
					continue;
				}
				Matcher h = Pattern.compile("(?is)<(h[1-3]|title)[^>]*>(.*?)</\\1>").matcher(html);
				String title = h.find() ? stripTags(h.group(2)).trim() : "";
				d.add(title.length() > 0 ? title : firstLine(text, href), text);
			}
		} finally {
			zip.close();
		}
	}

	private static String opfPath(ZipFile zip) throws Exception {
		return attr(read(zip, "META-INF/container.xml").replaceAll("(?s).*(<rootfile\\b[^>]*>).*", "$1"), "full-path");
	}

	private static String resolve(String base, String href) {
		int i = base.lastIndexOf('/');
		return (i < 0 ? "" : base.substring(0, i + 1)) + href;
	}

	private static String attr(String tag, String name) {
		Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*[\"']([^\"']*)[\"']").matcher(tag);
		return m.find() ? m.group(1) : null;
	}

	private static String read(ZipFile zip, String name) throws Exception {
		ZipEntry e = zip.getEntry(name);
		if (e == null) {
			throw new IllegalStateException("missing " + name);
		}
		return new String(readAll(zip.getInputStream(e)), Charset.forName("UTF-8"));
	}

	private static String stripTags(String html) {
		String s = html.replaceAll("(?i)<br\\s*/?>|</(p|div|h[1-6]|li|tr)>", "\n").replaceAll("(?s)<[^>]*>", "");
		s = s.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
		return s.replaceAll("[ \\t\\r]*\\n[ \\t\\r\\n]*", "\n").trim() + "\n";
	}

	private static String firstLine(String text, String fallback) {
		String line = text.trim();
		int i = line.indexOf('\n');
		line = i < 0 ? line : line.substring(0, i);
		return line.length() == 0 ? fallback : (line.length() > 30 ? line.substring(0, 30) : line);
	}

	/** Text by its BOM, else UTF-8 if it decodes cleanly, else GBK. */
	private static String decode(byte[] b) {
		if (b.length >= 3 && (b[0] & 0xff) == 0xef && (b[1] & 0xff) == 0xbb && (b[2] & 0xff) == 0xbf) {
			return new String(b, 3, b.length - 3, Charset.forName("UTF-8"));
		}
		if (b.length >= 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xfe) {
			return new String(b, 2, b.length - 2, Charset.forName("UTF-16LE"));
		}
		if (b.length >= 2 && (b[0] & 0xff) == 0xfe && (b[1] & 0xff) == 0xff) {
			return new String(b, 2, b.length - 2, Charset.forName("UTF-16BE"));
		}
		try {
			return Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(b)).toString();
		} catch (Exception e) {
			return new String(b, Charset.forName("GBK"));
		}
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		try {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
