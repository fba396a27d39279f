/*
 * A horizontal title bar that builds its children in code: a left icon, a divider, a second icon,
 * a vertical text container with title and small title, and a right container. Except for the
 * title itself, each part starts GONE or with zero height and appears when its setter is called.
 * After filling the bar, callers may call setTitleBarGravity, which measures the left icon and
 * right container and sets padding, margins and gravity to place the title. Clicking the title can
 * open a PopupWindow below it, created on the first show and then reused.
 */
package com.torbedor.iReader.ui.extension.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torbedor.iReader.tools.ViewMeasureHelper;

import resource.AppResources;

public class ZYTitleBar extends LinearLayout {

    /**
     * Read from attribute index 1; stays 0 when the attribute is absent.
     */
    protected int titleTextColor;

    protected LinearLayout textContainer = null;//顶部标题容器
    protected TextView titleTextView = null;//顶部标题
    protected TextView smallTitleTextView = null;//顶部小标题
    protected ImageView leftIconView = null;//顶部左图标
    protected ImageView leftIconView2 = null;//顶部左图标右边的图标
    protected ImageView iconLineView = null;//顶部标题后面的分割线
    /**
     * Kept as a field because setTitleTextMargin and setTitleBarGravity change this live params
     * object of textContainer in place.
     */
    private LinearLayout.LayoutParams titleTextParams = null;//顶部标题布局
    private LinearLayout.LayoutParams rightContainerParams = null;//顶部右布局
    protected LinearLayout rightContainer = null;//顶部顶部右侧容器
    private LinearLayout.LayoutParams defaultParams = null;
    private LinearLayout.LayoutParams spareParams = null;
    /**
     * One object shared by the three left views, so a change to it affects all of them.
     */
    private LinearLayout.LayoutParams iconParams = null;//顶部图标布局
    /**
     * Created by the first showWindow call and reused after that.
     */
    private PopupWindow popupWindow;
    public LayoutInflater mInflater;
    private LinearLayout.LayoutParams rightViewParams = null;

    public ZYTitleBar(Context context) {
        super(context);
        ininTitleBar(context, null);
    }

    public ZYTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        ininTitleBar(context, attrs);
    }

    /**
     * 初始化顶部的控件
     */
    @SuppressLint("RtlHardcoded")
    public void ininTitleBar(Context context, AttributeSet attrs) {
        // Only index 1 of AppResources.ItemLineViewStyleable.ATTRS is read, and the array is
        // recycled right after.
        TypedArray a = context.obtainStyledAttributes(attrs, AppResources.ItemLineViewStyleable.ATTRS);
        if (a.hasValue(1)) {
            titleTextColor = a.getColor(1, 0);
        }
        a.recycle();
        setOrientation(LinearLayout.HORIZONTAL);
        mInflater = LayoutInflater.from(context);

        defaultParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        spareParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        rightViewParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        iconParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        iconParams.gravity = Gravity.CENTER_VERTICAL;

        // Weight 1 lets the text container take the width left over between the left icons and the
        // right container.
        titleTextParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 1.0f);
        titleTextParams.gravity = Gravity.CENTER_VERTICAL;


        // Weight 0 keeps the right container at its wrapped width.
        rightContainerParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 0.0f);
        rightContainerParams.gravity = Gravity.CENTER_VERTICAL;



        this.textContainer = new LinearLayout(context);
        this.textContainer.setOrientation(LinearLayout.VERTICAL);
        this.textContainer.setGravity(Gravity.CENTER_VERTICAL);
        this.textContainer.setPadding(0, 0, 0, 0);


        try {
            // A Button is tried first, and any Throwable falls back to a plain TextView; both are
            // TextViews, so the later setup is the same, and the background is cleared below.
            titleTextView = new Button(context);
        } catch (Throwable e) {
            titleTextView = new TextView(context);
        }
        titleTextView.setTextColor(titleTextColor);
        titleTextView.setTextSize(16);
        titleTextView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        titleTextView.setPadding(0, 0, 5, 0);
        titleTextView.setGravity(19);//前两个为水平，后两个为竖直
        titleTextView.setBackgroundDrawable(null);
        titleTextView.setSingleLine();
        this.textContainer.addView(titleTextView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        /**************************************************************************************************/
        /**           顶部小标题           **/
        /**************************************************************************************************/
        smallTitleTextView = new TextView(context);
        smallTitleTextView.setTextColor(Color.rgb(255, 255, 255));
        smallTitleTextView.setTextSize(15);
        smallTitleTextView.setPadding(6, 0, 5, 0);
        titleTextView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        smallTitleTextView.setGravity(Gravity.CENTER_VERTICAL);
        smallTitleTextView.setBackgroundDrawable(null);
        smallTitleTextView.setSingleLine();
        // Added with height 0, so the small title takes no space until setSmallTitleText gives it
        // wrap-content params.
        this.textContainer.addView(smallTitleTextView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, 0));

        /**************************************************************************************************/
        /**           顶部左边第一个图标          **/
        /**************************************************************************************************/
        leftIconView = new ImageView(context);
        leftIconView.setVisibility(ImageView.GONE);

        /**
         * 顶部左边图标后面的分割线（所有图标跟文字）
         *
         */
        iconLineView = new ImageView(context);
        iconLineView.setVisibility(ImageView.GONE);

        /**************************************************************************************************/
        /**           顶部左边第二个图标          **/
        /**************************************************************************************************/
        this.leftIconView2 = new ImageView(context);
        this.leftIconView2.setVisibility(ImageView.GONE);

        // Child order left to right: first icon, divider, second icon, text container, right
        // container.
        addView(this.leftIconView, iconParams);
        addView(this.iconLineView, iconParams);
        addView(this.leftIconView2, iconParams);
        addView(this.textContainer, titleTextParams);

        /***************************************************************************************************/
        /**           顶部右边区域          **/
        /***************************************************************************************************/
        rightContainer = new LinearLayout(context);
        rightContainer.setOrientation(LinearLayout.HORIZONTAL);
        rightContainer.setGravity(Gravity.RIGHT);
        rightContainer.setPadding(0, 0, 0, 0);
        rightContainer.setHorizontalGravity(Gravity.RIGHT);
        rightContainer.setGravity(Gravity.CENTER_VERTICAL);
        // Stays GONE until addRightView or buildRightView makes it visible.
        rightContainer.setVisibility(GONE);
        addView(rightContainer, rightContainerParams);

    }

    /**
     * 设置topbar的背景
     *
     * @param resId background resid
     */
    public void setTitleBarBackground(int resId) {
        setBackgroundResource(resId);
    }

    /**
     * 设置topbar的背景
     *
     * @param mDrawable background mDrawable
     */
    public void setTitleBarBackgroundDrawable(Drawable mDrawable) {
        setBackgroundDrawable(mDrawable);
    }

    /**
     * 设置topbar的背景
     *
     * @param color background color
     */
    public void setTitleBarBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    /**
     * 设置topbar上标题的边距
     *
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    public void setTitleTextMargin(int left, int top,
                                   int right, int bottom) {
        // Changes the shared params object in place; the new margins take effect when the bar is
        // next laid out.
        titleTextParams.setMargins(left, top, right, bottom);
    }

    /**
     * 设置topbar上标题的大小
     *
     * @param titleTextSize
     */
    public void setTitleTextSize(int titleTextSize) {
        titleTextView.setTextSize(titleTextSize);
    }

    /**
     * 根据左右两侧控件的宽度调整标题和右侧区域的对齐方式
     *
     * @param gravity    标题对齐方式（Gravity常量）
     * @param gravity2   右侧区域对齐方式（Gravity常量）
     */
    @SuppressLint("RtlHardcoded")
    public void setTitleBarGravity(int gravity, int gravity2) {


        //获取右边View的宽度
        ViewMeasureHelper.measureView(rightContainer);
        ViewMeasureHelper.measureView(leftIconView);

        int leftViewWidth = leftIconView.getMeasuredWidth();
        int rightViewWidth = rightContainer.getMeasuredWidth();
        // Margins are reset on each call so repeated calls don't add up; combinations not listed
        // below keep these zero margins but leave gravities as they were.
        titleTextParams.rightMargin = 0;
        titleTextParams.leftMargin = 0;
        if (gravity == Gravity.CENTER_HORIZONTAL || gravity == Gravity.CENTER) {
            //原始
            if (leftViewWidth == 0 && rightViewWidth == 0) {
                textContainer.setGravity(Gravity.CENTER_HORIZONTAL);
            } else {
                //标题垂直居中右侧图标向右 例如发现 美化  有两
                if (gravity2 == Gravity.RIGHT) {
                    if (rightViewWidth != 0)
                        titleTextView.setPadding((rightViewWidth / 3) * 2, 0, 0, 0);
                    titleTextView.setGravity(Gravity.CENTER);
                    rightContainer.setHorizontalGravity(Gravity.RIGHT);
                }

                //标题和右边的图标居中
                if (gravity2 == Gravity.CENTER || gravity2 == Gravity.CENTER_HORIZONTAL) {
                    textContainer.setGravity(Gravity.CENTER_HORIZONTAL);
                    rightContainer.setHorizontalGravity(Gravity.LEFT);
                    titleTextView.setGravity(Gravity.CENTER);
                    // E.g. left 96 and right 160 give -64, so leftMargin 64 makes both sides 160
                    // and the title centers in the bar; left 160 and right 96 give rightMargin 64.
                    int offWidth = leftViewWidth - rightViewWidth;
                    if (offWidth > 0) {
                        titleTextParams.rightMargin = offWidth;
                    } else {
                        titleTextParams.leftMargin = Math.abs(offWidth);
                    }
                }
            }

//左对齐（标题没居中，全部）如积分等
        } else if (gravity == Gravity.LEFT && gravity2 == Gravity.RIGHT) {
            textContainer.setGravity(Gravity.LEFT);
            rightContainer.setHorizontalGravity(Gravity.RIGHT);

//右对齐（标题没居中，全部）
        } else if (gravity == Gravity.RIGHT && gravity2 == Gravity.RIGHT) {
            textContainer.setGravity(Gravity.RIGHT);
            rightContainer.setHorizontalGravity(Gravity.RIGHT);


//左对齐（标题没居中，全部）
        } else if (gravity == Gravity.LEFT && gravity2 == Gravity.LEFT) {
            textContainer.setGravity(Gravity.LEFT);
            rightContainer.setHorizontalGravity(Gravity.LEFT);
        }
    }

    public TextView getTitleText() {
        return titleTextView;
    }

    public ImageView getmLeftIconView() {
        return leftIconView;
    }

    public ImageView getmLeftIconView2() {
        return leftIconView2;
    }

    public void setTitleTextBold(boolean setBold) {
        TextPaint textPaint = titleTextView.getPaint();
        if (setBold)
            textPaint.setFakeBoldText(true);
        else
            textPaint.setFakeBoldText(false);
    }

    /**
     * 设置topbar上标题背景
     *
     * @param resId
     */
    public void setTitleTextBackgroundResource(int resId) {
        titleTextView.setBackgroundResource(resId);
    }

    /**
     * 设置topbar上标题背景
     *
     * @param mDrawable
     */
    public void setTitleTextBackgroundDrawable(Drawable mDrawable) {
        titleTextView.setBackgroundDrawable(mDrawable);
    }

    /**
     * 设置topbar标题文字
     *
     * @param text
     */
    public void setTitleText(String text) {
        titleTextView.setText(text);
    }

    /**
     * 设置topbar标题文字
     *
     * @param resId
     */
    public void setTitleText(int resId) {
        titleTextView.setText(resId);
    }

    /**
     * 设置topbar标题分组
     *
     * @param text
     */
    public void setSmallTitleText(String text) {
        // Replaces the zero-height params from init, which makes the small title visible.
        LinearLayout.LayoutParams mTitleSmallLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        smallTitleTextView.setLayoutParams(mTitleSmallLayoutParams);
        smallTitleTextView.setText(text);
    }

    /**
     * 设置topbar标题分组
     *
     * @param resId
     */
    public void setSmallTitleText(int resId) {
        LinearLayout.LayoutParams mTitleSmallLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        smallTitleTextView.setLayoutParams(mTitleSmallLayoutParams);
        smallTitleTextView.setText(resId);
    }

    /**
     * 设置topbar左区图片
     *
     * @param icon
     */
    public void setIcon(Drawable icon) {
        leftIconView.setVisibility(ImageView.VISIBLE);
        leftIconView.setBackgroundDrawable(icon);
    }

    /**
     * 设置topbar左区图片
     *
     * @param resid
     */
    public void setIcon(int resid) {
        leftIconView.setVisibility(ImageView.VISIBLE);
        leftIconView.setBackgroundResource(resid);
    }

    /**
     * 设置topbar左区第二个图片
     *
     * @param icon
     */
    public void setIcon2(Drawable icon) {
        leftIconView2.setVisibility(ImageView.VISIBLE);
        leftIconView2.setBackgroundDrawable(icon);
    }

    /**
     * 设置topbar左区第二个图片
     *
     * @param resid
     */
    public void setIcon2(int resid) {
        leftIconView2.setVisibility(ImageView.VISIBLE);
        leftIconView2.setBackgroundResource(resid);
    }

    /**
     * 设置topbar文字后面的分割线
     *
     * @param resid
     */
    public void setIconLine(int resid) {
        iconLineView.setVisibility(ImageView.VISIBLE);
        iconLineView.setBackgroundResource(resid);
    }

    /**
     * 设置topbar文字后面的分割线
     *
     * @param icon
     */
    public void setIconLine(Drawable icon) {
        iconLineView.setVisibility(ImageView.VISIBLE);
        iconLineView.setBackgroundDrawable(icon);
    }

    /**
     * 设置右边图标区域
     *
     * @param mView
     */
    public void addRightView(View mView) {
        rightContainer.setVisibility(ImageView.VISIBLE);
        // Clears the container first, so this replaces any right views; the resource-id overload
        // appends instead.
        rightContainer.removeAllViews();
        rightContainer.addView(mView, rightViewParams);
    }

    /**
     * 设置topbar右区图标
     *
     * @param resid
     */
    public void addRightView(int resid) {
        rightContainer.setVisibility(ImageView.VISIBLE);
        // Inflated with a null root, so the layout's own root params are dropped and
        // rightViewParams are used.
        rightContainer.addView(mInflater.inflate(resid, null), rightViewParams);
    }

    /**
     * 清空右边图标区域
     */
    public void clearRightView() {
        // Visibility is left unchanged, so an emptied container stays VISIBLE.
        rightContainer.removeAllViews();
    }

    /**
     * topbar左图标监听事件
     *
     * @param mOnClickListener
     */
    public void setIconOnClickListener(OnClickListener mOnClickListener) {
        leftIconView.setOnClickListener(mOnClickListener);
    }

    /**
     * topbar左图标监听事件
     *
     * @param mOnClickListener
     */
    public void setIcon2OnClickListener(OnClickListener mOnClickListener) {
        leftIconView2.setOnClickListener(mOnClickListener);
    }

    /**
     * topbar标题监听事件
     *
     * @param mOnClickListener
     */
    public void setTitleTextOnClickListener(OnClickListener mOnClickListener) {
        titleTextView.setOnClickListener(mOnClickListener);
    }

    /**
     * 在锚点view下方显示pop
     *
     * @param anchor  顶部标题
     * @param popView 需要显示的pop
     */
    public void showWindow(View anchor, View popView) {

        ViewMeasureHelper.measureView(popView);
        // Width is the larger of the pop's and the anchor's measured widths plus 10; vertical
        // offset is half the height gap plus 2, e.g. bar 120 and anchor 80 give 22.
        int popWidth = anchor.getMeasuredWidth();
        int hight = getMeasuredHeight();
        int anchorHeight = anchor.getMeasuredHeight();
        int popMarginRightTop = hight - anchorHeight;
        popMarginRightTop = popMarginRightTop / 2;
        /***********初始化popwindow并显示在按钮下面*******************/
        popWidth = popView.getMeasuredWidth() > anchor.getMeasuredWidth() ? popView.getMeasuredWidth() : popWidth;
        // Built on the first call only; later calls reuse the first content view and width.
        if (popupWindow == null)
            popupWindow = new PopupWindow(popView, popWidth + 10, LayoutParams.WRAP_CONTENT, true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        ColorDrawable dw = new ColorDrawable(android.R.color.transparent);
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.showAsDropDown(anchor, 0, popMarginRightTop + 2);//anchor pop 锚点view
    }

    /**
     * 隐藏
     */
    public void hideWindow() {
        // Does nothing before the first showWindow.
        if (popupWindow != null)
            popupWindow.dismiss();
    }

    /**
     * 点击标题时显示的pop
     *
     * @param popView 需要显示的pop
     */
    public void setTitleTextDropDown(final View popView) {
        // With a null popView no listener is set, and any existing title click listener stays.
        if (popView != null) {
            setTitleTextOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showWindow(titleTextView, popView);
                }
            });

        }
    }

    /**
     * 构造右试图
     *
     * @param width       图片的宽度
     * @param hight       图片的高度，大于0调整
     * @param leftMargin  左边距
     * @param rightMargin 右边距
     * @param mBtn        将要添加的view
     */
    public void buildRightView(int width, int hight, int leftMargin, int rightMargin, View mBtn) {
        LinearLayout.LayoutParams layoutParams = null;
        // Heights of 0 or less become -1, which is MATCH_PARENT; views are appended without
        // clearing, unlike addRightView(View).
        if (hight > 0) {
            layoutParams = new LinearLayout.LayoutParams(width, hight);
        } else {
            layoutParams = new LinearLayout.LayoutParams(width, -1);
        }

        layoutParams.leftMargin = leftMargin;
        layoutParams.rightMargin = rightMargin;
        rightContainer.setVisibility(ImageView.VISIBLE);
        rightContainer.addView(mBtn, layoutParams);
    }
}
