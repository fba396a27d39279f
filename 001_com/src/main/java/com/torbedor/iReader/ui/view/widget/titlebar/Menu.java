/*
 * Base class for title bar menu items: it stores a click listener, four margins, four paddings, a
 * weak reference to a Context and the cached view of type T that subclasses create in getMenuView.
 * The Context is held weakly so a menu does not keep it alive, and subclasses drop their cached
 * view once it has been collected.
 */
package com.torbedor.iReader.ui.view.widget.titlebar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

import java.lang.ref.WeakReference;

public abstract class Menu<T extends View> {
    public static final int DEFAULT_MARGIN = 3;
    public interface OnMenuItemListener {
        void onMenuItemClick(View view);
    }
    public static final int DEFAULT_PADDING = 13;
    protected int mTopMargin, mBottomMargin, mLeftMargin, mRightMargin;
    protected OnMenuItemListener mOnMenuItemListener;
    protected WeakReference<Context> mContextRef;
    protected T mView;

    protected int mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom;

    public Menu() {

    }

    /**
     * Top and bottom margins are set to 0.
     */
    public Menu(OnMenuItemListener onMenuItemListener, int leftMargin, int rightMargin) {
        this(onMenuItemListener, leftMargin, 0, rightMargin, 0);
    }

    public Menu(OnMenuItemListener onMenuItemListener, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        this.mOnMenuItemListener = onMenuItemListener;
        this.mLeftMargin = leftMargin;
        this.mRightMargin = rightMargin;
        this.mTopMargin = topMargin;
        this.mBottomMargin = bottomMargin;
    }

    public void setContextRef(Context context) {
        mContextRef = new WeakReference<>(context);
    }

    abstract public T getMenuView();

    public int getLeftMargin() {
        return mLeftMargin;
    }

    public int getRightMargin() {
        return mRightMargin;
    }

    public int getTopMargin() {
        return mTopMargin;
    }

    public int getBottomMargin() {
        return mBottomMargin;
    }

    /**
     * True only when all four paddings are non-zero; left and right padding with zero top padding,
     * for example, gives false.
     */
    public boolean hasPadding() {
        return mPaddingLeft != 0 && mPaddingTop != 0 && mPaddingRight != 0 && mPaddingBottom != 0;
    }

    /**
     * 确保菜单的右边距不小于默认边距
     *
     * @param view
     */
    public static void resetMenuRightMargin(View view) {
        if (view != null) {
            Class<TitleBar.LayoutParams> c = TitleBar.LayoutParams.class;
            ViewGroup.LayoutParams temp = view.getLayoutParams();
            // Only views laid out with TitleBar.LayoutParams are changed; a null view or other
            // params are left as they are.
            if (c.isInstance(temp)) {
                TitleBar.LayoutParams params = (TitleBar.LayoutParams) temp;
                // A larger existing margin is kept; a right margin of 0 becomes the dipToPixel
                // value of DEFAULT_MARGIN (3), and setLayoutParams reapplies the params so the
                // layout picks up the change.
                params.rightMargin = Math.max(params.rightMargin, Util.dipToPixel(APP.getAppContext(), DEFAULT_MARGIN));
                view.setLayoutParams(params);
            }
        }
    }
}
