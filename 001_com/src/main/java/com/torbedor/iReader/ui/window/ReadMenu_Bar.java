/*
 * Builds the reading screen's top menu bar and the overlays it owns. build(id) inflates the header
 * and points every button at one click listener, which reads the button's integer tag and passes
 * it to the ListenerMenuBar. It also adds a jump-back reminder strip and, optionally, an
 * add-to-bookshelf button directly to this layout. onEnterAnimation and onCloseAnimation slide
 * these views in and out, report the bottom layout height to the MenuOpenCloseListener, and start
 * or cancel a shake on the gift button. That shake appears at most once per book per calendar day,
 * tracked by a history kept in a cache file. The setters for bookshelf visibility, red points and
 * the audio listener must be called before build, because build reads those fields.
 */
package com.torbedor.iReader.ui.window;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.View.box.NightShadowLinearLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import app.trends.AudioPlayEntryUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@SuppressLint("ViewConstructor")
public class ReadMenu_Bar extends WindowReadMenu {
    // 更多右侧红点
    private View moreRedPoint;
    private boolean nightEnabled;
    private ListenerMenuBar menuBarListener;
    /**
     * Read only inside build, so it decides whether the add-to-bookshelf button is created for
     * this bar.
     */
    protected boolean mIsAddBookShelfVisible;
    private ImageView addBookShelfButton;
    /**
     * Path of the file holding the gift-guide history as comma-separated "bookId=millis" entries;
     * it is computed once, when the class loads.
     */
    public static final String EXTRA_GUIDE_SEND_GIFT = PATH.getCacheDirInternal() + ".key_send_gift_history";

    /**
     * Takes effect only on the next build call; a bar that is already built keeps its current
     * button state.
     */
    public void setAddBkVisible(boolean isVisible) {
        mIsAddBookShelfVisible = isVisible;
    }

    public void GoneMore()  // 隐藏更多功能
    {
        if (moreButton != null) {
            moreButton.setVisibility(View.GONE);
        }
    }

    public void goneTTS() // 隐藏TTS
    {
        if (ttsButton != null) {
            ttsButton.setVisibility(View.GONE);
        }
    }

    public void GonePackOrder() // 隐藏打包订阅
    {
        if (packageOrderButton != null) {
            packageOrderButton.setVisibility(View.GONE);
        }
    }

    public void VISIBLEPackOrder() // 显示打包订阅
    {
        if (packageOrderButton != null) {
            packageOrderButton.setVisibility(View.VISIBLE);
        }
    }

    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the action code set in build: 1 back, 4 more, 6 package order, 10
            // magazine history, 9 TTS, 38 gift, 18 add to bookshelf. The cast unboxes, so a view
            // without an Integer tag would throw here.
            int code = (Integer) v.getTag();

            // Vertical position of the title bar's content top; it becomes the fourth listener
            // argument, and the third argument is always 0.
            int yPos = mTitleBarLayout.getTop() + mTitleBarLayout.getPaddingTop();

            // A click that Util.inQuickClick flags is not forwarded, but the bookshelf-button
            // removal below still runs.
            if ((menuBarListener != null) && (!Util.inQuickClick())) {
                menuBarListener.onMenuBar(getId(), code, 0, yPos);
            }
            // For code 18 the button slides out to the right. setFillAfter keeps it at the final,
            // off-screen position until it is removed.
            if(code == 18 && addBookShelfButton != null){
                Animation notiFade = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
                notiFade.setFillAfter(true);
                notiFade.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The removal is posted so it runs after the animation callback returns,
                        // not while the animation is still finishing inside the draw pass.
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {

                            @Override
                            public void run() {
                                BookSHUtil.removeFromParent(addBookShelfButton);
                                // Clearing the field makes the null checks in
                                // refreshWhenNightChanged and the enter and close animations skip
                                // the removed button.
                                addBookShelfButton = null;

                            }
                        });
                    }
                });
                addBookShelfButton.startAnimation(notiFade);
            }
        }
    };
    private ImageView backButton;
    private ImageView moreButton;
    private PlayTrendsView audioPlayEntry;
    private PlayTrendsView.TrendsEventListener audioShowClickListener;
    private WindowMenu_Bar.IRedPointListener redPointListener;
    /*
     * 打包随订 start
     */
    private Button packageOrderButton;
    /*
     * 打包随订 end
     */

    private Button magazineHistoryButton;

    private ImageView ttsButton;
    private ImageView giftButton;
    private ListenerBright brightListener;

    private View ttsRedPoint;

    /**
     * 重置跳回上次阅读位置提醒
     */
    private NightShadowLinearLayout jumpRemindLayout;
    private ImageView jumpResetButton;

    public ReadMenu_Bar(Activity context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ReadMenu_Bar(Activity context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReadMenu_Bar(Activity context) {
        super(context);
    }

    public ReadMenu_Bar(Activity context, int bookId, boolean isNotCover, boolean isGiftSwitchOn) {
        super(context);
        mBookId = bookId;
        // Any positive id counts as an online book; 0 or a negative id disables the gift shake in
        // startGiftAnimation.
        mIsOnlineBook = bookId > 0;
        mIsNotCover = isNotCover;
        mIsGiftSwitchOn = isGiftSwitchOn;
    }

    @Override
    public void build(int id) {
        // The base build runs first; mInflater, addTitleBar and the title and bottom layouts used
        // later come from the base class.
        super.build(id);

        ViewGroup viewGroup = (ViewGroup) mInflater.inflate(R.layout.read_menu_head, null);
        backButton = (ImageView) viewGroup.findViewById(R.id.read_back);
        moreButton = (ImageView) viewGroup.findViewById(R.id.read_more);
        /*
         * 打包随订 start
         */
        packageOrderButton = (Button) viewGroup.findViewById(R.id.menu_head_item_packageOrder);
        /*
         * 打包随订 end
         */

        /*
         * 杂志过刊 start
         */
        magazineHistoryButton = (Button) viewGroup.findViewById(R.id.menu_head_magazine_history);
        /*
         * 杂志过刊 end
         */

        // TTS
        ttsButton = (ImageView) viewGroup.findViewById(R.id.menu_head_item_tts);

        giftButton = (ImageView) viewGroup.findViewById(R.id.menu_head_item_gift);
        moreRedPoint = viewGroup.findViewById(R.id.redpoint_more);
        ttsRedPoint = viewGroup.findViewById(R.id.redpoint_tts);

        ttsRedPoint = viewGroup.findViewById(R.id.redpoint_tts);
        // The red point views reach the listener only if setIRedPointListener was called before
        // build. The codes 9 and 4 match the tags of the TTS and more buttons.
        if (redPointListener != null) {
            redPointListener.onViewShow(9, ttsRedPoint);
            redPointListener.onViewShow(4, moreRedPoint);
        }

        audioPlayEntry = (PlayTrendsView) viewGroup.findViewById(R.id.audio_playentry_read_txt);
        // initAudioEntry reads audioShowClickListener now, so setting that listener after build
        // does not reach the entry view.
        initAudioEntry();
        backButton.setOnClickListener(menuClickListener);
        moreButton.setOnClickListener(menuClickListener);
        /*
         * 打包随订 start
         */
        packageOrderButton.setOnClickListener(menuClickListener);
        /*
         * 打包随订 end
         */
        magazineHistoryButton.setOnClickListener(menuClickListener);
        ttsButton.setOnClickListener(menuClickListener);
        giftButton.setOnClickListener(menuClickListener);

        backButton.setTag(1);
        moreButton.setTag(4);
        /*
         * 打包随订 start
         */
        packageOrderButton.setTag(6);
        /*
         * 打包随订 end
         */
        magazineHistoryButton.setTag(10);
        ttsButton.setTag(9);
        giftButton.setTag(38);

        addTitleBar(viewGroup, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Any failure while building the reminder strip is swallowed, which can leave
        // jumpRemindLayout null or never added to the bar.
        try {
            jumpRemindLayout = (NightShadowLinearLayout) inflate(getContext(), R.layout.read_jump_remind, null);
            jumpRemindLayout.setRxRy(Util.dipToPixel(getResources(), 6), Util.dipToPixel(getResources(), 6));
            jumpRemindLayout.setVisibility(View.GONE);
            jumpResetButton = (ImageView) jumpRemindLayout.findViewById(R.id.read_jump_reset);
            TextView tv = (TextView) jumpRemindLayout.findViewById(R.id.read_chap_currJump);
            TextView tv_title = (TextView) jumpRemindLayout.findViewById(R.id.read_chap_Name);
            setReadJumpRemind(jumpRemindLayout, jumpResetButton, tv_title, tv);

            RelativeLayout.LayoutParams relPrams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, Util.dipToPixel(getResources(), 58));
            relPrams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            relPrams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            relPrams.leftMargin = Util.dipToPixelRounded(20);
            relPrams.rightMargin = relPrams.leftMargin;

            // The strip sits 149dp above the bottom edge, plus the navigation bar height when
            // immersive mode is both supported and enabled. For example, at density 2 with a 96px
            // bar this gives about 298 + 96 = 394px.
            int bottom = Util.dipToPixel(getContext(), 149);
            if (DeviceInfor.isCanImmersive(APP.getAppContext()) && ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive)
                bottom += DeviceInfor.getNavigationBarHeight(APP.getCurrActivity());
            relPrams.bottomMargin = bottom;

            addView(jumpRemindLayout, relPrams);
        } catch (Throwable e) {
            // 提醒条创建失败时不显示
        }

        // Placed at the right edge, 60dp below the header height, so it sits under the title bar.
        if (mIsAddBookShelfVisible) {
            addBookShelfButton = new ImageView(getContext());
            addBookShelfButton.setImageDrawable(getAddBookShelfDrawable());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.topMargin = Util.dipToPixelRounded(getContext(),60) + getResources().getDimensionPixelSize(R.dimen.window_menu_head_height);
            addBookShelfButton.setLayoutParams(layoutParams);
            addBookShelfButton.setOnClickListener(menuClickListener);
            addBookShelfButton.setTag(18);
            addView(addBookShelfButton, layoutParams);
        }

        Util.setContentDesc(viewGroup, "window_title_bar");
        Util.setContentDesc(backButton, "back_button");
        Util.setContentDesc(moreButton, "more_button");
        Util.setContentDesc(ttsButton, "TTS");
        Util.setContentDesc(packageOrderButton, "order");
        Util.setContentDesc(jumpResetButton, "progress_restore_button");

        // With the gift switch off, the button is hidden and removed from ll_menu_bar, but the
        // field stays set. The GONE visibility is what makes isGiftShown return false and
        // startGiftAnimation skip it.
        if (!mIsGiftSwitchOn) {
            giftButton.setVisibility(GONE);
            ((LinearLayout)findViewById(R.id.ll_menu_bar)).removeView(giftButton);
        } else {
            giftButton.setVisibility(VISIBLE);
        }
    }

    @Override
    public void setNightCheck(boolean isNight) {
        super.setNightCheck(isNight);
        nightEnabled = isNight;
    }

    public void setListenerBright(ListenerBright listener) {
        brightListener = listener;
    }

    /**
     * 夜间模式切换
     */
    public void refreshWhenNightChanged() {
        // Only views that are currently visible are refreshed. The bookshelf and idea-entry images
        // are reloaded because their drawables are chosen by the night setting.
        if(jumpRemindLayout != null &&jumpRemindLayout.getVisibility()==View.VISIBLE) jumpRemindLayout.invalidate();

        if (addBookShelfButton != null && addBookShelfButton.getVisibility() == View.VISIBLE) {
            addBookShelfButton.setImageDrawable(getAddBookShelfDrawable());
        }

        if(mIdeaEntranceView != null && mIdeaEntranceView.getVisibility() == View.VISIBLE) {
            mIdeaEntranceView.setImageDrawable(getIdeaEntranceDrawable());
        }

        int len;
        // Each child of the title and bottom layouts is invalidated so it redraws in the new mode.
        if (mTitleBarLayout != null && mTitleBarLayout.getVisibility() == View.VISIBLE) {
            len = mTitleBarLayout.getChildCount();
            for (int i = 0; i < len; i++) {
                mTitleBarLayout.getChildAt(i).invalidate();
            }
        }
        if (mButtomLayout != null && mButtomLayout.getVisibility() == View.VISIBLE) {
            len = mButtomLayout.getChildCount();
            for (int i = 0; i < len; i++) {
                mButtomLayout.getChildAt(i).invalidate();
            }
        }
    }

    public boolean isGiftShown() {
        return giftButton != null && giftButton.getVisibility() == View.VISIBLE;
    }

    private ObjectAnimator giftAnimator;
    private void startGiftAnimation() {

        // The check also covers the gift switch, since a disabled gift button is GONE.
        // shouldShowGiftGuide records this showing as a side effect, so calling it counts as a
        // display.
        if (mIsOnlineBook && giftButton.getVisibility() != View.GONE) {

            boolean show = shouldShowGiftGuide(mBookId) ;
            if (show) {
                // A running shake is cancelled first, so two animators never move the button at
                // the same time.
                if (giftAnimator != null) {
                    giftAnimator.cancel();
                    giftAnimator = null;
                }

                int DP_4 = getResources().getDimensionPixelOffset(R.dimen.item_book_shadow_top);

                // The offset goes 0, -d, +d, -d, 0 over 300ms after a 200ms delay, ending back at
                // rest. The amplitude d is the item_book_shadow_top dimension.
                giftAnimator = ObjectAnimator.ofFloat(giftButton, "translationX" , 0 , -DP_4 , DP_4 , -DP_4 , 0);
                giftAnimator.setDuration(300);
                giftAnimator.setStartDelay(200);
                giftAnimator.start();
            }

        }
    }

    /**
     * Returns true and records "id=now" at the front of the list when the book has no entry or its
     * entry is not from today. Example: an entry for book 12 made today returns false, and the
     * file is rewritten unchanged. An entry from an earlier day is replaced and returns true.
     */
    private boolean shouldShowGiftGuide(int idBook) {
        String bookId = String.valueOf(idBook);
        String _sHistory = FILE.read(EXTRA_GUIDE_SEND_GIFT);
        List<String> lHistory = new ArrayList<>();
        boolean _bShow = true;
        // An empty or whitespace-only file yields an empty history, so the first call for any book
        // returns true.
        if (!StringUtil.isEmpty(_sHistory) && !StringUtil.isEmpty(_sHistory.trim())) {
            lHistory.addAll(Arrays.asList(_sHistory.split(",")));
        }
        for (String _sStore : lHistory) {
            String list_bookid[] = _sStore.split("=");
            // Entries that are not exactly "id=value", or that belong to another book, are
            // skipped. A non-numeric time value would make Long.parseLong throw.
            if (list_bookid.length != 2 || !list_bookid[0].equals(bookId) || StringUtil.isEmpty(list_bookid[1])) {
                continue;
            }
            if (!isToday(Long.parseLong(list_bookid[1]))) {
                // Removing during the for-each is followed at once by break; continuing the loop
                // after remove would throw ConcurrentModificationException.
                lHistory.remove(_sStore);
                _bShow = true;
            } else {
                _bShow = false;
            }
            break;
        }
        if (_bShow) {
            // Dropping index 99 before inserting at the front keeps a history of 100 entries at
            // 100, discarding the entry at position 99.
            if (lHistory.size() >= 100) {
                lHistory.remove(99);
            }
            lHistory.add(0, bookId + "=" + System.currentTimeMillis());
        }
        StringBuilder _sb = new StringBuilder();
        for (int i = 0; i < lHistory.size(); i++) {
            if (i != 0) {
                _sb.append(",");
            }
            _sb.append(lHistory.get(i));
        }

        // The file is rewritten on every call, even when the history did not change.
        FILE.writeFile(_sb.toString().getBytes(), EXTRA_GUIDE_SEND_GIFT);
        return _bShow;
    }

    /**
     * Compares the yyyy-MM-dd form of the given milliseconds with today's date, using the default
     * time zone.
     */
    public boolean isToday(long bookId) {
        Date date = new Date(bookId);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = sdf.format(date);
        return dateString.equals(sdf.format(new Date()));
    }

    @Override
    public void onEnterAnimation() {
        // animing, from the base class, stops a new open from starting while an animation is still
        // running.
        if (!animing) {
            Animation notiFade = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top);
            super.onEnterAnimation();
            onStartTitleAnimation(notiFade);

            // The reminder strip is hidden each time the menu opens.
            jumpRemindLayout.setVisibility(GONE);

            // Posted so the bottom layout has been measured before its height is read. The gift
            // shake also starts only after this point.
            mButtomLayout.post(new Runnable() {

                @Override
                public void run() {
                    int buttomHeight = mButtomLayout.getMeasuredHeight();
                    // There is no null check here, so setMenuOpenCloseListener must be called
                    // before the menu opens.
                    menuOpenCloseListener.menuOpen(buttomHeight);
                    startGiftAnimation();
                }
            });
            if (addBookShelfButton != null) {
                notiFade = AnimationUtils.loadAnimation(getContext(),
                        R.anim.slide_in_right);
                addBookShelfButton.startAnimation(notiFade);
            }
        }
    }

    @Override
    public void onCloseAnimation() {
        if (!animing) {
            // Unregisters the audio entry view that initAudioEntry registered with
            // AudioPlayEntryUtils.
            AudioPlayEntryUtils.removeView(audioPlayEntry);
            int buttomHeight = mButtomLayout.getMeasuredHeight();
            menuOpenCloseListener.menuClose(buttomHeight);
            Animation notiFade = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top);
            super.onCloseAnimation();
            // The base class's mAnimationListener is attached to the title slide-out, so it learns
            // when the close animation ends.
            notiFade.setAnimationListener(mAnimationListener);
            onCloseTitleAnimation(notiFade);
            // Fades the reminder strip from alpha 1 to 0 over 200ms, alongside the title slide.
            ObjectAnimator jumpAni = ObjectAnimator.ofFloat(jumpRemindLayout, "alpha", 1f, 0f).setDuration(200);
            jumpAni.start();

            if(mIdeaEntranceView !=null)
            {
                mIdeaEntranceView.setAlpha(255);
            }
            if (addBookShelfButton != null) {
                notiFade = AnimationUtils.loadAnimation(getContext(),
                        R.anim.slide_out_right);
                addBookShelfButton.startAnimation(notiFade);
            }
            // Stops the gift shake so it does not keep moving after the menu closes.
            if (giftAnimator != null) {
                giftAnimator.cancel();
            }
        }
    }

    private Drawable getAddBookShelfDrawable() {
        // Picks the image from the general config's night flag, not from the nightEnabled field.
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            return getResources().getDrawable(R.drawable.menu_add_to_bookshelf_night);
        } else {
            return getResources().getDrawable(R.drawable.menu_add_to_bookshelf);
        }
    }

    public void setBarPadding(int padding) {
        // Only top padding is set; getPaddingTop also feeds the yPos that clicks pass to the
        // listener.
        mTitleBarLayout.setPadding(0, padding, 0, 0);
    }

    public void setListenerMenuBar(ListenerMenuBar listener) {
        menuBarListener = listener;
    }

    public void setAudioShowClickListener(PlayTrendsView.TrendsEventListener audioShowClickListener) {
        this.audioShowClickListener = audioShowClickListener;
    }

    public void setIRedPointListener(WindowMenu_Bar.IRedPointListener redPointListener) {
        this.redPointListener = redPointListener;
    }

    public interface MenuOpenCloseListener {

        public void menuOpen(int buttomLayoutHeight);

        public void menuClose(int buttomLayoutHeight);
    }

    private MenuOpenCloseListener menuOpenCloseListener;

    public void setMenuOpenCloseListener(MenuOpenCloseListener mMenuOpenCloseListener) {
        this.menuOpenCloseListener = mMenuOpenCloseListener;
    }

    public void isMagazine(boolean isMagazine) {
        // Before build the button field is null, so this call has no effect then.
        if (magazineHistoryButton != null) {
            if (isMagazine) {
                magazineHistoryButton.setVisibility(View.VISIBLE);
            } else {
                magazineHistoryButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Configures the audio entry view, gives it the listener set at this moment, and registers it
     * with AudioPlayEntryUtils.
     */
    private void initAudioEntry() {
        audioPlayEntry.setTag(R.id.playentryview_jump_activity,new Object());
        audioPlayEntry.setDefaultPadding();
        audioPlayEntry.setApplyTheme(false);
        audioPlayEntry.setViewBig();
        audioPlayEntry.setEventListener(audioShowClickListener);
        AudioPlayEntryUtils.addView(audioPlayEntry);
    }

    public void setResetButtonStatus(boolean enable) {
        // Applies only while the reset button is actually shown on screen; otherwise the call is
        // ignored.
        if (jumpResetButton != null && jumpResetButton.isShown()) {
            if (enable) {
                jumpResetButton.setBackgroundResource(R.drawable.menu_read_seek_back);
            } else {
                jumpResetButton.setBackgroundResource(R.drawable.menu_read_seek_back2);
            }
        }
    }
}
