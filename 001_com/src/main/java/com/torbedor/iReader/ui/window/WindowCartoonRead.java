/*
 * Builds and runs the comic-reading menu overlay. It has a bottom panel with a chapter seek bar,
 * previous and next chapter buttons and a grid of menu items. It also has a title bar with back,
 * more, download, gift and audio entries, a floating jump-remind card and an optional
 * add-to-bookshelf button. The setters for menus, column count, listeners, progress values and
 * flags are read once by build, so they must be called before it. Clicks go outward by tag:
 * title-bar items go to ListenerMenuBar with an integer, grid items go to IWindowMenu with their
 * MenuItem, and chapter and reset buttons go to the listener stored by setOnClickListener with a
 * string. The enter animation ends by shaking the gift button for a book at most once per day,
 * tracked in a file record.
 */
package com.torbedor.iReader.ui.window;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.NightShadowLinearLayout;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.guide.GuideManager;
import com.torbedor.iReader.point.UIPointFrameLayout;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.ImageView_TH;
import com.torbedor.iReader.ui.extension.view.listener.ChangeSeekListener;
import com.torbedor.iReader.ui.view.widget.CustomGridLayout;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.trends.AudioPlayEntryUtils;

/**
 * 漫画阅读菜单
 */

@SuppressLint("ViewConstructor")
public class WindowCartoonRead extends WindowBase {

    /**
     * Receives every title-bar click together with the clicked view's integer tag.
     */
    private ListenerMenuBar mListenerMenuBar;
    /**
     * Captured in createMenuItemView for the item with mId 14, so it stays null until build has
     * created that item; setNightCheck updates it later.
     */
    private ImageView_TH mNightImageView;
    private TextView mNightTextView;
    private ListenerBright mListenerBright;
    /**
     * Captured for the item with mId 15; setCartoonDanmuCheck does nothing while these are null.
     */
    private ImageView mDanmuImageView;
    private TextView mDanmuTextView;
    /**
     * Divides the menu count in build, so it must be set to a non-zero value first.
     */
    private int mColumnCount;
    private ArrayList<MenuItem> mMenus;
    private IWindowMenu mWindowMenu;
    /**
     * Kept disabled with a transparent thumb in build, so it shows only its track.
     */
    private SeekBar mDisableSeekBar;
    private Line_SeekBar mLineSeekBar;
    /**
     * Assigned by setReadJumpRemind during build; setResetButtonStatus is a no-op until then.
     */
    private ImageView mResetButton;
    private TextView mNextChapView;
    private TextView mPreChapView;
    private TextView mChapNameView;
    private TextView mCurrJumpView;
    private ListenerSeekBtnClick mListenerSeekBtnClick;
    private ChangeSeekListener mChangeSeekListener;
    /**
     * Shared gate for onEnterAnimation and onCloseAnimation: while it is true, either call returns
     * without starting anything.
     */
    private boolean mIsAnimating = false;
    /**
     * Stored already multiplied by MAX_PROGRESS_PERCENT, like mMaxValue and mCurProgress.
     */
    protected int mMinValue;
    protected int mMaxValue;
    // 两个最大值的公约数
    protected int mMuilt = 1;
    // 进度条当前进度值
    protected int mCurProgress = -1;
    /**
     * When greater than zero at build time, the menu item with mId 1 is built from the red-point
     * layout showing this count.
     */
    public int cataPointCount = 0;
    /**
     * When false, build hides the gift view and removes it from the title bar.
     */
    protected boolean mIsGiftSwitchOn;
    /**
     * Key for the once-a-day gift shake record; an empty id skips the shake entirely.
     */
    protected String mBookId;

    /**
     * Filled by the overridden setOnClickListener and handed to the Pre, Next and Reset buttons
     * during build, so it must be set before build.
     */
    private View.OnClickListener mOnClickListener;
    private ListenerSeek mListenerSeek;
    /**
     * Created hidden in build; setRemindVisible shows it and onCloseAnimation fades it out.
     */
    private NightShadowLinearLayout mReadJumpRemindLayout;
    /**
     * Created anew in each onEnterAnimation and used by setRemindVisible for its fade-in.
     */
    private AlphaAnimation mRemindShowAnimation;
    /**
     * Both popups are dismissed at the start of onCloseAnimation whenever they exist.
     */
    private PopupWindow mDownloadGuideWindow;
    private PopupWindow mTipPopupWindow;

    private Runnable mGuideRunnable;
    private GuideManager mGuideManager;
    private Activity mActivity;
    /**
     * Told about the more button's red dot, with the same 36 used as that button's tag, while
     * build runs.
     */
    private WindowMenu_Bar.IRedPointListener mRedPointListener;
    /**
     * Read by initAudioView during build, so setting it afterwards does not reach the audio view.
     */
    private PlayTrendsView.TrendsEventListener mTrendsEventListener;

    // 是否自带加入书架
    private boolean mIsAddBookShelfVisible = false;

    /**
     * Exists only if build ran with the add-to-bookshelf flag on; set back to null once the button
     * is tapped and removed.
     */
    private ImageView mIvAddBookshelf;
    private ImageView mBackView;
    private ImageView mMoreView;
    private View mRedPointMore;
    private PlayTrendsView mPlayTrendsView;
    private ImageView mDownloadView;
    private ImageView mGiftView;
    /**
     * Kept so a new shake can cancel the one still running instead of overlapping it.
     */
    private ObjectAnimator mGiftAnimator;
    private UIPointFrameLayout mDownloadPoint;
    /**
     * Read by createMenuItemView, so calling setNightCheck before build chooses the initial day or
     * night icon.
     */
    private boolean mEnableNight;
    // 是否需要边距调整(更新提示)
    private boolean mNeedAdjustPadding = false;

    public WindowCartoonRead(Activity context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mActivity = context;

    }

    /**
     * Only constructor that sets the book id and gift switch; the other two leave the switch
     * false, so build removes the gift view.
     */
    public WindowCartoonRead(Activity context, String bookId, boolean isGiftSwitchOn) {
        super(context);
        mActivity = context;
        this.mIsGiftSwitchOn = isGiftSwitchOn;
        mBookId = bookId;
    }

    public WindowCartoonRead(Activity context, AttributeSet attrs) {
        super(context, attrs);
        mActivity = context;
    }

    /**
     * 设置书籍加入书架标志位
     *
     * @param addBookShelfVisible 是否加入书架显示
     */
    public void setAddBkVisible(boolean addBookShelfVisible) {
        mIsAddBookShelfVisible = addBookShelfVisible;
    }

    public void setIWindowMenu(IWindowMenu iWindowMenu) {
        mWindowMenu = iWindowMenu;
    }

    public void setMenus(ArrayList<MenuItem> menu) {
        mMenus = menu;
    }

    public void setCol(int col) {
        mColumnCount = col;
    }

    /**
     * Inflates and wires every part of the menu from the fields set beforehand, then adds the
     * pieces to this layout: seek panel, menu grid, title bar, jump-remind card and optional
     * bookshelf button.
     */
    @SuppressLint("InflateParams")
    @Override
    public void build(int mode) {
        enableAnimation();
        super.build(mode);
        ViewGroup viewGroup;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        params.height = (int) getResources().getDimension(R.dimen.menu_setting_lineitem_height_75);
        // Menu View
        int mSize = mMenus.size();
        // Rows by ceiling division, e.g. 7 menus in 4 columns give 7/4 = 1 plus 1 for the
        // remainder 3, so 2 rows.
        int line = mMenus.size() / mColumnCount;
        if (mMenus.size() % mColumnCount != 0) {
            line = line + 1;
        }
        // Menu View
        viewGroup = (ViewGroup) mInflater.inflate(R.layout.cartoon_pop_adjust_view, null);
        mLineSeekBar = (Line_SeekBar) viewGroup.findViewById(R.id.read_jump_group_id);

        Aliquot aliquot_L = new Aliquot(0, 0, 1);
        Aliquot aliquot_R = new Aliquot(0, 0, 0);

        // The seek buttons step by minus and plus mMuilt, which stays 1 unless
        // initWindowReadProgress set it before build.
        aliquot_L.mAliquotValue = -mMuilt;
        aliquot_R.mAliquotValue = mMuilt;

        mDisableSeekBar = (SeekBar) viewGroup.findViewById(R.id.disable_skbProgress);
        // Takes the values already scaled by 100, so initWindowReadProgress must run before build
        // for the bar to start at the right place.
        mLineSeekBar.initSeekParam(mMaxValue, mMinValue, mCurProgress, aliquot_L, aliquot_R, true);

        mDisableSeekBar.setThumb(new ColorDrawable(Color.TRANSPARENT));
        mDisableSeekBar.setEnabled(false);
        mLineSeekBar.setListenerSeek(mListenerSeek);
        mLineSeekBar.setListenerBtnSeek(mListenerSeekBtnClick);
        mNextChapView = (TextView) viewGroup.findViewById(R.id.read_next_Chap);
        mPreChapView = (TextView) viewGroup.findViewById(R.id.read_pre_Chap);
        mNextChapView.setOnClickListener(mOnClickListener);
        mPreChapView.setOnClickListener(mOnClickListener);
        // The shared click listener tells the buttons apart by these string tags.
        mPreChapView.setTag("Pre");
        mNextChapView.setTag("Next");
        Util.setContentDesc(mPreChapView, "pre_chapter_button");
        Util.setContentDesc(mNextChapView, "next_chapter_button");
        // The seek panel goes in as index 0 and the menu grid as index 1 of the bottom area.
        addButtom(viewGroup, 0);

        CustomGridLayout gridView = new CustomGridLayout(APP.getAppContext());
        gridView.setColumnNumber(mColumnCount);
        gridView.setPadding(0, 0, 0, Util.dipToPixel(APP.getAppContext(), 17));
        View view;
        // Row i covers indexes i*cols up to the smaller of (i+1)*cols and the menu count, e.g. 4
        // columns and 7 items give rows 0..3 and 4..6; each view's id is its menu index.
        for (int i = 0; i < line; i++) {
            for (int j = i * mColumnCount; j < (i + 1) * mColumnCount && j < mSize; j++) {
                view = createMenuItemView(mMenus.get(j));
                view.setId(j);
                view.setOnClickListener(mMenuItemClickListener);
                gridView.addView(view);
            }
        }
        addButtom(gridView, 1);

        // Title View
        viewGroup = (ViewGroup) mInflater.inflate(R.layout.cartoon_read_menu_head, null);
        mBackView = (ImageView) viewGroup.findViewById(R.id.read_back);
        mMoreView = (ImageView) viewGroup.findViewById(R.id.read_more);
        mRedPointMore = viewGroup.findViewById(R.id.redpoint_more);
        if (mRedPointListener != null) {
            // Fires only when the red-point listener was set before build.
            mRedPointListener.onViewShow(36, mRedPointMore);
        }
        mDownloadView = (ImageView) viewGroup.findViewById(R.id.menu_head_item_download);
        mDownloadPoint = (UIPointFrameLayout) viewGroup.findViewById(R.id.point_down_num);
        mPlayTrendsView = (PlayTrendsView) viewGroup.findViewById(R.id.audio_playentry_read_cartoon);
        mGiftView = (ImageView) viewGroup.findViewById(R.id.menu_head_item_gift);
        // Registers the audio entry view; onCloseAnimation later removes that registration.
        initAudioView();
        mBackView.setOnClickListener(mTitleBarClickListener);
        mMoreView.setOnClickListener(mTitleBarClickListener);
        mDownloadView.setOnClickListener(mTitleBarClickListener);
        mGiftView.setOnClickListener(mTitleBarClickListener);
        // These integer tags are what ListenerMenuBar receives as the clicked item; the bookshelf
        // button later uses 18.
        mBackView.setTag(33);// 设置TAG
        mMoreView.setTag(36);
        mDownloadView.setTag(34);
        mGiftView.setTag(38);

        addTitleBar(viewGroup, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Read Jump Remind View
        mReadJumpRemindLayout = (NightShadowLinearLayout) this.inflate(getContext(), R.layout.read_jump_remind, null);
        mReadJumpRemindLayout.setRxRy(Util.dipToPixel(getResources(), 6), Util.dipToPixel(getResources(), 6));
        mReadJumpRemindLayout.setVisibility(View.GONE);
        ImageView mResetButton = (ImageView) mReadJumpRemindLayout.findViewById(R.id.read_jump_reset);
        TextView mCurrTextView = (TextView) mReadJumpRemindLayout.findViewById(R.id.read_chap_currJump);
        TextView mChapNameTextView = (TextView) mReadJumpRemindLayout.findViewById(R.id.read_chap_Name);
        // Links the reset button and text views into fields; the reset button gets
        // mOnClickListener as it is at this moment.
        setReadJumpRemind(mReadJumpRemindLayout, mResetButton, mChapNameTextView, mCurrTextView);
        RelativeLayout.LayoutParams jumpLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel(getResources(), 58));
        jumpLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        jumpLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        jumpLayoutParams.leftMargin = Util.dipToPixelRounded(20);
        jumpLayoutParams.rightMargin = jumpLayoutParams.leftMargin;
        // Keeps the card 138dp above the bottom edge, raised further by the navigation bar height
        // when the device can go immersive and the reader has immersive display turned on.
        int marginBottom = Util.dipToPixel(getContext(), 138);
        if (DeviceInfor.isCanImmersive(APP.getAppContext()) && ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive) {
            marginBottom += DeviceInfor.getNavigationBarHeight(APP.getCurrActivity());
        }
        jumpLayoutParams.bottomMargin = marginBottom;
        this.addView(mReadJumpRemindLayout, jumpLayoutParams);


        // 加入书架按钮
        if (mIsAddBookShelfVisible) {
            mIvAddBookshelf = new ImageView(getContext());
            mIvAddBookshelf.setImageDrawable(getAddBookshelfIcon());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            int topMargin;
            // Top margin is 40dp in the update-prompt case and 60dp otherwise, plus the menu head
            // height; updateIvAddBookshelf recomputes the same value later.
            if (mNeedAdjustPadding) { // 更新提示情况下适配
                topMargin = Util.dipToPixelRounded(getContext(), 40);
            } else {
                topMargin = Util.dipToPixelRounded(getContext(), 60);
            }
            lp.topMargin = topMargin + getResources().getDimensionPixelSize(R.dimen.window_menu_head_height);
            mIvAddBookshelf.setLayoutParams(lp);
            mIvAddBookshelf.setOnClickListener(mTitleBarClickListener);
            mIvAddBookshelf.setTag(18);
            this.addView(mIvAddBookshelf, lp);
        }

        // 底边距调整
        if (mNeedAdjustPadding && getBottomView() != null) {
            // Keeps the bottom view's left and top padding, sets right padding to this view's
            // right padding plus DisplayUtil.rightPadding, and uses the bottom view's bottom
            // coordinate as its bottom padding.
            getBottomView().setPadding(getBottomView().getPaddingLeft(),
                    getBottomView().getPaddingTop(),
                    getPaddingRight() + DisplayUtil.rightPadding,
                    getBottomView().getBottom());
        }

        // Once removed here, isGiftShown reports false and shakeGiftButton skips, because the view
        // is GONE.
        if (!mIsGiftSwitchOn) {
            mGiftView.setVisibility(View.GONE);
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll_menu_bar);
            linearLayout.removeView(mGiftView);
        } else {
            mGiftView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False before build, since the gift view does not exist yet.
     */
    public boolean isGiftShown() {
        return mGiftView != null && mGiftView.getVisibility() == View.VISIBLE;
    }

    private void shakeGiftButton() {
        // Shakes only for a known book whose gift button is not GONE, and only if the daily record
        // allows it.
        if (!StringUtil.isEmpty(mBookId) && mGiftView.getVisibility() != View.GONE) {
            boolean show = checkAndRecordGiftGuide(mBookId);
            if (show) {
                if (mGiftAnimator != null) {
                    mGiftAnimator.cancel();
                    mGiftAnimator = null;
                }
                int DP_4 = getResources().getDimensionPixelOffset(R.dimen.item_book_shadow_top);

                // Moves the button left, right, left and back by one dimension step, e.g. 0, -d,
                // d, -d, 0, over 300ms after a 200ms delay.
                mGiftAnimator = ObjectAnimator.ofFloat(
                        mGiftView,
                        "translationX",
                        0.0f,
                        -DP_4,
                        DP_4,
                        -DP_4,
                        0.0f);
                mGiftAnimator.setDuration(300);
                mGiftAnimator.setStartDelay(200);
                mGiftAnimator.start();
            }
        }
    }

    /**
     * The file holds comma-separated "bookId=millis" entries, newest first. It returns true and
     * stamps the book with the current time when the book has no entry or its entry is from
     * another day. Example: "a=T1,b=T2" with T1 yesterday and bookId a: the entry is removed, the
     * result is true, and the file becomes "a=now,b=T2". With T1 today the result is false and the
     * file is rewritten unchanged.
     */
    private boolean checkAndRecordGiftGuide(String bookId) {
        int maxIdCount = 100;
        String savedInfo = FILE.read(ReadMenu_Bar.EXTRA_GUIDE_SEND_GIFT);
        List<String> infos = new ArrayList<>();
        // A missing, empty or blank record leaves the list empty, so any book gets true.
        if (!StringUtil.isEmpty(savedInfo) && !StringUtil.isEmpty(savedInfo.trim())) {
            infos.addAll(Arrays.asList(savedInfo.split(",")));
        }
        boolean ret = true;
        for (String info : infos) {
            String[] split = info.split("=");
            // Only well-formed pairs with a non-empty time are matched; an entry with no "=" is
            // skipped and kept.
            if (split.length == 2 && split[0].equals(bookId)) {
                if (!StringUtil.isEmpty(split[1])) {
                    if (!isToday(Long.parseLong(split[1]))) {
                        ret = true;
                        // Removing inside the for-each is followed right away by break, so the
                        // loop ends before its iterator is used again.
                        infos.remove(info);
                    } else {
                        ret = false;
                    }
                    break;
                }
            }
        }

        if (ret) {
            // With 100 or more entries, the one at index 99 is dropped before the new one goes to
            // the front.
            if (infos.size() >= maxIdCount) {
                infos.remove(maxIdCount - 1);
            }
            infos.add(0, bookId + "=" + System.currentTimeMillis());
        }
        // The record is written back on every call, even when nothing changed.
        StringBuilder infoBuilder = new StringBuilder();
        for (int i = 0; i < infos.size(); i++) {
            if (i != 0) {
                infoBuilder.append(",");
            }
            infoBuilder.append(infos.get(i));
        }
        String record = infoBuilder.toString();
        FILE.writeFile(record.getBytes(), ReadMenu_Bar.EXTRA_GUIDE_SEND_GIFT);
        return ret;
    }

    /**
     * Compares calendar dates in the default time zone, so 23:59 yesterday and 00:01 today count
     * as different days even though they are two minutes apart.
     */
    public boolean isToday(long time) {
        Date date = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String param = sdf.format(date);//参数时间
        String now = sdf.format(new Date());//当前时间
        return param.equals(now);
    }

    public void changeDownloadNum(int point) {
        // Needs build to have run, since the download badge is found there.
        mDownloadPoint.setPoint(point);
    }

    /**
     * 更新章节名称
     *
     * @param chapName 章节名称
     */
    public void setChapName(String chapName) {
        if (mChapNameView != null) {
            mChapNameView.setText(chapName);
        }
    }

    /**
     * 更新显示百分比
     *
     * @param currPercent 当前文页
     * @param totalPage   总文页
     */
    public void setPagePercent(int currPercent, int totalPage) {
        // Shows the text as "current/total", e.g. "3/20"; it does nothing before build.
        if (mCurrJumpView != null) {
            mCurrJumpView.setText(currPercent + "/" + totalPage);
        }
    }

    /**
     * 更新当前滚动条进度
     *
     * @param currProgress
     */
    public void setProgress(int currProgress) {
        // Scales the value like the min and max, so 5 becomes 500; it needs the seek bar from
        // build.
        mLineSeekBar.setProgress(currProgress * MAX_PROGRESS_PERCENT);
    }

    /**
     * Every progress value passed in is multiplied by this, so chapter 7 is stored and shown on
     * the bar as 700.
     */
    public final int MAX_PROGRESS_PERCENT = 100;

    /**
     * @param maxValue     最大值
     * @param minValue     最小值
     * @param currProgress 当前值
     */
    public void setProgressParam(int maxValue, int minValue, int currProgress) {
        mMaxValue = maxValue * MAX_PROGRESS_PERCENT;
        mMinValue = minValue * MAX_PROGRESS_PERCENT;
        mCurProgress = currProgress * MAX_PROGRESS_PERCENT;
        mLineSeekBar.setSeekParam(mMaxValue, mMinValue, mCurProgress);
    }

    /**
     * @param maxValue     最大值
     * @param minValue     最小值
     * @param currProgress 当前值
     * @param muilt        公约数
     */
    public void initWindowReadProgress(int maxValue, int minValue, int currProgress, int muilt) {
        mMaxValue = maxValue * MAX_PROGRESS_PERCENT;
        mCurProgress = currProgress * MAX_PROGRESS_PERCENT;
        mMuilt = muilt;
        mMinValue = minValue * MAX_PROGRESS_PERCENT;
    }

    @SuppressLint("InflateParams")
    private View createMenuItemView(MenuItem item) {
        if (item == null) {
            return null;
        }
        LinearLayout view = (LinearLayout) mInflater.inflate(R.layout.menu_item, null);
        // The catalogue item (mId 1) uses the red-point layout only when there is a count to show;
        // otherwise it uses the plain layout.
        if (item.mId == 1 && cataPointCount > 0) {
            view = (LinearLayout) mInflater.inflate(R.layout.menu_item_red_point, null);
            UIPointFrameLayout mPoint = (UIPointFrameLayout) view.findViewById(R.id.menu_item_point);
            mPoint.setVisibility(View.VISIBLE);
            mPoint.setPoint(cataPointCount);
        }
        TextView tv = (TextView) view.findViewById(R.id.menu_item_text);
        ImageView_TH iv = (ImageView_TH) view.findViewById(R.id.menu_item_image);
        // Placing default before case 15 changes nothing, because every case ends with break.
        switch (item.mId) {
            case 4:
                Util.setContentDesc(view, "settings_button");
                break;
            case 14:
                if (!mEnableNight) {
                    item.mName = APP.getString(R.string.menu_setting_read_mode_night);
                    item.mImageId = R.drawable.menu_night_icon;
                    Util.setContentDesc(view, "night_mode_button");
                } else {
                    item.mName = APP.getString(R.string.menu_setting_read_mode_day);
                    item.mImageId = R.drawable.menu_day_icon;
                    Util.setContentDesc(view, "daylight_mode_button");
                }
                // If more than one item has mId 14, only the last one built stays linked for
                // setNightCheck.
                mNightImageView = iv;
                mNightTextView = tv;
                break;
            case 1:
                Util.setContentDesc(view, "catalogue_button");
                break;
            default:
                break;
            case 15: //弹幕
                mDanmuImageView = iv;
                mDanmuTextView = tv;
                // When danmu is already open the item offers to close it, and the other way round;
                // setCartoonDanmuCheck applies the same mapping later.
                if(ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened()){
                    item.mName = APP.getString(R.string.close_danmu);
                    item.mImageId = R.drawable.menu_danmu_close;
                }else{
                    item.mName = APP.getString(R.string.open_danmu);
                    item.mImageId = R.drawable.menu_danmu_open;
                }
                break;
        }
        tv.setText(item.mName);
        iv.setImageResource(item.mImageId);
        // The MenuItem tag is what mMenuItemClickListener reads back on click.
        view.setTag(item);
        view.setVisibility(item.mVISIBLE);
        return view;
    }

    public void setNightCheck(boolean enableNight) {
        // Stored even before build, so createMenuItemView picks the matching icon; after build it
        // also updates the captured views, with the description set on the item's parent layout.
        this.mEnableNight = enableNight;
        if (mNightImageView != null && mNightTextView != null) {
            View layout = (View) mNightImageView.getParent();
            if (this.mEnableNight) {
                mNightImageView.setImageResource(R.drawable.menu_day_icon);
                mNightTextView.setText(R.string.menu_setting_read_mode_day);
                Util.setContentDesc(layout, "daylight_mode_button");
            } else {
                mNightImageView.setImageResource(R.drawable.menu_night_icon);
                mNightTextView.setText(R.string.menu_setting_read_mode_night);
                Util.setContentDesc(layout, "night_mode_button");
            }
        }
    }

    public void setCartoonDanmuCheck(boolean isCartoonDanmuOpen) {
        // Keeps no state: before build it does nothing, and createMenuItemView reads the danmu
        // config instead.
        if (mDanmuImageView != null && mDanmuTextView != null) {
            if (isCartoonDanmuOpen) {
                mDanmuImageView.setImageResource(R.drawable.menu_danmu_close);
                mDanmuTextView.setText(R.string.close_danmu);
            } else {
                mDanmuImageView.setImageResource(R.drawable.menu_danmu_open);
                mDanmuTextView.setText(R.string.open_danmu);
            }
        }

    }

    public void setListenerBright(ListenerBright listener) {
        mListenerBright = listener;
    }

    /**
     * 设置跳转提示的显示状态，由隐藏变为显示时播放渐显动画
     */
    public void setRemindVisible(int visible) {
        // Fades in only on the change from GONE to VISIBLE, using the animation made in
        // onEnterAnimation; any other change just sets the visibility.
        if (mReadJumpRemindLayout != null && mReadJumpRemindLayout.getVisibility() == View.GONE && visible == View.VISIBLE) {
            mReadJumpRemindLayout.startAnimation(mRemindShowAnimation);
        }
        if (mReadJumpRemindLayout != null) {
            mReadJumpRemindLayout.setVisibility(visible);
        }
    }

    private OnClickListener mTitleBarClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every view using this listener must carry an Integer tag. windowTop is the title
            // bar's top plus its top padding, sent along with this view's id and the tag.
            int resId = (Integer) v.getTag();
            int windowTop = mTitleBarLayout.getTop() + mTitleBarLayout.getPaddingTop();
            if (mListenerMenuBar != null)
                mListenerMenuBar.onMenuBar(getId(), resId, 0, windowTop);
            // After the click is forwarded, the bookshelf button slides out to the right and is
            // removed when the slide ends.
            if (resId == 18 && mIvAddBookshelf != null) {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
                animation.setFillAfter(true);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Posted to the application handler so the removal and the nulling of the
                        // field run after the animation callback returns, not inside it; later
                        // refresh and animation code then skips the button.
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                BookSHUtil.removeFromParent(mIvAddBookshelf);
                                mIvAddBookshelf = null;
                            }
                        });
                    }
                });
                mIvAddBookshelf.startAnimation(animation);
            }
        }
    };

    public void setBarPadding(int paddingTop) {
        mTitleBarLayout.setPadding(0, paddingTop, 0, 0);
    }

    public void setListenerMenuBar(ListenerMenuBar l) {
        mListenerMenuBar = l;
    }

    public void setListenerSeek(ListenerSeek listenerSeek) {
        mListenerSeek = listenerSeek;
    }

    @Override
    public void onEnterAnimation() {
        // Ignored while another enter or close animation is still marked as running.
        if (!mIsAnimating) {
            mIsAnimating = true;
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top);
            Animation.AnimationListener typeAnimation = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The flag is cleared only when the title slide ends, and the gift shake
                    // starts only then.
                    mIsAnimating = false;
                    Animation typeAnimation = new TranslateAnimation(0, 0, Util.dipToPixel(getContext(), 170), 0);
                    typeAnimation.setInterpolator(new OvershootInterpolator(2));
                    typeAnimation.setDuration(500);
                    shakeGiftButton();
                }
            };
            super.onEnterAnimation();
            animation.setAnimationListener(typeAnimation);
            onStartTitleAnimation(animation);
            // The fade-in is recreated and the card hidden each time the menu opens, so
            // setRemindVisible always fades from a hidden card.
            mRemindShowAnimation = new AlphaAnimation(0.0f, 1.0f);
            mRemindShowAnimation.setFillAfter(true);
            mRemindShowAnimation.setDuration(200);
            mReadJumpRemindLayout.setVisibility(GONE);
            if (mIvAddBookshelf != null) {
                animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);
                mIvAddBookshelf.startAnimation(animation);
            }

        }
    }

    @Override
    public void onCloseAnimation() {
        // Popups are dismissed on every call, even when the close animation itself is skipped
        // because the flag is set.
        if (mTipPopupWindow != null) {
            mTipPopupWindow.dismiss();
        }
        if (mDownloadGuideWindow != null) {
            mDownloadGuideWindow.dismiss();
        }
        if (!mIsAnimating) {
            mIsAnimating = true;
            // Undoes the registration made in initAudioView when the menu closes.
            AudioPlayEntryUtils.removeView(mPlayTrendsView);
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top);
            super.onCloseAnimation();
            animation.setAnimationListener(mAnimationListener);
            onCloseTitleAnimation(animation);
            AlphaAnimation typeAnimation = new AlphaAnimation(1.0f, 0.0f);
            typeAnimation.setFillAfter(true);
            typeAnimation.setDuration(200);
            // Fades the jump-remind card out over 200ms together with the title slide-out.
            onCloseAnimation(mReadJumpRemindLayout, typeAnimation);
            if (mIvAddBookshelf != null) {
                animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
                mIvAddBookshelf.startAnimation(animation);
            }
        }
    }

    @Override
    public void setOnClickListener(android.view.View.OnClickListener listener) {
        mOnClickListener = listener;
    }

    public void setReadJumpRemind(View view, ImageView resetButton, TextView chapNameTextView, TextView currJumpTextView) {
        // The chapter-name and current-jump views stored here are what setChapName and
        // setPagePercent write to.
        mResetButton = resetButton;
        mChapNameView = chapNameTextView;
        mCurrJumpView = currJumpTextView;
        mResetButton.setTag("Reset");
        mResetButton.setOnClickListener(mOnClickListener);
    }

    @SuppressLint("RtlHardcoded")
    private void showDownloadGuide() {
        View downloadGuideLayout = this.inflate(getContext(), R.layout.cartoon_menu_download_guide_layout, null);
        mDownloadGuideWindow = new PopupWindow(downloadGuideLayout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        mDownloadGuideWindow.setBackgroundDrawable(new BitmapDrawable());
        downloadGuideLayout.measure(0, 0);
        int guideView_width = downloadGuideLayout.getMeasuredWidth();
        downloadGuideLayout.getMeasuredHeight();
        int[] downloadLocation = new int[2];
        mDownloadView.measure(0, 0);
        mDownloadView.getLocationInWindow(downloadLocation);
        int mDownloadView_width = mDownloadView.getWidth();
        mDownloadGuideWindow.setClippingEnabled(true);
        mDownloadGuideWindow.setFocusable(true);
        mDownloadGuideWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mTipPopupWindow != null)
                    mTipPopupWindow.dismiss();
                if (mDownloadGuideWindow != null)
                    mDownloadGuideWindow.dismiss();
            }
        });
        mDownloadGuideWindow.showAtLocation(mDownloadView, Gravity.LEFT | Gravity.TOP, downloadLocation[0] + mDownloadView_width / 2 - guideView_width * 330 / 500,
                downloadLocation[1] + mDownloadView.getHeight() - Util.dipToPixel(APP.getAppContext(), 10));
    }

    public void setIRedPointListener(WindowMenu_Bar.IRedPointListener redPointListener) {
        mRedPointListener = redPointListener;
    }

    public interface MenuOpenCloseListener {
        /**
         * 菜单打开
         */
        void menuOpen();

        /**
         * 菜单关闭
         */
        void menuClose();
    }

    private void initAudioView() {
        // The view is tagged with a new object under the jump-activity key before being registered
        // with AudioPlayEntryUtils.
        mPlayTrendsView.setTag(R.id.playentryview_jump_activity, new Object());
        mPlayTrendsView.setDefaultPadding();
        mPlayTrendsView.setApplyTheme(false);
        mPlayTrendsView.setViewBig();
        mPlayTrendsView.setEventListener(mTrendsEventListener);
        AudioPlayEntryUtils.addView(mPlayTrendsView);
    }

    public void setAudioShowClickListener(PlayTrendsView.TrendsEventListener l) {
        mTrendsEventListener = l;
    }

    private Drawable getAddBookshelfIcon() {
        // Picks the icon from the general config's night flag, not from mEnableNight.
        return ConfigMgr.getInstance().getGeneralConfig().mEnableNight ?
                getResources().getDrawable(R.drawable.menu_add_to_bookshelf_night) : getResources().getDrawable(R.drawable.menu_add_to_bookshelf);
    }

    /**
     * Redraws only the parts that are currently visible. The bookshelf icon is loaded again
     * because its drawable was chosen when the button was built.
     */
    public void refreshWhenNightChanged() {
        if (mReadJumpRemindLayout != null && mReadJumpRemindLayout.getVisibility() == View.VISIBLE) {
            mReadJumpRemindLayout.invalidate();
        }
        if (mIvAddBookshelf != null && mIvAddBookshelf.getVisibility() == View.VISIBLE) {
            // refresh add to bookshelf
            mIvAddBookshelf.setImageDrawable(getAddBookshelfIcon());
        }
        if (mTitleBarLayout != null && mTitleBarLayout.getVisibility() == View.VISIBLE) {
            int size = mTitleBarLayout.getChildCount();
            for (int i = 0; i < size; i++) {
                mTitleBarLayout.getChildAt(i).invalidate();
            }
        }
        if (mButtomLayout != null && mButtomLayout.getVisibility() == View.VISIBLE) {
            int size = mButtomLayout.getChildCount();
            for (int i = 0; i < size; i++) {
                mButtomLayout.getChildAt(i).invalidate();
            }
        }
    }

    /**
     * 更新弹窗提示，阅读页顶部控件距离顶部距离
     *
     * @param needAdjustPadding 是否增加边距
     */
    public void setNeedAdjustPadding(boolean needAdjustPadding) {
        mNeedAdjustPadding = needAdjustPadding;
    }

    /**
     * 更新底层加入书架按钮的位置，适配不同的弹窗情况
     */
    public void updateIvAddBookshelf() {
        // Uses the same 40dp or 60dp plus head-height rule as build. It sets the layout params
        // only when the margin really changed, e.g. at density 2 a switch from 120px to 80px plus
        // the head height.
        if (mIvAddBookshelf != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mIvAddBookshelf.getLayoutParams();
            if (lp != null) {
                int realMargin;
                if (mNeedAdjustPadding) { // 更新提示情况下适配
                    realMargin = Util.dipToPixelRounded(getContext(), 40);
                } else {
                    realMargin = Util.dipToPixelRounded(getContext(), 60);
                }
                int topMargin = realMargin + getResources().getDimensionPixelSize(R.dimen.window_menu_head_height);
                if (lp.topMargin != topMargin) {
                    lp.topMargin = topMargin;
                    mIvAddBookshelf.setLayoutParams(lp);
                }
            }
        }
    }

    /**
     * 更新左跳转触发按钮可点击状态
     *
     * @param clickable 是否可出触发/不可触发状态
     */
    public void setResetButtonStatus(boolean clickable) {
        // Changes only the background drawable; the click listener stays attached either way.
        if (mResetButton != null) {
            if (clickable) {
                mResetButton.setBackgroundResource(R.drawable.menu_read_seek_back);
            } else {
                mResetButton.setBackgroundResource(R.drawable.menu_read_seek_back2);
            }
        }
    }


    private View.OnClickListener mMenuItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the MenuItem that createMenuItemView attached, passed with the view to
            // IWindowMenu if one is set.
            MenuItem item = (MenuItem) v.getTag();
            if (mWindowMenu != null) {
                mWindowMenu.onClickItem(item, v);
            }
        }
    };

}
