/*
 * Builds the HTML page the reader shows for a chapter that must be ordered, and handles the taps,
 * preview downloads, VIP checks and click reports around that page. buildChapterHtml picks a
 * template by layout and screen direction and inserts a preview, a processing hint or a reload
 * link for the chapter. It then passes the result to fillTemplate, which swaps text placeholders
 * for prices, colors, buttons and discount. Previews live in the static readOrderCache:
 * downloadPreRead fills an entry and asks the view to reload that chapter. onChapterClick clears
 * the entry first, so the page shows the processing hint in the meantime.
 */
package com.torbedor.iReader.ui.presenter;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.manager.TempAssetManager;
import com.torbedor.iReader.core.serializedEpub.bean.ReadOrder;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fetcher.VipBean;
import com.torbedor.iReader.ui.fetcher.VipInfoFetcher;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.util.ArrayList;
import java.util.HashMap;

public class ChapterOrderPresenter extends FragmentPresenter<BookBrowserFragment> {
	public static final int BATCH_TYPE_PART = 10;
	public static final int BATCH_TYPE_FULL = 20;
	public static final int STATE_ERROR = -1;
	public static final int STATE_NONE = -2;
	public static final String AD_BUTTON_HREF_KEY = "ad_button_href";
	public static final String BATCH_ORDER_KEY = "batch_order";
	public static final String CHAPTER_ORDER_KEY = "chapter_order";
	// 预读下载错误
	public static final String FEE_PREVIEW_LOAD_ERROR_KEY = "fee_preview_load_error";
	// 重新下载
	public static final String FEE_RELOAD_KEY = "fee_reload";
	/**
	 * Shared by every presenter instance. Keys are the book id string followed by the one-based
	 * chapter number, e.g. book "1024" at chapter position 4 gives "10245".
	 */
	public static HashMap<String, ReadOrder> readOrderCache = new HashMap<String, ReadOrder>();

	/**
	 * Each template is read from the cover directory on first need and reused afterwards; an empty
	 * read is retried on the next build.
	 */
	private String orderTemplate;
	private String orderTemplateHorizontal;
	private String orderTemplateVerticalTwoPage;
	private String orderContentTemplate;
	/**
	 * Chooses the bottom-button layout in fillTemplate: BATCH_TYPE_PART, BATCH_TYPE_FULL, or any
	 * other value, including the default 0, which hides the bottom buttons.
	 */
	public int batchType;
	/**
	 * Taken from the view's book on the first build that finds it null, and reused after that.
	 */
	private ArrayList<ChapterItem> chapterItems;
	public boolean showPreview = true;

	private VipInfoFetcher.VipInfoCallback vipInfoCallback;
	private VipInfoFetcher vipInfoFetcher;
	/**
	 * Kept after the first successful VIP fetch, so later loadVipInfo calls skip the network.
	 */
	private VipBean vipBean;

	public ChapterOrderPresenter(BookBrowserFragment view) {
		super(view);
	}

	/**
	 * Returns the page as UTF-8 bytes in a JNIHtmlItem with an empty htmlPath. It returns null
	 * when the book has no chapter list or when any step throws, such as a position outside the
	 * list. position is zero-based, and the cache lookup uses position + 1.
	 */
	public JNIHtmlItem buildChapterHtml(final String bookId, final int position) {
		ReadOrder readOrder = readOrderCache.get(bookId + (position + 1));
		String htmlData = null;
		int bottomPadding = 0;
		float height = 0;// 预览内容最大高度值，超出这个高度则需要截取
		boolean isVLayout = ConfigMgr.getInstance().getReadConfig().mIsVLayout; // 是否竖版显示
		boolean isHS = ConfigMgr.getInstance().getReadConfig().mScreenDirection == 1;// 是否横屏方向
		boolean isTwoPage = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage; // 横屏竖版双页是否显示
		// Precedence groups this as (vertical layout in portrait) or (horizontal layout in
		// landscape without two pages); both cases use the horizontal template, with the preview
		// capped at half the display width.
		if (isVLayout && !isHS || !isVLayout && isHS && !isTwoPage) {
			// 横版，竖屏显示竖屏双页排版显示横屏样式
			if (TextUtils.isEmpty(orderTemplateHorizontal)) {
				orderTemplateHorizontal = Util.readString(PATH.getCoverDir()
						+ "order_h.xhtml");
			}
			htmlData = orderTemplateHorizontal;
			bottomPadding = 0;
			height = DeviceInfor.DisplayWidth() * 1f / 2;
		} else if (isHS && isTwoPage) {
			// 横版，横屏双页
			if (TextUtils.isEmpty(orderTemplateVerticalTwoPage)) {
				orderTemplateVerticalTwoPage = Util.readString(PATH
						.getCoverDir() + "order_v_h.xhtml");
			}
			htmlData = orderTemplateVerticalTwoPage;
			bottomPadding = 30;
			// With two pages in landscape, the cap follows the display height for vertical layout
			// and the display width otherwise.
			if (isVLayout) {
				height = DeviceInfor.DisplayHeight() * 0.4f;
			} else {

				height = DeviceInfor.DisplayWidth() * .8f;
			}

		} else {
			// 其他情况，横版，竖屏显示竖屏样式 竖版 横屏显示横屏样式 竖版 竖屏单页显示竖屏样式
			if (TextUtils.isEmpty(orderTemplate)) {
				orderTemplate = Util.readString(PATH.getCoverDir()
						+ "order.xhtml");
			}
			htmlData = orderTemplate;
			height = DeviceInfor.DisplayHeight() * 0.45f;
			bottomPadding = 20;
		}
		// 加载章节预览模板
		if (TextUtils.isEmpty(orderContentTemplate)) {
			orderContentTemplate = Util.readString(PATH.getCoverDir()
					+ "order_content.xhtml");
		}
		String preReadString = orderContentTemplate;
		JNIHtmlItem htmlItem = new JNIHtmlItem();
		htmlItem.htmlPath = "";
		try {
			if (chapterItems == null) {
				chapterItems = mView.book.getChapters(false);
			}
			if (chapterItems == null) {
				return null;
			}
			ChapterItem curChapterItem = chapterItems.get(position);
			// 当前章节名字
			String chapName = curChapterItem.mName;
			if (TextUtils.isEmpty(chapName)) {
				chapName = "";
			}

			// Each preview branch below replaces book_content before fillTemplate runs, so
			// placeholders such as text50color inside the inserted hints are then filled with real
			// colors.
			if (showPreview) {
				/** 加载当前章节预览 */
				if (readOrder != null
						&& !TextUtils.isEmpty(readOrder.mPreReadValue)) {
					// The error marker shows the chapter title and a link to FEE_RELOAD_KEY.
					// bottomPadding doubles as the hint's height percentage, e.g. 30 in two-page
					// landscape and 0 for the horizontal template.
					if (readOrder.mPreReadValue == FEE_PREVIEW_LOAD_ERROR_KEY) {
						String previewLoadError = "<p class=\"error_hint\" style=\"width:100%;height:"
								+ bottomPadding
								+ "%;text-align:center;vertical-align: middle;\"><a href=\""
								+ FEE_RELOAD_KEY
								+ "\" style=\"color:text50color;font-size: 12px;"
								+ "\">"
								+ APP.getString(R.string.idea_loading_fail)
								+ "</a>"
								+ "</p>";
						htmlData = htmlData.replace(
								"book_content",
								"<h1 class=\"text-title-1\">" + chapName
										+ "</h1>" + previewLoadError);
					} else {
						String curChapPreview = readOrder.mPreReadValue;
						// The raw preview is first placed in the content template with the chapter
						// name so layoutCore can measure it. extractHtmlContentAbove returns the
						// part that fits within height, which is then rewritten with its first
						// line as a title and a trailing ellipsis.
						preReadString = preReadString.replace("chapatername",
								chapName);
						preReadString = preReadString.replace(
								"book_content", curChapPreview);
						htmlItem.htmlData = preReadString.getBytes("utf-8");
						String htmlContent = mView.layoutCore.extractHtmlContentAbove(
								htmlItem, height);// 预览文本
						if (!TextUtils.isEmpty(htmlContent)) {
							htmlContent = convertTextToHtml(htmlContent, true);
							htmlData = htmlData.replace("book_content",
									htmlContent);
						} else {
							// When nothing fits, only the chapter title is shown.
							htmlContent = "<h1 class=\"text-title-1\">"
									+ chapName + "</h1>";
							htmlData = htmlData.replace("book_content",
									htmlContent);
						}
					}
				} else {
					// No preview is stored yet, as right after onChapterClick clears it, so the
					// page shows the title with a processing hint.
					String waitingPreviewRead = "<p class=\"error_hint\" style=\"width:100%;height:"
							+ bottomPadding
							+ "%;text-align:center;vertical-align: middle;color:text50color;font-size: 12px;\">"
							+ APP.getString(R.string.dealing_tip) + "</p>";
					htmlData = htmlData
							.replace(
									"book_content",
									"<h1 class=\"text-title-1\">"
											+ chapName
											+ "</h1>"
											+ waitingPreviewRead);
				}

				htmlData = fillTemplate(htmlData, readOrder, isVLayout);
			} else {
				// Without a preview the template is filled first and the title is inserted
				// afterwards, so the chapter name itself never passes through placeholder
				// substitution.
				htmlData = fillTemplate(htmlData, readOrder, isVLayout);
				String htmlContent = "<h1 class=\"text-title-1\">" + chapName
						+ "</h1>";
				htmlData = htmlData.replace("book_content", htmlContent);
			}
			htmlItem.htmlData = htmlData.getBytes("utf-8");// 底部按钮布局模板
		} catch (Exception e) {
			htmlItem = null;
			e.printStackTrace();
		}
		return htmlItem;
	}

	/**
	 * 将布局模板按当前状态显示
	 */
	private String fillTemplate(String htmlData, ReadOrder readOrder,
			boolean isVLayout) {
		// Price text appears only for a signed-in user with a positive price. The price is scaled
		// by 100 and truncated, e.g. 1.5 becomes "150", followed by the coins string and a space.
		String chapPriceString = "";
		if (Account.getInstance().isLoggedIn() && readOrder != null
				&& readOrder.chargingInfo != null
				&& readOrder.chargingInfo.price > 0) {
			int intPrice = (int) (readOrder.chargingInfo.price * 100);
			chapPriceString = intPrice + APP.getString(R.string.coins) + " ";
		}

		// The ad button is shown only when the order carries both an ad URL and a description;
		// only the description reaches the page.
		if (readOrder != null && readOrder.mAdInfo != null
				&& !TextUtils.isEmpty(readOrder.mAdInfo.mUrl)
				&& !TextUtils.isEmpty(readOrder.mAdInfo.mDesc)) {
			htmlData = htmlData.replaceAll("ad_button_is_show", "block");
			// replaceAll treats the replacement as a regex replacement, so a '$' or '\' in the ad
			// text can throw or change the output.
			htmlData = htmlData.replaceAll("ad_button_text",
					readOrder.mAdInfo.mDesc);
		} else {
			htmlData = htmlData.replaceAll("ad_button_is_show", "none");
		}
		int bgColor = mView.configChanger.getRenderConfig().getBgColor();
		int textColor = mView.configChanger.getRenderConfig().getFontColor();
		// Integer.toHexString keeps the alpha byte and drops leading zeros, e.g. 0xFF333333 gives
		// "ff333333". colorString is passed without "#" to Util.colorChangeAlpha, and "#" is added
		// around the results.
		String colorString = Integer.toHexString(textColor);
		String bgColorString = "#" + Integer.toHexString(bgColor);
		htmlData = htmlData.replaceAll("filepath", PATH.getCoverDir());
		htmlData = htmlData.replaceAll("fee_page_hint",
				APP.getString(R.string.book_pre_read_to_be_continued));
		// The alpha arguments 4C, 7F and CC are 76, 127 and 204 out of 255, about 30, 50 and 80
		// percent, matching the placeholder names.
		htmlData = htmlData.replaceAll("text30color",
				"#" + Util.colorChangeAlpha(colorString, "4C"));
		htmlData = htmlData.replaceAll("text50color",
				"#" + Util.colorChangeAlpha(colorString, "7F"));
		htmlData = htmlData.replaceAll("text80color",
				"#" + Util.colorChangeAlpha(colorString, "CC"));
		htmlData = htmlData.replaceAll("text_color", "#" + colorString);
		htmlData = htmlData.replaceAll("bg_color", bgColorString);
		// Vertical layout swaps in the _v button and discount images and a wider bottom container,
		// 90% against 76%.
		if (isVLayout) {
			htmlData = htmlData.replaceAll("order_btn_bg", "order_btn_bg_v.png");
			htmlData = htmlData.replaceAll("discount.png", "discount_v.png");
			htmlData = htmlData.replaceAll("bottom_bottom_container_width",
					"90%");
		} else {
			htmlData = htmlData.replaceAll("order_btn_bg", "order_btn_bg.png");
			htmlData = htmlData.replaceAll("bottom_bottom_container_width",
					"76%");

		}
		// PART shows the buttons with a top button whose title gains the full-buy wording when a
		// price is known, hides more chapters and uses margin 28. FULL also fills the batch-buy
		// entry, shows more chapters and uses margin 3. Any other batchType hides the buttons.
		if (batchType == BATCH_TYPE_PART) {
            //to下载
            htmlData = htmlData.replaceAll("bottom_button_container_is_show", "block");
            String top_button_title = APP.getString(R.string.book_pre_read_download_chapter);
            if (!TextUtils.isEmpty(chapPriceString)) {
                top_button_title = chapPriceString + APP.getString(R.string.book_pre_read_full_buy);
            }
            htmlData = htmlData.replaceAll("top_button_title", top_button_title);
            htmlData = htmlData.replaceAll("more_chap_is_show", "none");   //更多章节
            htmlData = htmlData.replaceAll("left_right_margin", "28");
        } else if (batchType == BATCH_TYPE_FULL) {
			// 批量购买
			htmlData = htmlData.replaceAll("bottom_button_container_is_show",
					"block");
			htmlData = htmlData.replaceAll("fee_page_download_more",
					APP.getString(R.string.book_pre_read_batch_buy));
			String top_button_title = APP.getString(R.string.book_pre_read_download_chapter);
			if (!TextUtils.isEmpty(chapPriceString)) {
				top_button_title = chapPriceString + APP.getString(R.string.book_pre_read_buy_chapter);
			}
			htmlData = htmlData
					.replaceAll("top_button_title", top_button_title);
			htmlData = htmlData.replaceAll("more_chap_is_show", "block");

			htmlData = htmlData.replaceAll("left_right_margin", "3");

		} else {
			htmlData = htmlData.replaceAll("bottom_button_container_is_show",
					"none");
			htmlData = htmlData.replaceAll("left_right_margin", "3");
		}
		// discountTextIsShow must be replaced before discountText, since discountText is its
		// prefix and replacing it first would overwrite the show flag with the discount text.
		if (readOrder != null && readOrder.chargingInfo != null
				&& !TextUtils.isEmpty(readOrder.chargingInfo.discountInfo)) {
			htmlData = htmlData.replaceAll("discountTextIsShow", "block");
			htmlData = htmlData.replaceAll("discountText",
					readOrder.chargingInfo.discountInfo);
		} else {
			htmlData = htmlData.replaceAll("discountTextIsShow", "none");
		}
		return htmlData;
	}

	/**
	 * 点击章节
	 * 
	 * @param bookId
	 * @param position
	 */
	public void onChapterClick(String bookId, int position) {
		if (readOrderCache == null) {
			return;
		}

		ReadOrder readOrder = readOrderCache.get(bookId + (position + 1));

        // Clearing the stored preview and reloading the chapter makes the page show the processing
        // hint until a new download lands.
        if (readOrder != null && !TextUtils.isEmpty(readOrder.mPreReadValue)) {
            readOrder.mPreReadValue = null;
            mView.reloadFeeChapter(position + 1);
        }
		// A nonzero feeUnit starts a preview download. Otherwise the chapter opens directly, which
		// needs a numeric bookId, because Integer.parseInt throws NumberFormatException on
		// anything else.
		if (readOrder != null && readOrder.downloadInfo != null
				&& readOrder.downloadInfo.feeUnit != 0) {
			downloadPreRead(bookId, readOrder);
		} else {
			mView.openChapter(Integer.parseInt(bookId), position + 1);
		}
	}

	/** 预读下载 */
	public void downloadPreRead(final String bookId, final ReadOrder readOrder) {
		// Does nothing without a preview URL. The request runs on a new HttpChannel whose listener
		// captures bookId and readOrder; event types other than 0 and 5 are ignored.
		if (readOrder == null || readOrder.downloadInfo == null
				|| TextUtils.isEmpty(readOrder.downloadInfo.chapterPreReadUrl)) {
			return;
		}
		String chapDownloadUrl = readOrder.downloadInfo.chapterPreReadUrl;
		HttpChannel mDownloadChannel = new HttpChannel();
		mDownloadChannel.setEventListener(new HttpEventListener() {
			@Override
			public void onHttpEvent(HttpClientBase client, int eventType,
					Object msgObj) {
				switch (eventType) {
				// Event 0, and event 5 without a String body, post message 90072 with the numeric
				// book id and the chapter id.
				case 0:
					// 预读加载失败
					APP.sendMessage(90072,
							Integer.parseInt(bookId),
							readOrder.downloadInfo.chapterId);
					break;
				case 5:
					if (msgObj != null && msgObj instanceof String
							&& readOrderCache != null) {
						String text = (String) msgObj;
						// The downloaded text becomes paragraphs with no title and no ellipsis. It
						// is stored back under bookId plus chapterId, which is the key
						// buildChapterHtml reads when chapterId equals position + 1.
						text = convertTextToHtml(text, false);
						readOrder.mPreReadValue = text;
						String key = bookId + readOrder.downloadInfo.chapterId;
						readOrderCache.remove(key);
						readOrderCache.put(key, readOrder);
						// The reload runs only while mView is non-null when the response arrives.
						if (mView != null) {
							mView.reloadFeeChapter(readOrder.downloadInfo.chapterId);
						}
					} else {
						APP.sendMessage(90072,
								Integer.parseInt(bookId),
								readOrder.downloadInfo.chapterId);
					}

					break;
				}

			}
		});
		mDownloadChannel.get2(chapDownloadUrl);
	}

	/**
	 * 文本内容转为html,第一行作为标题处理
	 */
	private String convertTextToHtml(String value, boolean showBook_title) {
		// Returns null for null or empty input, and blank lines are skipped. With showBook_title,
		// the first non-blank line becomes an h1, and a final array element that becomes a
		// paragraph loses its last character to "...", e.g. "A\nB\nCD" gives h1 A, p B, p C....
		// Without the flag, every line is a plain bodytext paragraph.
		if (!TextUtils.isEmpty(value)) {
			String[] temp = value.split("\n");
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < temp.length; i++) {
				final String item = temp[i];
				if (TextUtils.isEmpty(item)) {
					continue;
				}
				if (showBook_title && sb.length() <= 0) {
					sb.append("<h1 class=\"text-title-1\">");
					sb.append(item);
					sb.append("</h1>");
				} else {
					sb.append("<p class=\"bodytext\">");
					if (showBook_title && i == temp.length - 1) {
						sb.append(item.substring(0, item.length() - 1) + "...");
					} else {
						sb.append(item);
					}
					sb.append("</p>");
				}
			}
			return sb.toString();
		}
		return null;
	}

	/** 获取VIP信息 */
	public void loadVipInfo() {
		// A cached bean is applied at once. Otherwise the callback and fetcher are created once
		// and reused. A failure applies null and caches nothing, so the next call fetches again.
		if (vipBean == null) {
			if (vipInfoFetcher == null) {
				vipInfoCallback = new VipInfoFetcher.VipInfoCallback() {
					@Override
					public void onSuccess(VipBean bean) {
						vipBean = bean;
						applyVipState(vipBean);
					}

					@Override
					public void onFailure() {
						applyVipState(null);
					}
				};

				vipInfoFetcher = new VipInfoFetcher(vipInfoCallback);
			}

			vipInfoFetcher.fetchVipInfo(getBookId(), getChapterIdText());
		} else {
			applyVipState(vipBean);
		}
	}

	/**
	 * Returns early without a view. With no bean, the chapter is ordered directly through
	 * orderChapter(0). An svip entry with vBuy 1 takes precedence and shows the dialog with true
	 * and the svip flags. Otherwise a top-level vBuy of 1 shows it with false and the top-level
	 * flags, and any other case orders the chapter.
	 */
	public void applyVipState(VipBean bean) {
		if (getView() == null) {
			return;
		}
		if (bean == null) {
			getView().orderChapter(0);
			return;
		}
		if(bean.svip != null && bean.svip.vBuy ==1){
			getView().showBuyVipDialog(true, bean.svip.isVipUser, bean.svip.isVipBook);
		} else {
			if (bean.vBuy ==1) {
				getView().showBuyVipDialog(false, bean.isVipUser, bean.isVipBook);
			} else {
				getView().orderChapter(0);
			}
		}
	}

	/**
	 * Read from the view at call time and sent with each VIP fetch, together with the chapter id
	 * as a decimal string.
	 */
	public String getBookId() {
		return getView().getBookIdString();
	}

	public String getChapterIdText() {
		return String.valueOf(getView().getCurrentChapterId());
	}

	/**
	 * Falls back to an empty string when the view has no book or no book item.
	 */
	public String getCurrentBookName() {
		BookBrowserFragment bookBrowserFragment = getView();
		BaseBook book = bookBrowserFragment.book;
		if (book != null && book.getBookItem() != null) {
			return book.getBookItem().mName;
		}
		return "";
	}

	/**
	 * Sends a "bk" event with book id, chapter position, source, name and tg. For source 2, the
	 * bookshelf, it also sends a click event whose activity_type is "限免" when TempAssetManager
	 * reports the book within its deadline, and empty otherwise.
	 */
	public void reportBookClick(BookItem bookItem, int chapPos, String tg) {
		String bookId = String.valueOf(bookItem.mBookID);
		ArrayMap<String, String> data = new ArrayMap<String, String>();
		data.put("bid", bookId);
		data.put("cid", String.valueOf(chapPos));
		data.put("src", String.valueOf(bookItem.mBookSrc));
		data.put("bookname", bookItem.mName);
		data.put("tg", tg);
		BEvent.event("bk", data);
		if(bookItem.mBookSrc == 2) {
			// 书架页
			EventMapData event = new EventMapData();
			event.page_type = "bookshelf";
			event.page_name = "书架页";
			event.cli_res_type = "bk";
			event.cli_res_id = bookId;
			event.cli_res_name = bookItem.mName;
			ArrayMap<String, String> ext = new ArrayMap<>();
			ext.put("book_type", "1");
			boolean isLimitFree = TempAssetManager.getInstance().isWithinDeadline(bookId);
			ext.put("activity_type", isLimitFree ? "限免" : "");
			event.ext = ext;
			Util.clickEvent(event);
		}
	}
}
