package com.torbedor.iReader.read.ui;

import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.ExperienceOpenBookManager;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppStrings;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.guide.GuideManager;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.IdeaDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.online.OnlineManager;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.Ebk3Book;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Core.Class.CoreDataHolder;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Tts.TtsListener;
import com.torbedor.iReader.read.Tts.TtsPlayController;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterOrderPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowManager;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.OnJsonCallbackC;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowMenu_Bar;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;
import app.syvetia.FeeDispatcher;
import app.syvetia.ReadOrderTaskManager;
import report.openbook.OpenBookUploader;
import task.TaskObservable;
import task.TaskObserver;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reading screen fragment. It also receives layout-core events and token requests and is told when
 * the EPUB font changes. Most lifecycle steps assume book, bookStatTask and activity are already
 * set.
 */
public class BookBrowserFragment extends BaseFragment<ChapterOrderPresenter> implements JNIEventCallback, JNITokenLoader,
		GlobalObserver.EpubFontSwitchObserver {

	public static boolean sBookOpened = false;
	public static boolean isDebugMode = false;
	private CoreDataHolder coreDataHolder = new CoreDataHolder();

	public String bookType = "";
	private String bookId;
	private String adId;
	private IdeaManager ideaManager;
	private IdeaDialog ideaDialog;
	private boolean ideaLoadEnd = false;
	private IdeaChangeListener ideaChapterListener;
	public LayoutCore layoutCore;
	public ConfigChanger configChanger;
	private ReadDuration bookStatTask;
	private BrowserCallback browserCallback;
	public BaseBook book;
	private ReadMenu_Bar readMenuBar;
	private ReadMenuWindow readMenu;
	private View.OnKeyListener keyListener;
	private JNINavigationCallback navigationCallback;// 导航事件回调
	public BookView bookView;
	private ViewHighLight mHighLightView;
	private GalleryManager galleryManager;
	private VideoAdView mCustomObserver;
	private ImageAdView imageAdView;
	private AudioAdView audioAdView;
	private GuideManager guideController;
	private HighLighter highLighter;
	private TtsPlayController ttsController;
	private boolean isRestReminderDisabled;
	private int mPageIndex;
	private boolean feeVipClicked;
	private SystemBarTintManager mSystemBarTintManager;
	private boolean mLoadFinished;
	public boolean isPaused;
	private boolean drmPendingResume;
	private String mCachedBookId;
	private BookHighLight currentHighLight;
	private long mStartTime;
	private boolean mFirstShow = true;
	/**
	 * Stays -1 until a chapter is known. Idea loads are matched against this id, so none match
	 * before then.
	 */
	private int curChapterId = -1;
	private boolean mMenuOpened = false;
	private int mPrevChapterId = -1;
	private boolean mIsSerialized = false;
	private int currentChapterIndex = -1;
	boolean mReadStarted = false;

	/**
	 * Holds the fragment only weakly, so the idea manager cannot keep a destroyed fragment alive.
	 */
	private static class IdeaChangeListener implements IdeaManager.ChapterIdeaListener {
		/**
		 * Java类中对一个对象进行弱引用
		 */
		private WeakReference<BookBrowserFragment> fragmentRef;

		public IdeaChangeListener(BookBrowserFragment fragment) {
			fragmentRef = new WeakReference<BookBrowserFragment>(fragment);
		}

		@Override
		public void onChaptersLoaded(boolean isPercent, ArrayList<Integer> chapterIds) {
			// Relayouts only if the loaded chapters include the one on screen. A null chapter list
			// would throw here.
			if (fragmentRef != null && fragmentRef.get() != null && (fragmentRef.get().layoutCore != null) && chapterIds.contains(fragmentRef.get().curChapterId)) {
				fragmentRef.get().layoutCore.applyConfigChange();
				fragmentRef.get().scheduleRefresh();
			}
		}

	}

	private  String bookIdCache;
	public String mBookPath;
	private boolean flagO, flagR;
	private boolean flagS;
	private CommonWindow mCommonWindow;
	private float mBrightness;
	private WindowWebView mWindowWebView;
	private boolean mIsPaused;

	private Activity_BookBrowser_TXT activity;
	private boolean autoShowMenu;
	private boolean isUpdateNotifyOn;
	private Rect mSelectRect;

	/**
	 * Cancelling the progress dialog counts as a failed open with reason 2 and closes the whole
	 * activity.
	 */
	class CancelFinishListener implements APP.ProgressCancelListener {

		@Override
		public void onCancel(Object param) {
			failOpenWithReason(2);

			getActivity().finish();
		}

	}

	private void checkCircleUpdate() {
		// The timestamp is kept per book id. Missing defaults to 0, so the first call always makes
		// the request.
		long temp = SPHelper.getInstance().getLong("circle_update_time" + book.getBookItem().mBookID, 0);
		final long nowTime = System.currentTimeMillis();
		// Throttles the request to at most one per 12 hours (12 * 60 * 60 * 1000 = 43,200,000 ms).
		if (nowTime - temp > 12 * 60 * 60 * 1000) {
			HttpChannel httpChannel = new HttpChannel();
			httpChannel.setEventListener(new HttpEventListener() {
				@Override
				public void onHttpEvent(HttpClientBase httpBase, int evType, Object obj) {
					switch (evType) {
					case 5:
						if (obj != null) {
							// The time is saved only when a response body arrives, so failed
							// requests are retried on the next check. It is saved before parsing,
							// so a malformed body still counts as fetched.
							SPHelper.getInstance().setLong("circle_update_time" + book.getBookItem().mBookID, nowTime);
							String ret = (String) obj;
							try {
								JSONObject json = new JSONObject(ret);
								int updateNum = json.optInt("recentCount");
								SPHelper.getInstance().setInt("circle_recent_count" + book.getBookItem().mBookID, updateNum);
								if (book != null) {
									// The chapter-end text goes under one key for all books. Only
									// the first discussion entry is used. The key is cleared to
									// null when the list is missing or empty.
									if (book instanceof Ebk3Book) {
										JSONArray chapterDiscussion = json.optJSONArray("chapterDiscussion");
										if (chapterDiscussion != null && chapterDiscussion.length() > 0) {
											try {
												JSONObject chapterDiscussionObj = (JSONObject) chapterDiscussion.get(0);
												if (chapterDiscussionObj != null) {
													String text = chapterDiscussionObj.optString("text");
													SPHelper.getInstance().setString("circle_read_chap_end_text", text);
												} else {
													SPHelper.getInstance().setString("circle_read_chap_end_text", null);
												}
											} catch (Exception e) {

											}
										} else {
											SPHelper.getInstance().setString("circle_read_chap_end_text", null);
										}
									}
								}
							} catch (Exception e) {
							}

						}
						break;

					default:
						break;
					}
				}
			});
			httpChannel.get2(URL.appendURLParam(URL.URL_CIRCLE_RECENT_COUNT + "&bid=" + book.getBookItem().mBookID));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Any failure while building the layout core or highlighter closes the activity instead of
		// showing a half-initialised reader.
		try {
			initLayoutCore();
			initHighLighter();
		} catch (Throwable e) {
			getActivity().finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isFinishing()) {
			return;
		}
		isRestReminderDisabled = false;
		// 同步当前书籍的自动订购状态
		syncAutoOrderState();
		initDictPlugin();

		// Returns when storage is unavailable. The method is assumed to close the screen itself.
		if (checkSdcardAndFinish()) {
			return;
		}
		// If the book changed online and is no longer valid, the local copy is deleted and the
		// screen closed. The online state is reset only after that.
		if (OnlineManager.getInstance().isBookChanged()) {
			flagO = false;
			if (!OnlineManager.getInstance().isBookValid()) {
				BaseBook.deleteBook3(book.getBookItem());
				finish();

				OnlineManager.getInstance().reset();
				return;
			}
		}

		// A pending fee flow marks the reader as paused before any reopen or refresh below.
		if (FeeManager.getInstance().isPending()) {
			isPaused = true;
			// 设置订购任务为自动订购
			if (FeeManager.getInstance().isAutoOrderEnabled() && book.getBookItem() != null) {
				book.getBookItem().mAutoOrder = 1;
			}
			boolean isEBK3Downlaod = FeeManager.getInstance().isCurrentPaid();

			String currDownloadPath = FeeManager.getInstance().getCurrentInfo();
			// For serialized books the downloaded file is dropped and the book is reopened with
			// chapter -9527. The same value is written to the open-book log first.
			if (mIsSerialized) {
				FeeManager.getInstance().deleteBookFile();
				OpenBookUploader.getInstance().clearRecords();

				OpenBookUploader.getInstance().appendRecord("chapFee,onResume,bookId=" + book.getBookItem().mBookID + ",chapter=-9527");
				openChapter(book.getBookItem().mBookID, -9527);
			} else {
				// 书籍下载完后更新一次download状态
				if (isEBK3Downlaod) {
					// For resource type 1, the item is marked downloaded only when its file is the
					// one just paid for. Other types are marked unconditionally.
					if (book.getBookItem().mResourceType == 1) {
						if (book.getBookItem().mFile.equals(currDownloadPath)) {
							book.getBookItem().mDownStatus = 3;
							book.getBookItem().mDownUrl = FeeManager.getInstance().getCurrentName();
						}
					} else {
						book.getBookItem().mDownStatus = 3;
						book.getBookItem().mDownUrl = FeeManager.getInstance().getCurrentName();

					}
				}
				FeeManager.getInstance().resumePending();
			}
			// After a paid download, a type-1 book whose file differs is only refreshed. A
			// matching file or another type closes the screen unless serialized. Those returns
			// skip the reset of mIsSerialized below.
			if (isEBK3Downlaod) {
				if (book.getBookItem().mResourceType == 1) {
					if (!book.getBookItem().mFile.equals(currDownloadPath)) {
						if (browserCallback != null) {
							browserCallback.refresh();
						}
					} else {
						if (!mIsSerialized) {
							finish();
							return;
						}
					}

				} else {
					if (!mIsSerialized) {
						finish();
						return;
					}
				}
			}
			mIsSerialized = false;
		} else if (DownloadManager.getInstance().isNeedExit()) {
			flagO = false;
			DownloadManager.getInstance().setNeedExit(false);
			finish();
			return;
		}

		// The charged flag is consumed here, so it pauses the reader only once.
		if (FeeDispatcher.getInstance().isFeeCharged()) {
			isPaused = true;
			FeeDispatcher.getInstance().setFeeCharged(false);
		}

		refreshEyeProtect();
		applySystemBarFlags();
		registerTimeBatteryReceiver();
		restoreScreenTimeout();

		bookView.setEnabled(true);
		ExperienceOpenBookManager.getInstance().openBook(book.getBookItem());
		closeNavigationBarIfHidden();

		//设置apk的全局亮度
		activity.setBrightnessToConfig();

		if (browserCallback != null) {
			browserCallback.refresh();
		}

		if (browserCallback != null && browserCallback.contentView != null) {
			browserCallback.contentView.setEnabled(true);
		}

		// Auto-scroll resumes only while window 900000001 is not showing.
		if (layoutCore != null && mControl != null && !mControl.isShowing(900000001)) {
			layoutCore.onResumeAutoScroll();
		}
		if (Build.VERSION.SDK_INT >= 14) {
			// Resets the page offset only if no 910038 message is queued and the view is still
			// shifted.
			if (readMenu != null && !getHandler().hasMessages(910038) && bookView != null && bookView.getTranslationY() != 0) {
				readMenu.resetTranslation(1);
			}
		}

		// Reading-time stats are not started while TTS is playing.
		if (ttsController == null || !ttsController.isPlayerActive()) {
			// Falls back to the numeric book id when no string id was given.
			bookStatTask.setBookId(TextUtils.isEmpty(bookId) ? String.valueOf(book.getBookItem().mBookID) : bookId).setBookType(bookType).setBookSource(book.getBookItem().mBookSrc);
			bookStatTask.start();
		}

		// Runs once per VIP click. The flag and chapter index are reset so the next resume does
		// nothing.
		if (feeVipClicked) {
			resumeChapterAfterDrm();
			feeVipClicked = false;
			currentChapterIndex = -1;
		}

		loadUpdateNotifyState();
		if (ideaDialog != null && ideaDialog.isShowing()) {
			ideaDialog.resumeEditor();
		}
		if (readMenuBar != null && readMenuBar.isShown()) {
			readMenuBar.refreshChapUI();
		}
	}

	/**
	 * 有待处理的订购时启动订购任务，完成后重新打开书籍或章节
	 */
	private void retryDrmOrder(boolean isFromDrm, int drmFailChapterId) {
		// Only chapter-fee books with a pending order. The pending flag is cleared before the task
		// starts so the same order is not started twice.
		if (isChapFeeBook() && FeeDispatcher.getInstance().isOrderPending()) {
			isPaused = true;
			FeeDispatcher.getInstance().resetPendingOrder();
			APP.showProgressDialog(getActivity(), AppStrings.PROGRESS_TIP, new FeeDispatcher.CancelListener());
			ReadOrderTaskManager.getInstance().startFrontTask(new TaskObserver() {

				@Override
				public void onUpdate(TaskObservable taskObservable, boolean result, Object obj) {
					APP.hideProgressDialog();
					if (result) {
						// Without a pending DRM resume the book reopens from the start. With one,
						// the failed chapter is reopened directly when the call came from DRM,
						// otherwise it is reloaded as downloaded.
						if (!drmPendingResume) {
							openBookFromStart();
						} else {
							if (isFromDrm && book != null && book.getBookItem() != null) {
								OpenBookUploader.getInstance().clearRecords();

								OpenBookUploader.getInstance().appendRecord("chapFee,tryStartSerializedEpubOrderTask,bookId=" + book.getBookItem().mBookID + ",chapter=" + drmFailChapterId);
								openChapterInternal(book.getBookItem().mBookID, drmFailChapterId, true);
							} else {
								mCachedBookId = "tryStartSerializedEpubOrderTask";
								onChapterDownloaded(getBookIntId(), drmFailChapterId, false);
								reloadFeeChapter(-1);
							}

						}
					} else {
						// On failure auto-scroll stops and the core is told the chapter download
						// failed.
						layoutCore.onStopAutoScroll();
						layoutCore.notifyDownLoadChapFinish(false);
					}
				}
			});
		}
	}

	private void refreshEyeProtect() {
		AbsWindow view = mControl.getMenuWindows();
		if (view != null && view instanceof WindowMenu_Bar) {
			((WindowMenu_Bar) view).refreshEyeProtectImage();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		isRestReminderDisabled = true;
		dismissPopupIfShowing();

		if (layoutCore != null) {
			layoutCore.onSuspendAutoScroll();
			layoutCore.exitHighlight();
		}
		if (mControl != null) {
			mControl.dissmiss(900000003);
		}
		if (book != null) {
			// Resets the scroll offset so the page is not left part-way scrolled on return.
			book.setScrollOffset(0, 0);
		}
		unregisterTimeBatteryReceiver();
		resetRestReminder();
		// Pairs with openBook in onResume. The flagS value is passed with the close.
		if (ExperienceOpenBookManager.getInstance().isBookOpened()) {
			ExperienceOpenBookManager.getInstance().closeBook(Account.getInstance().getUserName(), book.getBookItem(), flagS);
		}
		if (ttsController != null && ttsController.isInStatus(TTSStatus.Play)) {
			BEvent.event("bkmu1304"); //tts书籍界面切换到后台
		}
		// Only paused here. The session is finished in onStop.
		bookStatTask.pause();
		if (ideaDialog != null && ideaDialog.isShowing()) {
			ideaDialog.pauseEditor();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		bookStatTask.finish(false);
	}

	/**
	 * 同步当前书籍的自动订购状态
	 */
	private void syncAutoOrderState() {
		if (book != null) {
			BookItem bookItem = book.getBookItem();
			if (bookItem != null) {
				if (ReadAutoOrderManager.getInstance().hasAutoOrderSetting(bookItem.mBookID)) {
					bookItem.mAutoOrder = ReadAutoOrderManager.getInstance().isAutoOrder(bookItem.mBookID) ? 1 : 0;
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The static manager's callback is cleared so it does not keep reaching this fragment
		// after destroy.
		BookCityWindowManager.getInstance().setSecondaryJsonCallback((OnJsonCallbackC) null);
		ReadAutoOrderManager.getInstance().clear();
		GlobalObserver.getInstance().unRegisterEpubFontSwitchObserver(this);

		if (highLighter != null) {
			highLighter.recycle();
		}
		if (ttsController != null) {
			ttsController.stop(BID.TTSStopBy.notRecord, true);
		}
		if (layoutCore != null) {
			layoutCore.close();
		}
		if (mControl != null) {
			mControl.clear();
		}
		dismissFooterWindow();

		//释放时，需要将对系统的亮度做一次改变。
		activity.setBrightnessToSystem();

		//销毁绑定的通知
		if (ttsController != null) {
			ttsController.unregisterReceiver();
			ttsController.clearNotification();
			ttsController.setControlListener((TtsListener) null);
		}

		if (ideaManager != null) {
			ideaManager.release(curChapterId);
		}
		// References are dropped so the idea manager and book no longer point back at this
		// fragment.
		ideaManager = null;
		ideaChapterListener = null;
		if (book != null) {
			book.setIdeaManager((WeakReference) null);
		}
		// An exception from unregistering is ignored.
		try {
			ActionManager.unregisterBroadcastReceiver(mIdeaReceiver);
		} catch (Exception e) {
		}

		FeeManager.getInstance().clearPayInfo();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 屏幕常亮
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			activity.restScreenOn();
		}
		// In immersive mode BACK first hides window 900000000 and closes the screen 100 ms later.
		// The key is consumed.
		if (event.getAction() == KeyEvent.ACTION_DOWN && mControl.isShowing(900000000) && isImmersive2() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			mControl.dissmiss(900000000);
			getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 100);
		} else if (guideController != null && guideController.isGuideShowing()) {
			// 先执行去除引导
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				guideController.dismissAll();
			} else if (ttsController != null && ttsController.isPlayerActive() && (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)) {
				return true;
			} else if (guideController != null && guideController.isGuideShowing()) {
				return true;
			} else {
				if (!mControl.dispathKey(event)) {
					return super.dispatchKeyEvent(event);
				}
			}
		} else {
			if (!mControl.dispathKey(event)) {
				return super.dispatchKeyEvent(event);
			}
		}
		// Reaching here means the key was handled and is consumed.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Order sets priority. Gallery, image ad, video ad and a showing audio ad get the key
		// first. Then web history, the common window, the browser callback on BACK, and
		// keyListener.
		if (galleryManager != null) {
			if (galleryManager.onKeyEvent(keyCode, event)) {
				return true;
			}
		}
		if (imageAdView != null) {
			if (imageAdView.handleKeyDown(keyCode, event)) {
				return true;
			}
		}

		if (mCustomObserver != null) {
			if (mCustomObserver.handleKeyDown(keyCode, event)) {
				return true;
			}
		}

		if (audioAdView != null && audioAdView.isShowing()) {
			if (audioAdView.handleKeyDown(keyCode, event)) {
				return true;
			}
		}

		boolean b = false;

		// If the web view has history, the key steps back one page instead of going further.
		if (mWindowWebView != null && mWindowWebView.canGoBack()) {
			mWindowWebView.goBack();

			return true;
		}

		if (mCommonWindow != null && mCommonWindow.isShown()) {
			BookCityWindowManager.getInstance().unregisterWindow(4, mCommonWindow);

			return true;
		}
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && browserCallback != null && browserCallback.isShowing()) {
			browserCallback.dismiss();
			return true;
		}
		if (keyListener != null) {
			b = keyListener.onKey(null, keyCode, event);
			if (b)
				return true;
		}
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_SEARCH:
			// Search opens only when no other window is shown.
			if (!mControl.hasShowWindow())
				showSearchWindow();
			break;
		default:

			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only the video ad and keyListener see key-up events.
		if (mCustomObserver != null) {
			if (mCustomObserver.handleKeyUp(keyCode, event)) {
				return true;
			}
		}
		if (keyListener != null) {
			boolean b = keyListener.onKey(null, keyCode, event);
			if (b)
				return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Stores the touch-down Y in mBrightness.
			mBrightness = ev.getY();
			activity.restScreenOn();
		}
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			// A queued 8000 message at finger-up is cancelled and the highlight cleared.
			if (getHandler() != null && getHandler().hasMessages(8000)) {
				getHandler().removeMessages(8000);
				clearHighlight();
			}
		}
		// The highlight view sees every event while highlighting, but the event is still
		// dispatched normally.
		if (mHighLightView != null && mHighLightView.isHighlighting()) {
			mHighLightView.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Reads and writes WindowManager.LayoutParams.buttonBrightness through reflection. The field
	 * is looked up by name and may be absent on some builds.
	 */
	static class ButtonBrightnessHelper {

		private static Field buttonBrightnessField;

		/**
		 * check method
		 *
		 * @return boolean
		 */
		static boolean isButtonBrightnessAvailable() {
			boolean result = true;

			// The found field is cached statically. A failed lookup leaves it null, so every call
			// tries again and returns false.
			if (buttonBrightnessField == null) {
				try {
					Class<?> cls = Class.forName("android.view.WindowManager$LayoutParams");

					buttonBrightnessField = cls.getField("buttonBrightness");
				} catch (ClassNotFoundException e) {
					e.printStackTrace();

					result = false;
				} catch (NoSuchFieldException e) {
					e.printStackTrace();

					result = false;
				}
			}

			return result;
		}

		/**
		 * set Button Brightness
		 *
		 * @param layoutParams layout Params
		 * @param brightness   brightness value
		 */
		static void setButtonBrightness(WindowManager.LayoutParams layoutParams, float brightness) {
			// Does nothing until isButtonBrightnessAvailable has found the field. Reflection
			// errors are printed and ignored.
			if (buttonBrightnessField != null) {
				try {
					buttonBrightnessField.setFloat(layoutParams, brightness);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}

	}

}
