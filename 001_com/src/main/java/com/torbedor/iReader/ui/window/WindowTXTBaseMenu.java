/*
 * Builds the bottom menu of a text reader. It holds a jump bar with a seek bar and previous/next
 * chapter buttons, a row of menu item buttons, a floating day/night button and, for online books,
 * an idea entrance button. Call setMenus, initWindowReadProgress, setNightCheck and the listener
 * setters before build, because build reads those fields and wires the stored listeners at that
 * moment. Progress is either a page index from the reading core or a position fraction scaled to
 * 0..10000. onChangeDivideStatus and the seek callbacks keep the seek bar, progress text and
 * chapter name in step with the core, and item clicks are passed to an IWindowMenu.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.NightAnimateLayout;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.ImageView_TH;
import com.torbedor.iReader.ui.extension.view.listener.ChangeSeekListener;

import app.reader.util.ThemeColors;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class WindowTXTBaseMenu extends WindowBase {

    /**
     * Receives every menu item click, including the day/night item; when null, clicks only close
     * the window or flip the local mode.
     */
    private IWindowMenu menuListener;

    protected LinearLayout mMenuLayout;
    protected ViewGroup mSeekLayout;

    private TextView preChapterButton;
    private TextView nextChapterButton;

    private ImageView resetButton;
    private TextView progressTextView;
    private TextView chapterNameView;
    private Line_SeekBar jumpSeekBar;
    private SeekBar disabledProgressBar;
    private ArrayList<MenuItem> menuItems;
    private View readJumpRemindView;
    private ListenerSeekBtnClick seekBtnClickListener;
    private ChangeSeekListener changeSeekListener;

    private View.OnClickListener preNextClickListener;
    private View.OnClickListener buttonClickListener;
    protected NightAnimateLayout mNightLayout;
    protected ImageView mIdeaEntranceView;
    /**
     * Chosen in initWindowReadProgress; selects page units or percent units for every progress
     * calculation, chapter lookup and progress text in this class.
     */
    private boolean showByPage;
    private core readCore;
    private String chapterName;
    private DecimalFormat percentFormat;
    /**
     * Scale for percent mode: a core position of 0.5 becomes 5000, and updateProgressText divides
     * by 100 to show 50.00%.
     */
    private final int percentMax = 10000;
    private boolean nightMode;

    /**
     * Upper bound of the seek bar: the last page index in page mode, percentMax in percent mode.
     */
    protected int     mMaxValue;
    protected int     mMinValue;
    /**
     * Step applied by the seek bar's side buttons; build passes minus and plus this value to the
     * two Aliquot objects.
     */
    protected int     mMuilt = 1;
    /**
     * Stays -1 until initWindowReadProgress reads the position from the core.
     */
    protected int     mCurProgress = -1;
    protected boolean mIsOnlineBook;  //是否是在线阅读
    /**
     * Decides whether the idea entrance starts VISIBLE or INVISIBLE in build.
     */
    protected boolean mIsNotCover;

    // 是否已完成分页
    private boolean dividePageFinished = true;

    public WindowTXTBaseMenu(Context context) {
        super(context);
    }

    public WindowTXTBaseMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowTXTBaseMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    @SuppressLint("RtlHardcoded")
    public void build(int type) {
        super.build(type);
        enableAnimation();
        mSeekLayout = (ViewGroup)mInflater.inflate(R.layout.pop_adjust_jump2, null);
        jumpSeekBar = (Line_SeekBar)mSeekLayout.findViewById(R.id.read_jump_group_id);
        jumpSeekBar.setIsJustDownThumb(true);

        // The left Aliquot carries -mMuilt and the right carries +mMuilt as the step values for
        // the seek bar's side buttons, so initWindowReadProgress must set mMuilt before build.
        Aliquot aliquot_L = new Aliquot(0, 0, 1), aliquot_R = new Aliquot(0, 0, 0);
        aliquot_L.mAliquotValue = -mMuilt;
        aliquot_R.mAliquotValue = mMuilt;
        disabledProgressBar = (SeekBar)mSeekLayout.findViewById(R.id.disable_skbProgress);
        // Seeded with the bounds from initWindowReadProgress; onChangeDivideStatus later refreshes
        // them through setSeekParam.
        jumpSeekBar.initSeekParam(mMaxValue, mMinValue, mCurProgress, aliquot_L, aliquot_R, false);
        // This bar only shows paging progress while pages are still being divided, so its thumb is
        // transparent and input is disabled.
        if (null != disabledProgressBar) {
            disabledProgressBar.setThumb(new ColorDrawable(Color.TRANSPARENT));
            disabledProgressBar.setEnabled(false);
        }
        jumpSeekBar.setListenerSeek(seekListener);
        jumpSeekBar.setListenerBtnSeek(seekBtnClickListener);

        nextChapterButton = (TextView)mSeekLayout.findViewById(R.id.read_next_Chap);
        preChapterButton = (TextView)mSeekLayout.findViewById(R.id.read_pre_Chap);
        nextChapterButton.setOnClickListener(preNextClickListener);
        preChapterButton.setOnClickListener(preNextClickListener);
        // The tags let one shared preNextClickListener tell these buttons apart; setReadJumpRemind
        // adds a third tag, "Reset", to the same listener.
        preChapterButton.setTag("Pre");
        nextChapterButton.setTag("Next");
        addButtom(mSeekLayout);
        int itemLayoutW = 0;
        int itemLayoutH = ViewGroup.LayoutParams.MATCH_PARENT;
        // menuItems must already be set by setMenus, otherwise size() is called on null.
        int size = menuItems.size();

        mMenuLayout = new LinearLayout(getContext());
        mMenuLayout.setPadding(getResources().getDimensionPixelSize(R.dimen.dp_20), 0, getResources().getDimensionPixelSize(R.dimen.dp_20), 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                APP.getAppContext().getResources().getDimensionPixelSize(R.dimen.menu_setting_lineitem_height_60));
        mMenuLayout.setLayoutParams(lp);
        // Zero width with weight 1 splits the row width equally among all item views.
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(itemLayoutW, itemLayoutH, 1);
        View view;
        for (int i = 0; i < size; i++) {
            view = createMenuItemView(menuItems.get(i));
            // The id is only the index; the click handler identifies an item by the MenuItem
            // stored in its tag.
            view.setId(i);
            view.setOnClickListener(itemClickListener);
            mMenuLayout.addView(view, i, itemParams);
        }
        addButtom(mMenuLayout);
        Util.setContentDesc(mButtomLayout, "window_bottom_bar");
        Util.setContentDesc(preChapterButton, "pre_chapter_button");
        Util.setContentDesc(nextChapterButton, "next_chapter_button");

        mNightLayout = new NightAnimateLayout(getContext());
        // Tags 19 here and 20 on the idea entrance let the shared buttonClickListener tell the two
        // floating buttons apart.
        mNightLayout.setTag(Integer.valueOf(19));
        mNightLayout.setOnClickListener(buttonClickListener);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Util.dipToPixelRounded(getContext(), 53), Util.dipToPixelRounded(getContext(), 53));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.rightMargin = Util.dipToPixel(getContext(), 13);
        params.bottomMargin = Util.dipToPixel(getContext(), 120);
        addView(mNightLayout, params);

        // The description names the mode the button switches to, not the current one.
        if (!nightMode) {
            Util.setContentDesc(mNightLayout, "night_mode_button");
        } else {
            Util.setContentDesc(mNightLayout, "daylight_mode_button");
        }

        if (mIsOnlineBook) {
            mIdeaEntranceView = new ImageView(getContext());
            mIdeaEntranceView.setTag(Integer.valueOf(20));
            mIdeaEntranceView.setImageResource(R.drawable.icon_idea_enter);
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(Util.dipToPixelRounded(getContext(), 53), Util.dipToPixelRounded(getContext(), 53));
            params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params1.rightMargin = Util.dipToPixel(getContext(), 13);
            params1.bottomMargin = Util.dipToPixel(getContext(), 173);
            mIdeaEntranceView.setOnClickListener(buttonClickListener);
            addView(mIdeaEntranceView, params1);
            Util.setContentDesc(mIdeaEntranceView, "ideas_button");
            // mIsNotCover picks visible or invisible, but the view always stays in the layout.
            int visible = mIsNotCover ? View.VISIBLE : View.INVISIBLE;
            setIdeaEntranceVisibility(visible);
        }
    }

    /**
     * Assumes build has run and that each child of mMenuLayout is the menu_item layout, with its
     * image at child index 0 and its text at index 1.
     */
    protected void setTheme() {
        jumpSeekBar.setSeekBarTheme();
        ThemeColors.tintTextView(nextChapterButton);
        ThemeColors.tintTextView(preChapterButton);

        mSeekLayout.setBackgroundColor(APP.getResources().getColor(R.color.read_menu_bg));
        ThemeColors.setViewBackground(mSeekLayout);
        mMenuLayout.setBackgroundColor(APP.getResources().getColor(R.color.read_menu_bg));
        ThemeColors.setViewBackground(mMenuLayout);

        for (int i = 0; i < mMenuLayout.getChildCount(); i++) {
            ImageView imageView = (ImageView)((ViewGroup)mMenuLayout.getChildAt(i)).getChildAt(0);
            TextView textView = (TextView)((ViewGroup)mMenuLayout.getChildAt(i)).getChildAt(1);
            ThemeColors.tintImageView(imageView);
            ThemeColors.tintTextView(textView);
        }
    }

    public void startNightAnim(boolean night) {
        mNightLayout.animateTheme(night);
    }

    /**
     * Call after build and initWindowReadProgress: the onChangeDivideStatus call at the end uses
     * jumpSeekBar, disabledProgressBar and readCore.
     */
    public void setReadJumpRemind(View remindView, ImageView resetButton, TextView chapterNameView, TextView progressView) {
        this.readJumpRemindView = remindView;
        this.resetButton = resetButton;
        this.chapterNameView = chapterNameView;
        this.progressTextView = progressView;

        this.resetButton.setTag("Reset");
        this.resetButton.setOnClickListener(preNextClickListener);
        onChangeDivideStatus(0);
    }

    /**
     * Recomputes bounds from the core, and progress (0..99) fills the disabled bar while paging is
     * unfinished. For example, with 250 pages and page index 9 in page mode, mMaxValue becomes
     * 249, mCurProgress 9 and the text "10/250".
     */
    public void onChangeDivideStatus(int progress) {
        if (showByPage) {
            mMaxValue = readCore.getBookPageCount() - 1;
            mCurProgress = readCore.getPageIndexCur();
        } else {
            mMaxValue = percentMax;
            mCurProgress = (int)(readCore.getPositionPercent() * percentMax);
        }
        dividePageFinished = readCore.isDividePageFinished();
        // Unfinished paging only matters in page mode; percent positions work without a page
        // count.
        if (!dividePageFinished && showByPage) {
            jumpSeekBar.setVisibility(View.GONE);
            disabledProgressBar.setVisibility(View.VISIBLE);
            progressTextView.setVisibility(View.VISIBLE);
            progressTextView.setText(APP.getString(R.string.being_paged));
            disabledProgressBar.setMax(99);
            disabledProgressBar.setProgress(progress);
        } else {
            jumpSeekBar.setVisibility(View.VISIBLE);
            disabledProgressBar.setVisibility(View.GONE);
            // For a temporary chapter the progress text is hidden and the label becomes "附章". The
            // seek bar bounds are not refreshed in this branch.
            if (readCore.isTempChapterCur()) {
                progressTextView.setVisibility(View.GONE);
                setChapterNameText("附章");
            } else {
                updateProgressText(mCurProgress, mMaxValue);
                jumpSeekBar.setSeekParam(mMaxValue, mMinValue, mCurProgress);
                chapterName = readCore.getChapterNameCur();
                if (chapterName == null) {
                    chapterName = "附章";
                }
                setChapterNameText(chapterName);
                jumpSeekBar.setVisibility(View.VISIBLE);
                if (chapterNameView != null) {
                    chapterNameView.setVisibility(View.VISIBLE);
                }

                // In page mode mMaxValue is -1 when the core reports zero pages, so the text is
                // hidden in that case.
                if (mMaxValue >= 0) {
                    progressTextView.setVisibility(View.VISIBLE);
                } else {
                    progressTextView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    public void setMenus(ArrayList<MenuItem> menuItems) {
        this.menuItems = menuItems;
    }

    public void setIWindowMenu(IWindowMenu iWindowMenu) {
        this.menuListener = iWindowMenu;
    }

    /**
     * For item id 14, the shared MenuItem's name and icon are overwritten to match nightMode
     * before they are shown, so the item always offers the opposite mode.
     */
    private View createMenuItemView(MenuItem item) {
        View convertView = null;
        TextView textView;
        ImageView_TH imageView;
        if (item != null) {
            convertView = mInflater.inflate(R.layout.menu_item, null);
            textView = (TextView)convertView.findViewById(R.id.menu_item_text);
            imageView = (ImageView_TH)convertView.findViewById(R.id.menu_item_image);

            switch (item.mId) {
                case 5:
                    Util.setContentDesc(convertView, "catalogue_button");
                    break;
                case 7:
                    Util.setContentDesc(convertView, "settings_button");
                    break;
                case 14:
                    if (!nightMode) {
                        item.mName = (APP.getString(R.string.menu_setting_read_mode_night));
                        item.mImageId = (R.drawable.menu_night_icon);
                        Util.setContentDesc(convertView, "night_mode_button");
                    } else {
                        item.mName = (APP.getString(R.string.menu_setting_read_mode_day));
                        item.mImageId = (R.drawable.menu_day_icon);
                        Util.setContentDesc(convertView, "daylight_mode_button");
                    }
                    break;
                default:
                    break;
            }

            textView.setText(item.mName);
            imageView.setImageResource(item.mImageId);
            convertView.setTag(item);
            // mVISIBLE is passed straight through as an Android visibility constant.
            convertView.setVisibility(item.mVISIBLE);

            ThemeColors.tintImageView(imageView);
            ThemeColors.tintTextView(textView);
        }

        return convertView;
    }

    private OnClickListener itemClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The day/night item keeps the window open and updates its own label in place; any
            // other item closes the window before the listener is told.
            MenuItem item = (MenuItem)v.getTag();
            // 14: 日间/夜间模式切换
            if (item.mId == 14) {
                // Flips only the local flag; the listener receives the click right after to apply
                // the mode change.
                nightMode = !nightMode;
                ViewGroup parentView = (ViewGroup)v;
                View imageView = parentView.getChildAt(0);
                imageView.setBackgroundResource(nightMode ? R.drawable.menu_day_icon : R.drawable.menu_night_icon);

                TextView textView = (TextView)parentView.getChildAt(1);
                textView.setText(nightMode ? R.string.menu_setting_read_mode_day : R.string.menu_setting_read_mode_night);
                Util.setContentDesc(v, nightMode ? "daylight_mode_button" : "night_mode_button");
            } else {
                close();
            }
            if (menuListener != null) {
                menuListener.onClickItem(item, v);
            }
        }
    };

    public void setListenerChangeSeek(ChangeSeekListener changeSeek) {
        changeSeekListener = changeSeek;
    }

    public void setListenerSeekBtnClick(ListenerSeekBtnClick listenerSeekBtnClick) {
        this.seekBtnClickListener = listenerSeekBtnClick;
    }

    private ListenerSeek seekListener = new ListenerSeek() {

        // Called with the final position: it stores it, notifies changeSeekListener, then reads
        // the core's current chapter name after that listener has run.
        @Override
        public void onSeek(View v, int cur, int all) {
            mCurProgress = cur;
            if (null != changeSeekListener) {
                changeSeekListener.onProgressChanged(v, mCurProgress);
            }
            String chapterName = readCore.getChapterNameCur();
            if (chapterName != null) {
                WindowTXTBaseMenu.this.chapterName = chapterName;
                setChapterNameText(WindowTXTBaseMenu.this.chapterName);
            } else {
                setChapterNameText("");
            }
        }

        // Called while the thumb moves. Negative cur or a non-positive all is ignored, which also
        // keeps updateProgressText from dividing by zero.
        @Override
        public void adjust(View v, int cur, int all) {
            if (cur < 0 || all <= 0) {
                return;
            }
            // Progress text and the jump reminder only update once paging is done, because page
            // counts are unreliable before that.
            if (dividePageFinished) {
                updateProgressText(cur, all);
                // The reminder fades in once, the first time the position is non-zero while it is
                // hidden; fillAfter keeps it opaque after the animation.
                if (cur != 0 && readJumpRemindView != null && readJumpRemindView.getVisibility() == View.GONE) {
                    readJumpRemindView.setVisibility(View.VISIBLE);
                    AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                    anim.setFillAfter(true);
                    anim.setDuration(400);
                    readJumpRemindView.startAnimation(anim);
                }
            }
            String chapterName;
            if (showByPage) {
                // In percent mode, cur 2500 becomes the fraction 0.25 for getChapterNameByPercent.
                chapterName = readCore.getChapterNameByPageIndex(cur);
            } else {
                chapterName = readCore.getChapterNameByPercent(cur / (float)percentMax);
            }
            if (chapterName != null) {
                WindowTXTBaseMenu.this.chapterName = chapterName;
                setChapterNameText(WindowTXTBaseMenu.this.chapterName);
            } else {
                setChapterNameText("");
            }
        }
    };

    /**
     * 设置底部跳转条显示的名称
     */
    private void setChapterNameText(String name) {
        if (chapterNameView != null) {
            // When the read config's mLanguage flag is set, the name goes through
            // core.convertStrFanJian with mode 1; empty names skip the conversion.
            if (!TextUtils.isEmpty(name) && ConfigMgr.getInstance().getReadConfig().mLanguage) {
                name = core.convertStrFanJian(name, 1);
            }
            chapterNameView.setText(name);
        }
    }

    /**
     * 设置中部当前的进度
     */
    @SuppressLint("SetTextI18n")
    private void updateProgressText(int cur, int all) {
        if (progressTextView != null) {
            if (showByPage) {
                // Both values are zero-based indexes, so each is shown plus one: cur 9 and all 249
                // display "10/250".
                progressTextView.setText(cur + 1 + "/" + (all + 1));
            } else {
                // Scales cur to percentMax and floors it, then divides by 100 for two decimals:
                // cur 5 and all 8 give floor(6250) = 6250, shown as "62.50%".
                double output = Math.floor((float)cur * percentMax / all);
                progressTextView.setText(percentFormat.format(output / 100) + "%");
            }
        }
    }

    public void setPreNextClickListener(View.OnClickListener preNextClickListener) {
        this.preNextClickListener = preNextClickListener;
    }

    public void setButtonClickListener(View.OnClickListener buttonClickListener) {
        this.buttonClickListener = buttonClickListener;
    }

    /**
     * Must run before build and before any percent text is shown, since it sets the seek bounds
     * and creates percentFormat.
     */
    public void initWindowReadProgress(core readCore, boolean showByPage, int minValue, int muilt) {
        percentFormat = new DecimalFormat("0.00");
        this.readCore = readCore;
        this.showByPage = showByPage;
        if (showByPage) {
            mMaxValue = readCore.getBookPageCount() - 1;
            mCurProgress = readCore.getPageIndexCur();
        } else {
            mMaxValue = percentMax;
            mCurProgress = (int)(readCore.getPositionPercent() * percentMax);
        }
        dividePageFinished = readCore.isDividePageFinished();
        mMuilt = muilt;
        mMinValue = minValue;
    }

    public void setNightCheck(boolean nightcheck) {
        nightMode = nightcheck;
    }

    /**
     * Overridden to add nothing, so no extra layout is placed under the bottom bar.
     */
    @Override
    protected void addBottomBackground(View layout) {
        // 不添加最底部的布局
    }

    @Override
    protected boolean contains(float x, float y) {
        return super.contains(x, y);
    }

    /**
     * Does nothing when the idea entrance was never created, that is for books that are not online
     * or before build.
     */
    public void setIdeaEntranceVisibility(int visibility) {
        if (mIdeaEntranceView != null) {
            mIdeaEntranceView.setVisibility(visibility);
        }
    }
}
