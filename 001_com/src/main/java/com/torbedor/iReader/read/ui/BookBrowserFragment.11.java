package com.torbedor.iReader.read.ui;

import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorEventHelper;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.TtsPlayController;
import com.torbedor.iReader.ui.extension.view.listener.ChangeSeekListener;
import com.torbedor.iReader.ui.extension.view.listener.ListenerTTSTimeout;
import com.torbedor.iReader.ui.extension.view.listener.ReadTTSListener;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterOrderPresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerAutoScroll;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowAutoScroll;
import com.torbedor.iReader.ui.window.WindowReadBrightNew;
import com.torbedor.iReader.ui.window.WindowReadProgress;
import com.torbedor.iReader.ui.window.WindowReadTTS;
import com.torbedor.iReader.ui.window.WindowReadTTSTimeOut;
import com.torbedor.iReader.voice.entity.Relation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import app.trends.RelationManager;

// Excerpt: this file shows one section of the BookBrowserFragment class, the reader screen.
// This section covers the auto-scroll, text-to-speech, progress, brightness and orientation
// windows, plus a listener for idea changes and a helper for button brightness.
// Members used here that are declared in other sections:
//   private int curChapterId
//   private void scheduleRefresh()
//   private boolean isImmersive2()
public class BookBrowserFragment extends BaseFragment<ChapterOrderPresenter> implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver {
  public static boolean sBookOpened = false;
  public static boolean sNeedRestore = false;
  public static final String DICT_DIR = "dict";
  public static final String DICT_FILE_NAME = "dict.utf8.xdb";

  public BaseBook book;
  public BookView bookView;
  public ConfigChanger configChanger;
  public LayoutCore layoutCore;
  public String bookType = "";
  public boolean isPaused;
  public MotionEvent lastMotionEvent = null;
  private Relation relation;
  private boolean brightnessChanged = false;
  private MotionEvent downEvent = null;
  private MotionEvent lastTouchEvent = null;
  private AbsWindow mWindowB, brightnessWindow;

  private TtsPlayController ttsController;
  private Searcher searcher;
  private AbsWindow autoScrollWindow;
  private HighLighter highLighter;
  private JNIDividePageCallback dividePageCallback;
  private JNINavigationCallback navigationCallback;
  private Activity_BookBrowser_TXT activity;
  private long highLightId;
  private boolean autoShowMenu;
  private String bookPath;
  private String bookId;

  private GalleryManager galleryManager;
  private boolean hasOpened;
  private boolean isFirstLoad;
  private boolean hasFinished;

  /**
   * The reflected field lookup is cached in a static field.
   */
  static class ButtonBrightnessHelper {
    private static Field buttonBrightnessField = null;

    /**
     * Once the field is found, the answer is always true. A failed lookup returns false and is
     * retried on the next call.
     */
    static boolean isButtonBrightnessAvailable() {
      boolean result = true;
      if (buttonBrightnessField == null) {
        try {
          Class<?> clazz = (Class.forName("android.view.WindowManager$LayoutParams"));
          buttonBrightnessField = clazz.getField("buttonBrightness");
          result = true;
        } catch (ClassNotFoundException e) {
          e.printStackTrace();
          result = false;
        } catch (NoSuchFieldException e) {
          e.printStackTrace();
          result = false;
        }
      } else result = true;

      return result;
    }

    static void setButtonBrightness(WindowManager.LayoutParams lp, float value) {
      // This does nothing until isButtonBrightnessAvailable has found the field.
      if (buttonBrightnessField != null) {
        try {
          buttonBrightnessField.setFloat(lp, value);
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * 自动滚屏
   */
  private void showAutoScrollWindow() {
    // Auto-scroll stays suspended while the speed window is open.
    layoutCore.onSuspendAutoScroll();
    final WindowAutoScroll win = new WindowAutoScroll(getActivity().getApplicationContext());
    autoScrollWindow = win;
    // The slider runs opposite to the stored speed: slider = 101 - speed. A stored speed of 30
    // shows at 71, speed 1 shows at the right end (100), and speed 100 at the left end (1).
    win.init(100, 1, 101 - ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed);
    win.setListenerAutoScroll(new ListenerAutoScroll() {
      public void changeSpeed(int nAdi, int from) {
        // This is the inverse of the mapping used at init: slider 71 gives back speed 101 - 71 =
        // 30. Config and layout core always receive the same value.
        int nSpeed = 101 - nAdi;
        configChanger.autoScrollSpeedTo(nSpeed);
        layoutCore.setConfigScrollSpeed(nSpeed);

        // Only the add and reduce buttons (from 1 or -1) send the click event, and only when a
        // book item exists.
        if ((from == 1 || from == -1) &&
            book != null &&
            book.getBookItem() != null) {
          BehaviorEventHelper.clickBlock(
              "reading",
              book.getBookItem().mName,
              book.getBookItem().mBookID + "",
              from == 1 ? "add" : "reduce",
              from == 1 ? "加速" : "减速",
              "window",
              "自动翻页弹窗",
              null);
        }
      }

      public void changeScrollStatus(boolean start) {
        layoutCore.onStopAutoScroll();
        win.close();

        // 埋点
        try {
          // Any exception from the analytics calls is swallowed. The window has already been
          // closed by this point.
          BEvent.event("bkmu0802");
          ArrayMap<String, String> map = new ArrayMap<>();
          map.put("tg", String.valueOf(0));
          map.put("val", String.valueOf(ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed));
          BEvent.event("bkmu08", map);
        } catch (Exception e) {
        }
      }
    });
    win.setListenerWindowStatus(new ListenerWindowStatus() {
      @Override
      public void onOpened(int windowid) {
      }

      @Override
      public void onClosed(int windowid) {
        // Scrolling resumes only if the closing window is this one. The field is cleared in every
        // case.
        if (win.getId() == windowid)
          layoutCore.onResumeAutoScroll();
        autoScrollWindow = null;
      }
    });
    final SharedPreferences ini = APP.getAppContext().getSharedPreferences("ReadSetting", APP.getPreferenceMode());
    win.setAutoScrollListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The scroll mode toggles between 0 and 1, reading the current value from preferences
        // (default 0). The event's "set" is "2" for the new mode 0 and "1" for mode 1.
        int state = ini.getInt("AutoScrollMode", 0) == 0 ? 1 : 0;
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("set", state == 0 ? "2" : "1");
        BEvent.event("autoflipMode", map);
        configChanger.autoScrollEffectTo(state);
        layoutCore.setConfigScrollMode(state);
        layoutCore.reloadScrollEffect();
        win.setAotoScrollText(state);
        mControl.dissmiss(win.getId());
      }
    });
    mControl.show(900000001, win);
    // The label is set after the window is shown, from the stored mode.
    win.setAotoScrollText(ini.getInt("AutoScrollMode", 0));
  }

  /**
   * 轻听
   */
  private void showTtsWindow(int type) {
    ArrayMap<String, String> hashmap;
    hashmap = new ArrayMap<>();
    hashmap.put("tg", String.valueOf(type));
    BEvent.event("bkmu1302", hashmap);
    // Auto-pause is off only around this manual pause. It is then always set back to enabled,
    // whatever it was before.
    if (ttsController.isInStatus(TTSStatus.Play)) {
      ttsController.setAutoPauseEnabled(false);
      ttsController.pause();
      ttsController.setAutoPauseEnabled(true);
    }
    final ConfigMgr mgr = ConfigMgr.getInstance();
    final Config_Read cfg = mgr.getReadConfig();
    // 轻听设置页在线音库的mode＝1
    final int mode = cfg.mTTSMode == 0 ? 0 : 1;
    final WindowReadTTS tts = new WindowReadTTS(getActivity().getApplicationContext());
    mWindowB = tts;
    if (autoShowMenu) {
      tts.showRelationTing();
    }
    tts.setListener(new ReadTTSListener() {
      @Override
      public void onCancel() {
        // The chapter index passed here is one-based (max page chapter index + 1). When the
        // relation is handled, playback stops without being recorded.
        if (RelationManager.getInstance().handleRelation(relation, 1, layoutCore.getPageMaxChapterIndex() + 1)) {
          ttsController.stop(BID.TTSStopBy.notRecord, true);
        }
        mControl.dissmiss(900000004);
        ArrayMap<String, String> map2 = new ArrayMap<>();
        map2.put("bid", "" + bookId);
        BEvent.event("read_to_ting", map2);
      }

      @Override
      public void onBack() {
        ttsController.stop(BID.TTSStopBy.menu, true);
        // The close is posted, so it runs after this listener call has returned.
        getHandler().post(new Runnable() {
          @Override
          public void run() {
            tts.close();
          }
        });
      }

      @Override
      public void onResult(int mode, String voiceId, String voiceName) {
        // Only modes 0 and 1 store the voice in the config. Any other mode still switches the
        // controller's voice.
        if (mode == 0) {
          configChanger.ttsVoiceLocalTo(voiceId);
          ConfigMgr.getInstance().getReadConfig().changeTTSVoiceNameLocalTo(voiceName);
        } else if (mode == 1) {
          configChanger.ttsVoiceOnlineTo(voiceId);
          ConfigMgr.getInstance().getReadConfig().changeTTSVoiceNameOnlineTo(voiceName);
        }
        ttsController.setVoice(voiceId);
        ArrayMap<String, String> hashmapMode = new ArrayMap<>();
        hashmapMode.put("val", voiceName);
        BEvent.event(mode == 0 ? "bkmu13020101" : "bkmu130202", hashmapMode);
      }

      @Override
      public void onSelect(int speed) {
        configChanger.ttsSpeedTo(speed);
        ttsController.setSpeed(speed);
      }

      @Override
      public boolean onCheck(int mode, String voice) {
        boolean result = true;
        // Online mode is refused while the network type is -1. The config is left unchanged and
        // false is returned to the window.
        if (mode == 1 && Device.getNetType() == -1) {
          APP.showToast(R.string.tts_tip_auto_switch_local);
          result = false;
        } else {
          configChanger.ttsModeTo(mode);
          ttsController.setMode(mode);
        }
        return result;
      }

      @Override
      public void onDismiss() {
        // 弹出倒计时窗口
        final WindowReadTTSTimeOut win = new WindowReadTTSTimeOut(getActivity());
        win.init(ttsController.getRemainingMinutes());
        win.setListener(new ListenerTTSTimeout() {
          @Override
          public void onChangeTTSTimeout(int nValue) {
            ttsController.setTimeLimit(nValue);
            // The silent-change flag is set only for this resume and cleared right after.
            ttsController.setSilentChange(true);
            ttsController.resume();
            ttsController.setSilentChange(false);
            tts.setTTSTimeout(nValue);
          }
        });
        mControl.show(900000002, win);
      }
    });

    tts.setListenerWindowStatus(new ListenerWindowStatus() {
      @Override
      public void onOpened(int windowid) {
      }

      @Override
      public void onClosed(int windowid) {
        // Playback resumes only when the closing window is this TTS window.
        if (tts.getId() == windowid) {
          ttsController.resume();
        }
        SystemBarUtil.closeNavigationBar(getActivity());
        mWindowB = null;
      }
    });
    tts.init(
        cfg.mTTSSpeed, ttsController.getRemainingMinutes(),
        ttsController.getVoiceIdsLocal(),
        ttsController.getVoiceNamesLocal(),
        ttsController.getVoiceIdsOnline(),
        ttsController.getVoiceNamesOnline(),
        ttsController.getSupplier());
    mControl.show(900000004, tts);
    tts.setTTSCheckText(mode, cfg.mTTSVoiceL, cfg.mTTSVoiceO);
    {
      // A failure while building this exposure event, including a null book item, is swallowed. It
      // never affects opening the window.
      try {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("page_type", "reading");
        map.put("page_name", book.getBookItem().mName);
        map.put("page_key", bookId);
        map.put("cli_res_type", "expose");
        map.put("block_type", "window");
        map.put("block_name", "tts弹窗");
        BEvent.showEvent(map, true, null);
      } catch (Throwable e) {
      }
    }
  }

  /**
   * 进度弹窗
   */
  private void showProgressWindow() {
    final boolean showTimePosition = ConfigMgr.getInstance().getReadConfig().mEnableShowPositionByPage;
    final WindowReadProgress win = new WindowReadProgress(getActivity().getApplicationContext());
    // The last argument is the number of pages per screen: 2 in two-page layout, otherwise 1.
    win.init(layoutCore, showTimePosition, 0, layoutCore.isTwoPage() ? 2 : 1);

    // The position is captured once, when the window opens. Every seek below first restores the
    // book to it, so each jump starts from the opening position rather than from the result of the
    // previous seek.
    final String showTimePosition2 = layoutCore.getPosition();

    win.setListenerChangeSeek(new ChangeSeekListener() {
      @Override
      public void onProgressChanged(View V, float nValue) {
        book.setPosition(showTimePosition2);
        if (showTimePosition) {
          book.gotoPage((int) nValue);
        } else {
          // In percent mode the slider value is scaled by 10000. For example, 2500 becomes 0.25.
          book.gotoPercent(nValue / 10000);
        }
        BEvent.event("bkmu1002", (int) nValue);
      }
    });

    win.setListenerSeekBtnClick(new ListenerSeekBtnClick() {
      @Override
      public void onClick(int currPostion, int changeValue, boolean isMax, boolean isMin) {
        book.setPosition(showTimePosition2);
        // For books whose type is not 10, the max button moves one page. For type 10 it moves to
        // the next chapter instead.
        if (book.getBookItem().mType != 10) {
          if (isMin) {
            book.prevPage(0, 0);
          } else if (isMax) {
            book.nextPage(0, 0);
          } else {
            if (showTimePosition) {
              book.gotoPage(currPostion + changeValue);
            } else if (changeValue > 0) {
              book.nextPage(0, 0);
            } else if (changeValue < 0) {
              book.prevPage(0, 0);
            }
          }
        } else {
          if (isMax) {
            book.nextChapter();
          } else if (isMin) {
            book.prevPage(0, 0);
          } else {
            if (showTimePosition) {
              book.gotoPage(currPostion + changeValue);
            } else if (changeValue > 0) {
              book.nextPage(0, 0);
            } else if (changeValue < 0) {
              book.prevPage(0, 0);
            }
          }
        }

      }
    });

    win.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String tagCommond = (String) v.getTag();
        // The view tag must be a non-null String. Reset only moves the book when a pending
        // position exists; a null leaves it where it is.
        if (tagCommond.equalsIgnoreCase("Reset")) {
          String lastPosition = book.getPendingPosition();
          if (lastPosition != null) {
            book.gotoPosition(lastPosition);
          }
        } else if (tagCommond.equalsIgnoreCase("Pre")) {// 前一章
          BEvent.event("bkmu1001", String.valueOf(0));
          book.setPosition(showTimePosition2);
          if (!book.hasPrevChapter())
            APP.showToast(R.string.read_pre_Chap_frist);
          else book.prevChapter();
        } else if (tagCommond.equalsIgnoreCase("Next")) {// 后一章
          book.setPosition(showTimePosition2);
          BEvent.event("bkmu1001", String.valueOf(1));
          if (!book.hasNextChapter()) {
            APP.showToast(R.string.read_next_Chap_last);
          } else book.nextChapter();
        }
      }
    });

    if (showTimePosition) {
      // Page-division progress is forwarded only in page-number mode. When division ends, the
      // window is told 99.
      dividePageCallback = new JNIDividePageCallback() {
        @Override
        public void onStart() {
        }

        @Override
        public void onEnd() {
          win.onChangeDivideStatus(99);
        }

        @Override
        public void onChange(int percent) {
          win.onChangeDivideStatus(percent);
        }
      };
    } else {
      dividePageCallback = null;
    }

    // A successful navigation also reports 99 to the window, in both modes.
    navigationCallback = new JNINavigationCallback() {
      @Override
      public void onNavigationSuccess() {
        win.onChangeDivideStatus(99);
      }
    };

    // The auto-scroll, progress and brightness windows all show under id 900000001. The TTS window
    // uses 900000004 and its countdown window 900000002.
    mControl.show(900000001, win);
  }

  /**
   * 亮度弹窗
   */
  private void showBrightnessWindow() {
    // Stored brightness is a fraction shown as 0-100 on the slider. For example, 0.35 shows as 35,
    // and onChangeBright divides by 100 on the way back.
    final WindowReadBrightNew win = brightnessWindow = new WindowReadBrightNew(getActivity());
    win.isImmersive = isImmersive2();
    win.setListenerWindowStatus(new ListenerWindowStatus() {

      @Override
      public void onOpened(int windowid) {
      }

      @Override
      public void onClosed(int windowid) {
        SystemBarUtil.closeNavigationBar(getActivity());
        if (brightnessChanged) {
          brightnessChanged = false;

          Map<String, String> eventMap = new ArrayMap<>();
          eventMap.put("bar", "mutil");
          eventMap.put("page_type", "reading");
          eventMap.put("cli_res_type", "change_brightness");
          eventMap.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
          eventMap.put("book_type", bookType);
          BEvent.clickEvent(eventMap, true, null);
        }

        brightnessWindow = null;
      }
    });

    boolean sys = false;
    int nProgress = 0;
    // Night and day modes keep separate brightness values and auto-brightness flags.
    if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
      sys = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
      nProgress = (int) (ConfigMgr.getInstance().getReadConfig().mBrightnessForNight * 100);
    } else {
      sys = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
      nProgress = (int) (ConfigMgr.getInstance().getReadConfig().mBrightness * 100);
    }
    win.init(100, 10, nProgress, 1, sys, true);
    // 判断是否是夜间模式，进行状态的预设

    boolean index = false;
    // The general config's night flag is derived from the theme name prefix, not from the read
    // config's night mode.
    index = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");
    ConfigMgr.getInstance().getGeneralConfig().changeNight(index);

    // The current theme is recorded only in day mode.
    if (!ConfigMgr.getInstance().getReadConfig().isNightMode()) {
      ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
    }
    win.setListenerBright(new ListenerBright() {

      @Override
      public void onSwitchSys(boolean isAutoBright) {
        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
          configChanger.enableNeightAutoBrightness(isAutoBright);
        } else {
          configChanger.enableAutoBrightness(isAutoBright);
        }
        if (isAutoBright) {
          activity.setBrightnessToSystem();
          ArrayMap<String, String> map = new ArrayMap<>();
          map.put("tg", "1");
          BEvent.event("bkmu0703", map);
        } else {
          activity.setBrightnessToConfig();
          ArrayMap<String, String> map = new ArrayMap<>();
          map.put("tg", "0");
          BEvent.event("bkmu0703", map);
        }
      }

      @Override
      public void onSwitchNight(boolean isNight) {
        configChanger.enableNightMode(isNight, book.isFineBook());
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("tg", isNight ? "1" : "0");
        BEvent.event("bkmu0701", map);
      }

      @Override
      public void onChangeBright(float nValue) {
        // Moving the slider always turns auto-brightness off for the current mode.
        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
          configChanger.neightBrightnessTo(nValue / 100f);
          configChanger.enableNeightAutoBrightness(false);
        } else {
          configChanger.brightnessTo(nValue / 100f);
          configChanger.enableAutoBrightness(false);
        }

        // However many times the slider moves, only one click event is sent. It is sent when the
        // window closes, and the flag is reset there.
        brightnessChanged = true;

        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("val", String.valueOf(nValue));
        BEvent.event("bkmu0702", map);
        activity.setBrightnessToConfig();
      }

    });
    mControl.show(900000001, win);
  }

  /**
   * 切换屏幕方向
   */
  private void toggleScreenOrientation() {
    // Multi-window mode is checked first. Fine books never change orientation here.
    if (APP.isInMultiWindowMode) {
      APP.showToast(R.string.tip_read_screendir_limit_m);
    } else if (!book.isFineBook()) {
      // The current requested orientation is saved to config before it is overwritten. The value 0
      // is the Android constant for landscape.
      configChanger.screenDirectionTo(activity.getRequestedOrientation());
      activity.setRequestedOrientation(0);
      ArrayMap<String, String> map = new ArrayMap<>();
      map.put("tg", String.valueOf(ConfigMgr.getInstance().getReadConfig().mScreenDirection));
      BEvent.event("bkmu_Screen_Rotation", map);
    } else {
      APP.showToast(R.string.tip_read_screendir_limit);
    }
  }

  /**
   * The class is static and holds only a weak reference, so it never keeps the fragment alive.
   */
  private static class IdeaChangeListener implements IdeaManager.ChapterIdeaListener {
    private WeakReference<BookBrowserFragment> fragmentRef;

    public IdeaChangeListener(BookBrowserFragment fragment) {
      fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public void onChaptersLoaded(boolean success, ArrayList<Integer> chapterIds) {
      //当前被刷的章节和书籍与自己一致
      //刷完之后需要同步刷新状态线
      if (fragmentRef != null && fragmentRef.get() != null &&
          fragmentRef.get().layoutCore != null) {
        // The refresh runs only when the fragment's current chapter is among the loaded ids. The
        // success flag is not consulted.
        if (chapterIds.contains(fragmentRef.get().curChapterId)) {
          // 需要同步刷新文本, 刷新状态线
          fragmentRef.get().layoutCore.applyConfigChange();
          fragmentRef.get().scheduleRefresh();
        }
      }
    }
  }
}
