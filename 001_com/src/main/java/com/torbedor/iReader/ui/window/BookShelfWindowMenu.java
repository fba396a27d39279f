/*
 * Builds the bookshelf drop-down menu window. build inflates a rounded NightShadowLinearLayout
 * with three tagged entries and a tagged background, then adds it under a title bar with an 80dp
 * top margin. onEnterAnimation and onCloseAnimation animate menuRoot and fade mTitleBarLayout, and
 * they share the isAnimating guard. Any click clears showMenuOpenIcon, calls close() and then
 * passes the clicked view to bottomClickListener. On close, the optional menuOpenIv view slides
 * back into place unless an item click caused the close.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.bookshelf.ui.ShelfGrid.BottomClickListener;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.View.box.NightShadowLinearLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

import animation.AnimationHelper;

public class BookShelfWindowMenu extends WindowBase {

    /**
     * 55dp is converted to pixels once, when the class loads, using the application context rather
     * than this window's context.
     */
    public static final int MENU_ITEM_HEIGHT = Util.dipToPixel(APP.getAppContext(), 55);
    private ViewGroup menuRoot;
    private View menuOpenIv;

    private NightShadowLinearLayout menuLayout;
    private TextView menuItemText;
    private TextView wifiView, localView, cloudView;
    private BottomClickListener bottomClickListener;

    /**
     * Any item click clears this, and it is set again only when an enter animation ends.
     * onCloseAnimation reads it to decide whether menuOpenIv slides back in.
     */
    private boolean showMenuOpenIcon = true;

    public BookShelfWindowMenu(Context context) {
        super(context);
    }

    public BookShelfWindowMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookShelfWindowMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the optional view that is animated back into place after closing. While it is null,
     * onCloseAnimation skips that step.
     */
    public void setMenuIpenIv(View v) {
        menuOpenIv = v;
    }

    @SuppressLint("InflateParams")
    @Override
    public void build(int id) {
        super.build(id);
        enableAnimation();
        // Clickable entries are wired on this inflated layout. menuRoot is taken from the same
        // inflation, which is the view that gets animated and added to the title bar.
        menuLayout = (NightShadowLinearLayout) mInflater.inflate(R.layout.bookshelf_menu, null);
        menuLayout.setRxRy(APP.getAppContext().getResources().getDimensionPixelSize(R.dimen.bookshelf_menu_radius)
                , APP.getAppContext().getResources().getDimensionPixelSize(R.dimen.bookshelf_menu_radius));
        LinearLayout layout = menuLayout;
        // Each clickable view gets its own integer tag: the background gets -100, and the wifi,
        // local and cloud entries get 8, 9 and 10. The clicked view, with its tag, is what
        // bottomClickListener receives. A tap on the background also counts as a click, so it
        // closes the menu.
        menuLayout.setTag(-100);
        menuLayout.setOnClickListener(itemClickListener);
        menuRoot = (ViewGroup) layout.findViewById(R.id.menu_root);
        wifiView = (TextView) menuLayout.findViewById(R.id.bookshelf_menu_wifi);
        wifiView.setTag(8);
        wifiView.setOnClickListener(itemClickListener);
        localView = (TextView) menuLayout.findViewById(R.id.bookshelf_menu_local);
        localView.setTag(9);
        localView.setOnClickListener(itemClickListener);
        cloudView = (TextView) menuLayout.findViewById(R.id.bookshelf_menu_cloud);
        cloudView.setTag(10);
        cloudView.setOnClickListener(itemClickListener);
        // The menu takes the full width and a fixed height of 2000 pixels. It is pushed down by
        // 80dp, rounded to whole pixels, and then handed to addTitleBar.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2000);
        lp.topMargin = Util.dipToPixelRounded(getContext(), 80);
        addTitleBar(layout, lp);
    }

    public void setIBottomClickListener(BottomClickListener bottomClickListener) {
        this.bottomClickListener = bottomClickListener;
    }

    /**
     * Guards both animation methods, so a call made while an animation runs is ignored. Only the
     * end of the enter animation clears it; onCloseAnimation sets it and attaches no listener that
     * resets it.
     */
    private boolean isAnimating = false;

    @Override
    public void onEnterAnimation() {
        if (!isAnimating) {
            isAnimating = true;
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.dialog_bookshelf_add_enter);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isAnimating = false;
                    showMenuOpenIcon = true;
                }
            });
            menuRoot.startAnimation(animation);
            AnimationHelper.startFade(mTitleBarLayout, 0f, 1f, 1500L, false, null);
        }
    }

    @Override
    public void onCloseAnimation() {
        if (!isAnimating) {
            isAnimating = true;
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.dialog_bookshelf_add_exit);
            menuRoot.startAnimation(animation);
            AnimationHelper.startFade(mTitleBarLayout, 1f, 0f, 1500L, false, null);
            // Runs only when menuOpenIv was set and the close was not caused by an item click.
            if (menuOpenIv != null && showMenuOpenIcon) {
                // After a 250 ms delay, menuOpenIv slides up from 60dp below its place to its
                // place over 250 ms, overshooting slightly. It is made visible when the slide
                // ends.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TranslateAnimation translateAnimation = new TranslateAnimation(0f, 0f, Util.dipToPixel(APP.getAppContext(), 60), 0f);
                        translateAnimation.setDuration(250);
                        translateAnimation.setInterpolator(new AnticipateOvershootInterpolator());
                        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                menuOpenIv.setVisibility(View.VISIBLE);
                            }
                        });
                        menuOpenIv.startAnimation(translateAnimation);
                    }
                }, 250);
            }
        }
    }


    private OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cleared before close() so that the close path does not bring menuOpenIv back. The
            // listener is called only after close() has been requested, and the call is skipped
            // when no listener was set.
            showMenuOpenIcon = false;
            close();
            if (bottomClickListener != null) {
                bottomClickListener.onClick(v);
            }
        }
    };
}
