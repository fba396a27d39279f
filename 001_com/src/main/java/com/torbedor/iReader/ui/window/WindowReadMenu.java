/*
 * Builds the reader's bottom menu: a progress strip with a seek bar and previous/next chapter
 * buttons, a row of menu item buttons and, for online books, an idea entrance icon. Progress comes
 * from the reading core either as a page index (page mode) or as a position fraction scaled to
 * 0..10000. build reads menuItems, mMaxValue, mMinValue, mMuilt, mCurProgress and the listener
 * fields, so setMenus, the listener setters and initWindowReadProgress are expected to run first.
 * Seek callbacks write the shared mCurProgress and chapterName, refresh the chapter and progress
 * text, and forward the position to the registered ChangeSeekListener.
 */
package com.torbedor.iReader.ui.window;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorEventHelper;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.NightShadowLinearLayout;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.ImageView_TH;
import com.torbedor.iReader.ui.extension.view.listener.ChangeSeekListener;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class WindowReadMenu extends WindowBase {
    /**
     * Percent-mode resolution: a position fraction of 0.0 to 1.0 maps onto 0..10000, so one step
     * equals 0.01%.
     */
    private final int maxProgress = 10000;// 最大值
    protected int mBookId;
    protected boolean mIsOnlineBook;
    protected boolean mIsNotCover;
    protected boolean mIsGiftSwitchOn;
    protected ImageView mIdeaEntranceView;
    /**
     * mMuilt is the step for the seek bar's side buttons; mCurProgress starts at -1 until a
     * position is read from the core.
     */
    public int mMaxValue, mMinValue, mMuilt = 1, mCurProgress = -1;

    private core readCore;
    private boolean showByPage;
    private ArrayList<MenuItem> menuItems;
    private IWindowMenu menuListener;
    /**
     * Mirrors readCore.isDividePageFinished(); in page mode, while it is false, the progress text
     * shows the "being paged" string instead of numbers.
     */
    private boolean dividePageFinished = true;
    private Line_SeekBar lineSeekBar;
    private TextView preChapterView, nextChapterView;
    private ListenerSeekBtnClick seekBtnClickListener;

    private TextView chapterNameView, progressTextView;
    private DecimalFormat percentFormat;
    private String chapterName;

    /**
     * A disabled bar with a transparent thumb; onChangeDivideStatus hides it once it takes the
     * finished-pagination path.
     */
    private SeekBar disableSeekBar;

    public WindowReadMenu(Context context) {
        super(context);
    }

    public WindowReadMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowReadMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressLint("RtlHardcoded")
    @Override
    public void build(int layerID) {
        super.build(layerID);
        // 动画
        enableAnimation();
        // 进度调整区
        ViewGroup group = (ViewGroup) mInflater.inflate(R.layout.pop_adjust_jump2, null);
        group.setBackgroundColor(APP.getResources().getColor(R.color.read_menu_bg));

        lineSeekBar = (Line_SeekBar) group.findViewById(R.id.read_jump_group_id);
        lineSeekBar.setIsJustDownThumb(true);
        // The left and right step values are -mMuilt and +mMuilt, so initWindowReadProgress must
        // already have stored mMuilt.
        Aliquot aliquot_L = new Aliquot(0, 0, 1);
        Aliquot aliquot_R = new Aliquot(0, 0, 0);
        aliquot_L.mAliquotValue = -mMuilt;
        aliquot_R.mAliquotValue = mMuilt;
        disableSeekBar = (SeekBar) group.findViewById(R.id.disable_skbProgress);
        lineSeekBar.initSeekParam(mMaxValue, mMinValue, mCurProgress, aliquot_L, aliquot_R,
                false);
        //页码模式
        if (showByPage && mMaxValue <= 0) {
            lineSeekBar.setEnabled(false);
        }
        if (disableSeekBar != null) {
            // A transparent thumb leaves only the track visible on the disabled bar.
            disableSeekBar.setThumb(new ColorDrawable(Color.TRANSPARENT));
            disableSeekBar.setEnabled(false);
        }
        lineSeekBar.setListenerSeek(seekListener);
        lineSeekBar.setListenerBtnSeek(seekBtnClickListener);

        nextChapterView = (TextView) group.findViewById(R.id.read_next_Chap);
        preChapterView = (TextView) group.findViewById(R.id.read_pre_Chap);

        // Both buttons share one listener, which tells them apart by the "Pre" and "Next" tags;
        // the reset button is tagged "Reset" in setReadJumpRemind. The listener is read at this
        // point, so setPreNextClickListener must be called before build.
        nextChapterView.setOnClickListener(preNextClickListener);
        preChapterView.setOnClickListener(preNextClickListener);
        preChapterView.setTag("Pre");
        nextChapterView.setTag("Next");
        addButtom(group, 0);

        // 动态添加控件
        int len = menuItems.size();
        LinearLayout mMenuLayout = new NightShadowLinearLayout(getContext());
        mMenuLayout.setBackgroundColor(APP.getResources().getColor(R.color.read_menu_bg));
        mMenuLayout.setPadding(getResources().getDimensionPixelSize(R.dimen.dp_20), 0, getResources().getDimensionPixelSize(R.dimen.dp_20), 0);
        LinearLayout.LayoutParams layParms = new LinearLayout.LayoutParams(-1, APP.getAppContext().getResources()
                .getDimensionPixelSize(R.dimen.menu_setting_lineitem_height_75));
        mMenuLayout.setLayoutParams(layParms);

        // A width of 0 with weight 1 gives every menu item an equal share of the row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1.0f;
        for (int i = 0; i < len; ++i) {
            View view = createMenuItemView(menuItems.get(i));
            // Each view's id is its position in menuItems; the click handler identifies the item
            // by the MenuItem tag, not by this id.
            view.setId(i);
            view.setOnClickListener(menuItemClickListener);
            mMenuLayout.addView(view, i, params);
        }
        addButtom(mMenuLayout, 1);

        Util.setContentDesc(mButtomLayout, "window_bottom_bar");
        Util.setContentDesc(preChapterView, "pre_chapter_button");
        Util.setContentDesc(nextChapterView, "next_chapter_button");

        // The idea icon is created only for online books, and contains() is adjusted only in that
        // case.
        if (mIsOnlineBook) {
            mIdeaEntranceView = new ImageView(getContext());
            mIdeaEntranceView.setImageDrawable(getIdeaEntranceDrawable());
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            ll.gravity = Gravity.RIGHT;
            ll.rightMargin = Util.dipToPixel(getContext(), 20);
            ll.bottomMargin = Util.dipToPixel(getContext(), 23);
            mIdeaEntranceView.setLayoutParams(ll);
            mIdeaEntranceView.setOnClickListener(ideaClickListener);
            addButtom(mIdeaEntranceView, 0);
            Util.setContentDesc(mIdeaEntranceView, "ideas_button");
            // INVISIBLE rather than GONE keeps the icon's space in the layout.
            setIdeaEntranceVisibility(mIsNotCover ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    protected void addBottomBackground() {
        // 覆盖父类，不设置底边背景
    }

    private View readJumpRemindView;
    private ImageView resetButton;

    /**
     * Stores the jump-remind views and immediately calls onChangeDivideStatus to fill them. That
     * call uses readCore, lineSeekBar and disableSeekBar, so it is expected to follow
     * initWindowReadProgress and build.
     */
    public void setReadJumpRemind(View readJumpRemindLayout, ImageView mResetButton,
                                  TextView mChapNameTextView, TextView mCurrTextView) {
        this.readJumpRemindView = readJumpRemindLayout;
        this.resetButton = mResetButton;
        this.chapterNameView = mChapNameTextView;
        this.progressTextView = mCurrTextView;
        this.resetButton.setTag("Reset");
        this.resetButton.setOnClickListener(preNextClickListener);
        onChangeDivideStatus(0);
    }

    /**
     * Re-reads the range and position from the core. Example: 120 pages gives mMaxValue 119; a
     * fraction of 0.4567 gives mCurProgress 4567. A page count of zero or less, or a negative page
     * index, leaves the previous value unchanged.
     */
    public void onChangeDivideStatus(int percent) {
        if (showByPage) {
            int maxPageCount = readCore.getBookPageCount();
            if (maxPageCount > 0) {
                mMaxValue = maxPageCount - 1;
            }

            int currentPageIdx = readCore.getPageIndexCur();
            if (currentPageIdx >= 0) {
                mCurProgress = currentPageIdx;
            }
        } else {
            mMaxValue = maxProgress;
            float percentValue = readCore.getPositionPercent();
            mCurProgress = (int) (percentValue * maxProgress);
        }
        dividePageFinished = readCore.isDividePageFinished();
        // While page-mode pagination is still running, the seek bar's enabled state is left
        // untouched and only the waiting text is shown.
        if (!dividePageFinished && showByPage) {
            progressTextView.setVisibility(View.VISIBLE);
            progressTextView.setText(APP.getString(R.string.being_paged));
        } else {
            lineSeekBar.setEnabled(true);
            disableSeekBar.setVisibility(View.GONE);

            // For a temporary chapter, the progress text is hidden and a fixed chapter label is
            // shown; the seek range is not pushed to the bar.
            if (readCore.isTempChapterCur()) {
                progressTextView.setVisibility(View.GONE);
                showChapterName("附章");
            } else {
                updateProgressText(mCurProgress, mMaxValue);
                lineSeekBar.setSeekParam(mMaxValue, mMinValue, mCurProgress);
                chapterName = readCore.getChapterNameCur();
                // A null chapter name falls back to the same fixed label used for temporary
                // chapters.
                if (chapterName == null) {
                    chapterName = "附章";
                }
                showChapterName(chapterName);

                lineSeekBar.setVisibility(View.VISIBLE);
                if (chapterNameView != null) {
                    chapterNameView.setVisibility(View.VISIBLE);
                }
                // A negative maximum hides the progress text but keeps its space.
                if (mMaxValue >= 0) {
                    progressTextView.setVisibility(View.VISIBLE);
                } else {
                    progressTextView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    // 设置菜单所有item
    public void setMenus(ArrayList<MenuItem> menus) {
        this.menuItems = menus;
    }

    // 设置菜单项点击后的回调函数
    public void setIWindowMenu(IWindowMenu iWindowMenu) {
        this.menuListener = iWindowMenu;
    }

    private boolean nightCheck;// 菜单按钮上显示的夜间模式状态

    // 菜单click事件

    private View.OnClickListener menuItemClickListener = new View.OnClickListener() {

        // Item id 14 toggles night mode in place: it flips nightCheck, swaps the icon (child 0)
        // and label (child 1) and leaves the menu open. Any other item closes the window first.
        // The menu listener is notified in both cases.
        @Override
        public void onClick(View view) {
            MenuItem item = (MenuItem) view.getTag();
            if (item.mId == 14) {
                nightCheck = !nightCheck;
                ViewGroup viewGroup = (ViewGroup) view;
                viewGroup.getChildAt(0).setBackgroundResource(
                        nightCheck ? R.drawable.menu_day_icon : R.drawable.menu_night_icon);
                ((TextView) viewGroup.getChildAt(1)).setText(nightCheck ? R.string.menu_setting_read_mode_day
                        : R.string.menu_setting_read_mode_night);
                Util.setContentDesc(view, nightCheck ? "daylight_mode_button" : "night_mode_button");
            } else {
                close();
            }
            if (menuListener != null) {
                menuListener.onClickItem(item, view);
            }
        }
    };
    private View.OnClickListener ideaClickListener;
    private View.OnClickListener preNextClickListener;

    // 创建item view
    private View createMenuItemView(MenuItem item) {
        // Inflates one menu_item view and sets an accessibility description from the item id. For
        // id 14 it rewrites the item's name and icon from nightCheck, so setNightCheck must run
        // before build for the first icon to match. A null item yields null.
        LinearLayout view = null;
        if (item != null) {
            view = (LinearLayout) mInflater.inflate(R.layout.menu_item, null);
            TextView textView = (TextView) view.findViewById(R.id.menu_item_text);
            ImageView_TH image = (ImageView_TH) view.findViewById(R.id.menu_item_image);

            switch (item.mId) {
                case 1:
                    Util.setContentDesc(view, "settings_button");
                    break;
                case 5:
                    Util.setContentDesc(view, "catalogue_button");
                    break;
                case 14:
                    if (!nightCheck) {
                        item.mName = APP.getString(R.string.menu_setting_read_mode_night);
                        item.mImageId = R.drawable.menu_night_icon;
                        Util.setContentDesc(view, "night_mode_button");
                    } else {
                        item.mName = APP.getString(R.string.menu_setting_read_mode_day);
                        item.mImageId = R.drawable.menu_day_icon;
                        Util.setContentDesc(view, "daylight_mode_button");
                    }
                    break;
                default:
                    break;
            }
            textView.setText(item.mName);
            image.setBackgroundResource(item.mImageId);
            view.setTag(item);
            view.setVisibility(item.mVISIBLE);
        }
        return view;
    }

    public void setListenerChangeSeek(ChangeSeekListener listener) {
        changeSeekListener = listener;
    }

    private ChangeSeekListener changeSeekListener;

    public void setListenerSeekBtnClick(ListenerSeekBtnClick listenerSeekBtnClick) {
        this.seekBtnClickListener = listenerSeekBtnClick;
    }

    /**
     * onSeek stores the new position, forwards it to changeSeekListener and logs a "slide"
     * behavior event when the core has book info. adjust only refreshes the visible text.
     */
    private ListenerSeek seekListener = new ListenerSeek() {

        @Override
        public void onSeek(View button, int curProgess, int maxProgress) {
            mCurProgress = curProgess;
            if (changeSeekListener != null) {
                changeSeekListener.onProgressChanged(button, mCurProgress);
            }
            if (readCore.getBookInfo() != null) {
                BehaviorEventHelper.clickBlock("reading", readCore.getBookInfo().mTitle, readCore.getBookInfo().mBookID + ""
                        , "slide", "", "", "", null);
            }
        }

        @Override
        public void adjust(View button, int curProgess, int maxProgress) {
            // A negative position or a zero maximum is ignored, which also keeps the percent
            // division in updateProgressText from dividing by zero.
            if (curProgess >= 0 && maxProgress > 0) {
                // Numbers are written only after pagination finishes, so the "being paged" text
                // stays in place while it runs.
                if (dividePageFinished) {
                    updateProgressText(curProgess, maxProgress);
                }

                try {
                    // The remind view fades in over 400 ms only when it is hidden and the seek bar
                    // has tagged itself as tracking; a visible idea icon fades out at the same
                    // time. If the remind view is already shown, its alpha is forced back to 1.
                    if (curProgess != 0 && readJumpRemindView != null) {
                        if (readJumpRemindView.getVisibility() == View.GONE) {
                            Object obj = button.getTag(R.id.id_read_menu_seekbar_tracking);
                            if (obj != null && obj instanceof Boolean && (Boolean) obj) {
                                readJumpRemindView.setAlpha(0);
                                readJumpRemindView.setVisibility(View.VISIBLE);

                                int duration = 400;
                                ObjectAnimator.ofFloat(readJumpRemindView, "alpha", 0f, 1f).setDuration(duration).start();

                                if (mIdeaEntranceView != null && mIdeaEntranceView.getVisibility() == View.VISIBLE) {
                                    ObjectAnimator.ofFloat(mIdeaEntranceView, "alpha", 1f, 0f).setDuration(duration).start();
                                }
                            }
                        } else {
                            readJumpRemindView.setAlpha(1);
                        }
                    }
                } catch (Throwable e) {
                }
                String chapName;
                if (showByPage) {
                    chapName = readCore.getChapterNameByPageIndex(curProgess);
                } else {
                    // Percent mode turns the step back into a fraction: 4567 becomes 0.4567 before
                    // the chapter lookup.
                    chapName = readCore.getChapterNameByPercent(curProgess / ((float) 10000));
                }

                // When no chapter matches, the label is cleared and chapterName keeps its last
                // value.
                if (chapName != null) {
                    chapterName = chapName;
                    showChapterName(chapName);
                } else {
                    showChapterName("");
                }
            }
        }
    };

    private void showChapterName(String name) {
        if (chapterNameView != null) {
            // When the read config's language flag is set, a non-empty name is passed through
            // core.convertStrFanJian with mode 1 before display.
            if (!TextUtils.isEmpty(name) && ConfigMgr.getInstance().getReadConfig().mLanguage) {
                name = core.convertStrFanJian(name, 1);
            }
            chapterNameView.setText(name);
        }
    }

    @SuppressLint("SetTextI18n")
    private void updateProgressText(int curProgess, int maxProgress) {
        if (progressTextView != null) {
            if (showByPage) {
                progressTextView.setText((curProgess + 1) + "/" + (maxProgress + 1));
            } else {
                double doublePercent = Math.floor(curProgess * 10000f / maxProgress);

                progressTextView.setText(percentFormat.format(doublePercent / 100) + "%");
            }
        }
    }

    public void setPreNextClickListener(View.OnClickListener onClickListener) {
        preNextClickListener = onClickListener;
    }

    public void setIdeaOnClickListener(View.OnClickListener ideaOnClickListener) {
        ideaClickListener = ideaOnClickListener;
    }

    /**
     * Computes the same range and position as onChangeDivideStatus without touching any views. It
     * also stores the minimum and step that build later hands to the seek bar.
     */
    public void initWindowReadProgress(core readCore, boolean showByPage, int min, int muilt) {
        percentFormat = new DecimalFormat("0.00");

        this.readCore = readCore;
        this.showByPage = showByPage;

        if (showByPage) {
            int maxPageCount = this.readCore.getBookPageCount();
            if (maxPageCount > 0) {
                mMaxValue = maxPageCount - 1;
            }
            int currentPageIdx = this.readCore.getPageIndexCur();
            if (currentPageIdx >= 0) {
                mCurProgress = currentPageIdx;
            }
        } else {
            mMaxValue = maxProgress;
            float percentValue = this.readCore.getPositionPercent();
            mCurProgress = (int) (percentValue * maxProgress);
        }
        dividePageFinished = this.readCore.isDividePageFinished();

        mMuilt = muilt;
        this.mMinValue = min;
    }

    public void setNightCheck(boolean b) {
        nightCheck = b;
    }

    @Override
    protected boolean contains(float x, float y) {
        // For online books, narrows the hit area inside the strip from the bottom layout's top
        // down to the idea icon's bottom plus 10 dp. A point in that strip counts as outside when
        // it is left of a visible icon, and anywhere in the strip when the icon is hidden.
        boolean contains = super.contains(x, y);
        if (mIsOnlineBook && contains) {
            if (null != mIdeaEntranceView
                    && y > mButtomLayout.getTop()
                    && y < mButtomLayout.getTop() + mIdeaEntranceView.getBottom()
                    + Util.dipToPixel(getContext(), 10)) {
                if (mIdeaEntranceView.getVisibility() == VISIBLE) {
                    if (x < mIdeaEntranceView.getLeft()) {
                        contains = false;
                    }
                } else {
                    contains = false;
                }
            }
        }
        return contains;
    }

    public void setIdeaEntranceVisibility(int visibility) {
        if (mIdeaEntranceView != null) {
            mIdeaEntranceView.setVisibility(visibility);
        }
    }

    @VersionCode(750)
    protected Drawable getIdeaEntranceDrawable() {
        // The night-variant icon is chosen when night mode is enabled in the general config.
        return ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? getResources().getDrawable(
                R.drawable.icon_idea_enter_night) : getResources().getDrawable(R.drawable.icon_idea_enter_selector);
    }

    /**
     * Updates the chapter label and then calls onChangeDivideStatus, which may overwrite the label
     * again from the core. Nothing happens before readCore is set.
     */
    public void refreshChapUI() {
        if (readCore != null) {
            String chapName = readCore.getChapterNameCur();
            if (chapName != null) {
                chapterName = chapName;
                showChapterName(chapName);
            } else {
                showChapterName("");
            }
            onChangeDivideStatus(0);
        }
    }

    /**
     * Only stores the values; nothing is redrawn. build picks them up if it has not run yet, and
     * otherwise onChangeDivideStatus recomputes them from the core.
     */
    public void setProgress(int maxValue, int minValue, int curProgess) {
        mMaxValue = maxValue;
        mMinValue = minValue;
        mCurProgress = curProgess;
    }

}
