package com.torbedor.iReader.read.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.view.MotionEvent;
import android.view.WindowManager;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.DB.TmpBookPrefs;
import com.torbedor.iReader.Entrance.WebNavigator;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.core.serializedEpub.bean.DrmResultInfo;
import com.torbedor.iReader.dict.DictWrapper;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.plugin.DictEnginePlugin;
import com.torbedor.iReader.plugin.DictPlugin;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.SerializedEpubBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.TtsPlayController;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterOrderPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.voice.entity.Relation;
import app.syvetia.FeeDispatcher;
import app.mine.MineUrls;
import task.TaskObservable;
import task.TaskObserver;
import report.openbook.OpenBookUploader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

/**
 * 阅读UI。
 * 
 */
public class BookBrowserFragment extends BaseFragment<ChapterOrderPresenter>
		implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver {
	public static boolean isDebugMode = false;
	public MotionEvent lastMotionEvent = null;
	private Activity_BookBrowser_TXT activity;

	private BookLinkHandler adapter;
	public LayoutCore layoutCore;

	public ConfigChanger configChanger;

	public BookView bookView;

	public BaseBook book;
	private String bookId;
	private String bookAdId;
	private boolean autoShowMenu;

	public String mBookPath;

	public String bookType = "";

	private boolean mIsSerialized = false;
	private ReadDuration bookStatTask;
	private boolean feeBuyAlreadyDone = false;
	private boolean feeVipClicked;
	private int currentChapterIndex = -1;
	private boolean fullFeeHtmlLoad = true;

	private TtsPlayController ttsController;
	private boolean dict2Installed;
	private DictEnginePlugin dict2Plugin;

	public boolean isPaused;
	private boolean drmPendingResume;
	private boolean feeKnowOnly;
	private String mCachedBookId;
	private JNINavigationCallback navigationCallback;
	private DictPlugin dictPlugin;
	public static final String DICT_FILE_NAME = "dict.utf8.xdb";
	public static final String DICT_DIR = "dict";
	public static boolean isDictInstalledTest;


	private IdeaManager ideaManager;
	private boolean isUpdateNotifyOn;
	private Relation relation;
	private ReadMenu_Bar readMenuBar;
	private IdeaChangeListener ideaChapterListener;
	boolean pendingRefresh = false;

	class CancelFinishListener implements APP.ProgressCancelListener {

		@Override
		public void onCancel(Object tag) {
			// Cancelling the progress dialog fails the open with reason 2 and closes the activity.
			failOpenWithReason(2);
			getActivity().finish();
		}

	}

	private void openBookBbs() {

		// Runs after 250 ms. The stats cid is the 0-based index plus one, while the URL cid comes
		// from getCurrentChapterId and may be -1.
		getHandler().postDelayed(new Runnable() {

			@Override
			public void run() {
				ArrayMap<String, String> map = new ArrayMap<String, String>();
				map.put("pos", String.valueOf(BID.MenuPosition.bookview_top_menu.ordinal()));
				map.put("bid", String.valueOf(book.getBookItem().mBookID));
				map.put("cid", String.valueOf(layoutCore.getChapIndexCur() + 1));
				BEvent.event("bkmu14", map);

				int cid = getCurrentChapterId();

				String url = URL.URL_BOOK_BBS + book.getBookItem().mBookID + "&cid=" + cid + "&pk=client_readMenu";
				WebNavigator.openWebPageImmediate(getActivity(), url, false,false);

			}
		}, 250);
	}

	/**
	 * Returns the 1-based chapter id, or -1 when the current catalog item is not a ChapterItem.
	 * The instanceof test already excludes null.
	 */
	public int getCurrentChapterId() {
		Object catalogItem = layoutCore.getCatalogItemCur();
		int catalog = -1;
		if (catalogItem != null && catalogItem instanceof ChapterItem) {
			ChapterItem mChapterItem = (ChapterItem) catalogItem;
			catalog = mChapterItem.getId() + 1;
		}
		return catalog;
	}

	public String getCurrentChapterName() {
		Object catalogItem = layoutCore.getCatalogItemCur();
		String name = "";
		if (catalogItem != null && catalogItem instanceof ChapterItem) {
			ChapterItem mChapterItem = (ChapterItem) catalogItem;
			name = mChapterItem.getName();
		}
		return name;
	}

	@Override
	public String onLoadInformationIdeaCountEvent(int minChapIndex, float minPercent, int maxChapIndex,
			float maxPercent) {
		// When the range spans chapters, maxPercent becomes 1.0, so the count runs from minPercent
		// to the end of minChapIndex. The index goes 1-based to the idea manager. Any exception
		// yields "0".
		if (minChapIndex != maxChapIndex) {
			maxPercent = 1.0F;
		}
		int ideaCount = 0;
		try {
			ideaCount = ideaManager.getIdeaCount(minChapIndex + 1, minPercent, maxPercent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return String.valueOf(ideaCount);
	}

	@Override
	public void onNightChanged() {
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// The landscape orientation sets disable_exit_anim to true for the started activity.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			intent.putExtra("disable_exit_anim", true);
		else {
			intent.putExtra("disable_exit_anim", false);
		}
		super.startActivityForResult(intent, requestCode);
		// Unlike startActivity, this also ends the current reading-duration record.
		bookStatTask.finish(false);
	}

	@Override
	public void startActivity(Intent intent) {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			intent.putExtra("disable_exit_anim", true);
		else {
			intent.putExtra("disable_exit_anim", false);
		}
		super.startActivity(intent);
	}
	
	
	
	public void showAutoScrollTip() {
		// Shows the tip at most three times per app version, with the counter starting at the
		// version number. With version 100, the stored values 100, 101 and 102 show the tip and
		// 103 stops it. A stored value below the current version never shows it. parseInt throws
		// if the version string is not numeric.
		int appVersion = Integer.parseInt(Device.APP_UPDATE_VERSION);
		int showTimes =SPHelperTemp.getInstance().getInt("AutoScrollNum", appVersion );
		if (showTimes >= appVersion && showTimes < appVersion + 3) {
			showTimes++;
			SPHelperTemp.getInstance().setInt("AutoScrollNum", showTimes);
			APP.showToast(R.string.tip_auto_scroll);
		}
	}

	public void restoreSystemStatusBar() {
		// Acts only on API level 18, and only when the read config hides the system bar.
		if (Build.VERSION.SDK_INT != 18) {
			return;
		}

		if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
			activity.showSystemStatusBar();
		}
	}

	private boolean isChapFeeBook() {
		// Type 24 marks a chapter-fee book. Null book or book item gives false.
		return book != null && book.getBookItem() != null && book.getBookItem().mType == 24;
	}

	private void initDictPlugin() {
		// plugin_dict2 takes precedence. plugin_dict is created and initialised only when dict2 is
		// not installed, so dictPlugin stays null otherwise.
		dict2Plugin = (DictEnginePlugin) PluginFactory.createPlugin("plugin_dict2");
		if (isDict2PluginInstalled()) {
			dict2Plugin.initDictEngine();
		} else {
			dictPlugin = (DictPlugin) PluginFactory.createPlugin("plugin_dict");
			if (isDictPluginInstalled()) {
				DictWrapper.initDict(PluginUtil.getPlugDir("plugin_dict"), true);
				core.setDictPath(PluginUtil.getPlugDir("plugin_dict") + DICT_FILE_NAME);
			}
		}
	}

	private boolean isDictPluginInstalled() {
		// Installed means a non-null plugin, a plugin.meta file in its directory, and isInstall
		// returning true.
		return dictPlugin != null && FILE.isExist(PluginUtil.getPlugDir("plugin_dict") + "plugin.meta") && dictPlugin.isInstall(0.0, false);
	}

	private boolean isDict2PluginInstalled() {
		return dict2Plugin != null && FILE.isExist(PluginUtil.getPlugDir("plugin_dict2") + "plugin.meta") && dict2Plugin.isInstall(0.0, false);
	}

	@Override
	public JNIHtmlItem onLoadFeeHtml(int chapIndex) {
		// Returns chapter fee HTML only when every condition holds, otherwise null.
		// isChapFeeBook() must stay ahead of the SerializedEpubBook cast, because the && chain
		// short-circuits before the cast for other book types. With fullFeeHtmlLoad false, only
		// the current chapter qualifies. Effect mode 3 never gets fee HTML.
		return (fullFeeHtmlLoad || book.getChapIndex() == chapIndex) && isChapFeeBook() && !book.isFineBook()
				&& ((SerializedEpubBook) book).needsCatalogChapter(chapIndex)
				&& !FeeManager.isAutoOrderBook(book.getBookItem().mBookID)
				&& ConfigMgr.getInstance().getReadConfig().mBookEffectMode != 3
						? mPresenter.buildChapterHtml(String.valueOf(book.getBookItem().mBookID), chapIndex) : null;
	}

	/**
	 * 重新加载订阅章节
	 */
	public void reloadFeeChapter(final int chapterIndex) {
		if (!book.isFineBook()) {
			getHandler().post(new Runnable() {

				@Override
				public void run() {
					int[] chaps = null;
					// -1 reloads the current chapter and -2 passes null to reloadFeeHtml. Any
					// other value is taken as 1-based and shifted to 0-based, so chapterIndex 5
					// reloads index 4. The page is refreshed only when reloadFeeHtml reports true.
					if (chapterIndex == -1) {
						chaps = new int[] { book.getChapIndex() };
					} else if (chapterIndex == -2) {
						chaps = null;
					} else {
						chaps = new int[] { chapterIndex - 1 };
					}
					if (layoutCore.reloadFeeHtml(chaps)) {
						layoutCore.onRefreshPage(true);
					}
				}
			});
		}
	}

	@Override
	public boolean onBackPress() {
		// Always consumes the back press.
		finish();
		return true;
	}

	public boolean isBookEmptyOrNull() {

		// True only when book is non-null and is a fine book.
		return book != null && book.isFineBook();
	}

	/**
	 * Holds the fragment weakly so the idea manager does not keep it alive. Layout is re-applied
	 * only when the current chapter is among the changed ones.
	 */
	private static class IdeaChangeListener implements IdeaManager.ChapterIdeaListener {
		private WeakReference<BookBrowserFragment> fragmentRef;

		public IdeaChangeListener(BookBrowserFragment fragment) {
			fragmentRef = new WeakReference<BookBrowserFragment>(fragment);
		}

		@Override
		public void onChaptersLoaded(boolean fullUpdate, ArrayList<Integer> changedChapters) {
			if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().layoutCore == null) {
				return;
			}

			if (changedChapters.contains(fragmentRef.get().curChapterId)) {
				fragmentRef.get().layoutCore.applyConfigChange();
				fragmentRef.get().scheduleRefresh();
			}
		}
	}

	/**
	 * 关闭底部虚拟按键.
	 */
	public void closeNavigationBarIfHidden() {
		// Leaves the navigation bar alone while any of these four windows is showing.
		if (mControl.isShowing(900000001) || mControl.isShowing(900000000)
				|| mControl.isShowing(800000000)||mControl.isShowing(900000004)) {
			return;
		}
		SystemBarUtil.closeNavigationBar(getActivity());
	}

	private boolean shouldShowRelationGuide() {
		// The relation guide needs autoShowMenu and fewer than two recorded shows for this book
		// id.
		return autoShowMenu
				&& TmpBookPrefs.getInstance().getInt("bookRelation" + bookId, 0) < 2;
	}

	private String buildRenameLog(String dst, String src, boolean isBefore) {
		StringBuilder builder = new StringBuilder();
		builder.append(isBefore ? "Rename Before, " : "Rename After, ");

		builder.append("fileZero=");
		File fileZero = new File(dst);
		// Paths are written only in the "before" entry. The "after" entry lists file flags alone.
		if (isBefore) {
			builder.append(dst);
		}
		builder.append(", isHidden=");
		builder.append(fileZero.isHidden());
		builder.append(", exists=");
		builder.append(fileZero.exists());
		builder.append(", canRead=");
		builder.append(fileZero.canRead());
		builder.append(", canWrite=");
		builder.append(fileZero.canWrite());

		File fileNew = new File(src);
		builder.append(" ； fileNew=");
		if (isBefore) {
			builder.append(src);
		}
		builder.append(", isHidden=");
		builder.append(fileNew.isHidden());
		builder.append(", exists=");
		builder.append(fileNew.exists());
		builder.append(", canRead=");
		builder.append(fileNew.canRead());
		builder.append(", canWrite=");
		builder.append(fileNew.canWrite());
		return builder.toString();
	}

	private void onChapterDownloaded(final int bookId, final int chapterId, boolean previewCostChap) {

		layoutCore.notifyDownLoadChapFinish(true);
	}

	/**
	 * 书籍无权限，弹出对话框
	 */
	private void handleDrmError(final DrmResultInfo resultInfo) {
		APP.hideProgressDialog();
		// Auto-order chapter-fee books skip the dialog. The chapter is bought in the background
		// and the method returns here.
		if (isChapFeeBook() && FeeManager.isAutoOrderBook(resultInfo.bookId)) {
			TaskObserver taskObserver = new TaskObserver() {
				@Override
				public void onUpdate(TaskObservable who, boolean event, Object param) {
					APP.hideProgressDialog();
					if (event) {
						// On success, without a pending resume the book opens from the start. With
						// no book item loaded, the download is reported finished and the fee
						// chapter is reloaded. Otherwise the chapter is reopened. On failure, auto
						// scroll stops and the download is reported failed.
						if (!drmPendingResume)
							openBookFromStart();
						else if (book == null || book.getBookItem() == null) {
							mCachedBookId = "MSG_BOOKOPEN_DRM_ERROR_NEED_BUY.isAutoOrder";
							onChapterDownloaded(resultInfo.bookId, resultInfo.chapterId, false);
							reloadFeeChapter(resultInfo.chapterId);
						} else {
							openChapterInternal(book.getBookItem().mBookID, resultInfo.chapterId, true);
						}
					} else {
						layoutCore.onStopAutoScroll();
						layoutCore.notifyDownLoadChapFinish(false);
					}
				}

			};
			OpenBookUploader.getInstance().appendRecord(
					"chapFee,handleDrmErrorNeedBuy,isAutoOrder,bookId=" + resultInfo.bookId + ",chapter="
							+ resultInfo.chapterId);
			FeeDispatcher.getInstance().requestChapFee(resultInfo.bookId, resultInfo.chapterId, taskObserver, false);
			return;
		}

		String prompt = (StringUtil.isEmpty(resultInfo.msg)) ? getString(R.string.tip_openbook_fail_drm_usr_invalid) : resultInfo.msg;
		final ActivityBase activity = ((ActivityBase) getActivity());
		activity.getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
			@Override
			public void onEvent(int which, Object tag) {
				// Button 13 with status other than 1 or 3 is the free-read choice. A chapter-fee
				// book is reset to position 0 and reopened, and book type 5 jumps to the preview.
				if (which == 13 && 1 != resultInfo.mStatus && 3 != resultInfo.mStatus) {
					Map<String, String> clickMap = new ArrayMap<>();
					clickMap.put("page_type", "reading");
					clickMap.put("page_key", getBookId2());
					clickMap.put("page_name", getBookName());
					clickMap.put("cli_res_type", "read");
					clickMap.put("cli_res_id", String.valueOf(resultInfo.msgType));
					clickMap.put("cli_res_name", "drm弹窗");
					BEvent.clickEvent(clickMap, true, null);
					if (isChapFeeBook()) {
						// 打开书籍
						String pos = core.createPosition(0, 0, false);
						if (pos != null) {
							book.setReadPosition(pos);
						}
						openBookFromStart();
					} else {
						if (book.getBookType() == 5) {
							// 跳到預覽頁
							BookBrowserFragment.this.activity.jumpToPreview(book.getBookItem().mBookID, mBookPath);
						}
					}
				} else if (13 == which) {
					Map<String, String> clickMap = new ArrayMap<>();
					clickMap.put("page_type", "reading");
					clickMap.put("page_key", getBookId2());
					clickMap.put("page_name", getBookName());
					clickMap.put("cli_res_type", "buy_vip");
					clickMap.put("cli_res_id", String.valueOf(resultInfo.msgType));
					clickMap.put("cli_res_name", "drm弹窗");
					BEvent.clickEvent(clickMap, true, null);
					feeVipClicked = true;
					if (isChapFeeBook()) {
						currentChapterIndex = resultInfo.chapterId;
					}
					String vipUrl = Util.pinUrlParam(URL.appendURLParamNoSign(MineUrls.URL_VIP), "pk=CLI_my_vip&pca=reading");
					WebNavigator.openWebPageImmediate(getActivity(),vipUrl, false,false);

				} else {
					boolean isConfirm = which == 11;
					if (isConfirm && !feeKnowOnly) {

						Map<String, String> clickMap = new ArrayMap<>();
						clickMap.put("page_type", "reading");
						clickMap.put("page_key", getBookId2());
						clickMap.put("page_name", getBookName());
						clickMap.put("cli_res_type", "buy");
						clickMap.put("cli_res_id", String.valueOf(resultInfo.msgType));
						clickMap.put("cli_res_name", "drm弹窗");
						BEvent.clickEvent(clickMap, true, null);
						// 确认
						if (Device.getNetType() == -1) {
							failOpenWithReason(10);
							if (!isChapFeeBook() || !drmPendingResume) {
								finish();
							}
						} else {
							feeBuyAlreadyDone = true;
							if (isChapFeeBook()) {

								currentChapterIndex = resultInfo.chapterId;
								APP.showProgressDialog(APP.getString(R.string.loading_order),
										new FeeDispatcher.CancelListener() {

											@Override
											public void onCancel(Object tag) {

												super.onCancel(tag);
												if (!drmPendingResume) {
													finish();
												}
											}
										}, null);
								OpenBookUploader.getInstance().appendRecord(
										"chapFee,handleDrmErrorNeedBuy,showDialog,bookId=" + resultInfo.bookId + ",chapter="
												+ resultInfo.chapterId);
								FeeDispatcher.getInstance().requestChapFee(resultInfo.bookId, resultInfo.chapterId, null, false);
							} else {
								mIsSerialized = true;
								if(book!=null&&book.getBookItem()!=null){
									String strUrl="iReaderEpub://book?bookid=" + book.getBookItem().mBookID;
									adapter.openUrl(getActivity(),book,strUrl);
								}
							}
						}
					} else {
						if (isConfirm && feeKnowOnly) {
							Map<String, String> clickMap = new ArrayMap<>();
							clickMap.put("page_type", "reading");
							clickMap.put("page_key", getBookId2());
							clickMap.put("page_name", getBookName());
							clickMap.put("cli_res_type", "know");
							clickMap.put("cli_res_id", String.valueOf(resultInfo.msgType));
							clickMap.put("cli_res_name", "drm弹窗");
							BEvent.clickEvent(clickMap, true, null);
						} else {
							Map<String, String> clickMap = new ArrayMap<>();
							clickMap.put("page_type", "reading");
							clickMap.put("page_key", getBookId2());
							clickMap.put("page_name", getBookName());
							clickMap.put("cli_res_type", "cancel");
							clickMap.put("cli_res_id", String.valueOf(resultInfo.msgType));
							clickMap.put("cli_res_name", "drm弹窗");
							BEvent.clickEvent(clickMap, true, null);
						}
						// Cancel, or the single "know" button, closes the reader except for a
						// chapter-fee book pending resume. TTS stops either way.
						if (!isChapFeeBook() || !drmPendingResume) {
							finish();
						}
						if (ttsController != null) {
							ttsController.stop(BID.TTSStopBy.fee, true);
						}
						if (readMenuBar != null && readMenuBar.isShown()) {
							readMenuBar.refreshChapUI();
						}
					}
				}
			}
		});

		String posTitle = getString(R.string.btn_cancel);
		String neutral = "";
		String negTitle = getString(R.string.drm_error_dialog_positive);
		// feeKnowOnly is read by the listener only when a button is clicked. It must therefore be
		// set here, before showDialog, and is reset on every call.
		feeKnowOnly = false;
		if (1 == resultInfo.mStatus) {
			neutral = getString(R.string.drm_error_dialog_neutral);
		} else if (3 == resultInfo.mStatus){
			posTitle = "";
			neutral = "";
			negTitle = getString(R.string.drm_error_dialog_single_btn);
			feeKnowOnly = true;
		} else if (!drmPendingResume && !book.getBookItem().isMagazine()) {
			neutral = getString(R.string.drm_error_dialog_free_read);
		}

		Map<String, String> showMap = new ArrayMap<>();
		showMap.put("page_type", "reading");
		showMap.put("page_key", getBookId2());
		showMap.put("page_name", getBookName());
		showMap.put("cli_res_type", "expose");
		showMap.put("cli_res_id", String.valueOf(resultInfo.msgType));
		showMap.put("cli_res_name", "drm弹窗");
		BEvent.showEvent(showMap, true, null);
		activity.getAlertDialogController().showDialog(activity, prompt, getString(R.string.ask_tital), posTitle, neutral, negTitle, true, false);
	}

	/**
	 * 通用设置按键屏幕按键亮度方案
	 */

	static class ButtonBrightnessHelper {
		private static Field field;

		static boolean isButtonBrightnessAvailable() {

			// A found field is cached. A failed lookup leaves field null, so the reflection is
			// retried on every call.
			if (field == null) {
				try {
					field = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
					return true;
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				}
				return false;
			}
			return true;
		}

		static void setButtonBrightness(WindowManager.LayoutParams params, float value) {
			// Does nothing until isButtonBrightnessAvailable has found the field. Reflection
			// errors are only printed.
			if (field != null) {
				try {
					field.setFloat(params, value);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
