/*
 * Turns the settings gathered by ZYDialogBuilder into a configured Dialog window, then adds hooks
 * around showing, keys, focus, cancel and dismiss. The constructor reads each builder getter once
 * and uses either the caller's root view or the base container layout. It wraps the content view
 * and binds click handlers to views tagged by setTagOnZYClick or setTagOnZYItemClick. It then
 * writes window attributes such as gravity, size, animation and offsets. The listeners stored here
 * are called later from show, onKeyDown, dispatchKeyEvent, onWindowFocusChanged and the bound
 * click handlers, and each receives this dialog.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.View.box.NightShadowLinearLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;

/**
 * 对话框
 *
 */
public class ZYDialog extends Dialog
{
    /**
     * show casts this to Activity, so the builder must be given an Activity context or show throws
     * ClassCastException.
     */
    private final Context                context;
    private final Object                 extInfo;        // 扩展信息
    private final View                   contentView;    // 内容 View
    /**
     * Not final because, when no custom root is given, it is filled after setContentView with the
     * container found in the base layout.
     */
    private View                   rootView;       // dialog 整个外层布局，背景就放这个 view 上，如果自定义请自己实现 padding、margin，展示与消失效果
    private final OnZYClickListener      clickListener;
    private final OnZYItemClickListener  itemClickListener;
    private final OnZYShowListener       showListener;
    private final OnZYKeyListener        keyListener;
    private final OnZYCommonListener     commonListener;
    /**
     * These tag values are read by bindTaggedListener under the R.id.zydialog_tag_listener key;
     * any other value leaves the view untouched.
     */
    public static final int LISTENER_ZY_ONCLICK     = 1;// content view 里的可点击 View 的 tag 为 1 ，表明 ZYDialog 接管点击事件
    public static final int LISTENER_ZY_ONITEMCLICK = 2;// content view 里的可点击 View 的 tag 为 2 ，表明 ZYDialog 接管列表的点击事件

    /**
     * Package-private, so dialogs come from ZYDialogBuilder.create. The cancel and dismiss setters
     * called here go through the overrides below, so even a null builder listener is wrapped and
     * still posts the app message.
     */
    ZYDialog(ZYDialogBuilder builder)
    {//在 ZYDialogBuilder 的 create 方法里回调
        super(builder.getContext(), builder.getTheme());
        context = builder.getContext();
        extInfo = builder.getExtInfo();
        rootView = builder.getRootView();
        contentView = builder.getContentView();
        setOnKeyListener(builder.getOnKeyListener());
        setOnCancelListener(builder.getOnCancelListener());
        setOnDismissListener(builder.getOnDismissListener());

        clickListener = builder.getOnZYClickListener();
        itemClickListener = builder.getOnZYItemClickListener();
        showListener = builder.getOnZYShowListener();
        keyListener = builder.getOnZYKeyDownListener();
        commonListener = builder.getOnZYCommonListener();

        this.setCanceledOnTouchOutside(builder.isCanceledOnTouchOutside());
        this.setCancelable(builder.isCancelable());
        boolean isRootViewCustom = false;
        // A custom root replaces the base container completely. Background, corner radius, margin,
        // padding and content attachment are then skipped (its tagged views are still bound), and
        // this class never adds contentView anywhere.
        if (rootView != null)
        {
            // rootView 已经自定义
            isRootViewCustom = true;
            this.setContentView(rootView);
            bindListenersRecursive(rootView);
        }
        else
        {
            // The base layout must hold zydialog_outmost_container and, inside it,
            // zydialog_view_container, which attachContentView looks up.
            this.setContentView(R.layout.zydialog_base_container);
            rootView = this.findViewById(R.id.zydialog_outmost_container);
        }

        if (!isRootViewCustom)
        {
            // rootView 未自定义
            try
            {
                // A failing resource lookup is only logged, so the dialog still builds with the
                // layout's own background.
                rootView.setBackgroundResource(builder.getBackgroundResource());
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
            // Unchecked cast: the base container must be a NightShadowLinearLayout, which takes
            // the builder's corner radii (0 by default).
            NightShadowLinearLayout root = (NightShadowLinearLayout) rootView;
            root.setRxRy(builder.getRadiusX(), builder.getRadiusY());
            if (builder.isSetMargin())
            {
                // The root's layout params are assumed to be FrameLayout params; when absent, a
                // MATCH_PARENT pair is created before the margins are applied in left, top, right,
                // bottom order.
                FrameLayout.LayoutParams rootLP = (FrameLayout.LayoutParams) rootView.getLayoutParams();
                if (rootLP == null)
                {
                    rootLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                }
                int[] margin = builder.getMargin();
                rootLP.setMargins(margin[0], margin[1], margin[2], margin[3]);
                rootView.setLayoutParams(rootLP);
            }
            if (builder.isSetPadding())
            {
                int[] padding = builder.getPadding();
                this.rootView.setPadding(padding[0], padding[1], padding[2], padding[3]);
            }
            // Runs after background, margin and padding, so the content is added to an already
            // styled container.
            this.attachContentView(builder.getContentParams());
        }

        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.gravity = builder.getGravity();
        // An unset width depends on gravity: only exactly Gravity.CENTER gives WRAP_CONTENT, while
        // the default Gravity.BOTTOM, or CENTER_HORIZONTAL alone, gives MATCH_PARENT so the window
        // spans the screen.
        if (builder.getWindowWidth() == ZYDialogBuilder.INVALID)
        {
            if (builder.getGravity() == Gravity.CENTER)
            {
                params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            }
            else
            {
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
            }
        }
        else
        {
            params.width = builder.getWindowWidth();
        }

        // An unset height wraps the content.
        if (builder.getWindowHeight() == ZYDialogBuilder.INVALID)
        {
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }
        else
        {
            params.height = builder.getWindowHeight();
        }

        // For format, soft input mode, dim amount and offsets, INVALID means the value already in
        // the window attributes is kept.
        if (builder.getWindowFormat() != ZYDialogBuilder.INVALID)
        {
            params.format = builder.getWindowFormat();
        }

        if (builder.getWindowSoftInputMode() != ZYDialogBuilder.INVALID)
        {
            params.softInputMode = builder.getWindowSoftInputMode();
        }

        // 动画
        if (builder.getUseAnimation())
        {
            // getAnimationId falls back to an animation picked from gravity when none was set;
            // with useAnimation false the window's own animation stays.
            params.windowAnimations = builder.getAnimationId();
        }

        // The flag is OR-ed into the existing flags only on API 19 and later, and only when the
        // builder is immersive.
        if (builder.isImmersive() && Build.VERSION.SDK_INT >= 19)
        {
            params.flags |= 0x04000000;
        }

        if (builder.getDimAmount() != ZYDialogBuilder.INVALID)
        {
            params.dimAmount = builder.getDimAmount();
        }

        if (builder.getOffsetX() != ZYDialogBuilder.INVALID)
        {
            params.x = builder.getOffsetX();
        }

        if (builder.getOffsetY() != ZYDialogBuilder.INVALID)
        {
            params.y = builder.getOffsetY();
        }

        // None of the changes above take effect until the attributes are written back here.
        this.getWindow().setAttributes(params);
    }

    /**
     * 获取 ZYDialogBuilder 对象
     *
     * @param context
     * @return
     */
    public static ZYDialogBuilder newDialog(final Context context)
    {
        return new ZYDialogBuilder(context);
    }

    /**
     * The wrapper calls the caller's listener first, if there is one, then always posts message
     * 920008 to APP.
     */
    @Override
    public void setOnCancelListener(@Nullable final OnCancelListener listener)
    {
        super.setOnCancelListener(new OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                if (listener != null)
                {
                    listener.onCancel(dialogInterface);
                }
                APP.sendEmptyMessage(920008);
            }
        });
    }

    /**
     * Same order as cancel: caller listener, then the same app message; a cancel is followed by a
     * dismiss, so one close can post it twice.
     */
    @Override
    public void setOnDismissListener(@Nullable final OnDismissListener listener)
    {
        super.setOnDismissListener(new OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                if (listener != null)
                {
                    listener.onDismiss(dialogInterface);
                }
                APP.sendEmptyMessage(920008);
            }
        });
    }

    @Override
    public void show()
    {
        // If the Activity is finishing, nothing is shown and neither show callback runs.
        if (((Activity) context).isFinishing())
        {
            return;
        }
        if (showListener != null)
        {
            showListener.onBeforeShow(this);//展开动画前执行
        }
        // A window flag is set for the duration of super.show and cleared only when show returns
        // normally; if show throws, the error is logged and the flag stays set.
        getWindow().addFlags(8);
        try
        {
            super.show();
            getWindow().clearFlags(8);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        // EMUI 上为对话框窗口设置浅色状态栏
        if (Build.VERSION.SDK_INT > 23 && DeviceInfor.isEMUI())
        {
            // The light status bar bit is OR-ed in, so the decor view's other visibility flags are
            // kept.
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
        }
        // onAfterShow runs even when super.show threw, because that exception is swallowed above.
        if (showListener != null)
        {
            showListener.onAfterShow(this);//展开结束后执行
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The ZY key listener gets the first chance; only when it returns false does the default
        // handling run.
        return (keyListener != null && keyListener.onKeyCallback(this, keyCode, event)) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // This sees both down and up events, and an unconsumed down event goes on to onKeyDown, so
        // the same press can reach the listener more than once.
        return (keyListener != null && keyListener.onKeyCallback(this, event.getKeyCode(), event)) || super.dispatchKeyEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // The platform handler runs before the common listener is told.
        super.onWindowFocusChanged(hasFocus);
        if (commonListener != null)
        {
            commonListener.onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * 获取整个 Dialog 的根 View
     *
     * @return
     */
    public View getRootView()
    {
        return rootView;
    }

    /**
     * 获取自定内容布局
     */
    public View getContentView()
    {
        return contentView;
    }

    /**
     * 获取扩展信息
     *
     * @return
     */
    public Object getExtInfo()
    {
        return extInfo;
    }

    /**
     * 给 view 设置点击事件，需要使用 {@link ZYDialog} 来接管该 View 的点击事件时调用,
     *
     * @param view
     */
    public static void setTagOnZYClick(View view)
    {
        if (view != null)
        {
            view.setTag(R.id.zydialog_tag_listener, ZYDialog.LISTENER_ZY_ONCLICK);
        }
    }

    /**
     * 给列表 View 设置 item 点击事件，需要使用 {@link ZYDialog} 来接管 item 点击事件时调用，
     *
     * @param view
     */
    public static void setTagOnZYItemClick(View view)
    {
        if (view != null)
        {
            view.setTag(R.id.zydialog_tag_listener, ZYDialog.LISTENER_ZY_ONITEMCLICK);
        }
    }

    /**
     * 递归设置点击监听器，ListView 不支持子View的点击事件
     *
     * @param root
     */
    private void bindListenersRecursive(View root)
    {
        if (root != null)
        {
            // List views are not descended into, because their rows come from an adapter; a list
            // is bound as a whole through its own tag.
            if (root instanceof ViewGroup && !(root instanceof AbsListView))
            {
                ViewGroup viewGroup = (ViewGroup) root;
                int childrenCount = viewGroup.getChildCount();
                // Children are walked from last to first, and each parent is bound only after its
                // whole subtree.
                for (int i = childrenCount - 1; i >= 0; i--)
                {
                    View child = viewGroup.getChildAt(i);
                    bindListenersRecursive(child);
                }
            }
            bindTaggedListener(root);
        }
    }

    /**
     * 给 tag 过的 view 绑定监听器
     *
     * @param view
     */
    private void bindTaggedListener(View view)
    {
        // A view whose id equals INVALID is skipped before its tag is read.
        if (view.getId() == ZYDialogBuilder.INVALID)
        {
            return;
        }
        Object tag = view.getTag(R.id.zydialog_tag_listener);
        if (tag == null)
        {
            return;
        }
        int type = -1;
        // A tag that is not an Integer makes the cast throw; the error is logged and type stays
        // -1, so no listener is bound.
        try
        {
            type = (int) view.getTag(R.id.zydialog_tag_listener);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // A click tag is ignored when the builder had no click listener, and an item-click tag
        // also needs the view to be an AbsListView.
        if (type == LISTENER_ZY_ONCLICK && clickListener != null)
        {
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    clickListener.onClick(ZYDialog.this, view);
                }
            });
        }
        else if (type == LISTENER_ZY_ONITEMCLICK && itemClickListener != null && view instanceof AbsListView)
        {
            ((AbsListView) view).setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
                {
                    itemClickListener.onItemClick(ZYDialog.this, adapterView, view, position, id);
                }
            });
        }
    }

    /**
     * 数据信息View 填充
     */
    private void attachContentView(FrameLayout.LayoutParams contentParams)
    {
        // With no content view nothing is added. Otherwise the builder's content params replace
        // the view's own, its tagged views are bound, and it is appended to
        // zydialog_view_container.
        if (contentView != null)
        {
            ViewGroup container = (ViewGroup) rootView.findViewById(R.id.zydialog_view_container);
            if (contentParams != null)
            {
                this.contentView.setLayoutParams(contentParams);
            }
            bindListenersRecursive(contentView);
            container.addView(contentView);
        }
    }

    @Override
    public void dismiss()
    {
        try
        {
            // Any Throwable from the platform dismiss is logged and swallowed, so callers need no
            // guard of their own.
            super.dismiss();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }
}
