/*
 * Shows a two-page swipeable guide built entirely in code: a ViewPager over two inflated layouts,
 * a skip label pinned top right, and, on some status bar modes, a cover view over the status bar.
 * The skip label and the second page's start button both end the activity through onClick. While
 * swiping, the skip label fades, and it stops responding on the last page. Back presses are
 * ignored, so those controls are the way out, and finish adds a slide-out-right animation.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

import app.ui.statusbar.StatusBarHelper;

public class UpdateUserGuideActivity extends ActivityBase implements View.OnClickListener {
    private FrameLayout contentLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A transparent window and no decor background leave the white contentLayout as the only
        // painted background.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().getDecorView().setBackgroundDrawable(null);
        final TextView skipView = new TextView(this);
        skipView.setBackgroundResource(R.drawable.bg_update_user_guide_skip);
        skipView.setTextColor(getResources().getColor(R.color.colorTextDark));
        skipView.setGravity(Gravity.CENTER);
        skipView.setTextSize(12);
        skipView.setText("跳过");
        // Padding is 9dp left and right and 5dp top and bottom.
        skipView.setPadding(Util.dipToPixelRounded(IreaderApplication.getInstance(), 9),
                Util.dipToPixelRounded(IreaderApplication.getInstance(), 5),
                Util.dipToPixelRounded(IreaderApplication.getInstance(), 9),
                Util.dipToPixelRounded(IreaderApplication.getInstance(), 5));
        skipView.setOnClickListener(this);
        ViewPager mViewPager = new ViewPager(this);
        ArrayList<View> mViewlist = new ArrayList<View>();
        View firstPageView = View.inflate(APP.getAppContext(), R.layout.select_book_viewpager_first, null);
        View secondPageView = View.inflate(APP.getAppContext(), R.layout.select_book_viewpager_second, null);
        final View btnStart = secondPageView.findViewById(R.id.btn_start);
        btnStart.setOnClickListener(this);
        mViewlist.add(firstPageView);
        mViewlist.add(secondPageView);
        final SelBookPagerAdapter mPagerAdapter = new SelBookPagerAdapter(mViewlist);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Alpha is 1 - positionOffset, so halfway to the next page gives 0.5. Offset 0 is
                // skipped, so a settled page keeps the last alpha, leaving the label nearly
                // transparent on the second page.
                if (positionOffset > 0)
                    skipView.setAlpha(1 - positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                // On the last page, index 1 of 2, skip clicks are detached so the faded label
                // cannot close the guide; returning to an earlier page reattaches them.
                if (position == mPagerAdapter.getCount() - 1) {
                    skipView.setOnClickListener(null);
                } else {
                    skipView.setOnClickListener(UpdateUserGuideActivity.this);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // 引导页铺满，跳过按钮在右上角
        contentLayout = new FrameLayout(this);
        FrameLayout.LayoutParams rParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Children are added pager first, then the skip label, then the status cover, so each
        // later one draws above the earlier ones.
        contentLayout.addView(mViewPager, rParams);
        rParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        rParams.gravity = Gravity.TOP | Gravity.RIGHT;
        // The top margin is 38dp when mStatusBarMode is 2 or more, otherwise 18dp.
        rParams.topMargin = StatusBarHelper.mStatusBarMode >= 2 ? Util.dipToPixelRounded(IreaderApplication.getInstance(), 38) : Util.dipToPixelRounded(IreaderApplication.getInstance(), 18);
        rParams.rightMargin = Util.dipToPixelRounded(IreaderApplication.getInstance(), 15);
        contentLayout.addView(skipView, rParams);
        if (StatusBarHelper.isNoSupportOrNubiaMode()) {
            // The cover is as tall as the status bar and is coloured by StatusBarHelper.
            rParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Util.getStatusBarHeight());
            View statuscoverView = new View(this);
            statuscoverView.setBackgroundColor(StatusBarHelper.getStatusBarCoverColor());
            contentLayout.addView(statuscoverView, rParams);
        }
        contentLayout.setBackgroundColor(getResources().getColor(R.color.white));
        setContentView(contentLayout);
    }

    @Override
    protected boolean isEnableGuesture() {
        return false;
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    protected boolean isSupportStartShowAd() {
        return false;
    }

    @Override
    protected void setCurrAcvitity() {
    }

    @Override
    public void finish() {
        super.finish();
        // No enter animation is used; the guide leaves with push_right_out.
        Util.overridePendingTransition(this, 0, R.anim.push_right_out);
    }

    @Override
    public void onClick(View v) {
        // Every click registered here, whether skip or start, simply closes the guide.
        finish();
    }
}
