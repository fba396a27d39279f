/*
 * Notebook reading menu: a bottom panel with a chapter seek bar, previous and next buttons and a
 * grid of menu items, a title bar with a back button and an audio entry view, and a floating jump
 * reminder showing chapter name and position. Most setters only store values that build reads, so
 * they have to be called before build to reach the views it creates. Afterwards grid item clicks
 * go to the IWindowMenu, the back button to the ListenerMenuBar, and the chapter and reset buttons
 * to the stored click listener, which tells them apart by the string tags Pre, Next and Reset. The
 * animating flag is set by both animation methods and cleared only when the enter title animation
 * ends; while it is set, either method returns at once.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.ImageView_TH;
import com.torbedor.iReader.ui.view.widget.CustomGridLayout;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import app.trends.AudioPlayEntryUtils;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class WindowNotebook extends WindowBase {

    private Line_SeekBar chapterSeekBar;
    protected int mMinValue;
    protected int mMaxValue;
    /**
     * -1 until initProgressParam supplies a value; build passes it to the seek bar as the start
     * position.
     */
    protected int mCurProgress = -1;
    private ArrayList<MenuItem> menuItems;
    /**
     * Items per grid row; must be nonzero before build, which divides by it.
     */
    private int columnCount;
    private ListenerMenuBar menuBarListener;
    /**
     * Shared by the previous, next and reset buttons; stored by the overridden setOnClickListener,
     * not installed on this window itself.
     */
    private View.OnClickListener buttonClickListener;
    private ListenerSeek seekListener;
    private TextView nextChapterButton;
    private TextView preChapterButton;
    private View remindLayout;
    private ImageView resetButton;
    private TextView chapNameText;
    private TextView pagePercentText;
    private IWindowMenu windowMenu;
    private ImageView backButton;
    private boolean nightMode;
    private TextView nightModeText;
    private ImageView_TH nightModeIcon;
    private SeekBar disabledProgressBar;
    /**
     * Guard shared by onEnterAnimation and onCloseAnimation; cleared only in the enter title
     * animation's end callback.
     */
    private boolean animating = false;

    /**
     * Fade used by setRemindVisible; created in onEnterAnimation, so it is null before the first
     * enter animation.
     */
    private AlphaAnimation remindShowAnimation;
    /**
     * When true, build widens the bottom view's right padding by the right inset.
     */
    private boolean needAdjustPadding = false;
    private PlayTrendsView playTrendsView;
    private PlayTrendsView.TrendsEventListener audioShowListener;

    public WindowNotebook(Activity context, String mBookId) {
        super(context);
        this.mBookId = mBookId;
    }

    protected String mBookId;

    @Override
    @SuppressLint("InflateParams")
    public void build(int stauts) {
        enableAnimation();
        super.build(stauts);
        ViewGroup adjust = (ViewGroup) mInflater.inflate(R.layout.notebook_pop_adjust_view, null);
        chapterSeekBar = (Line_SeekBar) adjust.findViewById(R.id.read_jump_group_id);
        disabledProgressBar = (SeekBar) adjust.findViewById(R.id.disable_skbProgress);
        // The second seek bar gets an invisible thumb and is disabled, so it only displays
        // progress and cannot be dragged.
        disabledProgressBar.setThumb(new ColorDrawable(Color.TRANSPARENT)); //设置成透明的Drawable
        disabledProgressBar.setEnabled(false); // 禁用

        Aliquot ALIQUOT_L = new Aliquot(0, 0, 1);
        Aliquot ALIQUOT_R = new Aliquot(0, 0, 0);
        // Reads the range and start value stored by initProgressParam; calling that method later
        // does not reach this seek bar.
        chapterSeekBar.initSeekParam(mMaxValue, mMinValue, mCurProgress, ALIQUOT_L, ALIQUOT_R, false);
        chapterSeekBar.setListenerSeek(seekListener);

        preChapterButton = (TextView) adjust.findViewById(R.id.read_pre_Chap);
        nextChapterButton = (TextView) adjust.findViewById(R.id.read_next_Chap);
        preChapterButton.setOnClickListener(buttonClickListener);
        nextChapterButton.setOnClickListener(buttonClickListener);

        // String tags let the single buttonClickListener tell previous, next and reset (tagged in
        // bindRemindViews) apart.
        preChapterButton.setTag("Pre");
        nextChapterButton.setTag("Next");
        Util.setContentDesc(preChapterButton, "pre_chapter_button");
        Util.setContentDesc(nextChapterButton, "next_chapter_button");
        // Added at bottom index 0, ahead of the grid added at index 1.
        addButtom(adjust, 0);

        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParam.weight = 1;
        layoutParam.height = (int) getResources().getDimension(R.dimen.menu_setting_lineitem_height_75);

        int count = menuItems.size();
        // row is count / columnCount rounded up: 7 items in 4 columns gives 1 with remainder 3, so
        // 2 rows.
        int row = menuItems.size() / columnCount;
        if (menuItems.size() % columnCount != 0) {
            row++;
        }

        CustomGridLayout gridLayout = new CustomGridLayout(APP.getAppContext());
        gridLayout.setColumnNumber(columnCount);
        gridLayout.setPadding(0, 0, 0, Util.dipToPixel(APP.getAppContext(), 17));
        for (int j = 0; j < row; j++) {
            // Each row covers indices from j*columnCount up to the next row's start, capped at
            // count; with 7 items and 4 columns, row 1 runs 4 to 6. Together the loops add every
            // item once, in list order.
            for (int i = j * columnCount; i < (j + 1) * columnCount && i < count; i++) {
                View layout = createMenuItemView(menuItems.get(i));
                // The view id is the item's list index; the MenuItem itself is stored as the tag
                // by createMenuItemView and read back in itemClickListener.
                layout.setId(i);
                layout.setOnClickListener(itemClickListener);
                gridLayout.addView(layout);
            }
        }

        addButtom(gridLayout, 1);  //buttom

        ViewGroup titleView = (ViewGroup) mInflater.inflate(R.layout.notebook_read_menu_head, null);

        backButton = (ImageView) titleView.findViewById(R.id.read_back);
        playTrendsView = (PlayTrendsView) titleView.findViewById(R.id.audio_playentry_read_cartoon);
        initPlayTrendsView();
        backButton.setOnClickListener(titleClickListener);
        backButton.setTag(1);
        addTitleBar(titleView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));  //title

        // Starts hidden; setRemindVisible shows it.
        remindLayout = inflate(getContext(), R.layout.read_jump_remind, null);
        remindLayout.setVisibility(GONE);
        ImageView readResetImage = (ImageView) remindLayout.findViewById(R.id.read_jump_reset);
        TextView readChapNameTextView = (TextView) remindLayout.findViewById(R.id.read_chap_Name);
        TextView readCurrTextView = (TextView) remindLayout.findViewById(R.id.read_chap_currJump);
        bindRemindViews(remindLayout, readResetImage, readChapNameTextView, readCurrTextView);

        // 200 dp wide, horizontally centered, 180 dp above the window's bottom edge.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Util.dipToPixelRounded(200),
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.bottomMargin = Util.dipToPixelRounded(180);
        addView(remindLayout, lp); //show remind layout

        // Right padding becomes this window's right padding plus DisplayUtil.rightInset; the other
        // three sides keep the bottom view's current values.
        if (needAdjustPadding && getBottomView() != null) {
            getBottomView().setPadding(getBottomView().getPaddingLeft(), getBottomView().getPaddingTop(),
                    getPaddingRight() + DisplayUtil.rightInset, getBottomView().getPaddingBottom());
        }
    }

    public void setMenus(ArrayList<MenuItem> list) {
        menuItems = list;
    }

    public void setCol(int col) {
        columnCount = col;
    }

    public void setBarPadding(int padding) {
        mTitleBarLayout.setPadding(0, padding, 0, 0);
    }


    public void setNeedAdjustPadding(boolean need){
        needAdjustPadding=need;
    }
    public void setIWindowMenu(IWindowMenu l) {
        windowMenu = l;
    }


    public void setListenerMenuBar(ListenerMenuBar l) {
        menuBarListener = l;
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Overrides View.setOnClickListener to store the listener for the chapter and reset
        // buttons; it must be set before build, which hands it to them.
        buttonClickListener = l;
    }

    public void setListenerSeek(ListenerSeek l) {
        seekListener = l;
    }

    /**
     * Stores the range and start value for build; has no effect on a seek bar that already exists.
     */
    public void initProgressParam(int max, int min, int cur) {
        mMaxValue = max;
        mMinValue = min;
        mCurProgress = cur;
    }

    public void setProgress(int percent) {
        // Needs build to have run, since chapterSeekBar is created there.
        chapterSeekBar.setProgress(percent);
    }

    public void setRemindVisible(int visibe) {
        // The fade runs only on a change from GONE to VISIBLE, so repeated VISIBLE calls do not
        // restart it, and INVISIBLE to VISIBLE shows without a fade.
        if (remindLayout != null && remindLayout.getVisibility() == View.GONE
                && visibe == View.VISIBLE) {
            remindLayout.startAnimation(remindShowAnimation);
        }
        if (remindLayout != null) {
            remindLayout.setVisibility(visibe);
        }
    }

    public void setResetButtonStatus(boolean canClick) {
        if (resetButton != null) {
            resetButton.setEnabled(canClick);
        }
    }

    public void setPagePercent(int curr, int total) {
        if (pagePercentText != null) {
            // Shows the two numbers as a fraction, e.g. 3 and 120 give "3/120", not a percentage.
            String text = curr + "/" + total;
            pagePercentText.setText(text);
        }
    }

    public void setChapName(String name) {
        if (chapNameText != null) {
            // A null or empty name clears and hides the label.
            if (!TextUtils.isEmpty(name)) {
                chapNameText.setText(name);
                chapNameText.setVisibility(View.VISIBLE);
            } else {
                chapNameText.setText("");
                chapNameText.setVisibility(View.GONE);
            }
        }
    }

    public void setNightCheck(boolean check) {
        // Stored for createMenuItemView and, once item 14's views exist, used to relabel them in
        // place: in night mode they show the day option and the other way round. The accessibility
        // text goes on the icon's parent, the item layout.
        nightMode = check;
        if (nightModeIcon != null && nightModeText != null) {
            View parent = (View) nightModeIcon.getParent();
            if (nightMode) {
                nightModeIcon.setImageResource(R.drawable.menu_day_icon);
                nightModeText.setText(R.string.menu_setting_read_mode_day);
                Util.setContentDesc(parent, "daylight_mode_button");
            } else {
                nightModeIcon.setImageResource(R.drawable.menu_night_icon);
                nightModeText.setText(R.string.menu_setting_read_mode_night);
                Util.setContentDesc(parent, "night_mode_button");
            }
        }
    }

    private void bindRemindViews(View view, ImageView resetButton, TextView chapNameText,
                                 TextView pagePerText) {
        // Keeps the views in fields so the setters above can update them; those setters null-check
        // because the fields are set only during build.
        this.resetButton = resetButton;
        this.chapNameText = chapNameText;
        this.pagePercentText = pagePerText;
        this.resetButton.setTag("Reset");
        this.resetButton.setOnClickListener(buttonClickListener);
        this.chapNameText.setVisibility(View.GONE);
    }


    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The tag is the MenuItem stored by createMenuItemView.
            MenuItem item = (MenuItem) v.getTag();

            if (windowMenu != null)
                windowMenu.onClickItem(item, v);
        }
    };


    private View createMenuItemView(MenuItem item) {
        LinearLayout layout = null;
        // A null item yields a null view.
        if (item != null) {
            layout = (LinearLayout) mInflater
                    .inflate(R.layout.menu_item, null);

            TextView textView = (TextView) layout.findViewById(R.id.menu_item_text);
            ImageView_TH image = (ImageView_TH) layout.findViewById(R.id.menu_item_image);
            switch (item.mId) {
                // Item 14 is the day/night item: its name and icon are overwritten to show the
                // opposite of nightMode, and its views are kept for setNightCheck.
                case 14: {
                    if (!nightMode) {
                        item.mName = APP.getString(R.string.menu_setting_read_mode_night);
                        item.mImageId = R.drawable.menu_night_icon;
                        Util.setContentDesc(layout, "night_mode_button");
                    } else {
                        item.mName = APP.getString(R.string.menu_setting_read_mode_day);
                        item.mImageId = R.drawable.menu_day_icon;
                        Util.setContentDesc(layout, "daylight_mode_button");
                    }
                    nightModeIcon = image;
                    nightModeText = textView;
                }
                break;
                case 20: {
                    Util.setContentDesc(layout, "catalogue_button");
                }

                break;
                case 21: {
                    Util.setContentDesc(layout, "settings_button");
                }

                break;
            }
            textView.setText(item.mName);
            image.setImageResource(item.mImageId);
            layout.setTag(item);
            // mVISIBLE is passed straight to setVisibility, so it holds a View visibility
            // constant.
            layout.setVisibility(item.mVISIBLE);
        }

        return layout;
    }

    private View.OnClickListener titleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = (Integer) v.getTag();
            // Same y as in the menu bar: the title bar's top plus its top padding. Unlike there,
            // no quick-click check is made before calling the listener.
            int y = mTitleBarLayout.getTop() + mTitleBarLayout.getPaddingTop();
            if (menuBarListener != null) {
                menuBarListener.onMenuBar(getId(), id, 0, y);
            }
        }
    };


    @Override
    public void onEnterAnimation() {
        // Returns at once while the flag is set, so a second call does not restart the animations.
        if (animating) return;
        animating = true;
        Animation enterTopAnim = AnimationUtils
                .loadAnimation(getContext(), R.anim.slide_in_top);
        enterTopAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the flag here is what lets the next enter or close animation run.
                animating = false;

                Animation enterBottomAnim = new TranslateAnimation(0, 0, Util.dipToPixelRounded(170), 0);
                enterBottomAnim.setInterpolator(new OvershootInterpolator(2f));
                enterBottomAnim.setDuration(500);
            }
        });
        // The inherited enter animation runs before the title slides in.
        super.onEnterAnimation();
        onStartTitleAnimation(enterTopAnim);
        // Builds the fade that setRemindVisible uses and hides the reminder, so each opening
        // starts without it.
        remindShowAnimation = new AlphaAnimation(0f, 1.0f);
        remindShowAnimation.setFillAfter(true);
        remindShowAnimation.setDuration(200);
        remindLayout.setVisibility(View.GONE);
    }

    @Override
    public void onCloseAnimation() {
        if (animating) return;
        // The flag is not cleared on this path; only the enter animation's end callback clears it.
        animating = true;
        // Unregisters the audio entry view registered in initPlayTrendsView.
        AudioPlayEntryUtils.removeView(playTrendsView);
        Animation closeTopAnim = AnimationUtils
                .loadAnimation(getContext(), R.anim.slide_out_top);
        super.onCloseAnimation();
        closeTopAnim.setAnimationListener(mAnimationListener);
        onCloseTitleAnimation(closeTopAnim);
        // Fades the reminder out over 200 ms alongside the title slide-out; fill-after keeps it
        // transparent after the fade ends.
        AlphaAnimation closeRemindAnimation = new AlphaAnimation(1.0f, 0f);
        closeRemindAnimation.setFillAfter(true);
        closeRemindAnimation.setDuration(200);
        onCloseAnimation(remindLayout, closeRemindAnimation);
    }

    /**
     * 夜间模式切换后，刷新跳转提示、标题栏和底部栏中可见的视图
     */
    public void refreshWhenNightChanged() {
        // Only containers that are currently visible are touched, and only their direct children
        // are invalidated.
        if (remindLayout != null && remindLayout.getVisibility() == View.VISIBLE) {
            remindLayout.invalidate();
        }
        if (mTitleBarLayout != null && mTitleBarLayout.getVisibility() == View.VISIBLE) {
            int count = mTitleBarLayout.getChildCount();
            for (int i = 0; i < count; i++) {
                mTitleBarLayout.getChildAt(i).invalidate();
            }
        }
        if (mButtomLayout != null && mButtomLayout.getVisibility() == View.VISIBLE) {
            int count = mButtomLayout.getChildCount();
            for (int i = 0; i < count; i++) {
                mButtomLayout.getChildAt(i).invalidate();
            }
        }
    }

    private void initPlayTrendsView() {
        playTrendsView.setTag(R.id.playentryview_jump_activity, new Object());
        playTrendsView.setDefaultPadding();
        playTrendsView.setApplyTheme(false); //单独主题设置参数
        playTrendsView.setViewBig();

        // audioShowListener is passed here once during build, so setAudioShowClickListener has to
        // be called before build to take effect.
        playTrendsView.setEventListener(audioShowListener);

        AudioPlayEntryUtils.addView(playTrendsView);
    }

    public void setAudioShowClickListener(PlayTrendsView.TrendsEventListener listener) {
        audioShowListener = listener;
    }
}
