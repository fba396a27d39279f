/*
 * Runs a first-launch book selection flow: a category fragment is shown, and when a message
 * carries the chosen categories as a bitmask, a loading fragment replaces it while the chosen
 * categories are fetched from the server. The HTTP listener parses the reply into categoryItems
 * and times the end of loading from requestTime, with a delayed fallback message covering slow
 * replies. When loading ends, built-in book ids from a raw XML resource are compared with the
 * server list, duplicates are removed or downloaded, and the activity finishes. The categories
 * field ties each reply to the latest request so older replies are dropped.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import app.syvetia.FeeDispatcher;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SpConfig;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.bookshelf.manager.ManagerFileInternal;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SelectBookActivity extends ActivityBase {
	/**
	 * Fallback in milliseconds: the end-of-loading message is always scheduled this long after a
	 * selection, and replies arriving later do not trigger it themselves.
	 */
	public static final int MAX_LOADING_TIME = 3150;
	/**
	 * Shortest time in milliseconds the loading screen stays up when a reply arrives early.
	 */
	private static final int MIN_LOADING_TIME = 1190;
	private FragmentManager fragmentManager;
	private SelectCategoryFragment categoryFragment;
	private SelectLoadingFragment loadingFragment;
	private FragmentTransaction transaction;
	private ArrayList<Integer> internalBookIds;
	/**
	 * Time the last request was sent, used to measure how long the reply took.
	 */
	private long requestTime;
	/**
	 * Categories string of the latest request; replies carrying any other value are ignored.
	 */
	private String categories;
	/**
	 * Books parsed from the latest matching reply, one SelectBookData per book, read when loading
	 * ends.
	 */
	private List<SelectBookData> categoryItems;

	@Override
	public boolean handleMessage(Message msg) {
		boolean ret = true;
		switch (msg.what) {
			// Ends loading: stops the loading fragment, then syncs books and finishes the
			// activity.
			case 180:
				dismissLoading();
				syncInternalBooks();
				break;
			case 920020:
				if (msg.obj != null) {
					// The payload is a bitmask of chosen categories, unboxed from an Integer.
					int selectFlag = (int) msg.obj;
					applySelectFlag(selectFlag);
				}
				break;
			default:
				ret = false;
				break;

		}
		// Unhandled message ids fall through to the base class.
		return ret || super.handleMessage(msg);
	}

	@Override
	protected void setCurrAcvitity() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_book);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().getDecorView().setBackgroundDrawable(null);

		initData();
	}


	private void initData() {
		internalBookIds = new ArrayList<>();
		categoryItems = new CopyOnWriteArrayList<>();
		initFragments();
		BEvent.event("loading_new");
	}

	private void initFragments() {
		categoryFragment = new SelectCategoryFragment();
		Bundle arg = new Bundle();
		arg.putInt("enterFrom", 1);
		categoryFragment.setArguments(arg);
		loadingFragment = new SelectLoadingFragment();
		fragmentManager = getSupportFragmentManager();
		showCategoryFragment();
	}

	private void showCategoryFragment() {
		transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.fragment_container, categoryFragment);
		transaction.commitAllowingStateLoss();
	}

	private void reportCategories(String categories) {
		ChannelManager.getInstance().loadChannels("&categories=" + categories);
	}

	private void requestCategoryBooks(String categories) {
		// Sends only if categories is null or differs from the last request, or if there is no
		// data yet and no version has been stored; a repeat of the same categories with data
		// already held is skipped.
		if (categories == null || !categories.equals(this.categories) || (!hasCategoryData() && TextUtils.isEmpty(SPHelper.getInstance().getString("iReader_version", "")))) {
			this.categories = categories;
			// Cleared before sending so a failed request does not leave books from earlier
			// categories behind.
			categoryItems.clear();
			HttpChannel httpChannel = new HttpChannel();
			StringBuilder sb = new StringBuilder();
			sb.append("?channel=").append(Device.CHANNEL_ID);
			sb.append("&version=").append(Device.APP_UPDATE_VERSION);
			sb.append("&categories=").append(categories);
			sb.append("&sex=1");
			try {
				sb.append("&model=").append(URLEncoder.encode(DeviceInfor.mModelNumber, "utf-8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				// Falls back to a fixed model value so the query stays complete.
				sb.append("&model=abc");
			}
			LOG.I("LOG", "categories:" + categories);
			httpChannel.setEventListener(httpListener);
			httpChannel.get2(URL.appendURLParam(URL.URL_GET_BOOK_CLASSFY_V5400 + sb.toString()));
			// Taken after sending so the listener can measure the reply time.
			requestTime = System.currentTimeMillis();
		}
	}

	private boolean hasCategoryData() {
		return categoryItems != null && categoryItems.size() > 0;
	}

	private HttpEventListener httpListener = new HttpEventListener() {
		@Override
		public void onHttpEvent(HttpClientBase httpClient, int eventType, Object eventMessage) {
			switch (eventType) {
				// Only event type 5 is handled; its message is the response body as a String.
				case 5: {
					String result = (String) eventMessage;
					LOG.I("LOG", "result:" + result);
					handleResponse(result);
					//处理loading时间过去的逻辑。
					long diffTime = System.currentTimeMillis() - requestTime;
					// An early reply keeps the loading screen for the remainder; e.g. a reply
					// after 400ms schedules the end in 1190 - 400 = 790ms, replacing the pending
					// fallback.
					if (diffTime > 0 && diffTime < MIN_LOADING_TIME) {
						getHandler().removeMessages(180);
						getHandler().sendEmptyMessageDelayed(180, MIN_LOADING_TIME - diffTime);
					} else if (diffTime >= MIN_LOADING_TIME && diffTime < MAX_LOADING_TIME) {
						getHandler().removeMessages(180);
						getHandler().sendEmptyMessage(180);
					}
				}
				break;
				default:
					break;
			}
		}

	};

	/**
	 * Compares built-in books with the server list: each built-in id either matches a server book
	 * (it goes to commonBookIds) or is missing there (it goes to internalBook). With an empty
	 * server list every built-in id counts as present, so none is marked for removal.
	 */
	private void syncInternalBooks() {
		SPHelper.getInstance().setString("iReader_version", Device.APP_UPDATE_VERSION);
		SpConfig.putString(2, Device.APP_UPDATE_VERSION);
		loadInternalBookIds();
		ArrayList<Integer> internalBook = new ArrayList<Integer>();
		ArrayList<BookItem2> serverBookIds = new ArrayList<BookItem2>();
		ArrayList<BookItem2> commonBookIds = new ArrayList<BookItem2>();
		if (categoryItems.size() > 0) {
			for (SelectBookData mBookItem : categoryItems) {
				serverBookIds.add(mBookItem.preferenceConfig);
			}
		}

		if (internalBookIds.size() > 0) {
			for (int bookId : internalBookIds) {
				boolean has = false;
				if (serverBookIds.size() == 0)
					has = true;
				for (BookItem2 mBookId : serverBookIds) {
					if (mBookId.bookId == bookId) {
						has = true;
						commonBookIds.add(mBookId);
						break;
					}
				}
				if (!has) {//内置书在服务端并没有
					internalBook.add(bookId);
				}
			}
		}
		// Runs before finish, which closes the activity once downloads are queued.
		syncBooks(internalBook, commonBookIds, serverBookIds);
		reportGenderEvent();
		finish();
	}

	private void dismissLoading() {
		if (loadingFragment != null)
			loadingFragment.stopLoading();

	}

	/**
	 * 同步内置书
	 *
	 * @param internalBooks 内置书
	 * @param commonBooks 内置书在服务端也有的书
	 * @param downloadBooks 需要下载的书
	 */
	private void syncBooks(List<Integer> internalBooks, List<BookItem2> commonBooks, List<BookItem2> downloadBooks) {
		// The common books are the same instances taken from the server list, so removing them
		// leaves only server books that are not built in.
		if (commonBooks != null && commonBooks.size() > 0) {
			for (int i = 0; i < commonBooks.size(); i++) {
				downloadBooks.remove(commonBooks.get(i));
			}
		}

		if (internalBooks != null && internalBooks.size() > 0) {
			//出现Internal books  删除已入库的重复内置书。内置书的逻辑（manager file interal）
			List<Integer> insertedBooks = ManagerFileInternal.getInstance().getInsertedBookIds();
			int bookId;
			for (int i = 0; i < internalBooks.size(); i++) {
				bookId = internalBooks.get(i);
				// Only built-in books already inserted into the database are deleted; ids never
				// inserted are skipped.
				if (insertedBooks != null && insertedBooks.contains(bookId)) {
					//删除已入库书籍
					DBAdapter.getInstance().deleteBookByBookId(bookId);
				}
			}

		}
		BookItem2 book;
		for (int i = 0; i < downloadBooks.size(); i++) {
			book = downloadBooks.get(i);
			// Catalog type 2 goes through the cartoon path, and books with an empty file name are
			// skipped.
			if (book.catalogType == 2) {
				CartoonUtil.createBookWithSync(String.valueOf(book.bookId), 1, 1, FILE.getNameNoPostfix(book.fileName), 1, false, null);
			} else {
				if (!TextUtils.isEmpty(book.fileName)) {
					try {
						if (book.bookType == 1) {
							ChapPackFeeInfo mChapPackFeeInfo = new ChapPackFeeInfo();
							mChapPackFeeInfo.bookName = book.fileName;
							mChapPackFeeInfo.bookId = book.bookId;
							mChapPackFeeInfo.downloadURL = book.downloadUrl;
							mChapPackFeeInfo.startIndex = 1;
							// Start index 1 with end index -1 is passed to the chapter pack
							// request as given.
							mChapPackFeeInfo.endIndex = -1;

							BookCatalog bookCatalog = new BookCatalog();
							bookCatalog.bookId = book.bookId;
							bookCatalog.bookType = book.bookType;
							FeeDispatcher.getInstance().dispatchChapPack(bookCatalog, 5, mChapPackFeeInfo);
						} else {
							String bookname = PATH.getBookDir() + URLDecoder.decode(book.fileName, "utf-8");
							// Skips any book whose decoded file name resolves outside the book
							// directory, e.g. one containing "../".
							if (!isInsideDir(PATH.getBookDir(), bookname)) {
								continue;
							}
							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("getDRMAuth", false);
							params.put("bookVersion", 0);//非drm书籍设为默认的0
							params.put("resourceName", book.genreName);
							params.put("resourceId", book.genreId);
							params.put("resourceType", book.catalogType);
							params.put("resourceVersion", book.orderId);
							params.put("notShowToast", true);//不给出Toast提示
							DownloadManager.getInstance().addTask(book.bookId, bookname, 0, "", book.downloadUrl, params);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Canonical paths resolve "." and ".." segments before comparing, and the trailing separator
	 * keeps a sibling such as /books2/a from matching base /books; any IOException counts as
	 * outside.
	 */
	private static boolean isInsideDir(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Synchronized so two parses cannot interleave clearing and filling categoryItems.
	 */
	private synchronized void parseBooksResponse(String data) {
		try {
			// Cleared before the check, so a reply for older categories still empties the list
			// rather than keeping its books.
			categoryItems.clear();
			JSONObject jDataObject = new JSONObject(data);
			// getString throws if the key is missing, which the catch below turns into an empty
			// result.
			String categories = jDataObject.getString("categories");//对应到选择的分类。
			if (this.categories != null && this.categories.equals(categories)) {// 保证回包顺序没有乱,仅仅处理最新一次分类的回包。
				JSONArray jMaleArray = jDataObject.getJSONArray("books");
				parseBooks(jMaleArray, categoryItems);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void parseBooks(JSONArray jArray, List<SelectBookData> classfyLists) throws JSONException {
		// A null array counts as empty; missing fields inside an entry default to 0 or an empty
		// string through the opt calls.
		final int count = jArray == null ? 0 : jArray.length();
		JSONObject jmale;
		SelectBookData classfy;
		JSONObject jsonCatalog, jsonCatalogData;
		BookItem2 book;
		int epubSerial;
		for (int i = 0; i < count; i++) {
			jmale = jArray.getJSONObject(i);
			if (jmale != null) {
				classfy = new SelectBookData();
				book = new BookItem2();
				classfy.name = jmale.optString("category_name");
				book.bookId = jmale.optInt("bk_id");
				book.bookType = jmale.optInt("bk_type");
				book.downloadUrl = jmale.optString("bk_url");
				book.fileName = jmale.optString("file_name");
				epubSerial = jmale.optInt("is_epub_serial");// 是否连载：1 是；0 否;
				// Only the value 1 marks a serial book; any other value counts as not serial.
				book.isEpubSerial = epubSerial == 1;
				jsonCatalog = jmale.optJSONObject("bk_catalog");
				if (jsonCatalog != null) {
					jsonCatalogData = jsonCatalog.optJSONObject("data");
					book.catalogType = jsonCatalog.optInt("type");
					if (jsonCatalogData != null) {
						book.genreName = jsonCatalogData.optString("genreName");
						book.genreId = jsonCatalogData.optInt("genreId");
						book.orderId = jsonCatalogData.optInt("orderId");
					}
				}
				// Each entry wraps exactly one book, later read as preferenceConfig when loading
				// ends.
				classfy.preferenceConfig = book;
				classfyLists.add(classfy);
			}
		}
	}

	private void handleResponse(String result) {
		try {
			JSONObject jObject = new JSONObject(result);
			// A missing code defaults to -1, so only an explicit 0 is parsed.
			int code = jObject.optInt("code", -1);
			if (code == 0) {//正常
				// A missing body becomes an empty string, whose parse throws and is caught in
				// parseBooksResponse.
				String data = jObject.optString("body");
				parseBooksResponse(data);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载内置书中的书Id
	 */
	private void loadInternalBookIds() {
		InputStream in = null;
		try {
			in = APP.getAppContext().getResources().openRawResource(R.raw.internal_books);
			// 创建一个解析xml的工厂对象
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness makes localName hold the bare element name checked below.
			spf.setNamespaceAware(true);
			// 解析xml
			SAXParser saxparser = spf.newSAXParser();
			DefaultHandler handler = new DefaultHandler() {
				@Override
				public void startDocument() throws SAXException {
					super.startDocument();
				}

				@Override
				public void endDocument() throws SAXException {
					super.endDocument();
				}

				@Override
				public void startPrefixMapping(String prefix, String uri) throws SAXException {
					super.startPrefixMapping(prefix, uri);
				}

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					super.startElement(uri, localName, qName, attributes);
					// The first attribute is read for every element, but only BookId elements use
					// it.
					String value = attributes.getValue(0);
					if (localName.equals("BookId")) {
						// A value that is not a number throws and ends parsing; ids added before
						// that stay in the list.
						internalBookIds.add(Integer.parseInt(value));
					}
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					super.endElement(uri, localName, qName);
				}
			};
			// 处理xml文件
			saxparser.parse(in, handler);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Closed in finally whether parsing succeeded or not; errors on close are ignored.
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}

	private void reportGenderEvent() {
		//上报性别事件
		ArrayMap<String, String> map = new ArrayMap<>();
		// The reported sex value is fixed at "0".
		map.put("sex", "0");
		BEvent.event("loading_sexuality", map);
	}

	@Override
	protected boolean isEnableGuesture() {
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back only closes a covering fragment; with none on top the press is ignored, so back
		// cannot leave this screen.
		if (getCoverFragmentManager().getTopFragment() != null) {
			getCoverFragmentManager().onBackPress();
		}
	}

	@Override
	protected boolean isSupportStartShowAd() {
		return false;
	}

	@Override
	public void finish() {
		// Stores the current version on every finish, including ones not reached through
		// syncInternalBooks.
		SPHelper.getInstance().setString("iReader_version", Device.APP_UPDATE_VERSION);
		SpConfig.putString(2, Device.APP_UPDATE_VERSION);
		super.finish();
	}

	@Override
	protected void initToolbar() {
		//不需要
	}

	/**
	 * Turns set bits into 1-based positions joined by commas; e.g. 5 (binary 101) gives "1,3".
	 * Only positive values enter the loop, so 0 or a negative flag yields no categories.
	 */
	public void applySelectFlag(int currSelectFlag) {
		StringBuilder sb = new StringBuilder();
		int flag = 1;
		while (currSelectFlag > 0) {
			if ((currSelectFlag & 1) == 1) {
				sb.append(flag).append(",");
			}
			currSelectFlag = currSelectFlag >> 1;
			flag++;
		}
		transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.fragment_container, loadingFragment);
		transaction.commitAllowingStateLoss();
		if (sb.length() > 0) {
			// Drops the trailing comma left by the loop.
			sb.deleteCharAt(sb.length() - 1);
			requestCategoryBooks(sb.toString());
			reportCategories(sb.toString());
		}
		// Scheduled even when nothing was requested, so the flow always ends after
		// MAX_LOADING_TIME unless a reply removes and replaces it first.
		getHandler().sendEmptyMessageDelayed(180, MAX_LOADING_TIME);

	}

	public static class ParamKeys {
		public static final String CHANNEL = "channel";
		public static final String VERSION_ID = "version_id";
		public static final String CHANNEL_ID = "channel_id";
		public static final String USER_NAME = "user_name";
		public static final String GENDER = "gender";
		public static final String ZYE_ID = "zyeid";
		public static final String ZYS_ID = "zysid";
		public static final String PREFER_ID = "preferId";
		public static final String PREFER = "prefer";
	}
}
