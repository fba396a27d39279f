package com.torbedor.iReader.read.ui;

import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import app.rennelio.ChapterAdapter;
import app.rennelio.ChapterListController;
import app.rennelio.DragListener;
import app.rennelio.MarkAdapter;
import app.rennelio.NoteAdapter;
import app.syvetia.FeeDispatcher;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.EBK3ChapterItem;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.core.ebk3.BulkDownloadListener;
import com.torbedor.iReader.core.ebk3.PackDownloadManager;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.DayTheme;
import com.torbedor.iReader.read.Config.LastReadStyle;
import com.torbedor.iReader.read.Config.OrderedItem;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterOrderPresenter;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.ui.window.WindowReadFont;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class BookBrowserFragment extends BaseFragment<ChapterOrderPresenter> implements
		JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver {

	public final static String DICT_FILE_NAME = "dict.utf8.xdb";

	private int lastTouchX = -1;
	private int lastTouchRawY = -1;

	public MotionEvent lastMotionEvent = null;
	private WindowCustomBackgroundTheme backgroundThemeWindow;

	public BaseBook book;
	private long highLightId;
	private ChapterListController mDialogView;

	public static boolean sIsReading;
	public static boolean sIsBookOpened = false;
	private boolean mIsPausing;
	private ReaderStateHelper readerStateHelper;
	private ReaderViewHelper readerViewHelper;
	private boolean mIsResumed;
	private CountDownTimer countDownTimer;
	private IdeaManager ideaManager;
	private boolean serialCatalogFilled;
	private GalleryManager galleryManager;
	public boolean isLoaded;
	private View mRootView;
	public LayoutCore layoutCore;
	public ConfigChanger configChanger;
	public BookView bookView;
	public String readSource = "";
	private boolean mIsExiting = false;


	/**
	 * Holds the fragment weakly so the idea manager does not keep it alive. Callbacks arriving
	 * after the fragment is gone, or before layoutCore exists, are ignored.
	 */
	private static class IdeaChangeListener implements IdeaManager.ChapterIdeaListener {

		private WeakReference<BookBrowserFragment> fragmentRef;

		public IdeaChangeListener(BookBrowserFragment fragment) {
			this.fragmentRef = new WeakReference<BookBrowserFragment>(fragment);
		}

		@Override
		public void onChaptersLoaded(boolean isPercent, ArrayList<Integer> chapIds) {
			if (fragmentRef == null || fragmentRef.get() == null
					|| fragmentRef.get().layoutCore == null) {
				return;
			}
			// Reapply config and refresh only when the current chapter is among the loaded ones.
			// Other chapters pick up their ideas when they are laid out.
			if (chapIds.contains(fragmentRef.get().curChapterId)) {
				fragmentRef.get().layoutCore.applyConfigChange();
				fragmentRef.get().scheduleRefresh();
			}
		}

	}

	class BundleKeys {
		static final String BEFORE_CLOSE = "before_close";
		static final String LOCATION = "location";

		static final String CALLBACK = "callback";
		static final String DATA = "data";

	}

	class CancelFinishListener implements APP.ProgressCancelListener {

		@Override
		public void onCancel(Object userData) {
			failOpenWithReason(2);
			getActivity().finish();
		}

	}

	class ReadKeyListener implements View.OnKeyListener {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (mControl.hasShowWindow()) { // volume keys are not consumed while a window is shown
				switch (keyCode) {
					case KeyEvent.KEYCODE_VOLUME_UP:
					case KeyEvent.KEYCODE_VOLUME_DOWN:
						return false;
				}
			}

			// All other keys are translated and handed to layoutCore, whose return value decides
			// whether the key is consumed.
			int key = Util.getJNIKeyEventCode(event);
			int action = Util.getJNIKeyEventAction(event);
			return layoutCore.onKey(key, action);
		}

	}

	private void openReaderSetting() {
		BEvent.event("bkmu12");
		bookView.requestRender();
		// The settings screen opens after the render request, and its result comes back with
		// request code 0x11.
		getHandler().postDelayed(new Runnable() {

			@Override
			public void run() {
				restoreSystemStatusBar();
				Intent intent = new Intent(getActivity(), ActivityReaderSetting.class);
				intent.putExtra("setting_type", "default");
				startActivityForResult(intent, 0x11);
				Util.overridePendingTransition(getActivity(), R.anim.push_left_in,
						R.anim.push_left_out);
			}
		}, 300);
	}

	private void showCatalogWindow(boolean reload) {
		if (mDialogView == null) {
			mDialogView = new ChapterListController(getActivity());
			mDialogView.setIdeaManager(ideaManager);
		}

		// The status listener is set again on every call, including when the controller is reused.
		// Closing drops the controller, so the next call builds a fresh one.
		mDialogView.setWindowStatusListener(new ListenerWindowStatus() {
			@Override
			public void onOpened(int listenerId) {
			}

			@Override
			public void onClosed(int listenerId) {
				mDialogView.releaseIdeaPage();
				mDialogView = null;
				if (isChapFeeBook()) {
					// Falls back to "0" when the book or its item is missing, so detaching never
					// needs a real id.
					String bookId = "0";
					if (book != null && book.getBookItem() != null) {
						bookId = book.getBookItem().mBookID + "";
					}
					// Chapter-fee books detach the chapter pack listener; other books clear the
					// pack download progress listener.
					FeeDispatcher.getInstance().attachChapPackListener(bookId, null);
				} else {
					PackDownloadManager.getInstance().setProgressListener(
							(BulkDownloadListener) null);
				}
			}
		});

		mDialogView.setListener(new DragListener() {

			@Override
			public void onItemMoved(Object itemData, Object adapter, int position) {
				// 目录条目事件响应
				mControl.dissmiss(900000001);
				if (adapter instanceof ChapterAdapter) {
					// 跳至某一章
					ChapterItem chapter = (ChapterItem) itemData;
					layoutCore.onGotoChap(chapter.getId());
					FeeManager.getInstance().setPayInfo("CLI_bkmu0901", "chapList");
					ArrayMap<String, String> map = new ArrayMap<String, String>();
					// The chapter id is reported one-based, so chapter 0 is sent as "1".
					map.put("cid", String.valueOf(chapter.getId() + 1));
					BEvent.event("bkmu0901", map);
				} else if (adapter instanceof MarkAdapter) {
					// 书签位置
					BookMark bookmark = (BookMark) itemData;
					layoutCore.onGotoPosition(bookmark.mPositon);
					BEvent.event("bkmarkList");
				} else if (adapter instanceof NoteAdapter) {
					// 划线笔记位置
					if (itemData instanceof BookHighLight) {
						layoutCore.onGotoPosition(((BookHighLight) itemData).positionS);
					} else {
						layoutCore.onGotoPosition(((PercentIdeaBean) itemData).positionE);
					}
					BEvent.event("notesList");
				}
			}
			@Override
			public void onItemDropped(Object data, Object adapter, int position) {
				if (adapter instanceof ChapterAdapter) {
				} else if (adapter instanceof MarkAdapter) {
					mDialogView.showMarkMenu(getActivity(), data);
				} else if (adapter instanceof NoteAdapter) {
					mDialogView.showIdeaMenu(getActivity(), data, position);
				}
			}
		});
		// Size is passed as 0 by 0 when the root view has not been set.
		mDialogView.show2(mControl, book, layoutCore, configChanger.getRenderConfig(),
				mRootView != null? mRootView.getWidth() : 0,
				mRootView != null? mRootView.getHeight() : 0);
	}

	/**
	 * Returns true only when the JNI catalog was rebuilt and the page needs repainting.
	 */
	private boolean fillEbk3Catalog() {
		boolean needRepaint = false;
		// add catalog to JNI
		if (layoutCore != null) {
			List<ChapterItem> list = book.getChapters(false);
			if (list != null) {
				int count = list.size();
				if (count > 0) {
					// The JNI catalog is rebuilt from scratch in the order clear, start, items,
					// over. An empty or null list leaves the previous catalog in place and returns
					// false. The start call still announces book.getChapterCount() even though
					// null or foreign items are skipped.
					layoutCore.clearCatalogList();
					layoutCore.addCatalogStart(book.getPageCount(), book.getChapterCount());
					for (int i = 0; i < count; ++i) {
						ChapterItem item = list.get(i);
						if (item != null && item instanceof EBK3ChapterItem) {
							EBK3ChapterItem ebk3Item = (EBK3ChapterItem) item;
							layoutCore.addCatalogItem(ebk3Item.mName,
									ebk3Item.mWordCount, ebk3Item.getChapIndex(),
									ebk3Item.getEditVersion(), ebk3Item.isDeleted());
						}
					}

					layoutCore.addCatalogOver();
					needRepaint = true;
				}
			}
		}

		return needRepaint;
	}

	/**
	 * Fills the JNI catalog with the chapters of a serial epub book.
	 *
	 * @return true if the catalog was filled
	 */
	private boolean fillSerialEpubCatalog() {
		boolean needRepaint = false;
		// Only chapter-fee books are filled here. For any other book this returns false without
		// touching the catalog.
		if (layoutCore != null && isChapFeeBook()) {
			List<ChapterItem> list = book.getChapters(false);
			if (list != null) {
				int count = list.size();
				if (count > 0) {
					layoutCore.clearCatalogList();
					layoutCore.addCatalogStart(book.getPageCount(), book.getChapterCount());
					for (int i = 0; i < count; ++i) {
						ChapterItem item = list.get(i);// 目录填充时
						if (item != null && item instanceof SerialEpubChapterItem) {
							SerialEpubChapterItem ccItem = (SerialEpubChapterItem) item;
							layoutCore.addCatalogItem(ccItem.mName,
									ccItem.mWordCount, ccItem.getChapIndex(),
									ccItem.getEditVersion(), ccItem.isDeleted());
							// The empty string is written back into the item so that split never
							// sees null. Splitting "" yields one empty entry, not an empty array.
							if (ccItem.mChapFiles == null) {
								ccItem.mChapFiles = "";
							}
							String[] chapFiles = ccItem.mChapFiles.split(";");
							// Word and size lists are passed as null when the field is empty, so
							// parseIntArray is only reached with text to split.
							layoutCore.addCatalogData(ccItem.getChapIndex(), ccItem.mLevel,
									chapFiles,
									TextUtils.isEmpty(ccItem.mChapWords) ? null : parseIntArray(ccItem.mChapWords
											.split(";")),
									TextUtils.isEmpty(ccItem.mChapSizes) ? null : parseIntArray(ccItem.mChapSizes
											.split(";")));
						}
					}
					layoutCore.addCatalogOver();
					// This is set whenever the list is non-empty, even if none of its items is a
					// SerialEpubChapterItem.
					serialCatalogFilled = true;
					needRepaint = true;// 刷新目录
				}
			}
		}
		return needRepaint;
	}

	/**
	 * Returns null for a null or empty array. Entries that do not parse become -1 instead of
	 * failing the whole array, so "12; x;7" gives {12, -1, 7} after trimming.
	 */
	private static int[] parseIntArray(String[] strArray) {
		if (strArray == null || strArray.length == 0)
			return null;
		int[] arr = new int[strArray.length];
		for (int i = 0; i < strArray.length; i++) {
			try {
				arr[i] = Integer.parseInt(strArray[i].trim());
			} catch (NumberFormatException e) {
				arr[i] = -1;
			}
		}
		return arr;
	}

	private void showBackgroundThemeWindow() {
		String strFirstGuild = "guideOld19";
		if (GuideHelper.shouldShowGuide(strFirstGuild)) {
			Message msg = Message.obtain();
			msg.what = 910034;
			APP.sendMessage(msg);
		}
		// Built with the application context rather than the activity.
		WindowCustomBackgroundTheme wt = new WindowCustomBackgroundTheme(getActivity()
				.getApplicationContext());
		backgroundThemeWindow = wt;

		wt.setOnViewClickListener(new WindowCustomBackgroundTheme.OnViewClickListener() {

			@Override
			public void onItemClick(View v, int action, OrderedItem item) {
				int color;
				WindowReadFont w = (WindowReadFont) mControl
						.getWindow(900000001);
				if (w != null) {
					w.changeThemeSelected(item);
				}

				configChanger.themeTo(item.thumb);
				switch (action) {
					case 1:
						color = (Integer) v.getTag();
						configChanger.fontColorTo(color);
						ArrayMap<String, String> param = new ArrayMap<String, String>();
						param.put("ztys", String.valueOf(color));
						BEvent.event("bkmu060301", param);
						break;

					case 2:
						// Thumbs with this prefix switch night mode on. Any other theme is
						// recorded as the read style and turns night mode off.
						if (item.thumb.startsWith("theme_bg_yejian")) {
							ConfigMgr.getInstance().getReadConfig().changeReadNight(item.thumb);
							ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
						} else {
							ConfigMgr
									.getInstance()
									.getGeneralConfig()
									.changeReadStyleRec(
											ConfigMgr.getInstance().getReadConfig().mUseTheme);
							ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
						}

						// The tag is either an Integer colour or a DayTheme whose image path
						// becomes the background.
						Object obj = v.getTag();
						if (obj instanceof Integer) {
							color = (Integer) obj;
							configChanger.bgColorTo(color);
						} else {
							DayTheme theme = (DayTheme) v.getTag();
							configChanger.useBgImg(true);
							configChanger.bgImgTo(theme.bgImgPath);
						}
						break;
				}
			}

			@Override
			public void onViewClick(View v, int action, OrderedItem item) {
				switch (action) {
					case 4:
						configChanger.themeTo(item.thumb);
						if (item.thumb.startsWith("theme_bg_yejian")) {
							ConfigMgr.getInstance().getReadConfig().changeReadNight(item.thumb);
							ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
						} else {
							ConfigMgr
									.getInstance()
									.getGeneralConfig()
									.changeReadStyleRec(
											ConfigMgr.getInstance().getReadConfig().mUseTheme);
							ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
						}

						// Restores the user's stored style: an image or a colour background, plus
						// the font colour.
						reloadFeeChapter(-2);
						LastReadStyle style = ConfigMgr.getInstance().getConfig_UserStore();
						if (style.useBgImg) {
							configChanger.useBgImg(true);
							configChanger.bgImgTo(style.bgImgPath);
						} else {
							configChanger.bgColorTo(style.bgColor);
						}
						configChanger.fontColorTo(style.fontColor);
						WindowReadFont w = (WindowReadFont) mControl
								.getWindow(900000001);
						if (w != null) {
							w.changeThemeSelected(item);
						}
						APP.showToast("设置成功");
						EventMapData data = new EventMapData();
						data.page_type = "reading";
						data.page_name = "书籍阅读页";
						data.page_key = getBookId2();
						data.cli_res_type = "recovery";
						data.block_type = "background";
						data.block_name = "自定义背景";
						Util.clickEvent(data);
						break;
					case 3:
						// 跳至图库
						BEvent.event("bkmu_bkg");
						// Removing first means repeated taps within 200 ms open the gallery only
						// once.
						getHandler().removeCallbacks(mOpenImageRunnable);
						getHandler().postDelayed(mOpenImageRunnable, 200);

						EventMapData dataImg = new EventMapData();
						dataImg.page_type = "reading";
						dataImg.page_name = "书籍阅读页";
						dataImg.page_key = getBookId2();
						dataImg.cli_res_type = "image";
						dataImg.block_type = "background";
						dataImg.block_name = "自定义背景";
						Util.clickEvent(dataImg);
						break;
				}
			}
		});

		// The window is placed using the last touch point, which is -1 until a touch has been
		// recorded.
		wt.setWindowInfo(APP.isScreenPortrait, isImmersive2(), lastTouchX, lastTouchRawY);
		mControl.show(900000002, wt);
	}

	private void adjustAutoScrollSpeed(int value) {
		int speed = ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed;
		speed += value;
		// Clamp to 1..100. For example, 98 plus 5 gives 103, which is stored as 100, and 3 minus 5
		// becomes 1.
		if (speed > 100)
			speed = 100;
		if (speed < 1)
			speed = 1;
		configChanger.autoScrollSpeedTo(speed);
		layoutCore.setConfigScrollSpeed(speed);
		// Speed is stored on a 1..100 scale but shown reversed, so stored 1 is reported as 100 and
		// stored 100 as 1. For example, 30 plus 5 gives 35, which is shown as 66.
		APP.showToast(APP.getString(R.string.tip_scroll_speed) + (101 - speed));
	}

	/**
	 * Reaches WindowManager.LayoutParams.buttonBrightness by reflection, because the field may not
	 * exist on every platform build.
	 */
	static class ButtonBrightnessHelper {

		private static Field buttonBrightnessField;

		static boolean isButtonBrightnessAvailable() {
			// A successful lookup is cached in the static field. A failed lookup is retried on
			// every call.
			if (buttonBrightnessField == null) {
				try {
					final Class<?> clazz = Class
							.forName("android.view.WindowManager$LayoutParams");
					buttonBrightnessField = clazz.getField("buttonBrightness");
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					return false;
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
					return false;
				}
			}
			return true;
		}

		static void setButtonBrightness(WindowManager.LayoutParams wl, float value) {
			// This does nothing until isButtonBrightnessAvailable has found the field.
			if (buttonBrightnessField != null) {
				try {
					buttonBrightnessField.setFloat(wl, value);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}

	}

}
