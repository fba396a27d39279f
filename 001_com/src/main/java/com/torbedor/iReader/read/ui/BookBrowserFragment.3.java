package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import report.openbook.BookFileChecker;
import report.openbook.OpenBookUploader;
import galvono.GiftResponse.GiftItem;
import app.syvetia.DrmTokenTask;
import app.syvetia.FeeDispatcher;
import cloud.dalvetec.CloudSyncManager;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.ad.TorbeDorAd;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.ExperienceOpenBookManager;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.bookshelf.item.ShelfBookMeta;
import com.torbedor.iReader.core.ebk3.ChapDownloadQueue;
import com.torbedor.iReader.core.ebk3.PackDownloadManager;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.guide.GuideController;
import com.torbedor.iReader.idea.IdeaDialog;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.online.OnlineReadManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.ChapterPatchBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.CoreDataHolder;
import com.torbedor.iReader.read.Tts.TTSController;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterOrderPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.ui.window.WindowReadFont;
import com.torbedor.report.ReportSender;
import com.torbedor.report.report.ReportField;
import app.idea.ServerIdeaNumTable;
import app.idea.ServerIdeaTable;
import java.lang.reflect.Field;
import org.json.JSONObject;
import readdialog.ReadDialogView;
import chapter.vote.ChapterVotes;

public class BookBrowserFragment extends BaseFragment<ChapterOrderPresenter>
	implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver
{
	public static boolean sBookOpened;
	public static boolean isDebugMode = false;
	private boolean isNightMode;
	private String bookAdId;
	private String bookId;
	private boolean pendingRefresh;
	private HighLighter highLighter;
	private TTSController ttsController;
	private BrowserCallback browserCallback;
	private boolean menuLocked;
	private IdeaDialog ideaDialog;
	private boolean skipRestore;
	private boolean autoScrollPaused;
	private ReadDialogView mDialogView;
	private WindowCustomBackgroundTheme backgroundThemeWindow;
	private ReadMenuController readMenu;
	private GuideController guideController;
	private SystemBarTintManager systemBarTintManager;
	private boolean isRestoredFromPause;
	public boolean isPaused;
	private boolean addedToShelf;
	private IReadWidget mReadWidget;
	private boolean drmPendingResume;
	private boolean mIsReported;
	public LayoutCore layoutCore;
	public BookView bookView;
	public BaseBook book;
	public String mBookPath;
	private boolean isInnerOpen;
	private boolean openedFromOnline;
	private boolean restoring;
	private boolean isExperienceRead;
	private boolean openFailed;
	private int lastChapterIndex = -1;
	private int lastPageIndex = -1;
	private Time currentTime = new Time();
	private boolean layoutReady = false;
	public MotionEvent lastMotionEvent = null;
	private CoreDataHolder coreDataHolder = new CoreDataHolder();
	private boolean isRestFeatureEnabled = true;
	private boolean feeChecked = false;
	private boolean feeBuyAlreadyDone = false;
	private int currentChapterIndex = -1;
	boolean themeChanged = false;

	class CallbackKeys
	{
		static final String CALLBACK = "callback";
		static final String DATA = "data";
		static final String BEFORE_CLOSE = "before_close";
		static final String LOCATION = "location";
	}

	// Looks up WindowManager.LayoutParams.buttonBrightness by reflection
	static class ButtonBrightnessHelper
	{
		private static Field buttonBrightnessField;

		/**
		 * Returns true when the field is already cached or the lookup succeeds, and false when
		 * this platform lacks it. A failed lookup leaves the field null, so the next call tries
		 * again.
		 */
		static boolean init()
		{
			boolean found = true;
			if (buttonBrightnessField == null)
			{
				try
				{
					buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
					return found;
				} catch (ClassNotFoundException e)
				{
					e.printStackTrace();
				} catch (NoSuchFieldException e)
				{
					e.printStackTrace();
				}
				found = false;
			}
			return found;
		}

		/**
		 * Does nothing unless init() found the field. Reflection errors are only printed, so the
		 * window keeps its current button brightness.
		 */
		static void setButtonBrightness(WindowManager.LayoutParams layoutParams, float value)
		{
			if (buttonBrightnessField != null)
			{
				try
				{
					buttonBrightnessField.setFloat(layoutParams, value);
				} catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				} catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	class ReadKeyListener implements View.OnKeyListener
	{
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			// While a window is showing, volume keys return false so they are not consumed here
			// and get default handling. Every other key still goes to the layout core.
			if (BookBrowserFragment.this.mControl.hasShowWindow())
			{
				switch (keyCode)
				{
					case KeyEvent.KEYCODE_VOLUME_UP:
					case KeyEvent.KEYCODE_VOLUME_DOWN:
						return false;
					default:
						break;
				}
			}
			int code = Util.getJNIKeyEventCode(event);
			int action = Util.getJNIKeyEventAction(event);
			return BookBrowserFragment.this.layoutCore.onKey(code, action);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			// Requests 17 and 18 also close the navigation bar and request a layout. Request 9
			// instead re-syncs the custom background theme.
			case 17:
			case 18:
				applyReadConfig();
				closeNavigationBarIfHidden();
				setTouchListeners();
				isDebugMode = true;
				bookView.requestRender();
				bookView.requestLayout();
				break;
			case 9:

				applyReadConfig();

				setTouchListeners();
				isDebugMode = true;
				bookView.requestRender();

				// The font window, when open, is told the new custom theme summary so its
				// selection matches the theme just reset.
				if (backgroundThemeWindow != null)
				{
					backgroundThemeWindow.resetCurrentTheme();
					WindowReadFont windowReadFont = (WindowReadFont) mControl.getWindow(900000001);
					if (windowReadFont != null)
					{
						windowReadFont.changeThemeSelected(backgroundThemeWindow.getCustomSummary());
					}
				}

				break;
			case 4096:
				if (resultCode == Activity.RESULT_CANCELED)
				{
					layoutCore.onStopAutoScroll();
					// The 627 message is sent at most once per restore, because the flag is
					// cleared right after.
					if (isRestoredFromPause && isRestFeatureEnabled)
					{
						getHandler().sendEmptyMessage(627);
						isRestoredFromPause = false;
					}
					ttsController.stop(BID.TTSStopBy.fee, true);
					if (mControl.isShowing(900000004))
					{
						mControl.dissmiss(900000004);
					}
					// After a fee purchase flow, a cancel keeps the reader open only for a
					// chapter-fee book waiting on DRM. Otherwise the reader closes. These returns
					// skip the resets and applySystemBarFlags below.
					if (feeBuyAlreadyDone)
					{
						feeBuyAlreadyDone = false;
						currentChapterIndex = -1;
						if (isChapFeeBook() && drmPendingResume)
						{
							return;
						}
						finish();
						return;
					}
					if (!drmPendingResume)
					{
						finish();
					}
				} else if (resultCode == Activity.RESULT_OK)
				{
					if (data != null && data.getBooleanExtra("downloadWholeBook", false))
					{
						requestChapPackDownload();
					}

					if (feeBuyAlreadyDone && !isChapFeeBook())
						PluginRely.mRefreshBookDetail = true;// 刷新书籍详情页数据
					// This must run before the flags are reset below, because it reads the
					// purchase state and chapter index.
					retryDrmOrder(feeBuyAlreadyDone, currentChapterIndex);


					if (data != null && data.getBooleanExtra("from_login", false))
					{
						orderChapter(0);
					}

					if (mDialogView != null)
					{
						FeeDispatcher.getInstance().attachChapPackListener(getBookId2(), getPaymentHelper());
					}
				}

				// Reached after either result of request 4096, unless an early return above
				// skipped it.
				feeBuyAlreadyDone = false;
				currentChapterIndex = -1;

				isRestFeatureEnabled = true;
				break;
			case 8451:
				layoutCore.onStopAutoScroll();
				if (feeBuyAlreadyDone)
				{
					if (Activity.RESULT_OK == resultCode)
					{
						// This path returns with feeBuyAlreadyDone and currentChapterIndex still
						// set.
						getHandler().sendEmptyMessage(413);
						return;
					}
					feeBuyAlreadyDone = false;
					currentChapterIndex = -1;
					if (isChapFeeBook() && drmPendingResume) return;
					finish();
					return;
				}
				break;
			case 36866:
				if ((Activity.RESULT_OK == resultCode))
				{
					getChapterIdText();
				}
				break;

			case 28672:
				if (resultCode == Activity.RESULT_OK)
				{
					if (ideaDialog != null && ideaDialog.isShowing())
					{
						if (ideaDialog.submitted)
						{
							ideaDialog.submit2();
						}
					}
				}
				break;

			case 8457:
				if ((Activity.RESULT_OK == resultCode) && data != null && data.getStringExtra("gift") != null)
				{
					try
					{
						String gift = data.getStringExtra("gift");
						JSONObject jsonObject = new JSONObject(gift);
						GiftItem danMu = new GiftItem();
						danMu.giftId = jsonObject.optInt("gift_id");
						danMu.image = jsonObject.optString("image");
						danMu.userName = jsonObject.optString("user_name");
						danMu.userNick = jsonObject.optString("user_nick");
						danMu.commentStyle = jsonObject.optInt("comment_style");
						danMu.defaultComment = jsonObject.optString("default_comment");
						danMu.giftName = jsonObject.optString("gift_name");
						danMu.arc = jsonObject.optInt("arc");
						setDanmu(danMu);

					} catch (Exception ex)
					{
					}
				}
			default:
				break;
		}

		// This check uses only the result code, so it fires for any request. It requires book and
		// its item to be non-null.
		if (resultCode == 8449)
		{
			ArrayMap<String, String> params = DeviceInfor.getBaseParams(getActivity());
			params.put("p1", Account.getInstance().getDeviceId());
			params.put("user", Account.getInstance().getUserName());
			params.put("type", String.valueOf(1));
			params.put("adid", bookAdId);
			// The position id joins the book id and current chapter index, e.g. 1234_pos_5.
			params.put("posid", book.getBookItem().mBookID + "_pos_" + book.getChapIndex());

			TorbeDorAd.getInstance().reportLog(getActivity(), 4, params);
		}
		applySystemBarFlags();
	}

	/**
	 * Whether the opened book should be offered for adding to the bookshelf.
	 */
	private boolean needAddToShelf()
	{
		BookItem item = null;
		if (book != null && book.getBookItem() != null)
		{
			item = DBAdapter.getInstance().queryBookIDWithoutPath(book.getBookItem().mBookID, book.getBookItem().mFile);
		}
		final boolean isNew = (openedFromOnline && book != null && book.isNewBook());
		// True only for a new book opened from online that is not paused, not in the database, not
		// fully downloaded, while the chapter queue is running and no backup database is opening.
		if (isNew && !isPaused && item == null)
		{
			// With no book or item, the fragment's hash code stands in as the key, so the download
			// check cannot match a real file.
			String bookPath = (book == null ? null : book.getBookItem()) == null ? String.valueOf(hashCode()) : (book == null ? null : book.getBookItem()).mFile;
			final boolean allDownloaded = PackDownloadManager.getInstance().isFinished(bookPath);
			if (!ChapDownloadQueue.getInstance().isPaused() && !allDownloaded && !ConfigMgr.getInstance().mBakDBBookOpening)
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public void finish()
	{
		try
		{
			if (null != ttsController)
			{
				ttsController.unregisterReceiver();
			}

			// Closing proceeds only if the core is absent, a book is open, or night mode is set,
			// and the download-task confirmation did not take over.
			if ((layoutCore == null || layoutCore.isBookOpened() || isNightMode) && !confirmExitWithDownloadTask())
			{
				OnlineReadManager.getInstance().reset();

				final boolean isNew = (openedFromOnline && book != null && book.isNewBook());
				BookItem item = book == null ? null : book.getBookItem();
				String bookPath = item == null ? String.valueOf(hashCode()) : item.mFile;
				final boolean allDownloaded = PackDownloadManager.getInstance().isFinished(bookPath);

				if (isNew && !isPaused)
				{
					// A paused chapter queue is resumed and the close goes on. Only an unpaused,
					// incomplete download reaches the shelf check.
					if (ChapDownloadQueue.getInstance().isPaused())
					{
						ChapDownloadQueue.getInstance().setPaused(false);
					} else if (!allDownloaded)
					{
						// check if book in db or not
						BookItem dbItem = null;
						if (item != null)
						{
							dbItem = DBAdapter.getInstance().queryBookIDWithoutPath(item.mBookID, item.mFile);
						}
						if (dbItem != null)
						{
							// A partly downloaded new book already in the database is removed
							// instead of prompting.
							DBAdapter.getInstance().deleteBook(dbItem.mID);
						} else if (!ConfigMgr.getInstance().mBakDBBookOpening && !addedToShelf)
						{
							showAddShelfDialog();
							// Closing is deferred here; the dialog callback calls releaseBook
							// itself.
							return;
						}
					}
				}

				// clear the chapter order cache
				if (ChapterOrderPresenter.readOrderCache != null)
					ChapterOrderPresenter.readOrderCache.clear();
				releaseBook();
			}
		} catch (Exception e)
		{
			// On any failure the book status is still cleared and the activity finished, so the
			// user is never stuck in the reader.
			APP.clearBookStatus();
			getActivity().finish();
		}
	}

	private void releaseBook()
	{
		// Any exception inside the try below skips its remaining steps. The steps after the catch
		// always run, so the activity is always finished.
		APP.clearBookStatus();
		try
		{

			ArrayMap<String, String> hashMap = new ArrayMap<String, String>();
			String bt = String.valueOf(book.getBookItem().mBookID);

			// For resource type 1 the resource id is reported as bid and the book id as cid.
			// Otherwise cid is the chapter index at the current position.
			if (book.getBookItem().mResourceType == 1)
			{
				hashMap.put("bid", String.valueOf(book.getBookItem().mResourceId));
				hashMap.put("cid", bt);
			} else
			{
				hashMap.put("bid", bt);
				hashMap.put("cid", String.valueOf(core.getPositionChapIndex(layoutCore.getPosition())));
			}
			BEvent.event("bk01", hashMap);
			if (ExperienceOpenBookManager.getInstance().isBookOpened())
			{
				ExperienceOpenBookManager.getInstance().closeBook(Account.getInstance().getUserName(), book.getBookItem(), isExperienceRead);
			}
			isPaused = false;
			openedFromOnline = false;
			URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
			if (book != null)
			{
				book.setScrollOffset(0, 0);
				layoutCore.cancelOpen();
				if (book instanceof ChapterPatchBook)
				{
					((ChapterPatchBook) book).pauseChapAdvertise();
					((ChapterPatchBook) book).resumeChapAdvertise();
				}
			}

			if (highLighter != null)
			{
				highLighter.recycle();
			}

			if (layoutCore != null)
			{
				layoutCore.close();
			}
			// A failed open already set its own result in failOpenWithDetail, so result 4 with
			// isOverStatus is set only for a successful outside open.
			if (!isInnerOpen && !openFailed)
			{

				Intent intent = new Intent();
				intent.putExtra("isOverStatus", isBookInvalid());
				setResult(4, intent);
				getActivity().setResult(4, intent);

				isInnerOpen = false;
			}

			BookItem item = book.getBookItem();

			// cloud sync
			CloudSyncManager.getInstance().backupItem(item.mID, DeviceInfor.mBrand + DeviceInfor.mModelNumber);

			PackDownloadManager.getInstance().cancelDownload(item.mFile);

			if (browserCallback != null)
			{
				browserCallback.onBookClosed();
			}

			//  Bookshelf update single book
			if (APP.mBookShelfHandler != null)
			{

				ShelfBookMeta mBookShelfAnimBean = new ShelfBookMeta();

				mBookShelfAnimBean.count = item.mResourceType; // 书的类型
				mBookShelfAnimBean.path = item.mFile; // 文件名
				mBookShelfAnimBean.title = item.mCoverPath; // 书的封面路径
				mBookShelfAnimBean.size = item.mType;
				mBookShelfAnimBean.url = item.mName; // 书名
				mBookShelfAnimBean.status = item.mBookID;
				mBookShelfAnimBean.isChecked = DBAdapter.isFolderTypeBookShelf(item.mClass); // if book in book group

				Message msg = Message.obtain();
				msg.what = 1111115;
				msg.obj = mBookShelfAnimBean;

				APP.mBookShelfHandler.sendMessage(msg);
			}
			if (null != mReadWidget)
				mReadWidget.finish();
		} catch (Exception e)
		{
			LOG.I("LOG", "===iReader Browser exitReader sava book===");
		}
		ChapterVotes.uploadFailedVotes();
		// remove serialized epub tasks
		SerializedEpubHelper.removeBookTasks(getBookIntId());
		DrmTokenTask.clearLocks();
		getActivity().finish();
		// Plays only the exit animation; the enter animation is 0.
		Util.overridePendingTransition(getActivity(), 0, R.anim.anim_book_read_out);

	}

	private void failOpenWithReason(int code)
	{
		failOpenWithMessage(code, null);
	}

	private void failOpenWithMessage(int code, String msg)
	{
		failOpenWithDetail(code, msg, "");
	}

	private void failOpenWithDetail(int code, String msg, String message)
	{
		// Inner opens report result 0 and outside opens report 4. The third argument is never
		// toasted; it only prefixes the reported error_msg.
		int resultCode = isInnerOpen ? 0 : 4;
		Intent intent = new Intent();
		intent.putExtra("OpenFailCode", code);
		intent.putExtra("OpenFailMessage", msg);
		setResult(resultCode, intent);
		// showOpenFailToast reads these fields, so they must be set before it is called.
		coreDataHolder.errorCode = code;
		coreDataHolder.errorMessage = msg;
		openFailed = true;

		showOpenFailToast(message);
	}

	private void showOpenFailToast(String detailMessage)
	{
		// A zero code means no failure was recorded, so neither a toast nor an open_error event is
		// produced.
		if (coreDataHolder == null || coreDataHolder.errorCode == 0)
		{
			return;
		}
		int coreErrorCode = coreDataHolder.errorCode;
		String msgStr = coreDataHolder.errorMessage;
		switch (coreErrorCode)
		{
			case 1:
			case 9:
				msgStr = getString(R.string.tip_openbook_fail);
				if(!mIsReported && BookFileChecker.isBookFile(mBookPath)){
					ArrayMap<String, String> originReportData = new ArrayMap<>();
					originReportData.put("book_id", getBookId2());
					originReportData.put("bookPath", mBookPath);

					ZLError error;
					// Chapter-fee books report the last error and a one-based chapter number, e.g.
					// index 4 is sent as 5.
					if(isChapFeeBook()){
						error = layoutCore.getLastError();
						originReportData.put("serialized_epub_mark", String.valueOf(1));
						originReportData.put("chapter_id", String.valueOf(core.getPositionChapIndex(layoutCore.getPosition()) + 1));
					}else{
						error = layoutCore.getOpenError();
					}

					if(error != null && error.code > 0){
						// Error 408 marks the book for re-download instead of sending a report.
						if(error.code == 408){
							APP.setReDownloadBookItem(book.getBookItem());
						}else{
							originReportData.put("scene_reason_code", String.valueOf(error.code));

							String msg = error.toString();
							if(isChapFeeBook()){
								msg = "getLastError="+msg+" ; getOpenError="+(layoutCore.getOpenError() == null ? "" : layoutCore.getOpenError().toString());
							}
							originReportData.put("error_msg", (detailMessage == null ? "" : detailMessage)+msg);
							// Code 1 maps to scene reason 6 and code 9 maps to 7.
							originReportData.put("scene_reason", coreErrorCode == 1 ? "6" : "7");
							originReportData.put("isOpenBook", drmPendingResume ? "0" : "1");

							// While a DRM resume is pending, the report goes through the open-book
							// uploader and is flagged as not an open.
							if(drmPendingResume){
								OpenBookUploader.getInstance().upload(originReportData);
							}else{
								ReportSender.report(ReportField.OPEN_BOOK, originReportData);
							}
						}
					}
				}
				break;
			case 2:
			case 3:
				msgStr = getString(R.string.tip_openbook_fail);
				break;
			case 4:
				msgStr = getString(R.string.tip_openbook_fail_nosupport);
				break;
			case 6:
				msgStr = getString(R.string.tip_openbook_fail_drm_net_invalid);
				break;
			case 7:
				msgStr = getString(R.string.tip_openbook_fail_drm_no_timestamp);
				break;
			case 8:
				msgStr = getString(R.string.tip_openbook_fail_drm_invalid);
				break;
			case 10:
				msgStr = getString(R.string.tip_net_error);
				break;
			// The core's own message is kept when present and the generic expiry text is used only
			// when it is empty.
			case 20704:
				if (TextUtils.isEmpty(msgStr))
				{
					msgStr = getString(R.string.tip_openbook_fail_drm_expired);
				}
				break;
			// The core message is shown unchanged, and no toast appears if it is empty.
			case 20706:
				break;
			case 20707:
				msgStr = getString(R.string.tip_openbook_fail_drm_usr_invalid);
				break;
			default:
				if (isChapFeeBook() && drmPendingResume)
				{
					msgStr = getString(R.string.chapter_accept_fail);
				} else
				{
					msgStr = getString(R.string.tip_openbook_fail);
				}
				break;
		}

		//  unable to open book
		ArrayMap<String, String> hashMap = new ArrayMap<String, String>();
		hashMap.put("reason", String.valueOf(coreErrorCode));
		hashMap.put("bookid", bookId);
		hashMap.put("bookname", mBookPath);
		BEvent.event("open_error", hashMap);
		// The open_error event above is logged for every nonzero code even when no toast is shown.
		if (!TextUtils.isEmpty(msgStr))
		{
			APP.showToast(msgStr);
		}
	}

	// show the add-to-bookshelf dialog
	private void showAddShelfDialog()
	{

		String content = APP.getString(R.string.wether_add_shelf);// 是否添加至书架
		if (null != mReadWidget && mReadWidget.isHaveReadingPendant())
			content = APP.getString(R.string.wether_add_shelf_hava_readingpendant);

		APP.showDialog(APP.getString(R.string.add_to_bookshelf), content, new IDefaultFooterListener()
		{
			@Override
			public void onEvent(int what, Object msg)
			{
				BookItem item = null;
				// Operator precedence makes this read what != 1 || (chap-fee &&
				// !drmPendingResume). Result 1 otherwise does nothing, leaving the reader open.
				if (what != 1 || BookBrowserFragment.this.isChapFeeBook() && !drmPendingResume)
				{
					switch (what)
					{
						case 1:
						case 12:
						case 13:
							// Results 1, 12 and 13 delete the book and its stored idea counts
							// before closing.
							if (book != null)
							{
								item = book.getBookItem();
							}
							BaseBook.deleteBook3(item);

							// delete notes
							if (item != null)
							{
								ServerIdeaTable.getInstance().deleteByBookId(item.mBookID);
								ServerIdeaNumTable.getInstance().deleteByBookId(item.mBookID);
							}
							break;
						// Result 11 only logs the confirm click; the book is kept and the reader
						// still closes.
						case 11:

							ArrayMap<String, String> params = new ArrayMap<String, String>();
							params.put("page_type", "reading");
							params.put("page_key", String.valueOf(book.getBookItem().mBookID));
							params.put("cli_res_type", "confirm");
							params.put("block_type", "window");
							params.put("block_name", "加入书架弹窗");
							BEvent.clickEvent(params, true, null);
							break;
						default:
							break;
					}

					releaseBook();
				}
			}
		}, null);

		// The read menu is refreshed 200 ms after the dialog is shown, not after it is answered.
		getHandler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (readMenu != null)
				{
					readMenu.refresh();
				}
			}
		}, 200);

	}
}
