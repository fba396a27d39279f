package com.torbedor.iReader.bookshelf.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bookdata.BookDataHelper;
import shelfsync.BookShelfSyncer;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.DB.TmpBookPrefs;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.msg.channel.TaskFileStore;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppLaunchRecorder;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.BookDragInfo;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.manager.NotificationSwitchManager;
import com.torbedor.iReader.bookshelf.manager.PriceRemindManager;
import com.torbedor.iReader.bookshelf.search.SearchBookManager;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.OpenModeManager;
import com.torbedor.iReader.chapadv.ChapterAdvHelper;
import com.torbedor.iReader.core.ebk3.ChapCacheManager;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.guide.GuideManager;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.sign.DigestLayout;
import com.torbedor.iReader.sign.IReadTimeShelf;
import com.torbedor.iReader.sign.ReadTimeLayout;
import com.torbedor.iReader.sign.SignController;
import com.torbedor.iReader.sign.WeekReadTimeHelper;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.thirdplatform.push.PushManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.NetInfoUtils;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowUtil;
import com.torbedor.iReader.ui.view.bookCityWindow.BookShelfRecommendWindow;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.MediaListenerAdapter;
import com.torbedor.iReader.voice.media.VoicePlayManager;
import com.torbedor.iReader.widget.ImageBlur;
import java.util.ArrayList;

public class BookShelfFragment extends BaseFragment<BookShelfPresenter> implements IReadTimeShelf {

	/**
	 * 书架的模式
	 *
	 */
	public enum ShelfMode {
		/**
		 * 普通模式
		 */
		Normal,
		/**
		 * 编辑模式，即普通编辑模式，没有拿起某本书
		 */
		Edit_Normal,
		/**
		 * 编辑模式，拿起了某本书
		 */
		Eidt_Drag
	}

	public enum OpenMode {
		/**
		 * 默认值 没有点击书
		 */
		NONE,
		/**
		 * 打开书，带动画，书没有显示再书架上动画结束后数据恢复
		 */
		Animation
	}

	private ViewShelfHeadParent headParent;

	private ViewGridBookShelf gridShelf;

	private FrameLayout rootLayout;

	private FrameLayout bgLayout;

	private BookShelfFrameLayout folderView;

	private OpenBookView openBookView;

	private BottomRelativeLayout bottomLayout;

	private LinearLayout editBarLayout, editBar;

	private ZYToolbar toolbar;

	private android.view.MenuItem editMenuItem;

	private TextView countTextView;

	// 带进度框的Dialog
	private ProgressDialogHelper progressDialogHelper;

	private ImageView blurView;
	private Bitmap blurBitmap;

	private static final Object sLock = new Object();

	// 书架的模式
	public ShelfMode shelfMode = ShelfMode.Normal;

	private DigestLayout digestLayout;
	private ReadTimeLayout readTimeLayout;
	private long animDuration = 150L;

	private ArrayList<String> classNameList;
	private BookShelfRecommendWindow bookCityWindow;

	// 新手引导
	private GuideManager guideHelper;

	private boolean isBatchSelect;
	// 拖动过程中按返回键不做处理
	private boolean isDragging;
	private boolean isDragStarted;

	private TitleBar titleBar;

	private String currentFolderId;

	private Point touchPoint;

	private BookDragInfo dragInfo;

	private boolean allSelected = false;

	private int dragOffsetX;

	private int openFailCode;

	private String openFailMessage;

	private BookShelfFrameLayout dragBottomFrame;

	private boolean addingBook = false;

	private boolean isClickHandled = false, isLongClickHandled = false;

	// 等待打开书的动画完成
	private boolean isWaitingForOpenBookAnimFinish = false;

	private int animDelayMs = 0;

	private SignController readTimeManager;
	private BookImageView anchorBookView;

	protected WindowControl windowControl;

	protected ZYDialog mainDialog;

	protected ZYDialog subDialog;

	FolderPagerAdapter folderPagerAdapter;

	private boolean dialogShowing = false;

	private MediaListenerAdapter mediaListener;

	private void showGuide() {
		// 检查是否显示gridShelf的第一个item引导
		if (rootLayout != null && !BookShelfSyncer.getInstance().isSyncing() && GuideHelper.shouldShowGuide("guideNew2", 1001)) {
			rootLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (guideHelper == null) {
						guideHelper = new GuideManager();
					}
					// Syncing is checked again after the 800 ms delay because a sync may have
					// started meanwhile; the guide is never shown during a sync.
					if (!BookShelfSyncer.getInstance().isSyncing()) {
						int[] bookViewLocation = getBookViewLocation(anchorBookView);
						if (BookSHUtil.isTimeSort() && gridShelf != null && gridShelf.getChildCount() > 0) {
							BookImageView onlyBook = (BookImageView)gridShelf.getChildAt(0);
							bookViewLocation[0] = computeCoverX(onlyBook);
							// In time sort the guide points at the first grid cell: grid top plus
							// its padding, the header's top and the cell margin and padding, less
							// the header scroll. Example: grid top 300, padding 10, header top 0,
							// scroll 0 gives 310 plus the two BookImageView constants.
							bookViewLocation[1] = gridShelf.getTop() + gridShelf.getPaddingTop() + headParent.getTop() + BookImageView.TOP_MARGIN + BookImageView.TOP_PADDING - headParent.getScrollY();
						}
						// Without a transparent status bar its height is added to y; with one
						// nothing is added.
						bookViewLocation[1] += (((ActivityBase)getActivity()).isTransparentStatusBarAble() ? 0 : Util.getStatusBarHeight());
						guideHelper.showGuide(getActivity(), anchorBookView, bookViewLocation, "guideNew2");
					}
				}
			}, 800);
		}
	}

	interface AnimationCallback {
		void onStart();

		void onEnd();
	}

	// 显示书城推荐提示窗口
	private void showBookCityWindow() {
		// A showing guide takes priority over the recommend window.
		if (guideHelper != null && guideHelper.isGuideShowing()) {
			return;
		}
		final int usrType = SPHelperTemp.getInstance().getInt("oldUsrAndFirstShow", 0);
		// Nothing is shown in either edit mode.
		if (BookCityWindowUtil.shouldShowWindow() && shelfMode != ShelfMode.Edit_Normal && shelfMode != ShelfMode.Eidt_Drag) {// 书架编辑模式不展示书城推荐窗口
			// With bit 0 set the old-user window (type 0) wins when its cached data exists and a
			// network is present; the recommend window (type 1) is the fallback.
			if ((usrType & 1) == 1) { // 只显过老用户提示
				String oldUserDialogJson = TaskFileStore.getInstance().getData("10oduf");
				if (!TextUtils.isEmpty(oldUserDialogJson) && (Device.getNetType() != -1)) {
					showBookCityWindowByType(0);
					return;
				} else {
					String recommendDialogJson = TaskFileStore.getInstance().getData("10");
					if (!TextUtils.isEmpty(recommendDialogJson) && (Device.getNetType() != -1)) {
						showBookCityWindowByType(1);
						return;
					}
				}
			} else if ((usrType == 0) || ((usrType & 3) == 3)) {
				String recommendDialogJson = TaskFileStore.getInstance().getData("10");
				if (!TextUtils.isEmpty(recommendDialogJson) && (Device.getNetType() != -1)) {
					showBookCityWindowByType(1);
				}
			}
		}
	}

	private void hideBookCityWindow() {
		if (bookCityWindow != null && BookCityWindowUtil.shouldShowWindow()) {
			bookCityWindow.resumeIfPending();
		}
	}

	// 当书架出现推荐提示框的时候，只做返回和收到通知的操作
	public boolean isBookCityWindowShowing() {
		return bookCityWindow != null && bookCityWindow.isWindowShown();
	}

	// 0显示老用户弹框，1显示推荐书籍弹框
	private void showBookCityWindowByType(final int dialogType) {
		// Every call replaces any earlier window; a type other than 0 or 1 creates it but shows
		// nothing.
		bookCityWindow = new BookShelfRecommendWindow(this);
		bookCityWindow.setRecycleListener(bookCityListener);
		switch (dialogType) {
			case 0:
				bookCityWindow.showOldUserWindow();
				break;
			case 1:
				bookCityWindow.showCachedWindow();
				break;
			default:
				break;
		}
	}

	/**
	 * 显示带进度条的Dialog
	 *
	 * @param wt
	 *            显示的文字
	 */
	private void showProgressDialog(String wt) {
		// dialogShowing is cleared however the dialog closes.
		progressDialogHelper.showDialog(wt, new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				dialogShowing = false;
			}
		});
	}

	private void dismissProgressDialog() {
		// Posted rather than run inline, so dismissal happens on the handler's thread after
		// already queued messages.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				progressDialogHelper.dismissDialog();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		try {
			// Any result first hides the open-book overlay so it does not remain over the shelf.
			if (openBookView != null && openBookView.getVisibility() == View.VISIBLE) {
				openBookView.clearAnimation();
				openBookView.setVisibility(View.INVISIBLE);
			}
			// A missing intent or missing extra counts as over.
			boolean isOver = intent != null ? intent.getBooleanExtra("isOverStatus", true) : true;
			switch (requestCode) {
				case 4:
					if (openBookView != null) {
						if (!ConfigMgr.getInstance().getGeneralConfig().mDisableAnimation && (dragInfo == null || !dragInfo.needAnimation)) {
							isWaitingForOpenBookAnimFinish = false;
							if (intent != null) {
								openFailCode = intent.getIntExtra("OpenFailCode", 0);
							} else {
								openFailCode = 0;
								openFailMessage = null;
							}
							NotificationSwitchManager.tryShowDialog(getActivity(), isOver);
						} else {
							if (intent != null) {
								openFailCode = intent.getIntExtra("OpenFailCode", 0);
								openFailMessage = intent.getStringExtra("OpenFailMessage");
							} else {
								openFailCode = 0;
								openFailMessage = null;
							}
							// The closing animation plays only in tab mode, outside multi-window
							// and with launch type 2; the 850 ms delay and the waiting flag are
							// set before endOpenBookAnim runs. Otherwise the view is released at
							// once.
							if (MainTabConfig.isTabMode() && !APP.isInMultiWindowMode && AppLaunchRecorder.getLaunchType() == 2) {
								isWaitingForOpenBookAnimFinish = true;
								animDelayMs = 850;
								endOpenBookAnim(true, isOver);
							} else {
								if (MainTabConfig.isTabMode()) {
									NotificationSwitchManager.tryShowDialog(getActivity(), isOver);
								}
								releaseOpenBookView();
							}
						}
					} else {
						NotificationSwitchManager.tryShowDialog(getActivity(), isOver);
					}
					showGuide();
					refreshTimeSortFolder();
					showSignGuide();
					break;
				case 6:
					if (intent != null) {
						openFailCode = intent.getIntExtra("OpenFailCode", 0);
						openFailMessage = intent.getStringExtra("OpenFailMessage");
					} else {
						openFailCode = 0;
						openFailMessage = null;
					}
					refreshTimeSortFolder();
					// Plays the closing animation and returns to drag mode only when
					// mDisableAnimation is set, dragInfo needs animation and the app is not in
					// multi-window.
					if (ConfigMgr.getInstance().getGeneralConfig().mDisableAnimation && dragInfo != null && dragInfo.needAnimation && !APP.isInMultiWindowMode) {
						isWaitingForOpenBookAnimFinish = true;
						animDelayMs = 850;
						endOpenBookAnim(false, false);
						enterDragMode((ShelfBook) null, (BookDragView) null);
					}
					showSignGuide();
					NotificationSwitchManager.tryShowDialog(getActivity(), isOver);
					break;
				case 19:
					refreshTimeSortFolder();
					break;
				case 8448:
					PushManager.getInstance().handleResult(0);
					break;
				case 8453:
					if (!NetInfoUtils.isNetInvalid()) {
						readTimeManager.requestReadTime(true);
					}
					break;
				case 8464:
					NotificationSwitchManager.tryShowDialog(getActivity(), true);
					break;
				case 28672:
					// -1 is Activity.RESULT_OK; sign data reloads only on success.
					if (resultCode == -1) {
						readTimeManager.reloadSignData();
					}
					break;
				default:
					break;
			}
		} catch (Exception e) {
			// Clearing the flag here matters because onBackPress returns it as its last answer;
			// left true after a failure, the back key would stay consumed.
			isWaitingForOpenBookAnimFinish = false;
		} finally {
			// Runs after every result, even a thrown one, so a launch type of 2 only affects the
			// first result handled after it was set.
			AppLaunchRecorder.setLaunchType(1);
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private void showSignGuide() {
		if (isReadTimeActive()) {
			// After one second, offline the week read time is refreshed locally, otherwise it is
			// requested through readTimeManager.
			getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (NetInfoUtils.isNetInvalid()) {
						WeekReadTimeHelper.refreshReadTime(readTimeLayout);
					} else {
						readTimeManager.requestReadTime(true);
					}
				}
			}, 1000);
		}
	}

	private void reportNewUserShelf() {
		if (!Account.getInstance().hasLocalAccount()) {
			// Fires once, since the flag persists after the event, and only while there is no
			// local account.
			boolean isStatOne = SPHelper.getInstance().getBoolean("newuser_first_loadshelf", false);
			if (!isStatOne) {
				BEvent.event("newuser_bkshelf");
				SPHelper.getInstance().setBoolean("newuser_first_loadshelf", true);
			}
		}
	}

	private class ReadTaskPlayerListener extends MediaListenerAdapter {
		ReadDuration readTask = ReadDuration.create();

		public ReadTaskPlayerListener() {}

		@Override
		public void onPlayerStateChanged(ChapterBean tasker, String bookName, int state) {
			super.onPlayerStateChanged(tasker, bookName, state);
			// States 0 and 4 end the timed read task, state 3 starts it through reportReadStat;
			// the refresh after the switch marks the book as playing only in state 3.
			switch (state) {
			case 0:
			case 4:
				readTask.finish(false);
				refreshBookPlayState(tasker.mBookId, false);
				break;
			case 3:
				reportReadStat(tasker);
				break;
			default:
				break;
			}
			if (tasker != null) {
				// 3 为播放中
				refreshBookPlayState(tasker.mBookId, state == 3);
			}
		}

		@Override
		public void onMediaError(int bookId, int chapterId, Exception e) {
			super.onMediaError(bookId, chapterId, e);
			refreshBookPlayState(bookId, false);
		}

		@Override
		public void cancel(int bookId, int chpterId) {
			super.cancel(bookId, chpterId);
			refreshBookPlayState(bookId, false);
		}

		public void reportReadStat(ChapterBean tasker) {
			// A book id of 0 is reported as an empty string; type 27 counts as "club", anything
			// else "listen"; the source is "local" only when the file exists.
			String bookId = tasker.mBookId == 0 ? "" : String.valueOf(tasker.mBookId);
			String chapterId = String.valueOf(tasker.mChapterId);
			String type = tasker.mType == 27 ? "club" : "listen";
			String local = FILE.isExist(tasker.mFilePath) ? "local" : "online";
			readTask.setReadType(type).setBookId(bookId).setBookType("abk").setPlay(local, chapterId);
			readTask.start();
		}
	}

	private void showDeleteBookDialog(final String bookPath, final String fileName, final int onlineId) {
		String btnCancel = APP.getString(R.string.btn_ok);
		// A positive online id gets the redownload label, and confirming also opens the online
		// detail page.
		if (onlineId > 0) {
			btnCancel = APP.getString(R.string.dialog_bookshelf_del_redownload);
		}
		BookshelfDialogs.showSimpleConfirmDialog(getActivity(), APP.getString(R.string.clear_book_byBookshelf), APP.getString(R.string.clear_other_book), APP.getString(R.string.btn_cancel),
				btnCancel, new IDefaultFooterListener() {
			@Override
			public void onEvent(int whichButton, Object obj) {
				final boolean isLeftBtn = (whichButton == 1); // 是否是左边按钮
				if (!isLeftBtn && obj != null) {
					boolean isDeleteAll = ((Boolean) obj).booleanValue();
					// Only button code 11 with a non-null Boolean acts; the Boolean chooses
					// clearing all invalid books instead of this one.
					if (whichButton == 11) {
						if (onlineId > 0) {
							UrlRouter.openUrl(getActivity(), URL.URL_BOOK_ONLINE_DETAIL + onlineId, null);
						}
						if (isDeleteAll) {
							deleteInvalidBooks();
						} else {
							// The folder name is read by path before the row is deleted, so the
							// folder can be dropped if the deletion emptied it; an empty name
							// skips that check.
							String classNameString = DBAdapter.getInstance().queryBookListClassById(bookPath);
							DBAdapter.getInstance().deleteBook(bookPath);
							SearchBookManager.getInstance().removeByFilePath(bookPath);
							if (!TextUtils.isEmpty(classNameString)) {
								DBAdapter.getInstance().deleteFolderIfIsEmpty(classNameString);
							}
							switchShelfMode(ShelfMode.Normal, null, null);
						}
					}
				}
			}
		});

	}

	// 清理无效本地书，并恢复所有状态
	private void deleteInvalidBooks() {
		try {
			VisibleBookQuery mBookListCursor = new VisibleBookQuery();
			Cursor cursor = mBookListCursor.queryVisibleBooks();
			while (cursor != null && cursor.moveToNext()) {
				final int cartoontype = cursor.getInt(cursor.getColumnIndex("downtotalsize"));
				final int type = cursor.getInt(cursor.getColumnIndex("type"));

				// Cartoon resources, types 26 and 27, books whose file exists, the "Net_Book_Path"
				// entry and books being downloaded are all kept; only the rest are removed.
				if (CartoonUtil.isCartoonResType(cartoontype) || type == 26 || type == 27) {
					continue;
				}

				final String mBookPath = cursor.getString(cursor.getColumnIndex("path"));

				if (FILE.isExist(mBookPath)) {
					continue;
				}

				if (mBookPath.equals("Net_Book_Path")) {
					continue;
				}
				// 排除下载中的图书
				if (DownloadManager.getInstance().isDownloading(mBookPath) || ChapCacheManager.getInstance().isDownloading(mBookPath)) {
					continue;
				}

				SearchBookManager.getInstance().removeByFilePath(mBookPath);

				final String mBookCoverPath = cursor.getString(cursor.getColumnIndex("coverpath"));
				final int bookId = cursor.getInt(cursor.getColumnIndex("bookid"));

				// Removal covers the database row, book and cover files, chapter list and chapter
				// cache, and each per-book record keyed by the id as a string.
				DBAdapter.getInstance().deleteBook(mBookPath);
				FILE.delete(mBookPath);
				FILE.delete(mBookCoverPath);
				FILE.delete(PATH.getChapListPathName_New(bookId));
				FILE.clearChapCache(bookId);
				ChapterAdvHelper.deleteBookAdv(String.valueOf(bookId));
				BookDataHelper.deleteBook(String.valueOf(bookId));
				OpenModeManager.getInstance().deleteOpenMode(String.valueOf(bookId));
				TmpBookPrefs.getInstance().remove(String.valueOf(bookId));
			}
			switchShelfMode(ShelfMode.Normal, null, null);
		} catch (Throwable e) {
			if (e != null) {
				e.printStackTrace();
			}
		}
	}

	// 外面接受到返回键
	@Override
	public boolean onBackPress() {
		if (addingBook) {// 文件导入过程中
			return true;
		}
		if (mPresenter.isCloudSyncing()) {
			mPresenter.onCloudButtonClicked();
			return true;
		}
		if (guideHelper != null && guideHelper.isGuideShowing()) {
			guideHelper.dismissAll();
			return true;
		}
		if (bookCityWindow != null) {
			if (bookCityWindow.dismissIfShowing()) {
				return true;
			}
		}
		if (isAnyGridShown()) {
			return true;
		}
		if (isShelfHeadScrolling()) {
			return true;
		}
		if (addingBook) {// 文件导入过程中
			return true;
		}
		// 拖动过程中按返回键不做处理
		if (isDragging) {
			return true;
		}
		if (dragBottomFrame != null && dragBottomFrame.isShown()) {
			hideMoveToFolderView(false, null);
			return true;
		}
		if (editBar != null && editBar.isShown()) {
			refreshEditMode();
			return true;
		}
		if (folderView != null && folderView.isShown()) {
			enterDragMode((ShelfBook) null, (BookDragView) null);
			return true;
		}
		if ((bottomLayout != null && bottomLayout.isShown()) || (editBarLayout != null && editBarLayout.isShown())) {
			hideEditBars((AnimationCallback) null, false);
			return true;
		}
		if (mainDialog != null && mainDialog.isShowing()) {
			dismissMainDialog((Runnable) null);
			return true;
		}
		// While the open-book animation is pending the back key is consumed; otherwise false lets
		// the host handle it.
		return isWaitingForOpenBookAnimFinish;
	}

	@Override
	public void onDestroy() {
		readTimeManager.release(getActivity());
		// The player callback is removed so the destroyed fragment is no longer notified.
		VoicePlayManager.getInstance().removeCallback(mediaListener);
		PriceRemindManager.getInstance().release();
		super.onDestroy();
	}

	@Override
	public void onReadTimeStarted() {
		if (headParent != null) {
			gridShelf.smoothScrollToPosition(0);
			headParent.setGuideMode(true);
			headParent.showHead();
		}
	}

	@Override
	public void onReadTimeStopped() {
		if (headParent != null) {
			headParent.animateScrollTo(0);
		}
	}

	@Override
	public void onReadTimeChanged(int change) {
		digestLayout.updateByFlag(change);
		// Bit value 2 also refreshes the week read time; digestLayout always gets the full flags.
		if ((change & 2) == 2) {
			WeekReadTimeHelper.refreshReadTime(readTimeLayout);
		}
	}

	@Override
	public boolean isReadTimeActive() {
		// A negative scroll means the header is pulled down into view.
		return headParent != null && headParent.getScrollY() < 0;
	}

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		updateFolderLayoutParams();
		updateFolderTopMargin();
	}

	/**
	 * 执行菜单事件
	 * @param menuItem
	 * @return 是否处理了事件
	 */
	private boolean handleMenuItem(android.view.MenuItem menuItem) {
		boolean handled = true;
		switch (menuItem.getItemId()) {
		case R.id.actionbar_bookshelf_search: // 搜索
			onSearchClick();
			break;
		case R.id.actionbar_bookshelf_plus: // 添加
			onAddButtonClick();
			break;
		default:
			// Other items return false so they can be handled elsewhere.
			handled = false;
			break;
		}
		return handled;
	}

	private void updateFolderSelection(int num, boolean isSelect) {
		// Folder badge counts change only while the folder view is visible.
		if (folderView == null || folderView.getVisibility() != View.VISIBLE) {
			return;
		}
		if (countTextView == null) {
			return;
		}
		BookImageView currentFolder = gridShelf.findFolderView(currentFolderId);
		if (currentFolder != null) {
			if (isSelect) {
				currentFolder.increaseSelectedCount();
			} else {
				currentFolder.decreaseSelectedCount();
			}
			currentFolder.invalidate();
		}
	}

	private void captureBlurBackground() {
		if (rootLayout == null || gridShelf == null) {
			return;
		}
		int w = rootLayout.getMeasuredWidth();
		// Only the top third of the root is captured: a 1080 by 1920 root gives a 1080 by 640
		// bitmap, blurred with radius 20.
		int h = rootLayout.getMeasuredHeight() / 3;

		// The previous bitmap is recycled before a new one is allocated, so at most one is held.
		releaseBlurBitmap();
		// 清除gridshelf旧的绘制cache
		int begin = 0;
		// Caches of at most the first two rows are dropped so the capture draws their current
		// state; with 4 columns that is up to 8 children.
		int len = Math.min(gridShelf.getChildCount(), gridShelf.getNumColumns() * 2);
		for (int i = begin; i < len; i++) {
			View child = gridShelf.getChildAt(i);
			if (child != null) {
				child.destroyDrawingCache();
			}
		}
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		rootLayout.draw(canvas);
		blurBitmap = ImageBlur.blurExistingBitmap(getActivity(), bmp, 20);
	}

	private void showBlurBackground(boolean show) {
		if (show) {
			// Shown only with a live bitmap and only when not already visible.
			if (blurBitmap != null && !blurBitmap.isRecycled() && blurView.getVisibility() != View.VISIBLE) {
				blurView.setImageBitmap(blurBitmap);
				blurView.setVisibility(View.VISIBLE);
			}
		} else {
			// Hiding recycles the bitmap and detaches the view; ensureBlurView adds it back before
			// the next use.
			releaseBlurBitmap();
			blurView.setVisibility(View.GONE);
			if (blurView.getParent() != null && blurView.getParent() == rootLayout) {
				rootLayout.removeView(blurView);
			}
		}
	}

	private void releaseBlurBitmap() {
		// The image is cleared before recycle so the view never holds a recycled bitmap; blurView
		// must already exist.
		blurView.setImageBitmap(null);
		if (blurBitmap != null) {
			if (!blurBitmap.isRecycled()) {
				blurBitmap.recycle();
			}
			blurBitmap = null;
		}
	}

	private void ensureBlurView() {
		if (blurView == null) {
			blurView = new ImageView(getActivity());
			blurView.setScaleType(ImageView.ScaleType.FIT_START);
			blurView.setVisibility(View.GONE);
		}
		// Added as the last, full-size child, so it lies above the rest of rootLayout.
		if (blurView.getParent() == null) {
			rootLayout.addView(blurView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
	}

}
