/*
 * Base for overlay windows laid over an activity. Each window inflates its views through its own
 * cloned inflater, whose factory records themed views. It closes itself on Back or on a touch
 * outside the area its subclass reports through contains, and it tells a ListenerWindow when it
 * opens and closes. onOpen attaches the window to ThemeManager and, if animations are on, starts
 * the enter animation. close detaches it, then either runs the subclass close animation, whose end
 * reports onClose through mAnimationListener, or reports onClose at once.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.theme.listener.IAddThemeView;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeLayoutFactory;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

public abstract class AbsWindow extends RelativeLayout implements IAddThemeView, OnThemeChangedListener {
    public LayoutInflater mInflater;
    private boolean focusEnabled;
    private BaseGestureDetector gestureDetector;
    private ListenerWindow listenerWindow;
    private boolean animationEnabled;
    private ListenerWindowStatus listenerWindowStatus;
    private ThemeLayoutFactory themeFactory;
    // Whether the window pads itself for the navigation bar
    public boolean isImmersive = false;
    public boolean noPaddingTop = false;
    public boolean noPaddingBottom = false;

    public boolean mIsScreenPortrait = true;//当前屏幕是否是竖屏

    /**
     * Filled in by adjustPadding and applied later by its posted runnable. They are fields, so a
     * branch that does not assign one keeps the value from an earlier call; paddingTop is only
     * ever set to 0.
     */
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    /**
     * Time in milliseconds of the last adjustPadding run that passed the throttle; starting at 0
     * lets the first call through.
     */
    private long lastAdjustTime = 0;

    public AbsWindow(Context context) {
        super(context);
        init(context);
    }

    public AbsWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AbsWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * 初始化
     */
    protected void init(Context context) {
        focusEnabled = true;
        // Cloning means the factory set below changes only this window's inflater, not the one
        // shared by the context; the clone's current factory is handed to ThemeLayoutFactory.
        mInflater = LayoutInflater.from(context).cloneInContext(context);
        //设置主题的工厂
        themeFactory = new ThemeLayoutFactory(mInflater, mInflater.getFactory());
        mInflater.setFactory(themeFactory);
        animationEnabled = true;
        gestureDetector = new BaseGestureDetector(new BaseSimpleOnGestureListener());

        // While focus is enabled, every touch is consumed and fed to the gesture detector;
        // otherwise it returns false and the touch goes on to other handlers.
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = false;
                if (focusEnabled) {
                    gestureDetector.onTouchEvent(event);
                    ret = true;
                }
                return ret;
            }
        });
    }

    /**
     * 创建
     */
    public void build(int id) {
        setId(id);
        adjustPadding();
    }

    public abstract void onCloseAnimation();

    public abstract void onEnterAnimation();

    protected abstract boolean contains(float x, float y);

    /**
     * 自适应底部导航栏。
     */
    public void adjustPadding() {
        // Throttle: a call within 500 ms of the last accepted one returns with no change, e.g.
        // build at t=1000 and resetByMultiWindow at t=1300 means the second is ignored.
        if (System.currentTimeMillis() - lastAdjustTime < 500) return;
        lastAdjustTime = System.currentTimeMillis();
        if (isImmersive && DeviceInfor.hasNavigationBar(this.getContext()) && APP.getCurrActivity() != null
                && !noPaddingBottom) {
            // Unspecified orientation is counted as portrait, where the bar sits at the bottom;
            // any other requested orientation puts its height on the right instead.
            boolean scrPlayout = APP.getCurrActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || APP.getCurrActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                    || APP.getCurrActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            if (scrPlayout) {
                View decorView = APP.getCurrActivity().getWindow().getDecorView();
                View naviView = decorView.findViewById(android.R.id.navigationBarBackground);

                Rect frameOffsets = null;
                try {
                    // Reads a private decor-view field by reflection; if that throws, frameOffsets
                    // stays null, which the check below treats like a bar that needs padding.
                    frameOffsets = (Rect) Util.getField(decorView, "mFrameOffsets");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Pad the bottom only when no navigation bar view was found and the frame offsets do not report a hidden bar
                if (naviView == null && (frameOffsets == null || frameOffsets.bottom != 0)) {
                    paddingBottom = DeviceInfor.getNavigationBarHeight(APP.getCurrActivity());
                }
            } else {
                paddingRight = DeviceInfor.getNavigationBarHeight(APP.getCurrActivity());
            }
        } else {
            paddingTop = 0;
            paddingRight = 0;
            paddingBottom = 0;
        }

        // The padding is applied 100 ms later on the view's message queue, not within this call.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                setPadding(0, paddingTop, paddingRight, paddingBottom);
            }
        }, 100);

    }

    /**
     * Subject to the same 500 ms throttle, so a call right after build does not recompute.
     */
    public void resetByMultiWindow(boolean isImmersive) {
        this.isImmersive = isImmersive;
        adjustPadding();

    }

    public void onMultiWindowModeChanged(boolean inMultiMode) {

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        switch (keyCode) {
            // Back always closes this window and consumes the key, so it does not reach the
            // activity.
            case KeyEvent.KEYCODE_BACK:
                close();
                ret = true;
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        return super.dispatchKeyEvent(event);
    }

    public void close() {
        // 脱离主题
        ThemeManager.getInstance().detach(this);
        // With animation on, onClose reaches the listener only when an animation started through
        // onCloseAnimation(View, Animation) ends, since that helper installs mAnimationListener.
        if (animationEnabled) {
            onCloseAnimation();
        } else {
            if (listenerWindow != null) {
                listenerWindow.onClose(getId(), this);
            }
        }
    }

    /**
     * 关闭后，没有动画效果
     */
    public void closeWithoutAnimation() {
        // 脱离主题
        ThemeManager.getInstance().detach(this);
        if (listenerWindow != null) {
            listenerWindow.onClose(getId(), this);
        }
    }

    /**
     * Only notifies the listener; unlike onOpen it does not attach the window to ThemeManager or
     * play an animation.
     */
    public void openWithoutAnimation() {
        if (listenerWindow != null) {
            listenerWindow.onOpen(getId(), this);
        }
    }

    public void setListenerWindow(ListenerWindow listener) {
        this.listenerWindow = listener;
    }

    public void enableAnimation() {
        animationEnabled = true;
    }

    public void disableAnimation() {
        animationEnabled = false;
    }

    public boolean isEnableAnimation() {
        return animationEnabled;
    }

    public void onOpen() {
        // 加入主题
        ThemeManager.getInstance().attach(this);
        if (listenerWindow != null) {
            listenerWindow.onOpen(getId(), this);
        }
        // The listener hears onOpen before the enter animation starts, not after it ends.
        if (animationEnabled) {
            onEnterAnimation();
        }
    }

    /**
     * 添加根view
     *
     * @param view
     */
    public void addRoot(View view) {
        addView(view);
    }

    public void addRoot(View view, LinearLayout.LayoutParams params) {
        addView(view, params);
    }

    protected void onCloseAnimation(View view, Animation animationOut) {
        if (view != null) {
            // mAnimationListener is what reports onClose when this animation ends; with a null
            // view nothing starts and that report does not come from here.
            animationOut.setAnimationListener(mAnimationListener);
            view.startAnimation(animationOut);
        }
    }

    protected void onOpenAnimation(View view, Animation animationIn) {

        if (view != null) {
            // No listener is set, so nothing is reported when the enter animation ends.
            view.startAnimation(animationIn);
        }
    }

    public void setBackground(int resId) {
        setBackgroundResource(resId);
    }

    public void enableFocus() {
        focusEnabled = true;
    }

    public void disableFocus() {
        focusEnabled = false;
    }

    public void setListenerWindowStatus(ListenerWindowStatus listenerWindowStatus) {
        this.listenerWindowStatus = listenerWindowStatus;
    }

    public ListenerWindowStatus getListenerWindowStatus() {
        return listenerWindowStatus;
    }

    private class BaseGestureDetector extends GestureDetector {

        public BaseGestureDetector(OnGestureListener listener) {
            super(listener);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return super.onTouchEvent(ev);
        }
    }

    private class BaseSimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            boolean ret = false;
            if (e != null) {
                ret = contains(e.getX(), e.getY());
                if (!ret) {
                    close();
                }
            } else {
                ret = true;
                close();
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
    }

    protected Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Reports the close once the close animation finishes, using the window's current id.
            if (listenerWindow != null) {
                listenerWindow.onClose(getId(), AbsWindow.this);
            }
        }

    };

    /**
     * mLayoutInflater.setFactory(themeFactory);一定要在addSkinView调用之前调用
     *
     * @param view
     * @param attrName
     * @param resId
     */
    public void addThemeView(View view, String attrName, int resId) {
        // The factory must already be set on mInflater, which init does; the attribute is recorded
        // so applyTheme can reapply resId to the view.
        themeFactory.addSkinAttr(getContext(), view, attrName, resId);
    }

    public void addThemeView(OnThemeChangedListener l) {
        themeFactory.addListener(l);
    }

    public void onThemeChanged(boolean isReload) {
        // Called when the theme changes; the factory reapplies every recorded attribute and
        // notifies the listeners added through addThemeView.
        themeFactory.applyTheme(isReload);
    }

    public LayoutInflater getLayoutInflater() {
        return mInflater;
    }

    public View getBottomView() {
        // Default is no bottom view; subclasses may return one.
        return null;
    }
}
