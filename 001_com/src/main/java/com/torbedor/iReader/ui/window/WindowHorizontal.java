/*
 * Shows a row of equal-width text buttons, one per menu item, inside a box with a fixed width and
 * height and left/top offsets, all given to the constructor. Each button carries its MenuItem as a
 * tag, and a shared click listener forwards that item to the ListenerHorizontalMenu if one is set.
 * Fade animations run on the row itself, and contains() limits hit testing to the row's bounds.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

import java.util.ArrayList;

/**
 * 将按钮横向排列
 */
public class WindowHorizontal extends AbsWindow {
    private int menuLeft, menuTop, menuWidth, menuHeight;
    private ArrayList<MenuItem> menuItems;
    private ListenerHorizontalMenu horizontalMenuListener;
    private LinearLayout menuLayout;

    /**
     * left and top become margins inside the parent RelativeLayout, so they are offsets within
     * this window's layout.
     */
    public WindowHorizontal(Context context, ArrayList<MenuItem> items, int left, int top, int width, int
            height) {
        super(context);
        menuLeft = left;
        menuTop = top;
        menuWidth = width;
        menuHeight = height;
        menuItems = items;
    }

    /**
     * These constructors leave the items null and the box size zero, so build adds no buttons and
     * creates a 0 by 0 row.
     */
    public WindowHorizontal(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowHorizontal(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void build(int gravity) {
        super.build(gravity);

        disableAnimation();//不设置动画，由自己设置动画
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(menuWidth, menuHeight);
        layoutParams.leftMargin = menuLeft;
        layoutParams.topMargin = menuTop;

        Context context = getContext();
        menuLayout = new LinearLayout(context);
        menuLayout.setLayoutParams(layoutParams);
        menuLayout.setBackgroundResource(R.drawable.shape_toast_bg);
        // Weight 1 on every button splits the box width evenly; with three items, each button gets
        // a third.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        buttonParams.weight = 1;

        // A null item list yields an empty row rather than an exception.
        int size = menuItems == null ? 0 : menuItems.size();
        for (int i = 0; i < size; i++) {
            MenuItem item = menuItems.get(i);

            Button button = new Button(context);
            button.setTextColor(context.getResources().getColor(R.color.color_dark_text_secondary));
            button.setSingleLine();
            button.setGravity(Gravity.CENTER);
            button.setBackgroundResource(item.mImageId);
            button.setText(item.mName);
            menuLayout.addView(button, buttonParams);
            button.setTag(item);
            button.setOnClickListener(itemClickListener);
        }
        addRoot(menuLayout);
    }

    private OnClickListener itemClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            MenuItem item = (MenuItem) v.getTag();
            if (horizontalMenuListener != null) {
                horizontalMenuListener.onHorizontalMenu(item);
            }
        }
    };

    @Override
    public void onEnterAnimation() {
        // Enter fades from 50% to full opacity over 100 ms, with no listener attached.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 1.0f);
        alphaAnimation.setDuration(100);
        menuLayout.startAnimation(alphaAnimation);
    }

    @Override
    public void onCloseAnimation() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.8f, 0.0f);
        alphaAnimation.setDuration(100);
        // Close fades from 80% to transparent over 100 ms; the base class's mAnimationListener is
        // notified when the fade ends.
        alphaAnimation.setAnimationListener(mAnimationListener);
        menuLayout.startAnimation(alphaAnimation);
    }

    @Override
    protected boolean contains(float x, float y) {

        // Uses the row's layout bounds in its parent; x and y are truncated to int before the
        // test.
        Rect rect = new Rect(menuLayout.getLeft(), menuLayout.getTop(), menuLayout.getRight(), menuLayout.getBottom());
        return rect.contains((int) x, (int) y);
    }

    public void setListenerHorizontalMenu(ListenerHorizontalMenu listenerHorizontalMenu) {
        horizontalMenuListener = listenerHorizontalMenu;
    }
}
