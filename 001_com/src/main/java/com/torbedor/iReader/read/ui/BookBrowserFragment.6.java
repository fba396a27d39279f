package com.torbedor.iReader.read.ui;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.SerializedEpubBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.read.Tts.TtsListener;
import com.torbedor.iReader.task.ReadTask;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterOrderPresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.WindowReadSearch;
import com.torbedor.iReader.ui.window.WindowReadTTS;
import java.lang.reflect.Field;

public class BookBrowserFragment extends BaseFragment<ChapterOrderPresenter> implements JNIEventCallback,
        JNITokenLoader, GlobalObserver.EpubFontSwitchObserver
{
    public  static           boolean        sBookOpened;
    public static            boolean        isDebugMode       = false;
    private                  String         bookAdId;
    private                  String         bookId;
    private                  boolean        autoShowMenu;
    private                  boolean isDrmLoading;
    private                  boolean isAutoScrolling;
    private                  Searcher       searcher;
    private                  TtsController  ttsController;
    private                  View.OnKeyListener keyListener;
    public                   boolean        isPaused;
    private ReadTask                bookStatTask;
    private ReadTask                mDailyTaskTts;
    public                   LayoutCore     layoutCore;
    public                   ConfigChanger  configChanger;
    public                   BookView       bookView;
    public                   BaseBook       book;
    private                  boolean        stateFlag;
    private                  boolean        brightnessChanged = false;
    private                  boolean        isAutoBrightness  = false;
    public           String                  bookType                = "";
    private ArrayMap<String, String> paramMap = new ArrayMap<>();

    // Reflective access to WindowManager.LayoutParams.buttonBrightness
    static class ButtonBrightness {
        private static Field sButtonBrightnessField;

        /**
         * Looks the field up once and caches it. After a successful lookup, later calls return
         * true without reflection. If the lookup fails, the field stays null, so every later call
         * retries and returns false.
         */
        static boolean isSupported() {
            boolean supported = true;
            if (sButtonBrightnessField == null) {
                try {
                    sButtonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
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
         * Does nothing until isSupported has found the field. Failures while setting are printed
         * and ignored, and the layout params stay unchanged.
         */
        static void setValue(WindowManager.LayoutParams layoutParams, float value) {
            if (sButtonBrightnessField != null) {
                try {
                    sButtonBrightnessField.setFloat(layoutParams, value);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private void setTtsListener() {
        ttsController.setControlListener(new TtsListener() {
            // TTS状态监听，
            @Override
            public void onStatusChanged(TTSStatus status) {
                switch (status) {
                    case Play://如果播放,开始日常任务
                        // Prefers the fragment's bookId. A null or empty id falls back to the book
                        // item's numeric id. The local name shadows the field, hence the qualified
                        // reference.
                        String bookId= TextUtils.isEmpty(BookBrowserFragment.this.bookId)?String.valueOf(book.getBookItem().mBookID):BookBrowserFragment.this.bookId;
                        String chapterId=String.valueOf(getCurrentChapterId());
                        // Each Play status adds the current chapter to the daily task before
                        // starting it again.
                        mDailyTaskTts.setBookId(bookId).addChapter(chapterId);
                        mDailyTaskTts.start();
                        break;
                    case Pause:
                    case Stop:
                    	// Pause and Stop only pause the daily task; it is finished in onStop.
                    	mDailyTaskTts.pause();
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onPlay() {
                if(!mControl.isShowing(900000004))
                {
                    showTtsWindow(1);
                }
            }

            @Override
            public void onPause() {
                if (mControl.isShowing(900000004)) {
                    mControl.dissmiss(900000002);
                }
            }

            @Override
            public void onStop() {
                scheduleRestReminder();
                String bookId = String.valueOf(book.getBookItem().mBookID);
                String chapterId=String.valueOf(book.getChapIndex());
                //  日常任务
                mDailyTaskTts.finish(false);
                // 在线听书
                bookStatTask.setBookId(bookId).setBookType(bookType).addChapter(chapterId);
                bookStatTask.start();
            }

            @Override
            public void onError() {
                cancelRestReminder();

                // autoShowMenu gates only this error path; onPlay shows the window whenever it is
                // not already showing.
                if (autoShowMenu && !mControl.isShowing(900000004)) {
                    showTtsWindow(0);
                }
                //  统计在线听书
                String bookId = String.valueOf(book.getBookItem().mBookID);
                String chapterId=String.valueOf(book.getChapIndex());
                bookStatTask.pause();
                mDailyTaskTts.setBookId(bookId).setBookType(bookType);
                mDailyTaskTts.start();
            }

            @Override
            public void onProgress(int progress) {
                // The progress is written to the config before the window is refreshed, so it is
                // kept even while the TTS window is hidden.
                configChanger.ttsModeTo(progress);
                if (mControl.isShowing(900000004)) {
                    AbsWindow window = mControl.getWindow(900000004);
                    // instanceof already rejects null. A window of another type under this id is
                    // left untouched.
                    if(window!=null && window instanceof WindowReadTTS){
                        ((WindowReadTTS) window).setTTSCheckText(progress,ConfigMgr.getInstance().getReadConfig().mTTSVoiceL,ConfigMgr.getInstance().getReadConfig().mTTSVoiceO);
                    }
                }
            }

            @Override
            public void onSpeedChanged(int speed) {
                if (mControl.isShowing(900000004)) {
                    AbsWindow window = mControl.getWindow(900000004);
                    if(window!=null && window instanceof WindowReadTTS){
                        ((WindowReadTTS) window).setTTSTimeout(speed);
                    }
                }
            }
        });
    }

    private void setSearchListener() {
        searcher.setListener(new Searcher.OnSearchListener() {
            private WindowReadSearch getSearchWindow() {
                AbsWindow window = mControl.getWindow(800000000);
                // Returns null when no window is registered under this id or it is not a search
                // window, so every search callback becomes a no-op.
                return window instanceof WindowReadSearch ? (WindowReadSearch) window : null;
            }

            @Override
            public void onSearchStart() {
                WindowReadSearch windowSearch = getSearchWindow();

                if (windowSearch != null) {
                    windowSearch.onSearchStart();
                }
            }

            @Override
            public void onSearchComplete(boolean finish, boolean hasMore) {
                WindowReadSearch windowSearch = getSearchWindow();

                if (windowSearch != null) {
                    // finish reports the end together with hasMore; otherwise an intermediate
                    // result is reported through onSearchOK.
                    if (finish) {
                        windowSearch.onSearchEnd(hasMore);
                    } else {
                        windowSearch.onSearchOK();
                    }
                }
            }

            @Override
            public void onSearchChange() {
                WindowReadSearch windowSearch = getSearchWindow();

                if (windowSearch != null) {
                    windowSearch.onSearchChange();
                }
            }
        });
    }

    private void setTouchListeners() {
        // Without a bookView neither listener is created, and keyListener stays null.
        if (bookView != null) {
            // Both listeners return false, so touch and key events are never consumed here and
            // fall through to the view's own handling.
            bookView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            keyListener = new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return false;
                }
            };
        }
    }

    /**
     * 字体设置 change
     * @param epubFontSwitchStatus true开 false关
     */
    @Override
    public void onEpubFontSwitchRefresh(boolean epubFontSwitchStatus) {
        // layoutCore may still be null; then only the click event below is sent.
        if (layoutCore != null) {
            if (book instanceof SerializedEpubBook && book.isFineBook()) {
                layoutCore.setIsMainTextUseSystemFont(epubFontSwitchStatus);
            } else {
                layoutCore.setIsMainTextUseSystemFont(epubFontSwitchStatus);
            }
        }

        // The event is sent on every switch, whether or not a layoutCore exists.
        EventMapData mapData = new EventMapData();
        mapData.page_type = "font";
        mapData.cli_res_type = "font_change";
        ArrayMap<String, String> ext = new ArrayMap<>();
        // "open" and "close" mirror the switch state passed in.
        ext.put("type", epubFontSwitchStatus ? "open" : "close");
        mapData.ext = ext;
        Util.clickEvent(mapData);
    }


}
