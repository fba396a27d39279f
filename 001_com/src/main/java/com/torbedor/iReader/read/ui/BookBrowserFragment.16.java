package com.torbedor.iReader.read.ui;
import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v4.util.ArrayMap;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Entrance.WebNavigator;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.dict.DictWrapper;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.guide.GuideManager;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.plugin.DictEnginePlugin;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.read.HighLine.TaggingLayout;
import com.torbedor.iReader.read.HighLine.TaggingView;
import com.torbedor.iReader.read.HighLine.TaggingViewExtended;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterOrderPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.ui.window.WindowReadHighlight;
import com.torbedor.iReader.ui.window.WindowSite;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * UI ：书本阅读界面 绘制 滚屏 处理拖动 划线 调用dialog
 *
 */
public class BookBrowserFragment extends BaseFragment<ChapterOrderPresenter> implements JNIEventCallback,
        JNITokenLoader, GlobalObserver.EpubFontSwitchObserver {
    public static boolean sBookOpened;
    public static boolean isDebugMode = false;
    public LayoutCore layoutCore;
    public ConfigChanger configChanger;
    public BookView bookView;
    /**
     * 书本模型
     */
    public BaseBook book;
    public String mBookPath;
    public boolean isPaused;
    public MotionEvent lastMotionEvent = null;
    private HighLighter highLighter;
    private BookLinkHandler adapter;
    private DictEnginePlugin dict2Plugin;
    private String ideaDigest;
    private String bookIdCache;
    private WindowBase baseWindow;
    private WindowCustomBackgroundTheme backgroundThemeWindow;
    private AbsWindow currentWindow;
    private ReadMenuWindow readMenu;
    private GuideManager guideController;
    private BookHighLight currentHighLight;
    private int currentChapterIndex = -1;
    private String bookErrorKey;

    private long highLightId;
    private boolean dict2Installed;

    private Time mTime = new Time();

    private int lastSelectedIndex = -1;

    /**
     * The fragment is held weakly so that a pending idea-load callback does not keep it alive.
     * Once the fragment has been collected, the callback does nothing.
     */
    private static class IdeaChangeListener implements IdeaManager.ChapterIdeaListener {

        private WeakReference<BookBrowserFragment> fragmentRef;

        public IdeaChangeListener(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onChaptersLoaded(boolean isPercent, ArrayList<Integer> chapters) {
            if (fragmentRef == null || fragmentRef.get() == null) {
                return;
            }

            // The page is only relaid out and refreshed when the loaded chapters include the
            // current chapter.
            if (fragmentRef.get().layoutCore != null && chapters.contains(fragmentRef.get().curChapterId)) {
                fragmentRef.get().layoutCore.applyConfigChange();
                fragmentRef.get().scheduleRefresh();
            }
        }
    }


    /**
     * Builds and shows the highlight toolbar for the current selection or for the existing
     * highlight in currentHighLight. The toolbar is placed from the selection's first point and
     * sized to fit inside bookView.
     */
    private final void showHighlightToolbar(final TwoPointF point, final boolean enableFocus, boolean isClick) {
        final int w = bookView.getMeasuredWidth();
        final int h = bookView.getMeasuredHeight();

        final int padding = Util.dipToPixel(getActivity().getApplicationContext(), 10);
        final int panelHeight = Util.dipToPixel(getActivity().getApplicationContext(), 60);
        final int highlightDragHandlerHeight = Util.dipToPixel(getActivity().getApplicationContext(), 5);

        int aw = Util.dipToPixel(getActivity().getApplicationContext(), 5);
        float y = point.mPoint1.y;
        float x = aw;

        // The panel is 350dp wide unless bookView is narrower, in which case it is the view width
        // minus the 10dp padding. For example, at 2x density 350dp is 700px, so a 600px view gives
        // 600 - 20 = 580px.
        final int panelWidth = Util.dipToPixel(getActivity().getApplicationContext(), 350) > w
                ? w - padding : Util.dipToPixel(getActivity().getApplicationContext(), 350);
        int[] leftAndRight = DisplayUtil.getScreenPaddings();
        // The left screen padding is removed from both sides. For example, with a 580px panel and
        // a left padding of 20px, barWidth is 580 - 40 = 540px.
        final int barWidth = panelWidth - 2 * leftAndRight[0];
        // Pushes the anchor down by half the 60dp panel height, which is 30dp, below the
        // selection's first point.
        y += panelHeight / 2;

        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("tg", isClick ? "1" : "0");
        BEvent.event("ps_menu", map);

        final WindowReadHighlight win = new WindowReadHighlight(getActivity().getApplicationContext(), point,
                (int) x, (int) y, barWidth, panelHeight, 0);
        win.noPaddingTop = true;
        win.setDictGuide(SPHelperTemp.getInstance().getBoolean("guideDict", false));
        // An existing highlight keeps its own color and always shows the rubber. A new selection
        // uses the saved "HighlightColor" preference, and shows the rubber only if layoutCore
        // reports an overlap for 0 or 1.
        int color;
        if (currentHighLight != null) {
            win.setShowRubber(true);
            color = currentHighLight.color;
        } else {
            if (layoutCore.isHighlightOverlap(0)
                    || layoutCore.isHighlightOverlap(1)) {
                win.setShowRubber(true);
            }
            color = SPHelper.getInstance().getInt("HighlightColor", -36352);
        }

        win.setPaintColor(color);
        if (enableFocus) {
            win.enableFocus();
        } else {
            win.disableFocus();
        }
        win.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {
            }

            @Override
            public void onClosed(int id) {
                // Only the close of this toolbar window is handled here.
                if (id == win.getId()) {
                    // Only a focused toolbar clears the drawn picture and leaves highlight mode
                    // when it closes. An unfocused one leaves the selection state alone.
                    if (enableFocus) {
                        highLighter.clearPicture();
                        layoutCore.exitHighlight();
                    }
                    if (guideController != null && guideController.getGuideType() == 9527) {
                        guideController.dismissAll();
                    }
                }
            }
        });

        // This copy is what case 11 applies, so it is the color chosen when the toolbar opened,
        // not any later one.
        final int paintColor = color;
        win.setListener(new WindowReadHighlight.OnHighlightClickListener() {

            @Override
            public void onClick(int drawId) {
                // The drawId values map as follows: 0 is the default action, 1-4 pick fixed
                // colors, 5 deletes, 6 adds a note, 7 copies, 8 reports an error, 9 shares, 10
                // opens the dictionary, and 11 applies paintColor. Any other id is ignored.
                switch (drawId) {
                    case 0:
                        handleDefaultHighlightAction();
                        break;
                    case 1:
                        changeHighlightColorWithEvent(-36352);
                        break;
                    case 2:
                        changeHighlightColorWithEvent(-11093194);
                        break;
                    case 3:
                        changeHighlightColorWithEvent(-12408335);
                        break;
                    case 4:
                        changeHighlightColorWithEvent(-6004769);
                        break;
                    case 5: {
                        BEvent.event("ps_delete");
                        removeIdea();
                        ArrayMap<String, String> map = new ArrayMap<>();
                        map.put("bid", getBookId2());
                        map.put("cid", String.valueOf(getCurrentChapterId()));
                        BEvent.event("read_cachuhuaxian", map);
                        break;
                    }
                    case 6:
                        addIdea();
                        ArrayMap<String, String> hashmap = new ArrayMap<>();
                        hashmap.put("way", "0");
                        BEvent.event("ps_note", hashmap);
                        break;
                    case 7:
                        BEvent.event("ps_copy");
                        copyHighlight();
                        break;
                    case 8:
                        BEvent.event("ps_error_correct");
                        showErrorDialog();
                        break;
                    case 9: {
                        String shareText;
                        String shareRemark = "";
                        int noteType = -1;
                        // Sharing an existing highlight carries its summary, remark and note type.
                        // A fresh selection shares its raw text with an empty remark and noteType
                        // -1.
                        if (currentHighLight != null) {
                            shareText = currentHighLight.summary;
                            noteType = currentHighLight.mIdea.noteType;
                            shareRemark = currentHighLight.remark;

                        } else {
                            shareText = layoutCore.getHighlightContent(-1, 0);
                        }
                        // When mLanguage is set, the text passes through convertStrFanJian with
                        // mode 1 before it is shared.
                        if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
                            shareText = core.convertStrFanJian(shareText, 1);
                        }
                        shareNote(shareText, shareRemark, noteType);
                        break;
                    }
                    case 10:
                        // Status 2 or 3 offers an update and status 1 offers an install. Any other
                        // status does neither, but the highlight is still cleared and the newest
                        // version is still recorded.
                        if (WindowReadHighlight.mInstallDictStatus == 3 || WindowReadHighlight.mInstallDictStatus == 2) {
                            showDictUpdateDialog();
                        } else if (WindowReadHighlight.mInstallDictStatus == 1) {//	如果未安装
                            installDictPlugin();
                        }
                        clearHighlight();

                        double newVer = PluginUtil.getPluginNewestVersion("plugin_dict2");
                        // The version is stored as a float, so a double version value is narrowed
                        // here.
                        SPHelperTemp.getInstance().seFloat("plugin_dict2_version", (float) newVer);
                        BEvent.event("dict");
                        break;
                    case 11:
                        changeHighlightColor(paintColor, false);
                        ArrayMap<String, String> eventMap = new ArrayMap<>();
                        eventMap.put("bid", getBookId2());
                        eventMap.put("cid", String.valueOf(getCurrentChapterId()));
                        BEvent.event("read_huaxian", eventMap);

                        break;
                    default:
                        break;
                }
            }
        });

        // The text is captured once, when the toolbar opens. Dictionary lookups use this snapshot
        // even if the highlight changes later.
        final String finalContent;
        if (currentHighLight != null) {
            finalContent = currentHighLight.summary;
        } else {
            finalContent = layoutCore.getHighlightContent(-1, 0);
        }

        win.setDictListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only views that carry a tag act as dictionary sources. The tag must parse as an
                // int, or parseInt throws.
                if (v.getTag() == null) {
                    return;
                }
                String text = finalContent;
                if (text == null) {
                    text = "";
                }
                String newUrl = null;

                int curSource = Integer.parseInt(v.getTag().toString());
                // Source 5 uses the dict2 engine when it loads and falls back to Baike otherwise.
                // Source 4 uses iCiba and source 3 uses Baike.
                if (curSource == 5) {
                    if (dict2Plugin != null && dict2Plugin.loadDictEngine() != null) {
                        BEvent.event("youdao_inquiry");
                        newUrl = DictEnginePlugin.savePathInfo(text);
                    } else {
                        BEvent.event("baike_inquiry");
                        newUrl = DictWrapper.generateBaikeSearchUrl(text);
                    }
                } else if (curSource == 4) {
                    newUrl = DictWrapper.generateIcibaSearchUrl(text);
                } else if (curSource == 3) {
                    BEvent.event("baike_inquiry");
                    newUrl = DictWrapper.generateBaikeSearchUrl(text);
                }

                WebNavigator.openUrlOnline(getActivity(), newUrl);
                Util.overridePendingTransition(getActivity(), R.anim.options_panel_enter, 0);
            }
        });
        mControl.show(900000003, win);
        if (isDictPluginInstalled() || isDict2PluginInstalled()) {
            String text;
            // If finalContent is null, the exception is caught and null is passed on unchanged.
            try {
                text = finalContent.toLowerCase();
            } catch (Throwable e) {
                text = finalContent;
            }

            win.setDictText(text, dict2Plugin != null ? dict2Plugin.loadDictEngine() : null);
        }
        win.setParams((int) x, (int) y, barWidth, panelHeight, point, w, h,
                0, highlightDragHandlerHeight, padding);

    }

    public void showDictUpdateDialog() {
        String title = getString(R.string.ask_tital);
        String msg = getString(R.string.dict_dlg_has_update_message);
        int dst = R.array.alert_btn_tip_update_tts;
        APP.showDialog_custom(title, msg, dst, new IDefaultFooterListener() {
            @Override
            public void onEvent(int actionType, Object msg) {
                // Only action 11 starts the dictionary plugin. Actions 0 and 1 just let the dialog
                // close.
                switch (actionType) {
                case 0:
                case 1:
                    break;
                case 11:
                    Plugin.startPluginDICT(getActivity());
                    break;
                }

            }
        }, true, null);
    }

    /**
     * If a download task already exists for the plugin path, this goes straight to the plugin page
     * without asking. Otherwise a confirm dialog is shown, and only action 11 logs the event and
     * starts the plugin.
     */
    private void installDictPlugin() {
        String dst = FileDownloadConfig.getDownloadFullPath("plugin_dict2");
        FileDownload task = FileDownloadManager.getInstance().getTask(dst);
        boolean installing = task != null;
        if (installing) {
            Plugin.startPluginDICT(getActivity());
        } else {
            String title = getString(R.string.dict_dlg_restmind_title);
            String msg = getString(R.string.dict_dlg_notinstall_message);
            int dst1 = R.array.alert_btn_tip_install_dict;
            APP.showDialog_custom(title, msg, dst1, new IDefaultFooterListener() {
                @Override
                public void onEvent(int actionType, Object msg) {

                    boolean event = false;
                    switch (actionType) {
                        case 11:
                            event = true;
                            break;
                    }
                    if (event) {
                        BEvent.event("instal_dict");
                        Plugin.startPluginDICT(getActivity());
                    }
                }
            }, true, null);
        }
    }

    /**
     * 获取View在X轴或Y轴上的平移量
     */
    @TargetApi(11)
    private float getTranslationByAxis(View view, boolean isHorizontal) {
        if (isHorizontal)
            return view.getTranslationX();
        else
            return view.getTranslationY();
    }

    /**
     * The link text has to be measured before it can be positioned. So the view is first added
     * invisibly to the activity content and loaded. In onContentResized it is moved into a
     * ScrollView inside a WindowSite.
     */
    private final void showLinkTagging(String text, Rect pos) {
        final Rect actionRect = pos;
        int paddingLeftAndRight = getResources().getDimensionPixelSize(R.dimen.padding_margin_15);
        int paddingTopAndBottom = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
        // Four horizontal paddings are subtracted from the display width. For example, with a
        // 1080px display and 40px padding, the width is 1080 - 160 = 920px.
        final int maxLinkTagingWidth = DeviceInfor.DisplayWidth(getActivity()) - (paddingLeftAndRight << 2);
        final TaggingViewExtended taggingView = new TaggingViewExtended(getActivity(), text, maxLinkTagingWidth,
                paddingLeftAndRight, paddingTopAndBottom);

        taggingView.setOnClickLinkListener(new TaggingViewExtended.LinkClickListener() {
            @Override
            public void onLinkClick(String url) {
                mControl.dissmiss(900000002);
                adapter.openLink(getActivity(), book, url);
            }
        });
        taggingView.setOnLoadListener(new TaggingViewExtended.LoadListener() {
            @Override
            public void onContentResized(int width, int height) {
                int animeHeight;
                int animeWidth = maxLinkTagingWidth;
                float pivotY = 1.0f;
                int py;
                int px = paddingLeftAndRight;
                int appWidth = bookView.getMeasuredWidth();
                int appHeight = bookView.getMeasuredHeight();

                ((ViewGroup) taggingView.getParent()).removeView(taggingView);
                taggingView.setVisibility(View.VISIBLE);

                TaggingLayout taggingLayout = new TaggingLayout(getActivity());
                if (width > maxLinkTagingWidth) {
                    width = maxLinkTagingWidth;
                }
                // The measured content is clamped to the maximum width, then padding is added on
                // both sides. The height also adds padding and the triangle.
                width = width + 2 * paddingLeftAndRight;
                height = height + 2 * paddingTopAndBottom + taggingLayout.getTriangleHeight();
                animeHeight = height;
                animeWidth = width;
                // The popup is centred over the rect and placed 5px above it. For example, with
                // rect.left 100, rect.right 300 and width 120, left is 200 - 60 = 140.
                int left = actionRect.left + (actionRect.right - actionRect.left) / 2 - width / 2;
                py = actionRect.top - height - 5;
                int triangleWidth = taggingLayout.getTriangleWidth();

                // This keeps the popup inside the view horizontally, with a margin of px on the
                // clamped side.
                if (left < 0) {
                    left = px;
                } else if (left + width > appWidth) {
                    left = appWidth - width - px;
                }

                // The triangle offset is relative to the popup's own left. Because it is taken
                // after clamping, it still points at the rect's centre.
                int triangleLeft = actionRect.left + (actionRect.right - actionRect.left) / 2
                        - (triangleWidth / 2 + left);
                taggingLayout.setTriangle(triangleLeft, true);

                // When there is no room above, the popup goes to whichever side has more space.
                // Below the rect, the triangle flips and pivotY becomes 0, so the window grows
                // from its top. On either side the height is capped to the free space, and the
                // ScrollView takes the overflow.
                if (py < 0) {
                    int topPanelHeight = actionRect.top - 5;
                    int bottomPanelHeight = appHeight - actionRect.bottom - 5;
                    if (topPanelHeight < bottomPanelHeight) {
                        pivotY = 0;
                        py = actionRect.bottom;
                        taggingLayout.setTriangle(triangleLeft, false);
                        if (bottomPanelHeight > height) {
                            animeHeight = height;
                        } else {
                            animeHeight = bottomPanelHeight;
                        }
                    } else {
                        if (topPanelHeight > height) {
                            animeHeight = height;
                        } else {
                            animeHeight = topPanelHeight;
                        }
                        // The bottom of the popup is kept on the rect's top edge.
                        py = actionRect.top - animeHeight;
                    }
                }
                ScrollView scollView = new ScrollView(getActivity());
                scollView.setLayoutParams(new WindowManager.LayoutParams(width - 2 * paddingLeftAndRight,
                        WindowManager.LayoutParams.WRAP_CONTENT));
                scollView.addView(taggingView);
                scollView.setVerticalScrollBarEnabled(false);
                taggingLayout.addView(scollView);
                taggingLayout.setBackgroundColor(Color.TRANSPARENT);
                taggingLayout.setPadding(px, paddingTopAndBottom, px, paddingTopAndBottom);

                WindowSite win = new WindowSite(getActivity().getApplicationContext(), left, py, animeWidth, animeHeight);
                // The pivot is the rect centre as a fraction of the window width, and n forces
                // float division. For example, pos 60 with animeWidth 200 gives 0.3.
                int pos = actionRect.left + (actionRect.right - actionRect.left) / 2 - left;
                float n = 1.0f;
                float pivotX = pos * n / animeWidth;
                win.setWindowPivotY(pivotY, pivotX);
                win.setBodyView(taggingLayout);

                mControl.show(900000002, win);
            }
        });

        if (this != null && getActivity().getWindow() != null) {
            getActivity().addContentView(taggingView, new LinearLayout.LayoutParams((maxLinkTagingWidth), -2));
        }
        // The view stays invisible while it is measured, so it does not appear in the content
        // before the popup opens.
        taggingView.setVisibility(View.INVISIBLE);
        taggingView.load();
    }

    /**
     * This uses the same placement rules as showLinkTagging. TaggingView gives its size at once
     * through mWidth and mHeight, so no load callback is needed.
     */
    private final void showTextTagging(String tag, Rect pos, View.OnClickListener listener) {
        int appWidth = bookView.getMeasuredWidth();
        int appHeight = bookView.getMeasuredHeight();

        int left;
        int top;
        int width;
        int height;

        int paddingLeftAndRight = getResources().getDimensionPixelSize(R.dimen.padding_margin_15);
        int paddingTopAndBottom = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
        TaggingLayout taggingLayout = new TaggingLayout(getActivity());
        float py = 1.0f;
        int px;
        TaggingView taggingView = new TaggingView(getActivity().getApplicationContext(), tag,
                DeviceInfor.DisplayWidth(getActivity()) - (paddingLeftAndRight << 2));
        px = paddingLeftAndRight;
        int paddingLeftAndRightTemp = paddingLeftAndRight;

        width = taggingView.mWidth + 2 * paddingLeftAndRight;
        height = taggingView.mHeight + 2 * paddingTopAndBottom + taggingLayout.getTriangleHeight();
        int animeHeight = height;
        int animeWidth = width;
        left = pos.left + (pos.right - pos.left) / 2 - width / 2;
        top = pos.top - height - 5;
        int triangleWidth = taggingLayout.getTriangleWidth();

        if (left < 0) {
            left = px;
        } else if (left + width > appWidth) {
            left = appWidth - width - px;
        }
        int triangleLeft = pos.left + (pos.right - pos.left) / 2 - (triangleWidth / 2 + left);
        taggingLayout.setTriangle(triangleLeft, true);
        if (top < 0) {
            int topPanelHeight = pos.top - 5;
            int bottomPanelHeight = appHeight - pos.bottom - 5;
            if (topPanelHeight < bottomPanelHeight) {
                py = 0;
                top = pos.bottom;
                taggingLayout.setTriangle(triangleLeft, false);
                if (bottomPanelHeight > height) {
                    animeHeight = height;
                } else {
                    animeHeight = bottomPanelHeight;
                }
            } else {
                if (topPanelHeight > height) {
                    animeHeight = height;
                } else {
                    animeHeight = topPanelHeight;
                }
                top = pos.top - animeHeight;
            }
        }
        ScrollView scollView = new ScrollView(getActivity());
        // Unlike the link popup, the scroll view width here is always the display width minus four
        // paddings, whatever the measured text width.
        scollView.setLayoutParams(new WindowManager.LayoutParams(DeviceInfor.DisplayWidth(getActivity()) - 4 * paddingLeftAndRightTemp,
                WindowManager.LayoutParams.WRAP_CONTENT));
        scollView.addView(taggingView);
        scollView.setVerticalScrollBarEnabled(false);
        taggingLayout.addView(scollView);
        taggingLayout.setBackgroundColor(Color.TRANSPARENT);
        taggingLayout.setPadding(px, paddingTopAndBottom, px, paddingTopAndBottom);
        if (listener != null)
            taggingView.setOnClickListener(listener);
        WindowSite win = new WindowSite(getActivity().getApplicationContext(), left, top, animeWidth, animeHeight);
        int pivotX = pos.left + (pos.right - pos.left) / 2 - left;
        win.setWindowPivotY(py, pivotX * 1.0f / animeWidth);
        win.setBodyView(taggingLayout);

        mControl.show(900000002, win);
    }

    /**
     * The buttonBrightness field is looked up by reflection and cached once it is found. A failed
     * lookup returns false and is tried again on the next call.
     */
    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        static boolean isButtonBrightnessAvailable() {
            if (buttonBrightnessField == null) {
                try {
                    buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams").getField(
                            "buttonBrightness");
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

        static void setButtonBrightness(WindowManager.LayoutParams lp, float brightness) {
            // This is a no-op until isButtonBrightnessAvailable has succeeded once. Reflection
            // errors are printed and the value is left as it was.
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(lp, brightness);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Forwards key events to layoutCore as JNI codes.
     */
    class ReadKeyListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // While any window is shown, volume keys are not consumed and never reach layoutCore.
            // All other keys are always offered to layoutCore.
            if (mControl.hasShowWindow()) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        return false;
                }
            }
            int jniKeyCode = Util.getJNIKeyEventCode(event);
            int jniKeyAction = Util.getJNIKeyEventAction(event);
            if (layoutCore.onKey(jniKeyCode, jniKeyAction)) {
                return true;
            }
            return false;
        }

    }
}
