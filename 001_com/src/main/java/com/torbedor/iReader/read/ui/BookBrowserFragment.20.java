package com.torbedor.iReader.read.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Entrance.WebNavigator;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.cloud3.vo.BookNoteData;
import com.torbedor.iReader.idea.IdeaDialog;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Search.SearchItem;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.AppFlags;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterOrderPresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowGravity;
import com.torbedor.iReader.ui.window.WindowReadQuick;
import com.torbedor.iReader.ui.window.WindowReadSearch;
import galvono.GiftEventTracker;
import dialog.DialogView;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class BookBrowserFragment extends BaseFragment<ChapterOrderPresenter>
		implements JNIEventCallback, JNITokenLoader,
		GlobalObserver.EpubFontSwitchObserver {
	public static boolean sBookOpened;
	public static boolean isDebugMode = false;
	private boolean mIsFirstStart;
	private Searcher mSearcher;
	private com.torbedor.iReader.read.Tts.TtsPlayController mTtsPlayController;
	private int mTtsSpeed;
	private ReadMenu_Bar mReadMenuBar;
	private AbsWindow mMenuWindow;
	private boolean mEnableVolumeKey;
	private boolean mRestMindDisabled;
	private IdeaDialog mIdeaDialog;
	private ReadPopupWindow mCustomObserver;
	private MenuPopup mMenuPopup;
	private FooterWindow mFooterWindow;
	private ViewHighLight mViewHighLight;
	private DialogView mDialogView;
	private String mExtraInfo;
	private BookNoteData mBookNote;
	private SystemBarTintManager mSystemBarTintManager;
	private GalleryManager mGalleryManager;
	private boolean mPageJumpingBrowse;
	public boolean mIsZoom;
	private Activity_BookBrowser_TXT activity;
	private IReadWidget mReadWidget;
	private ReadDuration mReadDuration;
	public LayoutCore mLayout;
	public ConfigChanger mConfigChanger;
	public BookView mBookView;
	public BaseBook mBook;
	private boolean mGoToOnlineBook;
	private long mCurBookID;
	private boolean mIsPaused;
	private boolean mInitialized = false;
	public MotionEvent mDownEvent = null;
	private com.torbedor.iReader.read.Core.Class.BookEpubData mBookEpubData = new com.torbedor.iReader.read.Core.Class.BookEpubData();
	private boolean mFirstLoad = true;
	private boolean mHasLoaded = false;
	public String mFromSource = "";
	private ArrayMap<String, String> mCapHashName = new ArrayMap<>();
	private boolean mShowingTip = false;
	private int mReadMode = 1;
	private int mLastChapterId = -1;
	private int mLastPageIndex = -1;
	boolean mIsExiting = false;

	/**
	 * Resolves the hidden WindowManager.LayoutParams.buttonBrightness field by reflection, because
	 * it cannot be referenced directly on every platform level.
	 */
	static class ButtonBrightnessHelper {
		private static Field sButtonBrightnessField = null;

		static boolean isButtonBrightnessAvailable() {
			// The field is cached after the first successful lookup; a failed lookup leaves it
			// null, so every later call retries the reflection and returns false again.
			if (sButtonBrightnessField == null) {
				try {
					Class<?> layoutParamsCls = Class.forName("android.view.WindowManager$LayoutParams");
					sButtonBrightnessField = layoutParamsCls.getField("buttonBrightness");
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

		/**
		 * Does nothing until isButtonBrightnessAvailable() has found the field, so callers should
		 * check availability first. Reflection errors are only logged and leave the attributes
		 * unchanged.
		 */
		static void setButtonBrightness(WindowManager.LayoutParams attributes, float brightness) {
			if (sButtonBrightnessField != null) {
				try {
					sButtonBrightnessField.setFloat(attributes, brightness);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private boolean checkSdcardAndFinish() {
		boolean ret = false;
        // Books stored in internal storage never need the SD card, so only other books can end the
        // page here.
        boolean isInternal = mBook != null && PATH.isInternalBook(mBook.getBookItem().mFile);
		// Returns true after calling finish() so the caller can stop further setup.
		if (!isInternal && Util.toastSdcard()) {
			this.finish();
			ret = true;
		}
		return ret;
	}

	private boolean isMenuPopupShowing() {
		return (mMenuPopup != null && mMenuPopup.isShowing());
	}

    private void applySystemBarFlags() {
        // While the menu is open the menu owns the bar state, so the flags are left alone.
        boolean hasShowMenu = mControl.hasShowMenu();
        if (hasShowMenu)
            return;

        if (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            // Each branch clears the opposite flag before setting its own, so FLAG_FULLSCREEN and
            // FLAG_FORCE_NOT_FULLSCREEN are never both set.
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            SystemBarUtil.setSystemBarNoFull(getActivity());
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mSystemBarTintManager = SystemBarUtil.getSystemBar(getActivity(), true);
        }
    }

    private boolean isImmersive2() {
        boolean isImmersive = ConfigMgr.getInstance().getReadConfig().isImmersive();
        return isImmersive;
    }

    /**
     * 重新安排休息提醒，并按系统屏幕超时时间恢复屏幕常亮设置
     */
    private void restoreScreenTimeout() {
        scheduleRestReminder();
        try {
            // The timeout is read on every call so the keep-screen-on logic follows the current
            // system setting. A failed read only logs, and then restScreenOn() is skipped.
            activity.mScreenTimeOut = Settings.System.getInt(getActivity().getContentResolver(),
                    "screen_off_timeout");
            activity.restScreenOn();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 重置定时提醒功能"就是关闭"
     */
    private void resetRestReminder() {
        cancelRestReminder();
    }

    /**
     * 定时发送休息提醒消息；休息时间未配置或语音朗读进行中时不发送
     */
    private void scheduleRestReminder() {
        if (mRestMindDisabled)
            return;
        // Any pending reminder is removed first, so at most one message 451 is queued.
        getHandler().removeMessages(451);
        final long restMindTime = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
        // A time of zero or less means no reminder; because the removal above has already run,
        // this also cancels a previous reminder.
        if (restMindTime <= 0)
            return;
        if (!mTtsPlayController.isPlayerActive()) {
            // mRestMindTime is in minutes. For example, 30 gives 1000 * 60 * 30 = 1,800,000 ms.
            // The product is long, so large values do not overflow. No reminder is queued while
            // TTS playback is active.
            getHandler().sendEmptyMessageDelayed(451, 1000 * 60 * restMindTime);
        }
    }

    private void cancelRestReminder() {
        getHandler().removeMessages(451);
    }

    /**
     * Unlike hidePopupIfShowing(), this drops the reference, so the popup is rebuilt the next time
     * it is needed.
     */
    private void dismissPopupIfShowing() {
        if (mCustomObserver != null && mCustomObserver.isShowing()) {
            mCustomObserver.dismiss();
        }
        mCustomObserver = null;
    }

    /**
     * Keeps mCustomObserver, so the same popup can be shown again and relaid out later.
     */
    private void hidePopupIfShowing() {
        if (mCustomObserver != null && mCustomObserver.isShowing()) {
            mCustomObserver.hide();
        }
    }

    private void dismissFooterWindow() {
        if (mFooterWindow != null)
            mFooterWindow.dismiss();
        mFooterWindow = null;
    }

    private void showLostFontsTip(String[] names) {
		// The tip only appears when no reading popup, menu or footer is open, so it never stacks
		// on top of them.
		if (names != null && mMenuPopup == null && mCustomObserver == null && mFooterWindow == null) {
			int showLostFonts = SPHelperTemp.getInstance().getInt("showLostFonts", 0);
			// The stored value is the date the tip was last shown, which limits the tip to once
			// per day.
			if (!Util.isToday(showLostFonts)) {
				// Empty names are ignored. The tip appears only if at least one font name is not
				// empty.
				boolean isMiss = false;
				for (int i = 0; i < names.length; i++) {
					if (!TextUtils.isEmpty(names[i])) {
						isMiss = true;
						break;
					}
				}
				if (isMiss && !mControl.hasShowWindow()) {
					// The date is saved before the window is shown, so the tip counts as shown
					// even if the user never taps it.
					SPHelperTemp.getInstance().setInt("showLostFonts", Util.getCurrDate());
					final WindowGravity win = new WindowGravity(getActivity().getApplicationContext());
					View view = LayoutInflater.from(getActivity().getApplicationContext()).inflate(
							R.layout.read_fonts_download, null);
					win.setBodyView(view);
					win.setBodyGravity(Gravity.BOTTOM);
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mControl.dissmiss(900000004);
							// The tip window is dismissed first, and the font plugin starts 300 ms
							// later.
							getHandler().postDelayed(new Runnable() {
								@Override
								public void run() {
									Plugin.startFont(BookBrowserFragment.this.getActivity(), null, 18);
								}
							}, 300);
						}
					});
					win.setButtomBackground(R.drawable.bg_bar_buttom);
					mControl.show(900000004, win);
				}
			}
		}
	}

	private void showSearchWindow() {
		if (mSearcher != null) {
			final WindowReadSearch win = new WindowReadSearch(getActivity(), mSearcher);
			win.isImmersive = isImmersive2();
			// The portrait flag is taken only when the hosting activity is set; otherwise it falls
			// back to false.
			win.mIsScreenPortrait = activity != null ? APP.isScreenPortrait : false;
			win.setListenerWindowStatus(new ListenerWindowStatus() {
				@Override
				public void onOpened(int id) {
					// Reading time stops while the search window is open and resumes when any
					// window closes.
					mReadDuration.pause();
				}

				@Override
				public void onClosed(int id) {
					if (id == win.getId()) {
						try {
                            if(mSearcher!=null)
                            	mSearcher.exit();
                            win.hideInput();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
                    //关闭时,隐藏导航栏
                    SystemBarUtil.closeNavigationBar(getActivity());
					mReadDuration.start();
				}
			});
			mControl.show(800000000, win);
            int nativeHeight =0;
            // In immersive mode the content is padded by the navigation bar height, so results are
            // not drawn under the bar.
            nativeHeight =  win.isImmersive ? DeviceInfor.getNavigationBarHeight(getActivity()):0;
            win.setContentPadding(nativeHeight);
			win.loadSearchRecord();

			win.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					win.hideInput();
                    SystemBarUtil.closeNavigationBar(getActivity());
					if (mSearcher != null)
						mSearcher.exit();
					// The search window is dismissed before jumping, so the quick-search bar is
					// not stacked over it.
					mControl.dissmiss(win.getId());
					SearchItem item = (SearchItem) win.mSearchBaseAdapter.getItem(position);
					if (item != null) {
						mSearcher.setSelectPosition(position);
						// The highlight keywords are set before gotoPosition(), so the target page
						// is drawn with the matches highlighted.
						mLayout.enterSearchHighlight(mSearcher.getSearchKeywords());
						mBook.gotoPosition(item.mSearchPositionS);
						showQuickSearchWindow();
					}
				}
			});
		}
	}

	private void showQuickSearchWindow() {
		final WindowReadQuick win = new WindowReadQuick(getActivity().getApplicationContext());
		win.setListenerWindowStatus(new ListenerWindowStatus() {
			@Override
			public void onOpened(int id) {
			}

			@Override
			public void onClosed(int id) {
				// Only when this window closes does the search highlight end and the page redraw.
				if (win.getId() == id) {
					mLayout.exitSearchHighlight();
					scheduleRefresh();
				}
			}
		});
		win.setSearchRectListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null view is treated as a request to close the bar.
				if (v == null) {
					win.close();
				} else {
					int id = v.getId();
					if (R.id.search_quick == id) {
						win.close();
						showSearchWindow();
					} else if (R.id.search_next == id) {
						if (mSearcher != null) {
							mSearcher.gotoNextPage();
						}
					} else if (R.id.search_prev == id) {
						if (mSearcher != null) {
							mSearcher.gotoPrevPage();
						}
					}
				}
			}
		});
		mControl.show(900000002, win);
		// Posted so the navigation bar is hidden after the quick window has been shown.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
                SystemBarUtil.closeNavigationBar(getActivity());
			}
		});
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The flag decides whether the reading popup is only hidden, and kept for relayout, or
        // dismissed. When it is dismissed, at most one of the two popups is closed.
        if (!AppFlags.sClosePopupOnConfigChange) {
            hidePopupIfShowing();
        } else {
            if (mCustomObserver != null && mCustomObserver.isShowing()) {
                mCustomObserver.dismiss();
            } else if (mMenuPopup != null && mMenuPopup.isShowing()) {
                mMenuPopup.dismiss();
            }
        }
        setTouchListeners();
        getHandler().sendEmptyMessageDelayed(910038, 100);
        // Touch listeners are set again after 500 ms, once the new layout has settled.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initTouchListener();
            }
        }, 500);
        if (mCustomObserver != null) {
            mCustomObserver.relayout(0);
        }
        if (mViewHighLight != null) {
            clearHighlight();
        }
        if (mReadWidget != null) {
            mReadWidget.onConfigurationChanged(newConfig);
        }
        closeNavigationBarIfHidden();
        if (APP.isInMultiWindowMode && mDialogView != null) {
            mDialogView.onConfigurationChanged(newConfig);
        }
        // The superclass is called last, after all popups and widgets have been adjusted.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        if (mCustomObserver != null && mCustomObserver.isShowing()) {
            mCustomObserver.dismiss();
        }
        if (mMenuPopup != null && mMenuPopup.isShowing()) {
            mMenuPopup.dismiss();
        }
        refreshMultiWindowMenu();
        if (mReadWidget != null) {
            mReadWidget.onCustomMultiWindowChanged(isInMultiWindowMode);
        }
        if (mIdeaDialog != null && mIdeaDialog.isShowing()) {
            mIdeaDialog.onMultiWindowChanged(isInMultiWindowMode);
        }
    }

    /**
     * 多窗口模式下刷新菜单
     */
    private void refreshMultiWindowMenu() {
        if (mControl != null && mControl.hasShowWindow()) {
            mControl.resetByMultiWindow(isImmersive2());
            mControl.onMultiWindowModeChanged(APP.isInMultiWindowMode);
        }
    }

    private void openSendGiftPage() {
        Bundle bundle = new Bundle();
        // Without a book the bundle stays empty, but the gift page still opens.
        if (null != mBook && null != mBook.getBookItem() && null != mBook.getBookItem()) {
            bundle.putString("id", String.valueOf(mBook.getBookItem().mBookID));// bookid
            bundle.putInt("chapterId", mBook.getChapIndex());
            bundle.putInt("fromType", 2);
            bundle.putString("name", mBook.getBookItem().mName);// 书名
            GiftEventTracker.clickStatusBarGift(String.valueOf(mBook.getBookItem().mBookID),
                    mBook.getBookItem().mName);
        }
        if (null != getActivity()) {
            UrlRouter.openUrlInternal(true, getActivity(),
                    UrlRouter.buildPluginUrl("pluginwebdiff_bookstore2") + "/SendGiftFragment", bundle,
                    8457, true);
        }
    }

    private void openReportPage() {
        String bookName = getBookName();
        String chapterName = getCurrentChapterName();
        String content = mLayout.getPageContent();
        // The post body is sent as a sorted parameter string built from these fields.
        Map<String, String> bodys = new HashMap<String, String>();
        bodys.put("bid", getBookId2());
        bodys.put("bname", bookName);
        bodys.put("btype", "1");
        bodys.put("cid", String.valueOf(getCurrentChapterId()));
        bodys.put("cname", chapterName);
        bodys.put("content", content);
        Bundle b = new Bundle();
        b.putString("url", URL.appendURLParam(URL.URL_BOOK_REPORT));
        b.putString("postData", Util.getSortedParamStr(bodys));
        b.putBoolean("newActivity", true);
        // 上报
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_name = getBookName();
        data.page_key = getBookId2();
        data.cli_res_type = "report";
        data.cli_res_name = "举报";
        data.block_id = "window";
        data.block_pos = "查看更多弹窗";
        Util.clickEvent(data);
        UrlRouter.openUrlInternal(true, getActivity(), URL.URL_BOOK_REPORT, b, -1, true);
    }

    private void openChapterTailPage(boolean finished) {
        // A failure in statistics is swallowed, so navigation below still runs.
        try {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("bid", "" + mBook.getBookItem().mBookID);
            map.put("cid", "" + core.getPositionChapIndex(mLayout.getPosition()));
            BEvent.event("bkov01", map);
        } catch (Exception e) {
        }
        try {
            // The book name is URL-encoded as UTF-8, so names with non-ASCII characters can go
            // into the query string.
            String url = URL.URL_MORE_BOOK + mBook.getBookItem().mBookID + "&bn="
                    + URLEncoder.encode(mBook.getBookItem().mName, "UTF-8");
            String hearFrom = URL.appendURLParam(url);
            // The global return URL is reset on every call and set only when mGoToOnlineBook is
            // set. That flag is then cleared, so it applies to one call only.
            URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
            if (mGoToOnlineBook) {
                URL.URL_NAVI_BOOKBROWSER_2_ONLINE = hearFrom;
            }
            mGoToOnlineBook = false;
            if (mBook!=null && mBook.getBookItem() != null && mBook.getBookItem().mBookID!=0) {
                Bundle bundle = new Bundle();
                bundle.putString("id", String.valueOf(mBook.getBookItem().mBookID));// bookid
                bundle.putInt("chapterId", mBook.getChapIndex());
                bundle.putInt("fromType", 2);
                bundle.putString("name", mBook.getBookItem().mName);// 书名
                // overStatus is 0 only for a book that is not a fine book and whose
                // mBookOverStatus is 0; every other case sends 1.
                if (!mBook.isFineBook() && mBook.getBookItem().mBookOverStatus == 0)
                    bundle.putInt("overStatus", 0);
                else
                    bundle.putInt("overStatus", 1);
                if (null != getActivity()) {
                    // On the plugin route the return URL is cleared again, so only the web
                    // navigator path keeps it.
                    URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
                    UrlRouter.openUrlInternal(true, getActivity(),
                            UrlRouter.buildPluginUrl("pluginwebdiff_bookstore2") + "/ChapterTailFragment",
                            bundle, -1, true);
                }
            } else {
                WebNavigator.openUrlWithRightStr(hearFrom, "");
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
    }
}
