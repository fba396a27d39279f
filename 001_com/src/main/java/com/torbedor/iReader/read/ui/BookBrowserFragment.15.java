package com.torbedor.iReader.read.ui;
import android.content.BroadcastReceiver;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.reflect.TypefaceManager;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppStrings;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.core.drm.DrmCallback;
import com.torbedor.iReader.core.serializedEpub.bean.DrmResultInfo;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.ChapterPatchBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Tts.TtsPlayController;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterOrderPresenter;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.report.ReportSender;
import com.torbedor.report.report.ReportField;
import app.rennelio.ChapterListController;
import syvetia.ChapterDownloadManager;
import app.syvetia.DrmTokenTask;
import syvetia.DrmTokenTaskManager;
import report.openbook.BookFileChecker;
import report.openbook.OpenBookUploader;
import task.TaskObservable;
import task.TaskObserver;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

/**
 * 阅读UI
 */
public class BookBrowserFragment extends BaseFragment<ChapterOrderPresenter> implements JNIEventCallback, JNITokenLoader,
        GlobalObserver.EpubFontSwitchObserver {
	public static boolean sBookOpened;
	public static final String DICT_DIR = "dict";
	public static final String DICT_FILE = "dict.utf8.xdb";
	public static boolean sNeedRefresh = false;
	private boolean isFontDownloadPending;
	private boolean dict2Installed;
	private HighLighter highLighter;
	private TtsPlayController ttsController;
	private JNIDividePageCallback dividePageCallback;
	private ReadMenu_Bar readMenuBar;
	private IdeaManager ideaManager;
	private IdeaChangeListener ideaChapterListener;
	private boolean mDrmTokenLoaded;
	private int mDrmChapterId;
	private boolean mDrmTimeSynced;
	private JNINavigationCallback navigationCallback;
	private BroadcastReceiver mReceiver;
	private ViewHighLight mHighLightView;
	private FrameLayout contentContainer;
	private ChapterListController mChapterListController;
	private LayoutInflater mInflater;
	private GalleryManager galleryManager;
	public boolean isPaused;
	private IReadWidget mReadWidget;
	private ReadDuration mReadDuration;
	private ReadDuration mTtsDuration;
	private boolean mIsBookOpened;
	private boolean mChapterLoadCanceled;
	private String mChapterLoadTrace;
	public LayoutCore layoutCore;
	public ConfigChanger configChanger;
	public BookView bookView;
	public BaseBook book;
	public String mBookPath;
	private boolean autoShowMenu;
	private boolean mReachedEnd;
	private Rect mSelectRect;
	private BookHighLight currentHighLight;
	public MotionEvent lastMotionEvent = null;
	private boolean isBookmarkType = true;
	private boolean savedHideMenu = false;
	public String bookType = "";
	private int curChapterId = -1;
	private int lastChapterId = -1;
	private boolean mHasAutoScrolled = false;
	private int mDownloadingChapterId = -1;

	/**
	 * Holds the fragment only weakly, so a pending idea load does not keep a closed reader alive.
	 * Each call checks that the fragment and its layout core still exist.
	 */
	private static class IdeaChangeListener implements IdeaManager.ChapterIdeasListener {
		private WeakReference<BookBrowserFragment> mFragmentRef;

		public IdeaChangeListener(BookBrowserFragment fragment) {
			mFragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public void onChaptersLoaded(boolean isPercent, ArrayList<Integer> chapterIds) {
			// Relayouts only when the loaded chapters include the one on screen. curChapterId is
			// 1-based, taken from the core's chapter index plus one.
			if (mFragmentRef != null && mFragmentRef.get() != null && mFragmentRef.get().layoutCore != null
					&& chapterIds.contains(mFragmentRef.get().curChapterId)) {
				mFragmentRef.get().layoutCore.applyConfigChange();
				mFragmentRef.get().refreshIdeaMarks();
			}
		}
	}

	class JsParamKeys {
		static final String CALLBACK = "callback";
		static final String DATA = "data";
		static final String BEFORE_CLOSE = "before_close";
		static final String LOCATION = "location";
	}

	/** 通过反射设置 WindowManager.LayoutParams.buttonBrightness */
	static class ButtonBrightnessCompat {
		private static Field sField;

		/**
		 * The Field is looked up once and cached. A failed lookup leaves sField null, so every
		 * later call repeats the reflection and returns false again.
		 */
		static boolean isSupported() {
			boolean supported = true;
			if (sField == null) {
				try {
					sField = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
					return supported;
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				}
				supported = false;
			}
			return supported;
		}

		/**
		 * Does nothing unless isSupported() has already cached the field. Reflection errors are
		 * printed and otherwise ignored.
		 */
		static void setButtonBrightness(WindowManager.LayoutParams layoutParams, float value) {
			if (sField != null) {
				try {
					sField.setFloat(layoutParams, value);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
	}

	class FinishOnCancelListener implements APP.ProgressCancelListener {
		@Override
		public void onCancel(Object param) {
			// Records the cancel reason before finishing the activity.
			BookBrowserFragment.this.setErrorReason(2);
			BookBrowserFragment.this.getActivity().finish();
		}
	}

	/** 连载 epub 翻到下一章：本地已有则直接加载，否则先下载 */
	private void onSerializedEpubTurnChap(int bookId, int chapId) {
		// chapId is the chapter being left, so the target is chapId + 1. A chapter file already on
		// disk is opened or loaded without any download.
		String chapPathName = PATH.getSerializedEpubChapPathName(bookId, chapId + 1);
		if (FILE.isExist(chapPathName)) {
			if (!mIsBookOpened) {
				openSerializedBook();
			} else {
				mChapterLoadTrace = "onSerializedEpubJNITurnChap.isExist";
				loadSerializedChapter(bookId, chapId + 1, false);
				onChapterLoaded(chapId + 1);
			}
		} else {
			OpenBookUploader.getInstance().clear();
			OpenBookUploader.getInstance().append("chapFee,onSerializedEpubJNITurnChap,bookId=" + bookId + ",chapter=" + (chapId + 1));
			// Marks the chapter as downloading. Both the download callback and the cancel listener
			// reset it to -1.
			mDownloadingChapterId = chapId + 1;
			ChapterDownloadManager.getInstance().download(bookId, chapId + 1, new TaskObserver() {
				@Override
				public void onUpdate(TaskObservable observable, boolean taskFinish, Object data) {
					BookBrowserFragment.this.mDownloadingChapterId = -1;
					APP.hideProgressDialog();
					boolean isSuccess = taskFinish;
					// A finished task is not taken as success on its own. The chapter file must
					// also exist afterwards.
					if (taskFinish) {
						String chapPathName = PATH.getSerializedEpubChapPathName(bookId, chapId + 1);
						isSuccess = FILE.isExist(chapPathName);
						if (isSuccess) {
							if (!BookBrowserFragment.this.mIsBookOpened) {
								BookBrowserFragment.this.openSerializedBook();
							} else {
								BookBrowserFragment.this.mChapterLoadTrace = "onSerializedEpubJNITurnChap.chapFee";
								BookBrowserFragment.this.loadSerializedChapter(bookId, chapId + 1, false);
								BookBrowserFragment.this.onChapterLoaded(chapId + 1);
							}
						}
					}
					if (!isSuccess) {
						// If the book was never opened there is nothing to fall back to, so the
						// reader closes. The error is reported only if the user did not cancel.
						if (!BookBrowserFragment.this.mIsBookOpened) {
							if (!BookBrowserFragment.this.mChapterLoadCanceled) {
								String errorMsg = "on onSerializedEpubJNITurnChap -- taskFinish=" + taskFinish;
								if (!taskFinish) {
									errorMsg = new StringBuilder().append(errorMsg).append(", data=")
											.append(data == null ? "null" : data.toString()).toString();
								}
								BookBrowserFragment.this.onOpenError(9, null, errorMsg + "::");
							}
							BookBrowserFragment.this.finish();
						} else {
							// If the book is already open, reading continues on the current
							// chapter. The core is told the download failed so it can stop
							// waiting.
							APP.showToast(BookBrowserFragment.this.getResources()
									.getString(com.vellelor.xincao.kuaidiankanshu.R.string.chapter_accept_fail));
							BookBrowserFragment.this.layoutCore.onStopAutoScroll();
							BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(false);
						}
						if (BookBrowserFragment.this.readMenuBar != null && BookBrowserFragment.this.readMenuBar.isShown()) {
							BookBrowserFragment.this.readMenuBar.refreshChapUI();
						}
					}
				}
			}, false);
			showProgressDialog(AppStrings.LOADING_TIP, new ChapterDownloadManager.DownloadCancelListener() {
				@Override
				public void onCancel(Object param) {
					// The flag is set before the base cancel runs, so a download callback that
					// arrives later does not report an open error.
					BookBrowserFragment.this.mChapterLoadCanceled = true;
					super.onCancel(param);
					BookBrowserFragment.this.layoutCore.onStopAutoScroll();
					BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(false);
					BookBrowserFragment.this.mDownloadingChapterId = -1;
				}
			}, null);
		}
	}

	public final void setBookChapter(int chapIndex) {
		book.gotoChapter(chapIndex);
	}

	private final void onDrmTokenNeeded(int bookId, int chapterId) {
		requestDrmToken(bookId, chapterId, false);
	}

	private final void onDrmTokenExpired(int bookId, int chapterId) {
		requestDrmToken(bookId, chapterId, true);
	}

	/** 请求 DRM token，失败时上报打开书籍错误 */
	private final void requestDrmToken(int bookId, int chapterId, boolean isTokenExpire) {
		boolean forbiddenDrm = false;
		// The progress dialog is shown only for a book that is already open.
		if (mIsBookOpened) {
			mChapterLoadCanceled = false;
			showProgressDialog(getResources().getString(com.vellelor.xincao.kuaidiankanshu.R.string.opening_tip),
					new ChapterDownloadManager.DownloadCancelListener() {
				@Override
				public void onCancel(Object param) {
					BookBrowserFragment.this.mChapterLoadCanceled = true;
					super.onCancel(param);
				}
			}, null);
		}
		book.getBookItem().mBookID = bookId;
		// With no network, the request fails at once and no task is started.
		if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
			hideProgressDialog();
			setErrorReason(6);
			getHandler().sendEmptyMessage(405);
		} else {
			// 同一章节（或整本书）已取到过 token 仍失败，则不再重复请求
			if (isSerializedEpub()) {
				if (mDrmChapterId == chapterId) {
					forbiddenDrm = true;
				}
			} else {
				forbiddenDrm = mDrmTokenLoaded;
			}
			if (forbiddenDrm) {
				hideProgressDialog();
				setErrorReason(8);
				getHandler().sendEmptyMessage(405);
				if (BookFileChecker.shouldReport(mBookPath)) {
					ArrayMap<String, String> originReportData = new ArrayMap<>();
					originReportData.put("book_id", String.valueOf(bookId));
					originReportData.put("bookPath", mBookPath);
					ZLError zlError;
					if (isSerializedEpub()) {
						// Serialized books report the last core error; other books report the open
						// error.
						zlError = layoutCore.getLastError();
						originReportData.put("serialized_epub_mark", String.valueOf(1));
						originReportData.put("chapter_id", String.valueOf(chapterId));
					} else {
						zlError = layoutCore.getOpenError();
					}
					if (zlError != null) {
						originReportData.put("scene_reason_code", String.valueOf(zlError.code));
						String zlerror = zlError.toString();
						if (isSerializedEpub()) {
							zlerror = new StringBuilder().append("getLastError=").append(zlerror)
									.append(" ; getOpenError=")
									.append(layoutCore.getOpenError() == null ? "" : layoutCore.getOpenError().toString()).append(" ; ")
									.append(mChapterLoadTrace).toString();
						}
						originReportData.put("error_msg", zlerror);
					}
					originReportData.put("scene_reason", String.valueOf(3));
					originReportData.put("isOpenBook", mIsBookOpened ? "0" : "1");
					if (mIsBookOpened) {
						OpenBookUploader.getInstance().upload(originReportData);
					} else {
						ReportSender.report(ReportField.OPEN_BOOK, originReportData);
					}
				}
			} else {
				OpenBookUploader.getInstance().append("chapFee,onJNIEventDRMTokenInner,bookId=" + bookId + ",chapter=" + chapterId);
				DrmTokenTask drmTokenTask = new DrmTokenTask(bookId, chapterId, isTokenExpire);
				DrmTokenTaskManager.getInstance().start(drmTokenTask, new TaskObserver() {
					@Override
					public void onUpdate(TaskObservable observable, boolean taskFinish, Object data) {
						BookBrowserFragment.this.hideProgressDialog();
						if (taskFinish) {
							try {
								if (BookBrowserFragment.this.isSerializedEpub()) {
									// Remembering the chapter here is what makes a repeated
									// request for the same chapter count as a failure.
									BookBrowserFragment.this.mDrmChapterId = chapterId;
									if (BookBrowserFragment.this.mIsBookOpened) {
										BookBrowserFragment.this.mChapterLoadTrace = "onJNIEventDRMTokenInner,chapterId=" + chapterId;
										BookBrowserFragment.this.loadSerializedChapter(bookId, chapterId, true);
									} else {
										BookBrowserFragment.this.openSerializedBookAt(chapterId);
									}
								} else {
									BookBrowserFragment.this.mDrmTokenLoaded = true;
									BookBrowserFragment.this.getHandler().sendEmptyMessage(410);
								}
							} catch (Exception e) {
								e.printStackTrace();
								BookBrowserFragment.this.getHandler().sendEmptyMessage(405);
							}
						} else if (data instanceof DrmResultInfo) {
							DrmResultInfo resultInfo = (DrmResultInfo) data;
							if (20708 == resultInfo.code) {
								BookBrowserFragment.this.onDrmLimitReached(resultInfo);
							} else {
								BookBrowserFragment.this.onOpenError(resultInfo.code, resultInfo.msg);
								BookBrowserFragment.this.getHandler().sendEmptyMessage(405);
								// Cancelled loads and the listed result codes are not reported.
								if (!BookBrowserFragment.this.mChapterLoadCanceled && BookFileChecker.shouldReport(BookBrowserFragment.this.mBookPath)
										&& resultInfo.code != -9527 && resultInfo.code != 20706
										&& resultInfo.code != 20707 && resultInfo.code != 20704) {
									ArrayMap<String, String> originReportData = new ArrayMap<>();
									originReportData.put("book_id", BookBrowserFragment.this.getBookId());
									if (BookBrowserFragment.this.isSerializedEpub()) {
										originReportData.put("serialized_epub_mark", String.valueOf(1));
										originReportData.put("chapter_id", String.valueOf(chapterId));
									}
									originReportData.put("bookPath", BookBrowserFragment.this.mBookPath);
									originReportData.put("scene_reason_code", String.valueOf(resultInfo.code));
									originReportData.put("error_msg", resultInfo.msg);
									originReportData.put("scene_reason", String.valueOf(2));
									originReportData.put("isOpenBook", BookBrowserFragment.this.mIsBookOpened ? "0" : "1");
									if (BookBrowserFragment.this.mIsBookOpened) {
										OpenBookUploader.getInstance().upload(originReportData);
									} else {
										ReportSender.report(ReportField.OPEN_BOOK, originReportData);
									}
								}
							}
						}
					}
				});
			}
		}
	}

	/** 设置 DRM 校验时间：优先使用服务端时间，失败时退回本机时间 */
	private boolean applyDrmTimeStamp(String timeStamp, String detailMsg) {
		String errorMsg = "";
		// Starts non-zero, so an empty timestamp falls straight through to the device clock.
		int status = -1;
		if (!StringUtil.isEmpty(timeStamp)) {
			status = core.setMemTime(timeStamp);
			if (status != 0) {
				errorMsg = errorMsg + "setMemTime=" + status + ",timeStamp=" + timeStamp;
			}
		}
		if (status != 0) {
			// The core is given seconds. For example, 12,345,678 ms becomes 12,345 s.
			long curTime = System.currentTimeMillis() / 1000L;
			status = core.setPhoneCurtTime(curTime);
			if (status != 0) {
				errorMsg = errorMsg + " ; setPhoneCurtTime=" + status + ",curTime=" + curTime;
			}
		}
		// Once a clock is set, a serialized book that is not open yet is opened. Other books are
		// continued through the handler.
		if (status == 0) {
			if (isSerializedEpub()) {
				if (!mIsBookOpened) {
					openSerializedBook();
				}
			} else {
				getHandler().sendEmptyMessage(410);
			}
		} else {
			setErrorReason(7);
			getHandler().sendEmptyMessage(406);
			// The failure report includes the stored service time and the caller's detail.
			errorMsg = errorMsg + " ; SPtime=" + SPHelper.getInstance().getString("DRM_CORE_PREFIX_EpubServiceTime", "")
					+ " ; " + detailMsg;
			ArrayMap<String, String> originReportData = new ArrayMap<>();
			originReportData.put("book_id", getBookId());
			originReportData.put("bookPath", mBookPath);
			originReportData.put("error_msg", errorMsg);
			originReportData.put("scene_reason", String.valueOf(8));
			originReportData.put("isOpenBook", mIsBookOpened ? "0" : "1");
			if (mIsBookOpened) {
				OpenBookUploader.getInstance().upload(originReportData);
			} else {
				ReportSender.report(ReportField.OPEN_BOOK, originReportData);
			}
		}
		// Returns true only when one of the two clocks was accepted.
		return status == 0;
	}

	private final void downloadDrmTimeStamp() {
		LOG.E("LOG", "down DRM TimeStamp");
		if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
			// With no network, the device clock is used directly.
			applyDrmTimeStamp((String) null, "NET_TYPE_INVALID=true");
		} else if (mDrmTimeSynced) {
			setErrorReason(7);
			getHandler().sendEmptyMessage(406);
		} else {
			DRMHelper drmHelper = new DRMHelper();
			drmHelper.setCallback(new DrmCallback() {
				@Override
				public void onError(String data) {
					// Helper callbacks are posted to the UI thread before they touch fragment
					// state.
					IreaderApplication.getInstance().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!TextUtils.isEmpty(data)) {
								BookBrowserFragment.this.applyDrmTimeStamp((String) null,
										new StringBuilder().append("onError=")
										.append(data.length() > 500 ? data.substring(0, 500) : data).toString());
							}
						}
					});
				}

				@Override
				public void onComplete(String timeStamp) {
					IreaderApplication.getInstance().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							BookBrowserFragment.this.mDrmTimeSynced = BookBrowserFragment.this.applyDrmTimeStamp(timeStamp, "onComplete");
						}
					});
				}
			});
			drmHelper.requestTimeStamp();
		}
	}

	private final void onHighLightClick(int hashCode) {
		LOG.I("LOG", "----------onJNIEventHighLightClick-----------");
		currentHighLight = DBAdapter.getInstance().queryHighLightByKeyID(hashCode);
		// The toolbar needs both the stored highlight and a selection rect. Without either, the
		// click is ignored.
		if (currentHighLight != null && mSelectRect != null) {
			TwoPointF p = new TwoPointF();
			p.mPoint1 = new PointF(mSelectRect.left, mSelectRect.top);
			p.mPoint2 = new PointF(mSelectRect.right, mSelectRect.bottom);
			showHighlightToolbar(p, true, true);
		}
	}

	private final void onMarkActionRect(final int hashCode, final int colorId, final int chapIndex, final Rect rect) {
		showIdeaPopup(rect, true, hashCode, chapIndex, colorId);
	}

	private final void addHighLightView() {
		currentHighLight = null;

		// Uses the book view's measured size, so the book view must already have been laid out.
		mHighLightView = new ViewHighLight(getActivity().getApplicationContext(), getHandler(), highLighter, layoutCore, true, bookView.getMeasuredWidth(),
				bookView.getMeasuredHeight());

		ViewGroup parent = (ViewGroup) bookView.getParent();
		// -1, -1 is MATCH_PARENT in both directions, so the layer covers the whole parent.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(-1, -1);
		if (parent != null) {
			parent.addView(mHighLightView, params);
			mHighLightView.invalidate();
		}
	}

	private final void removeHighLightView() {
		if (mHighLightView != null) {
			ViewGroup parent = (ViewGroup) mHighLightView.getParent();
			if (parent != null) {
				parent.removeView(mHighLightView);
			}
			mControl.dissmiss(900000003);
		}
		// Cleared even when no view existed, so later calls see a consistent null.
		mHighLightView = null;
	}

	private final void logVisibility(boolean isPageBreak) {
		LOG.E("LOG", "setVisibility:" + isPageBreak);
	}
	
	/** 滚动模式下长按无效的提示，最多提示 3 次 */
	private final void showLongPressTip() {
		int count = SPHelperTemp.getInstance().getInt("SCROLL_LONG", 0);
        // The count goes up before the check and is saved only when the toast is shown. The tip
        // appears three times, and the stored count then stays at 3.
        if( ++count <= 3) {
        	APP.showToast(com.vellelor.xincao.kuaidiankanshu.R.string.tip_no_longpress_on_scroll);
        	SPHelperTemp.getInstance().setInt("SCROLL_LONG", count);
        }
	}

	private final void onPageReady() {
		layoutCore.onRefreshInfobar();

		if (book.isSerialized()) {
			String[] unsupportFonts = layoutCore.getUnSupportFonts();
			// Font names are fixed before the tip is built. A null list skips only the logging.
			TypefaceManager.getInstance().fixZYFontName(unsupportFonts);
			if (unsupportFonts != null) {
				for (int i = 0; i < unsupportFonts.length; i++) {
					LOG.E("LOG", "unsp font:" + unsupportFonts[i]);
				}
			}

			showLostFontsTip(unsupportFonts);
		}

		if (dividePageCallback != null) {
			dividePageCallback.onEnd();
		}
	}

	private final void onPageStart() {
		if (dividePageCallback != null) {
			dividePageCallback.onStart();
		}
	}

	private final void onPageProgress(int percent) {
		if (dividePageCallback != null) {
			dividePageCallback.onChange(percent);
		}
	}

	private final void onPageNavigated(boolean isLastPage) {
		// Sticky flag: once the last page has been reached, later navigation does not clear it.
		mReachedEnd |= isLastPage;

		if (navigationCallback != null)
			navigationCallback.onNavigationSuccess();
		if (ttsController.isPlayerActive()) {
			ttsController.updateNotification();
		}
		if (galleryManager != null)
			galleryManager.reset();

		// 插章广告
		if (book instanceof ChapterPatchBook) {
			( (ChapterPatchBook) book).refreshChapterAds();
		}

		// Ideas are synced and the widget refreshed only when the 1-based chapter actually
		// changes, not on every page turn.
		if (curChapterId != layoutCore.getChapIndexCur() + 1) {
			curChapterId = layoutCore.getChapIndexCur() + 1;
			ideaManager.syncIdeas(curChapterId, ideaChapterListener);
			if (mReadWidget != null)
				mReadWidget.refresh(getBookPosition());
		}

		int currChapIndex = book.getChapIndex();
		if (lastChapterId != currChapIndex) {
			// mDrmChapterId is 1-based while getChapIndex is 0-based, hence the + 1. Leaving the
			// decrypted chapter clears the mark, so returning later can request a token again.
			if (mDrmChapterId > -1 && mDrmChapterId != currChapIndex + 1) { // 切换章节清除已解密章节标记
				mDrmChapterId = -1;
			}

			lastChapterId = currChapIndex;
			setBookChapter(lastChapterId);
		}

		// Time is recorded as listening time while TTS is speaking, and as reading time otherwise.
		if (ttsController != null && ttsController.isSpeaking()) {
			mTtsDuration.record(String.valueOf(getReadPosition()));
		} else {
			mReadDuration.record(String.valueOf(getReadPosition()));
		}

		// The show event fires every time navigation lands on such a page, not just the first
		// time.
		if (layoutCore.isHtmlFeePageCur()) {
			Map<String, String> map = new ArrayMap<>();
			map.put("page_type", "reading");
			map.put("page_name", String.valueOf(book.getBookItem().mName));
			map.put("page_key", String.valueOf(book.getBookItem().mBookID));

			map.put("cli_res_type", "show");
			map.put("block_type", "inset_page");
			map.put("block_name", "\u7ae0\u8282\u63d2\u9875");
			BEvent.showEvent(map, true, null);
		}
	}
}
