/*
 * Settings panel that lets the reader pick a font color and a background, either a plain color or
 * a theme image, for the custom reading theme. build loads the current theme and gathers swatches
 * from the configured themes plus two color resource arrays. It sizes the swatches from the window
 * dimensions passed to setWindowInfo, lays them out in one or two rows inside horizontal scroll
 * views, and then scrolls to the selected items. A swatch click updates fontColor, bgColor,
 * useImage or imagePath, sets needSave, copies the values onto the "theme_user" DayTheme and
 * notifies the OnViewClickListener. The user store config is written only when the close animation
 * runs with needSave set. setWindowInfo must be called before build, because computeSizes reads
 * its values.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.OrderedItem;
import com.torbedor.iReader.read.Config.DayTheme;
import com.torbedor.iReader.read.Config.LastReadStyle;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.ui.extension.view.ImageStyleView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WindowCustomBackgroundTheme extends WindowBase implements View.OnClickListener {

    private List<Integer> fontColors;
    /**
     * Holds the DayTheme of each configured theme, followed by Integer colors from the resource
     * array; each element's type decides how its swatch is drawn and matched.
     */
    private List<Object> bgColors;
    private HorizontalScrollView fontColorScrollView;
    private HorizontalScrollView backColorScrollView;
    private ViewGroup fontColorLayout;
    private ViewGroup backColorLayout;
    private int fontColor;
    private int bgColor;

    private boolean useImage;
    private String imagePath; // 自定义图片主题的路径
    /**
     * Holds 1 or 2 and is set by computeSizes; the swatch layout splits each list across this many
     * rows.
     */
    private int columnCount = 2; // 排列行数

    private int itemSize;
    private int itemMarginRight;
    private int itemMarginLeft;
    private int itemMarginBottom;
    private View resetButton;
    private View backButton;
    private TextView addImageButton;
    private OnViewClickListener onViewClickListener;
    /**
     * The configured theme whose thumb starts with "theme_user"; it is kept out of the swatch
     * lists and passed to every listener callback.
     */
    private OrderedItem customSummary;

    private int windowWidth; // 窗口宽
    private int windowHeight; // 窗口高
    private boolean isScreenPortrait; // 屏幕方向是竖是否
    private boolean isImmersive;

    /**
     * Set by any swatch change, by resetCurrentTheme, or by updateButtonsState; onCloseAnimation
     * reads it to decide whether to write the user store.
     */
    private boolean needSave = false;

    public WindowCustomBackgroundTheme(Context context) {
        super(context);
        initLists();
    }

    public WindowCustomBackgroundTheme(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLists();
    }

    public WindowCustomBackgroundTheme(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLists();
    }

    private View fontColorText;
    private View backColorText;

    private void initLists() {
        fontColors = new ArrayList<Integer>();
        bgColors = new ArrayList<Object>();
    }

    @Override
    public void build(int tag) {
        // Order matters: setCurrentTheme fills the fields that swatch selection compares against,
        // and computeSizes must run before the swatch views are created with its sizes and
        // margins.
        super.build(tag);
        enableAnimation();
        ViewGroup contentView = (ViewGroup) mInflater.inflate(R.layout.window_theme_setting, null);
        addImageButton = (TextView) contentView.findViewById(R.id.window_theme_setting_add_btn);
        resetButton = contentView.findViewById(R.id.window_theme_setting_reset_btn);
        backButton = contentView.findViewById(R.id.window_theme_setting_back);

        fontColorLayout = (ViewGroup) contentView.findViewById(R.id.window_theme_font_color_layout);
        backColorLayout = (ViewGroup) contentView.findViewById(R.id.window_theme_back_color_layout);
        fontColorScrollView = (HorizontalScrollView) contentView.findViewById(R.id.window_theme_font_color_scrollview);
        backColorScrollView = (HorizontalScrollView) contentView.findViewById(R.id.window_theme_background_scrollview);
        fontColorText = contentView.findViewById(R.id.window_theme_font_color_text);
        backColorText = contentView.findViewById(R.id.window_theme_background_text);

        setCurrentTheme(); // 初始化当前用户设置的主题
        loadThemes(); // 加载全部主题样式
        computeSizes(); // 计算各种大小
        addFontColorViews();
        addBackColorViews();
        updateButtonsState();

        // Posted so that scrolling happens after the scroll views have been laid out and have a
        // width.
        post(new Runnable() {
            @Override
            public void run() {
                scrollToSelected(fontColorScrollView, fontColors, fontSelectIndex);
                scrollToSelected(backColorScrollView, bgColors, bgSelectIndex);
            }
        });

        backButton.setOnClickListener(this);
        addImageButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);

        contentView.setPadding(DisplayUtil.getContentPaddingLeft(), 0, 0, 0);
        addButtom(contentView);
    }

    public void setWindowInfo(boolean isScreenPortrait, boolean isImmersive, int windowWidth, int windowHeight) {
        this.isScreenPortrait = isScreenPortrait;
        this.isImmersive = isImmersive;
        this.windowWidth = windowWidth;
        this.windowHeight = windowHeight;
    }

    /**
     * 重置当前选中的item
     */
    public void resetCurrentTheme() {
        // Reloads the fields from the theme named by mUseTheme and refreshes the background
        // swatches and the add button to match.
        setCurrentTheme();
        updateBackgroundSelect();
        updateAddImageBtnSelect();
        needSave = true; // 下次关闭的时候需要保存下
    }

    /**
     * 设置当前用户设置的主题
     */
    public void setCurrentTheme() {
        // Also run by build, so the fields start from the theme currently in use.
        DayTheme userInitTheme = DayTheme.load(ConfigMgr.getInstance().getReadConfig().mUseTheme);
        useImage = userInitTheme.useBgImg;
        fontColor = userInitTheme.fontColor;
        bgColor = userInitTheme.bgColor;
        imagePath = userInitTheme.bgImgPath;
    }

    /**
     * 计算宽高等大小参数，因为分为横竖屏
     */
    private void computeSizes() {
        // Sizes come from the shorter window side, and wide screens (over 600 dp) always use one
        // row. Example at density 3 with a 1080x1920 portrait window: 1080/3 = 360, so there are 2
        // rows with a 15 dp bottom margin, and itemSize = (int)(1080 * 0.078) = 84 if 42 dp
        // converts to at least 84 px.
        int distance = Math.min(windowWidth, windowHeight);
        float density = getResources().getDisplayMetrics().density;
        if (distance / density > 600) {
            columnCount = 1; // 宽屏时单行排列
            itemMarginBottom = Util.dipToPixel(getResources(), 18);

        } else {
            itemMarginBottom = Util.dipToPixel(getResources(), 15);
            columnCount = isScreenPortrait ? 2 : 1;
        }

        itemSize = (int) (distance * 0.078f);
        itemSize = Math.min(itemSize, Util.dipToPixel(getResources(), 42));
        // Margins scale with itemSize. With itemSize 84: right = (int)(84 * 0.067 / 0.078) = 72
        // and left = (int)(84 * 0.09 / 0.078) = 96.
        itemMarginRight = (int) ((itemSize * 0.067f) / 0.078f);
        itemMarginLeft = (int) ((itemSize * 0.09f) / 0.078f);
    }

    /**
     * 加载全部主题列表
     */
    private void loadThemes() {
        // The lists are cleared so they can be rebuilt; the order comes from the theme map's
        // iteration, and entries with an empty thumb are skipped.
        fontColors.clear();
        bgColors.clear();

        Map<String, OrderedItem> themeMap = ConfigMgr.getInstance().getThemes();
        if (themeMap != null) {
            for (Map.Entry<String, OrderedItem> stringConfig_read_summaryEntry : themeMap.entrySet()) {
                OrderedItem summary = stringConfig_read_summaryEntry.getValue();
                if (TextUtils.isEmpty(summary.thumb))
                    continue;

                if (summary.thumb.startsWith("theme_user")) {
                    customSummary = summary;
                    // 自定义主题不加入选项列表
                    continue;

                }
                // Each configured theme adds one font color and its own DayTheme, so at this point
                // both lists share indexes.
                DayTheme theme = DayTheme.load(summary.thumb);
                int fontColor = theme.fontColor;
                fontColors.add(fontColor);
                bgColors.add(theme); // 存放主题本身
            }
        }

        // The resource colors are appended after the themes; the two arrays can differ in length,
        // so the final list sizes can differ.
        int[] fontColorArray = APP.getResources().getIntArray(R.array.custom_color_font_array);
        int[] backColorArray = APP.getResources().getIntArray(R.array.custom_color_bg_array);

        for (int fontColor : fontColorArray) {
            fontColors.add(fontColor);
        }

        for (int backColor : backColorArray) {
            bgColors.add(backColor);
        }

    }

    private Bitmap loadThemeBitmap(DayTheme theme) {
        // Returns a bitmap only for image themes, loaded through VolleyLoader; a null result makes
        // the swatch fall back to the theme's bgColor.
        return theme.useBgImg ? VolleyLoader.getInstance().get(APP.getAppContext(), theme.bgImgPath) : null;
    }

    /**
     * 添加字体颜色选项，按行布局分组
     */
    private void addFontColorViews() {

        int columnCount; // 除不整的话，拆包点第一列
        // This local counts items per row. Example: 9 colors in two rows gives 9/2 + 9%2 = 5, so
        // rows start at i = 0 and i = 5, holding 5 and then 4 swatches.
        if (this.columnCount == 1) {
            columnCount = fontColors.size();
        } else {
            columnCount = fontColors.size() / 2 + fontColors.size() % 2;// 两列时每行的视图个数
        }

        LinearLayout linearLayout = null;
        for (int i = 0; i < fontColors.size(); i++) {
            int color = fontColors.get(i);
            if (i == 0 || i % columnCount == 0) {
                linearLayout = new LinearLayout(getContext());
                fontColorLayout.addView(linearLayout);
                LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                layoutParam.bottomMargin = itemMarginBottom;
                layoutParam.leftMargin = itemMarginLeft;
                layoutParam.rightMargin = itemMarginRight;
                linearLayout.setLayoutParams(layoutParam);
            }

            ImageStyleView colorView = new ImageStyleView(getContext());
            colorView.setColor(color);
            // The tag carries the color that is read back by the click handler and by
            // syncFontColorSelection.
            colorView.setTag(color);
            colorView.setType(1);
            // Selection here is matched against the read config's mRead_Theme font color, which
            // also overwrites the fontColor field on each pass.
            fontColor = ConfigMgr.getInstance().getReadConfig().mRead_Theme.fontColor;
            boolean isSelect = (color == fontColor);
            colorView.setIsSelect(isSelect);
            if (isSelect) {
                // If a color appears twice, the later index is the one that gets remembered.
                fontSelectIndex = i;
            }
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(itemSize, itemSize);
            layoutParam.rightMargin = itemMarginRight;
            colorView.setLayoutParams(layoutParam);
            colorView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Without a listener, a click changes nothing, not even the highlighted
                    // swatch.
                    if (onViewClickListener != null) {
                        // Every swatch in every row is visited, so exactly the clicked view ends
                        // up selected.
                        for (int i = 0; i < fontColorLayout.getChildCount(); i++) {
                            ViewGroup linearLayout = (ViewGroup) fontColorLayout.getChildAt(i);
                            for (int j = 0; j < linearLayout.getChildCount(); j++) {
                                ImageStyleView colorView2 = (ImageStyleView) linearLayout.getChildAt(j);
                                boolean isSelect = v == colorView2;
                                colorView2.setIsSelect(isSelect);
                            }
                        }
                        needSave = true;
                        fontColor = (Integer) v.getTag();
                        saveUserTheme();
                        onViewClickListener.onItemClick(v, OnViewClickListener.TYPE_FONT_COLOR, customSummary);
                    }
                }
            });
            linearLayout.addView(colorView);
        }
    }

    private void addBackColorViews() {
        int columnCount; // 除不整的话，拆包点第一列
        if (this.columnCount == 1) {
            columnCount = bgColors.size();
        } else {
            columnCount = bgColors.size() / 2 + bgColors.size() % 2; // 两列时每行的视图个数
        }

        LinearLayout linearLayout = null;
        for (int i = 0; i < bgColors.size(); i++) {

            if (i == 0 || i % columnCount == 0) {
                linearLayout = new LinearLayout(getContext());
                backColorLayout.addView(linearLayout);
                LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                layoutParam.bottomMargin = itemMarginBottom;
                layoutParam.leftMargin = itemMarginLeft;
                layoutParam.rightMargin = itemMarginRight;

                linearLayout.setLayoutParams(layoutParam);
            }

            ImageStyleView backColorView = new ImageStyleView(getContext());
            backColorView.setType(2);
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(itemSize, itemSize);
            layoutParam.rightMargin = itemMarginRight;
            backColorView.setLayoutParams(layoutParam);

            Object object = bgColors.get(i);
            boolean isSelect = false;
            if (object instanceof Integer) {
                int color = (Integer) object;
                backColorView.setColor(color);
                backColorView.setTag(color);
                // A color swatch counts as selected only while no image background is in use.
                isSelect = !useImage && color == bgColor;

            } else {
                DayTheme theme = (DayTheme) object;
                int color = theme.bgColor;
                Bitmap loadedThemeBitmap = loadThemeBitmap(theme);
                // An image theme whose bitmap is unavailable is shown, tagged and matched as a
                // plain color, so a click on it later turns images off.
                if (loadedThemeBitmap == null) {
                    backColorView.setColor(color);
                    backColorView.setTag(color);
                    isSelect = !useImage && color == bgColor;

                } else {
                    backColorView.setBitmap(loadedThemeBitmap, true);
                    // Only bitmap swatches carry the DayTheme as their tag, and the click handler
                    // and updateBackgroundSelect tell the two kinds apart by the tag type.
                    backColorView.setTag(theme);
                    isSelect = useImage && theme.bgImgPath.equals(imagePath);
                }
            }

            backColorView.setIsSelect(isSelect);
            if (isSelect) {
                bgSelectIndex = i;
            }
            backColorView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The add-image highlight is cleared even when no listener is set.
                    addImageButton.setSelected(false); // 选中其他时，image标志不亮了
                    if (onViewClickListener != null) {
                        for (int i = 0; i < backColorLayout.getChildCount(); i++) {
                            ViewGroup linearLayout = (ViewGroup) backColorLayout.getChildAt(i);
                            for (int j = 0; j < linearLayout.getChildCount(); j++) {
                                ImageStyleView colorView2 = (ImageStyleView) linearLayout.getChildAt(j);
                                boolean isSelect = v == colorView2;
                                colorView2.setIsSelect(isSelect);
                            }
                        }

                        Object object = v.getTag();
                        // A color tag turns images off and sets bgColor; a theme tag turns images
                        // on and takes its path, leaving bgColor unchanged.
                        if (object instanceof Integer) {
                            int color = (Integer) v.getTag();
                            useImage = false;
                            bgColor = color;
                        } else {
                            DayTheme theme = (DayTheme) v.getTag();
                            useImage = true;
                            imagePath = theme.bgImgPath;
                        }
                        needSave = true;
                        saveUserTheme();
                        onViewClickListener.onItemClick(v, OnViewClickListener.TYPE_BACK_COLOR, customSummary);
                    }
                }
            });
            linearLayout.addView(backColorView);
        }
    }

    public void resetTheme(boolean newUseImage, String newImagePath, int newBgColor, int newFontColor) {
        // Applies the given values, resyncs all swatch and button selection from them, and then
        // scrolls both strips.
        useImage = newUseImage;
        imagePath = newImagePath;
        bgColor = newBgColor;
        fontColor = newFontColor;

        syncFontColorSelection(); // 重置所有选中状态
        updateBackgroundSelect();
        updateAddImageBtnSelect();

        scrollToSelected(fontColorScrollView, fontColors, fontSelectIndex);
        scrollToSelected(backColorScrollView, bgColors, bgSelectIndex);
    }

    private void syncFontColorSelection() {
        // The index counts across rows in child order, which matches the list index because the
        // views were added in list order.
        int index = -1;
        for (int i = 0; i < fontColorLayout.getChildCount(); i++) {
            ViewGroup linearLayout = (ViewGroup) fontColorLayout.getChildAt(i);
            for (int j = 0; j < linearLayout.getChildCount(); j++) {
                ImageStyleView colorView = (ImageStyleView) linearLayout.getChildAt(j);
                int color = (Integer) colorView.getTag();
                index++;
                boolean isSelect = (color == fontColor);
                colorView.setIsSelect(isSelect);
                if (isSelect) {
                    fontSelectIndex = index;
                }
            }
        }
    }

    /**
     * 重新设置下，当前背景图标选中状态
     */
    public void updateBackgroundSelect() {
        // Uses the same matching rules as addBackColorViews, so background selection follows the
        // current field values.
        int index = -1;
        for (int i = 0; i < backColorLayout.getChildCount(); i++) {

            ViewGroup linearLayout = (ViewGroup) backColorLayout.getChildAt(i);
            for (int j = 0; j < linearLayout.getChildCount(); j++) {
                ImageStyleView backColorView = (ImageStyleView) linearLayout.getChildAt(j);
                Object tag = backColorView.getTag();
                boolean isSelect = false;
                index++;
                if (tag instanceof Integer) {
                    int color = (Integer) tag;
                    isSelect = !useImage && color == bgColor;
                } else {
                    DayTheme theme = (DayTheme) tag;
                    isSelect = useImage && theme.bgImgPath.equals(imagePath);
                }
                backColorView.setIsSelect(isSelect);
                if (isSelect) {
                    bgSelectIndex = index;
                }
            }
        }
    }

    private int fontSelectIndex;
    private int bgSelectIndex;

    /**
     * The index is folded into its position within a row. Example: one row of 12 items with index
     * 9 gives offx = (itemSize + itemMarginRight) * 4, and subtracting getScrollX makes that an
     * absolute target; on the last item, half an item is taken off.
     */
    private void scrollToSelected(HorizontalScrollView scrollView, List list, int index) {
        int columnCount; // 除不整的话，拆包点第一列

        if (this.columnCount == 1) {
            columnCount = list.size();
        } else {
            columnCount = list.size() / 2 + list.size() % 2;
        }
        // With two rows, 11 items give 6 per row, so index 8 folds to 2, which is at most 5, and
        // the strip scrolls back to the start.
        index = index % columnCount;
        if (index > 5) {
            int offx;
            if (this.columnCount == 1) {
                if (index == columnCount - 1) {
                    offx = (itemSize + itemMarginRight) * (index - 5) - itemSize / 2;
                } else {
                    offx = (itemSize + itemMarginRight) * (index - 5);
                }
                int dx = offx - scrollView.getScrollX();
                scrollView.smoothScrollBy(dx, 0);
            } else {
                // In two-row mode, the strip moves by a fixed six item widths from where it is
                // now.
                scrollView.smoothScrollBy((itemSize + itemMarginRight) * 6, 0);
            }

        } else {
            scrollView.smoothScrollTo(0, 0);
        }
    }

    @Override
    public void onClick(View v) {
        // Back closes the panel and add-image is passed to the listener; reset acts only when the
        // user store has overrides, restores its values and copies them onto "theme_user".
        if (v == backButton) {
            close();
        } else if (v == addImageButton) {
            if (onViewClickListener != null) {
                onViewClickListener.onViewClick(v, OnViewClickListener.TYPE_ADD_BACKGROUND, customSummary);
            }

        } else if (v == resetButton) {
            LastReadStyle configStore = ConfigMgr.getInstance().getConfig_UserStore();
            if (configStore.hasUserOverrides()) {
                resetTheme(configStore.useBgImg, configStore.bgImgPath, configStore.bgColor, configStore.fontColor);
                saveUserTheme();

                if (onViewClickListener != null) {
                    onViewClickListener.onViewClick(v, OnViewClickListener.TYPE_RESET, customSummary);
                }
            }
        }

    }

    /**
     * Swatch clicks arrive through onItemClick with TYPE_FONT_COLOR or TYPE_BACK_COLOR, and button
     * clicks through onViewClick with TYPE_ADD_BACKGROUND or TYPE_RESET.
     */
    public interface OnViewClickListener {
        public static final int TYPE_FONT_COLOR = 1;
        public static final int TYPE_BACK_COLOR = 2;
        public static final int TYPE_ADD_BACKGROUND = 3;
        public static final int TYPE_RESET = 4;

        public abstract void onItemClick(View v, int type, OrderedItem customSummary);

        public void onViewClick(View v, int type, OrderedItem customSummary);
    }

    public void setOnViewClickListener(OnViewClickListener onViewClickListener) {
        this.onViewClickListener = onViewClickListener;
    }

    private void updateButtonsState() {
        LastReadStyle configStore = ConfigMgr.getInstance().getConfig_UserStore();
        // Reset is enabled only when the store has overrides; otherwise, if the custom style is in
        // use, needSave makes the close write the current values to the store.
        if (configStore.hasUserOverrides()) {
            resetButton.setEnabled(true);
        } else {
            resetButton.setEnabled(false);
            if (isCustomStyle()) {
                needSave = true;
            }
        }

        // The add button and both labels take the swatch margins so they line up with the grid;
        // the casts rely on these views sitting in LinearLayouts.
        LinearLayout.LayoutParams addBtnLp = (LinearLayout.LayoutParams) addImageButton.getLayoutParams();
        addBtnLp.leftMargin = itemMarginLeft;
        addImageButton.setLayoutParams(addBtnLp);

        LinearLayout.LayoutParams fontTextLp = (LinearLayout.LayoutParams) fontColorText.getLayoutParams();
        fontTextLp.topMargin = itemMarginBottom;
        fontTextLp.bottomMargin = itemMarginBottom;
        fontColorText.setLayoutParams(fontTextLp);

        LinearLayout.LayoutParams backTextLp = (LinearLayout.LayoutParams) backColorText.getLayoutParams();
        backTextLp.topMargin = itemMarginBottom;
        backTextLp.bottomMargin = itemMarginBottom;
        backColorText.setLayoutParams(backTextLp);

        updateAddImageBtnSelect();

    }

    public void updateAddImageBtnSelect() {
        // The button is lit only while an image is used whose path is non-empty and not under
        // "/assets/".
        if (!useImage || isAssetPath(imagePath)) {
            addImageButton.setSelected(false);
        } else {
            addImageButton.setSelected(true);
        }
    }

    @Override
    public void onCloseAnimation() {
        // 有改动时，关闭时保存到用户配置
        if (needSave) {
            saveThemeToConfig();
        }
        super.onCloseAnimation();
    }

    private void saveThemeToConfig() {
        // All four values are written, and imagePath is stored even while useImage is false.
        LastReadStyle configStore = ConfigMgr.getInstance().getConfig_UserStore();
        configStore.setFontColor(fontColor);
        configStore.setUseBgImg(useImage);
        configStore.setBgImgPath(imagePath);
        configStore.setBgColor(bgColor);

    }

    private void saveUserTheme() {
        // Copies the current four values onto the DayTheme loaded under the "theme_user" name on
        // every change.
        DayTheme userInitTheme = DayTheme.load("theme_user");
        userInitTheme.setUseBgImg(useImage);
        userInitTheme.setFontColor(fontColor);
        userInitTheme.setBgColor(bgColor);
        userInitTheme.setBgImgPath(imagePath);
    }

    private boolean isAssetPath(String path) {
        // A null or empty path counts as an asset path.
        return TextUtils.isEmpty(path) ? true : path.contains("/assets/");
    }

    public OrderedItem getCustomSummary() {
        return customSummary;
    }

    public boolean isCustomStyle() {
        // Needs customSummary, which loadThemes sets during build when a configured theme's thumb
        // starts with "theme_user".
        return ConfigMgr.getInstance().getReadConfig().mUseStyle.equals(customSummary.thumb);
    }

}
