/*
 * Builds the floating menu shown over a text selection in the reader, with highlight colors,
 * underline or erase, note, copy, error report, share and a dictionary entry, plus an inline area
 * for dictionary results. The constructor records where the menu goes and, through
 * initInstallStatus, sets the static dictionary-plugin status and the dictReady flag. build then
 * inflates the layout, wires the buttons and adds the root view hidden. setParams waits, through a
 * global layout listener, until dictReady is true; it then sizes the popup around the selection,
 * picks above, below or middle, and reveals it with popAnimation. setDictText starts a lookup
 * whose DictTranslateWordListener fills dictLayout and sets dictReady, and menu taps become
 * MENU_ID values passed to the OnHighlightClickListener.
 */
package com.torbedor.iReader.ui.window;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.dict.DictParaphrasisInfo;
import com.torbedor.iReader.dict.DictWrapper;
import com.torbedor.iReader.dict.TranslateWordListener;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.guide.DictHighlightLinearLayout;
import com.torbedor.iReader.plugin.DictEnginePlugin;
import com.torbedor.iReader.plugin.DictPlugin;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.task.TaskUploadData;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

/**
 * Silences the lint warning for a view class without the standard (Context, AttributeSet)
 * constructors; every constructor here needs the selection geometry instead.
 */
@SuppressLint("ViewConstructor")
public class WindowReadHighlight extends AbsWindow {
    /**
     * Height of the menu bar in dip. It is converted to pixels for both menuHeight and the
     * starting popHeight, so the popup is at least this tall before dictionary rows are added.
     */
    private static final int MENU_HEIGHT_DIP = 60;
    /**
     * Length in milliseconds of the one-time hint in playGuideAnimation that slides the button row
     * to its end and back.
     */
    private static final int GUIDE_DURATION = 1000;
    /**
     * Duration in milliseconds given to the whole AnimatorSet in playColorAnimation. Set on the
     * set, it overrides the durations of the button animators inside it, while the four color
     * animators are started separately with 100 ms each.
     */
    private static final int SET_DURATION = 400;

    /**
     * Values of showPos, saying where the popup sits relative to the selection; updateAnimation
     * picks the opening animation from them and forwards them to dictHighlightLayout.
     */
    public static final int SHOW_WINDOW_POS_TOP = 0;
    public static final int SHOW_WINDOW_POS_BOTTOM = 1;
    public static final int SHOW_WINDOW_POS_MIDDLE = 2;
    /**
     * Values that initInstallStatus writes into mInstallDictStatus; build shows or hides the
     * dictionary entry, its dot and baiduButton according to them.
     */
    public static final int DICT_STATUS_UNINSTALL = 1;
    public static final int DICT_STATUS_UPDATE = 2;
    public static final int DICT_STATUS_INSTALLED_OLD = 3;
    public static final int DICT_STATUS_INSTALLED = 4;
    /**
     * Tags put on baikeButton and baiduButton in build, so the single dictClickListener they share
     * can tell the two taps apart through View.getTag.
     */
    public static final int DICT_BAIKE_FLAG = 3;
    public static final int DICT_ICIBA_FLAG = 4;
    public static final int DICT_YD_FLAG = 5;
    /**
     * Static, so all instances share the last status written; each constructor rewrites it through
     * initInstallStatus before that instance's build reads it.
     */
    public static int mInstallDictStatus;

    /**
     * Selection endpoints. mPoint1 drives placement above the selection and the left end of the
     * horizontal center; mPoint2 drives placement below and the right end.
     */
    private TwoPointF selectionPoints;

    /**
     * Geometry that setParams computes for the shown popup, separate from the menu* fields, which
     * only place the hidden root view in build.
     */
    private int popWidth;
    private int popHeight;
    private int popLeft;
    private int popTop;
    private int showPos;
    private boolean dictGuide;
    /**
     * Gate for setParams: its layout listener does nothing until this is true. It starts true only
     * when no dictionary plugin is found; otherwise it turns true when a DictTranslateWordListener
     * callback finishes, whether with a result, an empty result or an error.
     */
    private boolean dictReady;
    /**
     * True while the guide slide runs; onInterceptTouchEvent and onTouchEvent then swallow touches
     * so the row cannot be scrolled mid-animation.
     */
    private boolean guideShowing;
    /**
     * Set only by the seven-argument constructor; when no rubber is shown it makes the line button
     * report MENU_ID_COLOR_LINE instead of a color id.
     */
    private boolean lineMode;
    /**
     * Set through setShowRubber before build. When true, the line button reads as clear and sends
     * MENU_ID_RUBBER, panButton is hidden and the color selector is shown.
     */
    private boolean showRubber;
    /**
     * Copied from the constructor; build hides errorButton when it is false.
     */
    private boolean showError;
    /**
     * Initial placement from the constructor, used only for the layout params of the hidden root
     * view in build.
     */
    private int menuLeft;
    private int menuTop;
    private int menuWidth;
    private int menuHeight;
    /**
     * Holds one of the four ARGB ints that the orange, green, blue and purple buttons assign in
     * menuClickListener. Any other value is treated like the orange one by updateSelectorColor,
     * updateColorButtons and the line button.
     */
    private int paintColor;

    private View dictPoint;

    private View rootView;
    private View placeholderView;
    private ImageView panButton;
    private HorizontalScrollView iconScroll;
    private View shadowLeft;
    private View shadowRight;
    private ImageView colorSelector;
    private RelativeLayout colorLayout;
    private ImageView orangeButton;
    private ImageView greenButton;
    private ImageView blueButton;
    private ImageView purpleButton;
    private TextView lineClearButton;
    private TextView noteButton;
    private TextView copyButton;
    private TextView errorButton;
    private TextView shareButton;
    private TextView dictButton;
    private TextView baiduButton;
    private TextView baikeButton;
    private RelativeLayout dictEntry;
    private DictHighlightLinearLayout dictHighlightLayout;
    private View searchLayout;
    private View.OnClickListener dictClickListener;
    private OnHighlightClickListener highlightListener;
    private ScrollView dictScroll;
    private LinearLayout dictLayout;
    private TextView dictTitle;
    private TextView byText;
    private View byView;
    /**
     * Animation played when setParams reveals rootView; updateAnimation replaces it for the top
     * and bottom positions.
     */
    private Animation popAnimation;

    /**
     * Callback for menu taps; each constant is the value menuClickListener passes to onClick for
     * the matching button.
     */
    public interface OnHighlightClickListener {
        int MENU_ID_PAN = 0;
        int MENU_ID_COLOR_ORGANGE = 1;
        int MENU_ID_COLOR_GREEN = 2;
        int MENU_ID_COLOR_BLUE = 3;
        int MENU_ID_COLOR_PURPLE = 4;
        int MENU_ID_COLOR_LINE = 11;
        int MENU_ID_RUBBER = 5;
        int MENU_ID_NOTE = 6;
        int MENU_ID_COPY = 7;
        int MENU_ID_ERROR = 8;
        int MENU_ID_SHARE = 9;
        int MENU_ID_DICT = 10;

        void onClick(int id);
    }

    /**
     * Delegates to the eight-argument constructor with the same selection, placement and error
     * flag; lineMode stays false.
     */
    public WindowReadHighlight(Context context, TwoPointF points, int left, int top, int width, int height, int position, boolean needDict, boolean error) {
        this(context, points, left, top, width, height, position, error);
    }

    /**
     * Used for plain line selections: the error button is enabled, and lineMode is set after the
     * other constructor has run, so the line button sends MENU_ID_COLOR_LINE.
     */
    public WindowReadHighlight(Context context, TwoPointF points, int left, int top, int width, int height, int position) {
        this(context, points, left, top, width, height, position, true);

        lineMode = true;
    }

    /**
     * Stores placement for build and reads the dictionary plugin state right away, because build
     * needs mInstallDictStatus and setParams needs dictReady.
     */
    public WindowReadHighlight(Context context, TwoPointF points, int left, int top, int width, int height, int position, boolean error) {
        super(context);

        selectionPoints = points;
        menuLeft = left;
        menuWidth = width;
        // Menu height always comes from MENU_HEIGHT_DIP converted to pixels.
        menuHeight = Util.dipToPixel(APP.getAppContext(), MENU_HEIGHT_DIP);
        // Places the menu half a menu height below the selection's first point; for example, y 800
        // and a 180 px menu give menuTop 890, with the half taken by integer division.
        menuTop = (int) (points.mPoint1.y + menuHeight / 2);
        showPos = position;
        // Must run before build, which branches on the static status written here.
        initInstallStatus();
        showError = error;
    }

    /**
     * Both hooks are empty; build also calls disableAnimation, and the opening effect is played
     * with popAnimation in setParams instead.
     */
    @Override
    public void onEnterAnimation() {
    }

    @Override
    public void onCloseAnimation() {
    }

    /**
     * Hit test against rootView's bounds in this window's coordinates. rootView is created in
     * build, and onTouchEvent uses this test while the guide animation runs.
     */
    @Override
    protected boolean contains(float x, float y) {
        Rect rect = new Rect(rootView.getLeft(), rootView.getTop(), rootView.getRight(), rootView.getBottom());
        if (rect.contains((int) x, (int) y)) {
            return true;
        }
        return false;
    }

    /**
     * Must run before setParams, setDictText's callbacks and the touch overrides, because those
     * use the views found here.
     */
    @Override
    public void build(int level) {
        super.build(level);

        // Default opening animation, which updateAnimation leaves in place for
        // SHOW_WINDOW_POS_MIDDLE.
        popAnimation = AnimationUtils.loadAnimation(getContext(),
                R.anim.anim_dict_pop_open_top);
        popAnimation.setDuration(300);
        disableAnimation();

        // add root view
        rootView = inflate(getContext(), R.layout.read_highlight_menu, null);
        // Kept invisible until setParams has measured the dictionary content and placed the popup;
        // the runnable there makes it visible and starts popAnimation.
        rootView.setVisibility(View.INVISIBLE);
        // Provisional layout from the constructor values; setParams replaces these params with the
        // computed popup size and margins.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(menuWidth, menuHeight);
        lp.leftMargin = menuLeft;
        lp.topMargin = menuTop;
        rootView.setLayoutParams(lp);
        panButton = (ImageView) rootView.findViewById(R.id.tex_read_highlight_pan);
        iconScroll = (HorizontalScrollView) rootView.findViewById(R.id.highlight_icon_scroll_layout);
        shadowLeft = rootView.findViewById(R.id.scroll_shadow_left);
        shadowRight = rootView.findViewById(R.id.scroll_shadow_right);
        colorSelector = (ImageView) rootView.findViewById(R.id.highlight_color_selector);
        colorLayout = (RelativeLayout) rootView.findViewById(R.id.color_layout);
        orangeButton = (ImageView) rootView.findViewById(R.id.tex_read_highlight_orange);
        greenButton = (ImageView) rootView.findViewById(R.id.tex_read_highlight_green);
        blueButton = (ImageView) rootView.findViewById(R.id.tex_read_highlight_blue);
        purpleButton = (ImageView) rootView.findViewById(R.id.tex_read_highlight_purple);
        lineClearButton = (TextView) rootView.findViewById(R.id.tex_read_highlight_line_clear);
        noteButton = (TextView) rootView.findViewById(R.id.tex_read_highlight_note);
        copyButton = (TextView) rootView.findViewById(R.id.tex_read_highlight_copy);
        errorButton = (TextView) rootView.findViewById(R.id.tex_read_highlight_err);
        shareButton = (TextView) rootView.findViewById(R.id.tex_read_highlight_share);
        dictEntry = (RelativeLayout) rootView.findViewById(R.id.tex_read_highlight_dict_layout);
        dictPoint = rootView.findViewById(R.id.tex_read_highlight_dict_point);
        dictButton = (TextView) rootView.findViewById(R.id.tex_read_highlight_dict);
        baikeButton = (TextView) rootView.findViewById(R.id.tex_read_highlight_baike);

        dictHighlightLayout = (DictHighlightLinearLayout) rootView.findViewById(R.id.layout_read_hight_mid);
        dictScroll = (ScrollView) rootView.findViewById(R.id.dict_scroll);
        dictLayout = (LinearLayout) rootView.findViewById(R.id.layout_dict);
        dictTitle = (TextView) rootView.findViewById(R.id.dict_title);
        searchLayout = rootView.findViewById(R.id.dict_search_rl);
        baiduButton = (TextView) rootView.findViewById(R.id.dict_baidu);
        byView = rootView.findViewById(R.id.dict_by);
        // byText is looked up inside byView; refreshDictView later fills it with the support text.
        byText = (TextView) byView.findViewById(R.id.dict_text);
        // An empty click listener still makes byView clickable, so taps on it are consumed by it.
        byView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // setCompoundDrawables draws each drawable with the bounds already set on it, so both
        // icons are given a 15 dip square before being attached to the left of their buttons.
        Drawable dShare = getResources().getDrawable(R.drawable.icon_hignlight_share);
        int paddingDip = 15;
        int padding = Util.dipToPixel(getContext(), paddingDip);
        dShare.setBounds(0, 0, padding, padding);
        shareButton.setCompoundDrawables(dShare, null, null, null);
        Drawable dIdea = getResources().getDrawable(R.drawable.icon_hignlight_idea);
        dIdea.setBounds(0, 0, padding, padding);
        noteButton.setCompoundDrawables(dIdea, null, null, null);
        dictHighlightLayout.setTwoPointF(selectionPoints);

        // As with byView, an empty listener makes the search row clickable so its taps stop there.
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        baiduButton.setText(R.string.high_line_dict_baidu);
        // The tags let dictClickListener, which both buttons share, tell them apart.
        baiduButton.setTag(DICT_YD_FLAG);
        baikeButton.setTag(DICT_BAIKE_FLAG);
        // Takes effect only if setDictListener was called before build; a listener set later never
        // reaches these buttons.
        if (dictClickListener != null) {
            baiduButton.setOnClickListener(dictClickListener);
            baikeButton.setOnClickListener(dictClickListener);
        }
        if (!showRubber) {
            lineClearButton.setText(APP.getString(R.string.read_line));
        }

        // With showRubber, the button reads as clear and panButton is removed; otherwise it reads
        // as line.
        if (showRubber) {
            lineClearButton.setText(APP.getString(R.string.read_clear));
            panButton.setVisibility(View.GONE);
        } else {
            lineClearButton.setText(APP.getString(R.string.read_line));
        }
        // With the current dictionary installed, the entry button and its dot are hidden,
        // baiduButton is offered inside the result area, and a feature task is recorded. Old or
        // outdated installs show the entry with its dot. With no plugin, the entry shows without a
        // dot and baiduButton is hidden.
        if (mInstallDictStatus == DICT_STATUS_INSTALLED) {
            TaskMgr.getInstance().addFeatureTask(TaskUploadData.FEATURE_ID_1);
            dictEntry.setVisibility(View.GONE);
            dictButton.setVisibility(View.GONE);
            dictPoint.setVisibility(View.GONE);
            baiduButton.setVisibility(View.VISIBLE);
        } else if (mInstallDictStatus == DICT_STATUS_INSTALLED_OLD ||
                mInstallDictStatus == DICT_STATUS_UPDATE) {
            dictEntry.setVisibility(View.VISIBLE);
            dictButton.setVisibility(View.VISIBLE);
            dictPoint.setVisibility(View.VISIBLE);
            baiduButton.setVisibility(View.VISIBLE);
        } else {
            dictEntry.setVisibility(View.VISIBLE);
            dictButton.setVisibility(View.VISIBLE);
            dictPoint.setVisibility(View.GONE);
            baiduButton.setVisibility(View.GONE);
        }
        // Runs after the visibility changes above, because those decide how wide the button row
        // is, and initScrollShadow measures that width in a posted runnable.
        initScrollShadow();
        // Both read showRubber and paintColor, so setShowRubber and setPaintColor must be called
        // before build.
        updateSelectorColor();
        updateAnimation();

        // add listener
        panButton.setOnClickListener(menuClickListener);
        colorSelector.setOnClickListener(menuClickListener);
        orangeButton.setOnClickListener(menuClickListener);
        greenButton.setOnClickListener(menuClickListener);
        blueButton.setOnClickListener(menuClickListener);
        purpleButton.setOnClickListener(menuClickListener);
        lineClearButton.setOnClickListener(menuClickListener);
        dictEntry.setOnClickListener(menuClickListener);
        noteButton.setOnClickListener(menuClickListener);
        copyButton.setOnClickListener(menuClickListener);
        errorButton.setOnClickListener(menuClickListener);
        shareButton.setOnClickListener(menuClickListener);

        // Listeners are attached before addRoot, so the buttons work as soon as the menu becomes
        // visible.
        addRoot(rootView);

        // Hidden before the guide runnable measures the row, since that runnable is posted and
        // runs later.
        if (!showError) {
            errorButton.setVisibility(View.GONE);
        }
        // Repeats on each build until the guideHighlight preference is stored; see
        // playGuideAnimation.
        playGuideAnimation();
    }

    /**
     * Passing false stores guideDict as true in SPHelperTemp; passing true only sets the field.
     */
    public void setDictGuide(boolean flag) {
        if (!flag) {
            SPHelperTemp.getInstance().setBoolean("guideDict", true);
        }
        dictGuide = flag;
    }

    /**
     * Has an effect only when called before build, because build attaches the listener to
     * baiduButton and baikeButton once.
     */
    public void setDictListener(View.OnClickListener l) {
        dictClickListener = l;
    }

    /**
     * Must be called after build, because it uses dictLayout. Placement is deferred to a global
     * layout callback that waits for dictReady, so the popup appears only once dictionary results
     * have arrived or none are pending. width is the popup width before it is limited to
     * screenWidth; offset is the distance kept from the selection and space the margin from the
     * screen edges, as used below.
     */
    public void setParams(int left, int top, int width, int height, final TwoPointF twoPoint, final int screenWidth, final int screenHeight, int position, final int offset, final int space) {
        popLeft = left;
        popWidth = width;
        popHeight = Util.dipToPixel(APP.getAppContext(), MENU_HEIGHT_DIP);

        // Provisional top, half a menu height below the first point; off-screen values fall back
        // to centering. a - b >> 1 parses as (a - b) >> 1, so screenHeight 1920 and popHeight 180
        // give 870.
        float minH = twoPoint.mPoint1.y + menuHeight / 2;
        if (minH < 0 || minH > screenHeight) {
            minH = screenHeight - popHeight >> 1;
        }
        popTop = (int) minH;
        showPos = position;
        // The listener fires on every layout pass and returns at once until dictReady is set. The
        // first pass after that removes it, so placement runs once per setParams call.
        final ViewTreeObserver observer = dictLayout.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (dictReady) {
                    observer.removeGlobalOnLayoutListener(this);

                    // Posting with no delay moves the work out of the layout callback to a later
                    // turn of the handler's queue, so the layout params are not changed inside the
                    // running layout pass.
                    IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The result list is capped at 140 dip; a taller list gets a
                            // ScrollView of exactly that height. popHeight then grows by the list
                            // or the cap, plus the search row and the by line. At 3 px per dip, a
                            // 420 px cap, a 600 px list, a 120 px search row and a 60 px by line
                            // give 180 + 420 + 120 + 60 = 780.
                            int max = Util.dipToPixel(getContext(), 140);
                            if (dictLayout.getHeight() > max) {
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(popWidth, max);
                                lp.height = max;
                                dictScroll.setLayoutParams(lp);
                                dictScroll.invalidate();
                                // add dictScroll height
                                popHeight = popHeight + max + searchLayout.getHeight() + byView.getHeight();
                            } else {
                                // When the result area is not visible, only the menu bar counts
                                // toward the height.
                                int dictScrollHeight = 0;
                                if (dictScroll.getVisibility() == View.VISIBLE) {
                                    dictScrollHeight = dictLayout.getHeight() + searchLayout.getHeight() + byView.getHeight();
                                }
                                popHeight = popHeight + dictScrollHeight;
                            }

                            // A popup wider than the screen shrinks to screenWidth minus space.
                            popWidth = popWidth > screenWidth ? screenWidth - space : popWidth;
                            // Above the selection is tried first. The top would be mPoint1.y -
                            // popHeight, accepted if it exceeds space + offset. For example, y
                            // 1000 and popHeight 780 give 220; with space 30 and offset 20, 220 >
                            // 50, so popTop is 200 and the position is TOP.
                            float selectTextBottomH = twoPoint.mPoint1.y - popHeight;
                            if (selectTextBottomH > space + offset) {
                                popTop = (int) (selectTextBottomH - offset);
                                showPos = SHOW_WINDOW_POS_TOP;
                            } else {
                                // Otherwise below is tried: it is accepted if mPoint2.y +
                                // popHeight stays under screenHeight - space - offset, which gives
                                // popTop = mPoint2.y + offset. If neither fits, the popup is
                                // centered vertically.
                                float selectTextTopH = screenHeight - space - offset;
                                float selectTextBottomH1 = twoPoint.mPoint2.y + popHeight;
                                if (selectTextTopH > selectTextBottomH1) {
                                    popTop = (int) (selectTextBottomH1 - popHeight + offset);
                                    showPos = SHOW_WINDOW_POS_BOTTOM;
                                } else {
                                    popTop = (screenHeight - popHeight) / 2;
                                    showPos = SHOW_WINDOW_POS_MIDDLE;
                                }
                            }

                            // A top at or above the screen edge is moved down to 10 dip, or to the
                            // top inset when the display reports a larger one.
                            if (popTop <= 0) {
                                int pDefaultTop = Util.dipToPixelRounded(getContext(), 10);
                                popTop = DisplayUtil.hasTopInset() ? Math.max(pDefaultTop, DisplayUtil.topInset) : pDefaultTop;
                            }

                            // Centered on the midpoint of the two selection x values, then clamped
                            // to stay 5 dip plus the left safe inset from each side. For example,
                            // midpoint 540 and width 900 give 90; with a 15 px minimum and no
                            // inset, it stays 90.
                            float left = twoPoint.mPoint1.x + ((twoPoint.mPoint2.x - twoPoint.mPoint1.x) / 2);
                            popLeft = (int) (left - popWidth / 2);
                            int minLeft = Util.dipToPixel(getContext(), 5) + DisplayUtil.getSafeInsets()[0];
                            int maxLeft = screenWidth - popWidth - Util.dipToPixel(getContext(), 5) - DisplayUtil.getSafeInsets()[0];
                            if (popLeft < minLeft) {
                                popLeft = minLeft;
                            } else if (popLeft > maxLeft) {
                                popLeft = maxLeft;
                            }

                            // The highlight layout gets the clamped left and updateAnimation the
                            // final showPos before the popup is shown, so both match the
                            // placement.
                            dictHighlightLayout.setParamsLeft(popLeft);
                            updateAnimation();
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(popWidth, popHeight);
                            int deviceSize[] = DisplayUtil.getSafeInsets();
                            // The left safe inset is added to the margin after clamping, on top of
                            // the inset already counted in the limits.
                            lp.leftMargin = popLeft + deviceSize[0];
                            lp.topMargin = popTop;
                            if (rootView != null) {
                                rootView.setLayoutParams(lp);
                                rootView.setVisibility(View.VISIBLE);
                                rootView.startAnimation(popAnimation);
                            }
                        }
                    }, 0);
                }
            }
        });
    }

    /**
     * Uses the plugin_dict2 engine only when it reports as installed; otherwise it passes null so
     * the DictWrapper lookup is used.
     */
    public void setDictText(String text) {
        PluginRely.IDict dict = null;
        DictEnginePlugin mDictEngine = (DictEnginePlugin) PluginFactory.createPlugin("plugin_dict2");
        if (mDictEngine != null && mDictEngine.isInstall(0, false)) {
            dict = mDictEngine.initDictEngine();
        }
        setDictText(text, dict);
    }

    /**
     * With a null dict, the lookup goes through DictWrapper, the by line uses the default string
     * and the listener is flagged isCiBa, which drops the per-meaning mWords examples in
     * addSpellViews. With an engine, its own support text and the more-translate label are used.
     * Results arrive in DictTranslateWordListener.
     */
    public void setDictText(String text, PluginRely.IDict dict) {
        String supportBy;
        if (dict == null) {
            supportBy = PluginRely.getAppContext().getString(R.string.high_line_dict_by);
        } else {
            supportBy = dict.translateSupportBy();
        }
        baiduButton.setText(dict == null ? R.string.high_line_dict_baidu : R.string.yd_more_translate);
        DictTranslateWordListener listener = new DictTranslateWordListener(text);
        listener.setIsCiBa(dict == null);
        listener.setSupportBy(supportBy);
        //没有字典引擎时，使用DictWrapper查询
        if (dict == null) {
            DictWrapper.translateWord(text, listener);
        } else {    //有字典引擎时，使用字典引擎查询
            dict.translateWord(text, listener);
        }
    }

    /**
     * Receives one lookup's result and turns it into rows appended to dictLayout. Each callback
     * ends by setting dictReady, which lets the layout listener registered in setParams place and
     * show the popup.
     */
    public class DictTranslateWordListener implements TranslateWordListener {

        /**
         * The word that was looked up; it becomes the title and is checked for English letters.
         */
        private String searchWord;
        /**
         * True on the DictWrapper path; addSpellViews then skips the mWords example after each
         * meaning.
         */
        private boolean isCiBa;
        private String supportBy;

        public DictTranslateWordListener(String searchWord) {
            this.searchWord = searchWord;
        }

        public void setSupportBy(String text) {
            supportBy = text;
        }

        public void setIsCiBa(boolean is) {
            isCiBa = is;
        }

        @Override
        public void TranslateOk(DictParaphrasisInfo dictParaphrasisInfo) { // 解析释义数据
            // On an empty result no rows are added and the result area stays hidden, but dictReady
            // is set and a layout is requested, so the pending setParams listener gets another
            // pass and shows the bare menu.
            if (dictParaphrasisInfo == null) {
                dictReady = true;
                dictEntry.requestLayout();
            } else {
                // Logs the auto_exp event with 1 on a result; TranslateError logs it with 0.
                BEvent.event("auto_exp", 1);

                // When mCCInfos is present, rows come from its entries and the single mCCInfo is
                // not used for rows.
                DictParaphrasisInfo.CCMeanInfo[] mCCInfos = dictParaphrasisInfo.mCCInfos;
                if (mCCInfos != null) {  //遍历每个cc数组
                    for (int i = 0; i < mCCInfos.length; i++) {
                        DictParaphrasisInfo.CCMeanInfo temp = mCCInfos[i];
                        if (temp != null) {
                            addSpellViews(temp);
                        }
                    }
                } else if (dictParaphrasisInfo.mCCInfo != null) {
                    DictParaphrasisInfo.CCMeanInfo temp = dictParaphrasisInfo.mCCInfo;
                    if (temp.mSpells != null) {
                        addSpellViews(temp);
                    }
                }

                DictParaphrasisInfo.DictYbsInfo[] mYbsInfos = dictParaphrasisInfo.mYbsInfos;
                // A divider appears only when mCCInfo carried spells and phonetic rows follow. It
                // is a 1 px tall view whose background tiles R.drawable.dict_h_line along x, inset
                // 12 dip at the sides with 5 dip above and below.
                if (mYbsInfos != null) {
                    if (dictParaphrasisInfo.mCCInfo != null && dictParaphrasisInfo.mCCInfo.mSpells != null) {
                        //根据id创建图像
                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.dict_h_line);
                        //根据bitmap创建一个drawable
                        BitmapDrawable mDrawable = new BitmapDrawable(bitmap);
                        //设置要重复的x轴的类型
                        mDrawable.setTileModeX(Shader.TileMode.REPEAT);
                        mDrawable.setDither(true);
                        //创建线性布局的参数类
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                        layoutParams.topMargin = Util.dipToPixel(getContext(), 5);
                        layoutParams.bottomMargin = Util.dipToPixel(getContext(), 5);
                        layoutParams.leftMargin = Util.dipToPixel(getContext(), 12);
                        layoutParams.rightMargin = Util.dipToPixel(getContext(), 12);
                        View view = new View(getContext());
                        view.setBackgroundDrawable(mDrawable);
                        view.setLayoutParams(layoutParams);
                        dictLayout.addView(view, layoutParams);
                    }
                    // Any English letter in searchWord gives every phonetic row the English
                    // language icon.
                    int ch = StringUtil.countEnglishChars(searchWord);
                    boolean english = false;
                    if (ch > 0) {
                        english = true;
                    }
                    for (DictParaphrasisInfo.DictYbsInfo mDictYbsInfo : mYbsInfos) {
                        View view = View.inflate(getContext(), R.layout.read_highlight_dict_item, null);
                        //拿到音标部分布局
                        TextView mDictPron = (TextView) view.findViewById(R.id.dict_pron);
                        // Pronunciation line: for example, mDjFy "a" and mKkFy "b" give "UK：[a]
                        // US：[b]", and a non-empty mCoFy is appended in brackets.
                        String mDictPronStr = "";
                        String mDictContentStr = "";
                        if (!TextUtils.isEmpty(mDictYbsInfo.mDjFy)) {
                            mDictPronStr += "UK：[" + mDictYbsInfo.mDjFy + "] ";
                        }
                        if (!TextUtils.isEmpty(mDictYbsInfo.mKkFy)) {
                            mDictPronStr += "US：[" + mDictYbsInfo.mKkFy + "]";
                        }
                        if (!TextUtils.isEmpty(mDictYbsInfo.mCoFy)) {
                            mDictPronStr += "[" + mDictYbsInfo.mCoFy + "]";
                        }
                        // Word forms from mBxInfo go on a new line after the phonetics, each with
                        // its label and no separator between them; the same forms are added to
                        // every phonetic row.
                        if (dictParaphrasisInfo.mBxInfo != null) {
                            if (!TextUtils.isEmpty(dictParaphrasisInfo.mBxInfo.mPast)
                                    || !TextUtils.isEmpty(dictParaphrasisInfo.mBxInfo.mIng)
                                    || !TextUtils.isEmpty(dictParaphrasisInfo.mBxInfo.mDone)
                                    || !TextUtils.isEmpty(dictParaphrasisInfo.mBxInfo.mThird)
                                    || !TextUtils.isEmpty(dictParaphrasisInfo.mBxInfo.mPl)) {
                                mDictPronStr += "\n";
                            }
                            if (!TextUtils.isEmpty(dictParaphrasisInfo.mBxInfo.mPast)) {
                                mDictPronStr += "过去式：" + dictParaphrasisInfo.mBxInfo.mPast;
                            }
                            if (!TextUtils.isEmpty(dictParaphrasisInfo.mBxInfo.mIng)) {
                                mDictPronStr += "进行时：" + dictParaphrasisInfo.mBxInfo.mIng;
                            }
                            if (!TextUtils.isEmpty(dictParaphrasisInfo.mBxInfo.mDone)) {
                                mDictPronStr += "过去分词：" + dictParaphrasisInfo.mBxInfo.mDone;
                            }
                            if (!TextUtils.isEmpty(dictParaphrasisInfo.mBxInfo.mThird)) {
                                mDictPronStr += "第三人称：" + dictParaphrasisInfo.mBxInfo.mThird;
                            }
                            if (!TextUtils.isEmpty(dictParaphrasisInfo.mBxInfo.mPl)) {
                                mDictPronStr += "复数：" + dictParaphrasisInfo.mBxInfo.mPl;
                            }
                        }
                        mDictPron.setText(mDictPronStr);
                        // The pronunciation view is removed when it has no text.
                        if (TextUtils.isEmpty(mDictPronStr)) {
                            mDictPron.setVisibility(View.GONE);
                        }

                        // Meaning block: each later part of speech starts on a new line, the part
                        // of speech sits on its own line, and its meanings are joined by "；". For
                        // example, mCx "n." with mJxs {"x","y"} gives "n.\nx；y".
                        if (mDictYbsInfo.mCxsInfo != null) {
                            for (int i = 0; i < mDictYbsInfo.mCxsInfo.length; i++) {
                                DictParaphrasisInfo.DictCxsInfo mDictCxsInfo = mDictYbsInfo.mCxsInfo[i];
                                if (i != 0) {
                                    mDictContentStr += "\n";
                                }
                                if (!TextUtils.isEmpty(mDictCxsInfo.mCx)) {
                                    mDictContentStr += mDictCxsInfo.mCx + "\n";
                                }
                                for (int j = 0; j < mDictCxsInfo.mJxs.length; j++) {
                                    String jx = mDictCxsInfo.mJxs[j];
                                    mDictContentStr += jx;
                                    if (j < mDictCxsInfo.mJxs.length - 1) {
                                        mDictContentStr += "；";
                                    }
                                }
                            }
                            TextView mDictContent = (TextView) view.findViewById(R.id.dict_content);
                            mDictContent.setText(mDictContentStr);
                        }
                        if (english) {
                            ImageView dictLang = (ImageView) view.findViewById(R.id.dict_lang);
                            if (dictLang != null) {
                                dictLang.setImageResource(R.drawable.icon_dict_en);
                            }
                        }
                        // Rows with neither pronunciation nor meaning text are not added.
                        if (!TextUtils.isEmpty(mDictPronStr) || !TextUtils.isEmpty(mDictContentStr)) {
                            dictLayout.addView(view);
                        }

                    }
                }
                // refreshDictView reveals the result area before dictReady is set, so the
                // setParams listener measures the visible list.
                refreshDictView();
                dictReady = true;
            }
        }

        /**
         * Shows the title, the result scroll and the by line with supportBy. baikeButton is hidden
         * when baiduButton's current label contains the literal tested here and shown otherwise,
         * and the scroll shadows are then recomputed.
         */
        private void refreshDictView() {
            if (dictTitle != null) {
                dictTitle.setText(searchWord);
            }
            if (dictScroll != null) {
                dictScroll.setVisibility(View.VISIBLE);
                byView.setVisibility(View.VISIBLE);
                byText.setText(supportBy);
                if (dictTitle != null) {
                    dictTitle.setVisibility(View.VISIBLE);
                    if (baikeButton != null) {
                        if (baiduButton.getText().toString().contains("百科")) {
                            baikeButton.setVisibility(View.GONE);
                        } else {
                            baikeButton.setVisibility(View.VISIBLE);
                        }
                        initScrollShadow();
                    }
                }
            }
        }

        @Override
        public void TranslateOk(View view) {
            // Path for engines that supply a ready-made view, which is added as it is; a null view
            // is handled like an empty result.
            if (view == null) {
                dictReady = true;
                dictEntry.requestLayout();
            } else {
                BEvent.event("auto_exp", 1);

                dictLayout.addView(view);
                refreshDictView();
                dictReady = true;
            }
        }

        /**
         * Builds one row per spell. The pronunciation is "[spell] " or is hidden when blank;
         * meanings go one per line, skipping blanks, each followed by the mWords entry at the same
         * index unless isCiBa. mPhrase, mAntonym, mSynonym, mUsage and mSentences follow on their
         * own labeled lines when not empty. Unlike phonetic rows, a spell row is added even when
         * all its text is empty.
         */
        private void addSpellViews(DictParaphrasisInfo.CCMeanInfo temp) {
            if (temp.mSpells != null) {
                String mDictContentStr;
                for (int j = 0; j < temp.mSpells.length; j++) {
                    mDictContentStr = "";
                    DictParaphrasisInfo.CCSpell ccSpell = temp.mSpells[j];
                    View view = View.inflate(getContext(), R.layout.read_highlight_dict_item, null);
                    TextView mDictPron = (TextView) view.findViewById(R.id.dict_pron);
                    if (temp != null && !TextUtils.isEmpty(ccSpell.mSpell)) {
                        mDictPron.setText("[" + ccSpell.mSpell + "] ");
                    } else {
                        mDictPron.setVisibility(View.GONE);
                    }
                    if (ccSpell.mMeans != null && ccSpell.mMeans.length > 0) {
                        for (int i = 0; i < ccSpell.mMeans.length; i++) {
                            String mean = ccSpell.mMeans[i];
                            if (!TextUtils.isEmpty(mean)) {
                                if (i != 0) {
                                    mDictContentStr += "\n";
                                }
                                mDictContentStr += mean;
                                if (!isCiBa) {
                                    String w = ccSpell.mWords[i];
                                    if (!TextUtils.isEmpty(w)) {
                                        mDictContentStr += "\n";
                                        mDictContentStr += "例句：";
                                        mDictContentStr += w;
                                    }
                                }
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(ccSpell.mPhrase)) {
                        mDictContentStr += "\n";
                        mDictContentStr += "出自：";
                        mDictContentStr += ccSpell.mPhrase;
                    }
                    if (!TextUtils.isEmpty(ccSpell.mAntonym)) {
                        mDictContentStr += "\n";
                        mDictContentStr += "反义词：";
                        mDictContentStr += ccSpell.mAntonym;
                    }
                    if (!TextUtils.isEmpty(ccSpell.mSynonym)) {
                        mDictContentStr += "\n";
                        mDictContentStr += "同义词：";
                        mDictContentStr += ccSpell.mSynonym;
                    }
                    if (!TextUtils.isEmpty(ccSpell.mUsage)) {
                        mDictContentStr += "\n";
                        mDictContentStr += "用法：";
                        mDictContentStr += ccSpell.mUsage;
                    }
                    if (!TextUtils.isEmpty(ccSpell.mSentences)) {
                        mDictContentStr += "\n";
                        mDictContentStr += "例句：";
                        mDictContentStr += ccSpell.mSentences;
                    }
                    TextView mDictContent = (TextView) view.findViewById(R.id.dict_content);
                    if (TextUtils.isEmpty(mDictContentStr)) {
                        mDictContent.setVisibility(View.GONE);
                    } else {
                        mDictContent.setText(mDictContentStr);
                    }
                    dictLayout.addView(view);
                }
            }
        }

        @Override
        public void TranslateError() {
            // An error is treated like an empty result for placement, so the menu still appears
            // without dictionary content.
            dictReady = true;
            dictEntry.requestLayout();
            BEvent.event("auto_exp", 0);
        }
    }

    ;

    /**
     * menuClickListener forwards every tap except the color selector to this listener, so it needs
     * to be set before the menu can be tapped.
     */
    public void setListener(OnHighlightClickListener l) {
        highlightListener = l;
    }

    /**
     * Shared by every menu button. It maps the tapped view's id to a MENU_ID and forwards it; an
     * id not listed here leaves mid at 0, which equals MENU_ID_PAN.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            int mid = 0;
            if (id == R.id.tex_read_highlight_pan) {
                mid = OnHighlightClickListener.MENU_ID_PAN;
            } else if (id == R.id.highlight_color_selector) {
                // Opening the palette marks the current color and plays the reveal, and returns
                // without calling the listener.
                updateColorButtons();
                playColorAnimation();
                return;
            } else if (id == R.id.tex_read_highlight_orange) {
                mid = OnHighlightClickListener.MENU_ID_COLOR_ORGANGE;
                // Each color button stores its color and refreshes the marks before the listener
                // is called.
                paintColor = -36352;
                updateColorButtons();
            } else if (id == R.id.tex_read_highlight_green) {
                mid = OnHighlightClickListener.MENU_ID_COLOR_GREEN;
                paintColor = -11093194;
                updateColorButtons();
            } else if (id == R.id.tex_read_highlight_blue) {
                mid = OnHighlightClickListener.MENU_ID_COLOR_BLUE;
                paintColor = -12408335;
                updateColorButtons();
            } else if (id == R.id.tex_read_highlight_purple) {
                mid = OnHighlightClickListener.MENU_ID_COLOR_PURPLE;
                paintColor = -6004769;
                updateColorButtons();
            } else if (id == R.id.tex_read_highlight_line_clear) {
                if (showRubber) {
                    mid = OnHighlightClickListener.MENU_ID_RUBBER;
                } else if (lineMode) {
                    mid = OnHighlightClickListener.MENU_ID_COLOR_LINE;
                } else {
                    switch (paintColor) {
                        case -36352:
                            mid = OnHighlightClickListener.MENU_ID_COLOR_ORGANGE;
                            break;
                        case -11093194:
                            mid = OnHighlightClickListener.MENU_ID_COLOR_GREEN;
                            break;
                        case -12408335:
                            mid = OnHighlightClickListener.MENU_ID_COLOR_BLUE;
                            break;
                        case -6004769:
                            mid = OnHighlightClickListener.MENU_ID_COLOR_PURPLE;
                            break;
                        default:
                            mid = OnHighlightClickListener.MENU_ID_COLOR_ORGANGE;
                            break;
                    }
                }
            } else if (id == R.id.tex_read_highlight_note) {
                mid = OnHighlightClickListener.MENU_ID_NOTE;
            } else if (id == R.id.tex_read_highlight_copy) {
                mid = OnHighlightClickListener.MENU_ID_COPY;
            } else if (id == R.id.tex_read_highlight_err) {
                mid = OnHighlightClickListener.MENU_ID_ERROR;
            } else if (id == R.id.tex_read_highlight_share) {
                mid = OnHighlightClickListener.MENU_ID_SHARE;
            } else if (id == R.id.tex_read_highlight_dict_layout) {
                mid = OnHighlightClickListener.MENU_ID_DICT;
            }
            highlightListener.onClick(mid);
        }
    };

    /**
     * TOP loads the _bottom resource and BOTTOM the _top one, both with 300 ms as in build; MIDDLE
     * keeps whatever animation is already loaded.
     */
    private void updateAnimation() {
        dictHighlightLayout.setPosition(showPos);
        switch (showPos) {
            case SHOW_WINDOW_POS_TOP:
                popAnimation = AnimationUtils.loadAnimation(getContext(),
                        R.anim.anim_dict_pop_open_bottom);
                popAnimation.setDuration(300);
                break;
            case SHOW_WINDOW_POS_BOTTOM:
                popAnimation = AnimationUtils.loadAnimation(getContext(),
                        R.anim.anim_dict_pop_open_top);
                popAnimation.setDuration(300);
                break;
            default:
                break;
        }
    }

    /**
     * Read in build, so it must be called before build.
     */
    public void setShowRubber(boolean need) {
        showRubber = need;
    }

    /**
     * Read by updateSelectorColor in build and later by the palette and the line button; values
     * other than the four button colors act like orange.
     */
    public void setPaintColor(int color) {
        paintColor = color;
    }

    /**
     * The color selector appears only for an existing mark (showRubber), showing the image for
     * paintColor.
     */
    private void updateSelectorColor() {
        if (showRubber) {
            colorSelector.setVisibility(View.VISIBLE);
            switch (paintColor) {
                case -36352:
                    colorSelector.setImageResource(R.drawable.highlight_color_orange);
                    break;
                case -11093194:
                    colorSelector.setImageResource(R.drawable.highlight_color_green);
                    break;
                case -12408335:
                    colorSelector.setImageResource(R.drawable.highlight_color_blue);
                    break;
                case -6004769:
                    colorSelector.setImageResource(R.drawable.highlight_color_purple);
                    break;
                default:
                    colorSelector.setImageResource(R.drawable.highlight_color_orange);
                    break;
            }
        } else {
            colorSelector.setVisibility(View.GONE);
        }
    }

    /**
     * Resets all four buttons to the blank background, then marks the one matching paintColor; an
     * unmatched value marks orange.
     */
    private void updateColorButtons() {
        orangeButton.setBackgroundResource(R.drawable.img_color_btn_blank_bg_selector);
        greenButton.setBackgroundResource(R.drawable.img_color_btn_blank_bg_selector);
        blueButton.setBackgroundResource(R.drawable.img_color_btn_blank_bg_selector);
        purpleButton.setBackgroundResource(R.drawable.img_color_btn_blank_bg_selector);
        switch (paintColor) {
            case -36352:
                orangeButton.setBackgroundResource(R.drawable.img_color_white);
                break;
            case -11093194:
                greenButton.setBackgroundResource(R.drawable.img_color_white);
                break;
            case -12408335:
                blueButton.setBackgroundResource(R.drawable.img_color_white);
                break;
            case -6004769:
                purpleButton.setBackgroundResource(R.drawable.img_color_white);
                break;
            default:
                orangeButton.setBackgroundResource(R.drawable.img_color_white);
                break;
        }
    }

    /**
     * Shows the palette in place of the selector. Green, blue and purple slide in from one color
     * slot to the left; the line, copy and error buttons, plus the dict entry and baike button
     * when visible, slide in from four slots, all within one 400 ms set.
     */
    private void playColorAnimation() {
        final int duration = 100;
        colorSelector.setVisibility(View.GONE);
        colorLayout.setVisibility(View.VISIBLE);

        orangeButton.setVisibility(View.VISIBLE);
        greenButton.setVisibility(View.INVISIBLE);
        blueButton.setVisibility(View.INVISIBLE);
        purpleButton.setVisibility(View.INVISIBLE);

        initScrollShadow();

        Interpolator interpolator = new DecelerateInterpolator();
        // One color slot is the diameter plus the left margin; for example, 90 px and 30 px give
        // 120, so the following buttons start 480 px to the left.
        float totalDistance = APP.getResources().getDimensionPixelSize(R.dimen.highlight_color_diameter) + APP.getResources().getDimensionPixelSize(R.dimen.highlight_color_margin_left);
        // One flag per color, kept in a final array so the anonymous listener can change them;
        // each color animation starts once.
        final boolean[] hasExecColor = {false, false, false, false};

        final ObjectAnimator animatorColorOrange = ObjectAnimator.ofFloat(orangeButton, "alpha", 0.0f, 1.0f);
        animatorColorOrange.setInterpolator(interpolator);
        animatorColorOrange.setDuration(duration);

        final ObjectAnimator animatorColorGreen = ObjectAnimator.ofFloat(greenButton, "translationX", -(totalDistance), 0);
        animatorColorGreen.setInterpolator(interpolator);
        animatorColorGreen.setDuration(duration);

        final ObjectAnimator animatorColorBlue = ObjectAnimator.ofFloat(blueButton, "translationX", -(totalDistance), 0);
        animatorColorBlue.setInterpolator(interpolator);
        animatorColorBlue.setDuration(duration);

        final ObjectAnimator animatorColorPurple = ObjectAnimator.ofFloat(purpleButton, "translationX", -(totalDistance), 0);
        animatorColorPurple.setInterpolator(interpolator);
        animatorColorPurple.setDuration(duration);

        final ObjectAnimator animatorCtr = ObjectAnimator.ofFloat(lineClearButton, "translationX", -(totalDistance * 4), 0);
        final ObjectAnimator animatorCopy = ObjectAnimator.ofFloat(copyButton, "translationX", -(totalDistance * 4), 0);
        final ObjectAnimator animatorError = ObjectAnimator.ofFloat(errorButton, "translationX", -(totalDistance * 4), 0);

        AnimatorSet animatorAll = new android.animation.AnimatorSet();
        animatorAll.setDuration(SET_DURATION);
        animatorAll.setInterpolator(interpolator);
        AnimatorSet.Builder builder = animatorAll.play(animatorCtr).with(animatorCopy);
        // Hidden buttons are left out of the set.
        if (dictEntry.getVisibility() == View.VISIBLE) {
            ObjectAnimator animatorDict = ObjectAnimator.ofFloat(dictEntry, "translationX", -(totalDistance * 4), 0);
            builder.with(animatorDict);
        }
        if (baikeButton.getVisibility() == View.VISIBLE) {
            ObjectAnimator animatorBaike = ObjectAnimator.ofFloat(baikeButton, "translationX", -(totalDistance * 4), 0);
            builder.with(animatorBaike);
        }
        builder.with(animatorError);

        // Staggers the colors along the line button's progress: orange at the first update, green
        // past 25%, blue past 50% and purple past 75%, which in a 400 ms set is about 0, 100, 200
        // and 300 ms. Only one branch runs per update.
        animatorCtr.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float percent = animation.getAnimatedFraction();
                if (!hasExecColor[0]) {
                    hasExecColor[0] = true;
                    animatorColorOrange.start();
                    orangeButton.setVisibility(View.VISIBLE);
                } else if (!hasExecColor[1] && percent > 0.25) {
                    hasExecColor[1] = true;
                    animatorColorGreen.start();
                    greenButton.setVisibility(View.VISIBLE);
                } else if (!hasExecColor[2] && percent > 0.5) {
                    hasExecColor[2] = true;
                    animatorColorBlue.start();
                    blueButton.setVisibility(View.VISIBLE);
                } else if (!hasExecColor[3] && percent > 0.75) {
                    hasExecColor[3] = true;
                    animatorColorPurple.start();
                    purpleButton.setVisibility(View.VISIBLE);
                }
            }
        });
        animatorAll.start();
    }

    /**
     * One-time hint that the button row scrolls: until the guideHighlight preference is true, the
     * row slides left by its overflow and back over GUIDE_DURATION. The work is posted so widths
     * are read after layout.
     */
    private void playGuideAnimation() {
        guideShowing = false;
        if (!SPHelperTemp.getInstance().getBoolean("guideHighlight", false)) {
            lineClearButton.post(new Runnable() {

                @Override
                public void run() {
                    LinearLayout btnParent = (LinearLayout) lineClearButton.getParent();
                    HorizontalScrollView view = (HorizontalScrollView) btnParent.getParent();
                    float startX = 0;
                    // endX is negative only when the row is wider than its scroll view; for
                    // example, 1200 px in a 900 px view gives -300. If the row fits, nothing plays
                    // and the preference stays unset, so the check repeats on the next build.
                    float endX = -(btnParent.getWidth() - view.getWidth());
                    if (endX < 0) {
                        ObjectAnimator animator = ObjectAnimator.ofFloat(btnParent, "translationX", startX, endX, startX);
                        animator.setDuration(GUIDE_DURATION);
                        animator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                guideShowing = false;
                                SPHelperTemp.getInstance().setBoolean("guideHighlight", true);
                            }
                        });
                        animator.start();
                        // guideShowing blocks touches until the end listener clears it and stores
                        // the preference.
                        guideShowing = true;
                    }
                }
            });
        }
    }

    /**
     * Keeps the edge shadows in step with the row: the left one while the row is scrolled, the
     * right one when more content lies to the right. It is called again whenever the row's buttons
     * change.
     */
    private void initScrollShadow() {
        iconScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE: {
                        // On a drag, a scrollX below 1 means the row is at its left edge, so the
                        // left shadow is hidden; returning false lets the scroll view still handle
                        // the drag.
                        if (v.getScrollX() < 1) {
                            shadowLeft.setVisibility(View.INVISIBLE);
                        } else {
                            shadowLeft.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                    default:
                        break;
                }
                return false;
            }
        });
        // Posted so the check runs after layout. When the row can scroll right, it starts with
        // only the right shadow; otherwise both shadows are removed.
        lineClearButton.post(new Runnable() {
            @Override
            public void run() {
                if (iconScroll.canScrollHorizontally(1)) {
                    shadowLeft.setVisibility(View.INVISIBLE);
                    shadowRight.setVisibility(View.VISIBLE);
                } else {
                    shadowLeft.setVisibility(View.GONE);
                    shadowRight.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The null check allows this to be called before build, when errorButton is not yet set.
     */
    public void hideError() {
        if (errorButton != null) {
            errorButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns searchLayout's position in window coordinates as {x, y}; it requires build to have
     * run.
     */
    public int[] getNoteLocationOnScreen() {
        int[] loc = new int[2];
        searchLayout.getLocationInWindow(loc);
        return loc;
    }

    /**
     * While the guide animation plays, touches inside the menu are consumed here; all others go to
     * the base window.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (guideShowing && contains(event.getX(), event.getY())) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Intercepting every event while the guide plays sends them to onTouchEvent instead of the
     * buttons and the scroll view.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (guideShowing) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    // 检查字典插件的安装与更新状态
    private void initInstallStatus() {
        // Starts as uninstalled. plugin_dict2 counts as installed only when the engine reports it
        // and its plugin.meta file exists. It becomes UPDATE only when the stored version is below
        // the newest, a download task exists for it and the engine confirms an update.
        mInstallDictStatus = DICT_STATUS_UNINSTALL;
        DictEnginePlugin mDictEngine = (DictEnginePlugin) PluginFactory.createPlugin("plugin_dict2");
        if (mDictEngine != null && mDictEngine.isInstall(0, false)) {
            boolean isMeta = FILE.isExist(PluginUtil.getPlugDir("plugin_dict2") + "plugin.meta");
            if (isMeta) {
                mInstallDictStatus = DICT_STATUS_INSTALLED;
                float mLDictV = SPHelperTemp.getInstance().getFloat("plugin_dict2_version", 0);
                double mNewDictV = PluginUtil.getPluginNewestVersion("plugin_dict2");
                if (mLDictV < mNewDictV) {
                    String name = FileDownloadConfig.getDownloadFullPath("plugin_dict2");
                    FileDownloadManager fDM = FileDownloadManager.getInstance();
                    FileDownload down = fDM.getTask(name);
                    if (down != null) {
                        if (mDictEngine.hasUpdate(mNewDictV)) {
                            mInstallDictStatus = DICT_STATUS_UPDATE;
                        }
                    }
                }
            }
        }
        // Falls back to plugin_dict: when it is installed with its meta file, the status is
        // INSTALLED_OLD if the stored plugin_dict2 version is below the newest, and INSTALLED
        // otherwise.
        if (mInstallDictStatus == DICT_STATUS_UNINSTALL) {
            DictPlugin mCbDict = (DictPlugin) PluginFactory.createPlugin("plugin_dict");
            if (mCbDict != null) {
                boolean mCbMeta = FILE.isExist(PluginUtil.getPlugDir("plugin_dict") + "plugin.meta");
                if (mCbMeta && mCbDict.isInstall(0, false)) {
                    float mLDictV = SPHelperTemp.getInstance().getFloat("plugin_dict2_version", 0);
                    double mNewDictV = PluginUtil.getPluginNewestVersion("plugin_dict2");
                    if (mLDictV < mNewDictV) {
                        mInstallDictStatus = DICT_STATUS_INSTALLED_OLD;
                    } else {
                        mInstallDictStatus = DICT_STATUS_INSTALLED;
                    }
                }
            }
        }
        // With no dictionary plugin, dictReady starts true, so the setParams listener places the
        // menu on its first layout pass; otherwise it waits for a DictTranslateWordListener
        // callback.
        if (DICT_STATUS_UNINSTALL == mInstallDictStatus) {
            dictReady = true;
        } else {
            dictReady = false;
        }
    }
}
