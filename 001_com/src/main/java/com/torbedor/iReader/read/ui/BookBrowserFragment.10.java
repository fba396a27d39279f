package com.torbedor.iReader.read.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.support.v4.util.ArrayMap;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.guide.GuideManager;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.OrderedItem;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.setting.ui.ActivitySettingProtectEyes;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.listener.StyleItemListener;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterOrderPresenter;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerFont;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowReadBright;
import com.torbedor.iReader.ui.window.WindowReadFont;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

public class BookBrowserFragment extends BaseFragment<ChapterOrderPresenter> implements JNIEventCallback, JNITokenLoader,
        GlobalObserver.EpubFontSwitchObserver {

    private boolean isVerticalLayout;
    private boolean autoShowMenu;

    public static boolean sBookOpened = false;
    public static boolean isDebugMode = false;

    private Activity_BookBrowser_TXT activity;

    private Time mTime = new Time();

    private HighLighter highLighter;
    private boolean flagR;
    private boolean flagZ;
    private Searcher searcher;
    private GalleryManager galleryManager;
    private GuideManager guideController;
    private boolean isDrmLoading = false;
    private boolean isAutoScrolling;
    private FrameLayout contentContainer;
    private WindowBase baseWindow;
    private CountDownTimer countDownTimer;
    private BrowserCallback browserCallback;

    public boolean isPaused;
    private boolean brightnessChanged = false;

    private static class IdeaChangeListener implements IdeaManager.ChapterIdeaListener {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public IdeaChangeListener(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onChaptersLoaded(boolean isPercent, ArrayList<Integer> chapterIDs) {
            // The fragment is held weakly, so the idea manager cannot keep a closed reader alive.
            // The refresh runs only when the loaded chapter IDs include the chapter now on screen,
            // and nothing happens once the fragment or its layout core is gone.
            if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().layoutCore == null
                || !chapterIDs.contains(fragmentRef.get().curChapterId))
                return;

            fragmentRef.get().layoutCore.applyConfigChange();
            fragmentRef.get().scheduleRefresh();
        }
    }

    public LayoutCore layoutCore;
    public ConfigChanger configChanger;
    public BookView bookView;
    public BaseBook book;
    public MotionEvent lastMotionEvent = null;
    private MotionEvent lastTouchEvent = null;

    public String mBookPath;
    public String bookType = "";

    private void showReadFontWindow() {
        // The font window needs layout, theme and style lists; if any of them is empty, no window
        // opens.
        if (ConfigMgr.getInstance().getLayouts().size() == 0 ||
                ConfigMgr.getInstance().getThemes().size() == 0 ||
                ConfigMgr.getInstance().getStyles().size() == 0) {
            return;
        }

        // Mode is 0 when the book cannot page, 1 for horizontal paging and 2 for vertical; a
        // pageable vertical book gives 2.
        int mode = 0;
        if (book.isPagingSupported()) {
            mode = book.isVerticalLayout() ? 2 : 1;
        }

        final WindowReadFont windowReadFont = new WindowReadFont(getActivity(), book,
                layoutCore.getLanguageMode(), mode);
        // baseWindow keeps this window until onClosed sets it back to null.
        baseWindow = windowReadFont;

        String curFontName = configChanger.getRenderConfig().getFontFamily();

        if (curFontName != null && curFontName.equals("")) {
        }

        windowReadFont.isImmersive = isImmersive2();
        windowReadFont.setListener(configChanger.getRenderConfig().getFontSize(), new ListenerFont() {
            @Override
            public void tryLoadFont() {
                // The font window is dismissed first, and the font plugin starts 300 ms later.
                mControl.dissmiss(900000001);
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BEvent.event("more_fonts", 2);
                        Plugin.startFont(getActivity(), null, 18);
                    }
                }, 300);
            }

            @Override
            public void onChangeFontSize(int size) {
                configChanger.sizeTo(size);
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("val", String.valueOf(size));
                BEvent.event("bkmu0501", map);
            }

            @Override
            public void onChangeFont(String name) {
                configChanger.fontFamilyTo(name, 0);
                BEvent.event("bkmu0502", name);
            }

            @Override
            public boolean changeLanguage(boolean b_t2s) {
                boolean ret = false;
                // The language switch is applied only when the book is ready to read; returning
                // false tells the window to reject the change.
                if (book == null || book.isReadyToRead()) {
                    ret = true;
                    ArrayMap<String, String> hashMap = new ArrayMap<>();
                    hashMap.put("bid", String.valueOf(book.getBookItem().mBookID));
                    hashMap.put("tg", String.valueOf(b_t2s ? 0 : 1));
                    BEvent.event("bkmu060302", hashMap);
                    configChanger.changeLauguage(b_t2s);
                    // The searcher is reset after any change that lays the text out again.
                    if (searcher != null)
                        searcher.reset();
                } else {
                    APP.showToast(R.string.book_forbiden_fjc);
                }

                return ret;

            }

            @Override
            public void gotoSettings() {
                mControl.dissmiss(windowReadFont.getId());
                openReaderSetting();
            }

            @Override
            public boolean changeHVLayout(boolean isVerticalLayoutNew) {// 如果要禁止的话，返回false

                boolean ret = false;
                // Orientation may change only when the book's layout type is 0; returning false
                // keeps the old orientation. On success, the field and the highlighter both take
                // the new value.
                if (book == null || book.getLayoutType() == 0) {
                    ret = true;
                    ArrayMap<String, String> hashMap = new ArrayMap<>();
                    hashMap.put("tg",String.valueOf(isVerticalLayoutNew?0:1));
                    BEvent.event("verTyp",hashMap);
                    configChanger.changeHVLayout(isVerticalLayoutNew);
                    isVerticalLayout = isVerticalLayoutNew;

                    if (highLighter != null)
                        highLighter.setIsVertical(isVerticalLayout);

                    // Only effect mode 3 is pushed to the layout core again and its turn effect
                    // reloaded after the orientation switch.
                    if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3) {
                        layoutCore.setConfigEffectMode(ConfigMgr.getInstance().getReadConfig().mBookEffectMode);
                        layoutCore.reloadTurnEffect();
                        scheduleRefresh(); // 刷新效果
                    }
                    if (searcher != null)
                        searcher.reset();
                } else {
                    APP.showToast(R.string.book_forbiden_layout_type_change);
                }

                return ret;

            }
        });

        windowReadFont.setUserSet(ConfigMgr.getInstance().getReadConfig().mUseTheme, ConfigMgr.getInstance().getReadConfig().mUseLayout, ConfigMgr.getInstance().getReadConfig().mUseStyle);

        windowReadFont.setSummaryMap(ConfigMgr.getInstance().getThemes(), ConfigMgr.getInstance().getStyles(), ConfigMgr.getInstance().getLayouts());
        windowReadFont.setListenerStyleItem(new StyleItemListener() {
            @Override
            public void onConfigItemChanged(final OrderedItem item, int type) {
                if (item != null) {
                    switch (type) {
                        case 1:
                            // The theme change runs under the fading mask.
                            showMaskThenRun(new Runnable() {
                                @Override
                                public void run() {
                                    // "theme_user" (matched ignoring case) opens the custom
                                    // background window instead of applying a theme.
                                    if (item.thumb.equalsIgnoreCase("theme_user")) {
                                        showBackgroundThemeWindow();
                                        EventMapData e = new EventMapData();
                                        e.page_type = "reading";
                                        e.page_name = "书籍阅读页";
                                        e.page_key = getBookId2();
                                        e.cli_res_type = "background";
                                        Util.clickEvent(e);
                                    } else {
                                        configChanger.themeTo(item.thumb);

                                        // Themes whose name starts with "theme_bg_yejian" count as
                                        // night themes: the read config records the night theme
                                        // and the general config turns night on. Any other theme
                                        // is recorded as the day style, and night is turned off.
                                        if (item.thumb.startsWith("theme_bg_yejian")) {
                                            ConfigMgr.getInstance().getReadConfig().changeReadNight(item.thumb);
                                            ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
                                        } else {
                                            // 改变生效的有可能是夜间模式下的正常模式
                                            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
                                            ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
                                        }
                                        ArrayMap<String, String> map = new ArrayMap<>();
                                        map.put("val",item.thumb);
                                        BEvent.event("bkmu0601",map);
                                    }
                                    // Runs after both branches, including the custom background
                                    // one.
                                    reloadFeeChapter(-2);
                                }
                            });


                            break;
                        case 2:
                            if (item.thumb.equalsIgnoreCase("theme_user")) {
                                showUserStyleWindow(item);
                                EventMapData e = new EventMapData();
                                e.page_type = "reading";
                                e.page_name = "书籍阅读页";
                                e.page_key = getBookId2();
                                e.cli_res_type = "distance";
                                Util.clickEvent(e);
                            } else {
                                configChanger.styleTo(item.thumb);
                                // A style change also moves the layout to the one paired with that
                                // style, then refreshes.
                                OrderedItem temp = windowReadFont.getStyle2Layout(item.thumb);
                                configChanger.layoutTo(temp.thumb, 0, flagR, isBookEmptyOrNull());

                                scheduleRefresh(); // 刷新效果
                                ArrayMap<String, String> evHashMap = new ArrayMap<>();
                                evHashMap.put("val", item.thumb);
                                BEvent.event("bkmu0604", evHashMap);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        });

        initReadTypeWindow(windowReadFont);

        windowReadFont.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onOpened(int id) {
            }

            @Override
            public void onClosed(int id) {
                // The brightness click event is sent at most once per close, and only if the
                // slider moved; clearing the flag makes the next opening start fresh.
                if (brightnessChanged) {
                    brightnessChanged = false;
                    Map<String,String> eventMap = new ArrayMap<>();
                    eventMap.put("bar","mutil");
                    eventMap.put("page_type","reading");
                    eventMap.put("cli_res_type","change_brightness");
                    eventMap.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode()? "night_mode" : "day_mode");
                    eventMap.put("book_type",bookType);
                    BEvent.clickEvent(eventMap,true,null);
                }
                SystemBarUtil.closeNavigationBar(getActivity());
                // Guide type 19 is the guide shown when this window opens, so it is closed with
                // the window.
                if (guideController != null
                        && guideController.getGuideType() == 19)
                    guideController.dismissAll();
                baseWindow = null;
            }
        });


        mControl.show(900000001, windowReadFont);
        // Screen status is set after the window is shown, from the window's read type.
        setupScreenStatus(windowReadFont.getWindowReadType());

        showGuide("guideOld19");
    }

    /**
     * Lays snapshots of the current background and text bitmaps over the book view, runs the
     * change 100 ms later beneath them, then fades them out over 250 ms and removes them, so the
     * switch shows as a crossfade. If either bitmap is null, the change runs at once with no mask.
     * A null runnable is allowed.
     */
    private void showMaskThenRun(final Runnable run) {
        Bitmap bgBmp = layoutCore.getBgBitmap();
        Bitmap fontBmp = layoutCore.getFontBitmap();

        if (bgBmp == null || fontBmp == null) {
            if (run != null) {
                run.run();
            }
            return;
        }

        final ImageView maskView = new ImageView(getActivity());
        final ImageView maskContentView = new ImageView(getActivity());

        maskView.setScaleType(ImageView.ScaleType.FIT_XY);
        maskContentView.setScaleType(ImageView.ScaleType.FIT_XY);
        maskView.setImageBitmap(bgBmp);
        maskContentView.setImageBitmap(fontBmp);

        // Inserting at index + 1 and index + 2 puts both masks directly above the book view, with
        // the text mask over the background mask. The text mask fills the width but only the font
        // bitmap's height.
        int index = contentContainer.indexOfChild(bookView);
        contentContainer.addView(maskView, index + 1, new FrameLayout.LayoutParams(-1, -1));
        contentContainer.addView(maskContentView, index + 2, new FrameLayout.LayoutParams(-1, fontBmp.getHeight()));

        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (run != null)
                    run.run();
                ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Alpha runs from 1 down to 0 as the animated value runs from 0 to 1; at a
                        // value of 0.4 both masks are at alpha 0.6.
                        maskView.setAlpha(1 - (Float) animation.getAnimatedValue());
                        maskContentView.setAlpha(1 - (Float) animation.getAnimatedValue());
                    }
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Removal is posted to the handler, so it happens after the animator's end
                        // callback has returned.
                        getHandler().post(new Runnable() {

                            @Override
                            public void run() {
                                BookSHUtil.removeFromParent(maskView);
                                BookSHUtil.removeFromParent(maskContentView);
                            }
                        });
                    }
                });
                animator.setDuration(250);
                animator.start();
            }
        }, 100);
    }

    private void initBrightWindow(final WindowReadBright win) {
        win.isImmersive = isImmersive2();
        win.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onOpened(int id) {
            }

            @Override
            public void onClosed(int id) {
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        });

        // Night and day keep separate brightness values and auto switches. Stored brightness is a
        // fraction scaled to the 0–100 slider, and the int cast truncates: 0.357 gives 35.
        boolean autoBrightness;
        int brightness;
        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            autoBrightness = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
            brightness = (int) (ConfigMgr.getInstance().getReadConfig().mBrightnessForNight * 100);
        } else {
            autoBrightness = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
            brightness = (int) (ConfigMgr.getInstance().getReadConfig().mBrightness * 100);
        }

        win.init(100, 10, brightness, 1, autoBrightness/* 仅初始化状态用 */);

        // Each time the window opens, the general config's night flag is derived again from the
        // current theme name. The theme is recorded as the read style only outside night mode.
        boolean isYeJian = ConfigMgr.getInstance().getReadConfig().mUseTheme
                .startsWith("theme_bg_yejian");

        ConfigMgr.getInstance().getGeneralConfig().changeNight(isYeJian);

        if (!ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
        }

        win.setListenerBright(new ListenerBright() {
            @Override
            public void onSwitchSys(boolean open) {
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    configChanger.enableNeightAutoBrightness(open);
                } else {
                    configChanger.enableAutoBrightness(open);
                }

                // With auto on, the window follows system brightness; with it off, it uses the
                // configured value.
                if (open) {
                    activity.setBrightnessToSystem();
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg","1");
                    BEvent.event("bkmu0703",map);
                } else {
                    activity.setBrightnessToConfig();
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg","0");
                    BEvent.event("bkmu0703",map);
                }
            }

            @Override
            public void onSwitchNight(boolean open) {
                configChanger.enableNightMode(open, book.isFineBook());
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("tg",open? "1" : "0");
                BEvent.event("bkmu0701",map);
            }

            @Override
            public void onChangeBright(float bright) {
                // Moving the slider writes the value to the night or the day slot, whichever is
                // active, as bright / 100 (60 becomes 0.6). It also turns that slot's auto
                // brightness off and syncs the switch, and sets brightnessChanged so the close
                // reports it.
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    configChanger.neightBrightnessTo(bright / 100f);
                    configChanger.enableNeightAutoBrightness(false);
                    win.onChangeSysSwitch(ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight);
                } else {
                    configChanger.brightnessTo(bright / 100f);
                    configChanger.enableAutoBrightness(false);
                    win.onChangeSysSwitch(ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness);
                }
                win.setEnableSysBright(false);
                brightnessChanged = true;
                ArrayMap<String,String> map = new ArrayMap<>();
                map.put("val",String.valueOf(bright));
                BEvent.event("bkmu0702",map);
                activity.setBrightnessToConfig();
            }
        });

        win.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayMap<String,String> map = new ArrayMap<>();
                // "tg" reports the state being switched to, the inverse of the value read before
                // the toggle.
                map.put("tg", !ConfigMgr.getInstance().getReadConfig().mProtectEyes ? "1" : "0");
                map.put("pos","2");
                BEvent.event("mu05080101", map);
                Util.changeProtectEyesMIUILocal(!ConfigMgr.getInstance().getReadConfig().mProtectEyes);
                // The icon is chosen from mProtectEyes as read after the toggle call.
                if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
                    win.setEyeProctectBg(R.drawable.menu_eyes_icon2, "#888bb900");
                } else {
                    win.setEyeProctectBg(R.drawable.menu_eyes_icon1, "#666666");
                }
            }
        });
        win.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mControl.dissmiss(win.getId());
                Intent i = new Intent(getActivity(), ActivitySettingProtectEyes.class);
                APP.startActivity(i);
                Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                // Returns false, so the long press is not reported as consumed.
                return false;
            }
        });
    }

    /**
     * Looks up the WindowManager.LayoutParams buttonBrightness field by reflection. Once found,
     * the field is cached; after a failed lookup it stays null, so the next call tries again.
     */
    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        static boolean isButtonBrightnessAvailable() {
            if (buttonBrightnessField == null) {
                try {
                    // getField only finds public fields. Where the platform lacks this one,
                    // NoSuchFieldException is caught and the method returns false.
                    buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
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

        /**
         * Does nothing unless isButtonBrightnessAvailable has already found the field; reflection
         * errors are caught and printed.
         */
        static void setButtonBrightness(WindowManager.LayoutParams param, float brightness) {
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(param, brightness);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
