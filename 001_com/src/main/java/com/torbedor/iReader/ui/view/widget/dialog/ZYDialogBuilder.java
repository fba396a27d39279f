/*
 * Collects dialog settings through chained setters and hands them to ZYDialog, whose constructor
 * reads them through the protected getters. Most numeric options start as INVALID, which the
 * dialog treats as not set, either skipping them or using a default based on gravity or the
 * layout. Some getters derive a value instead of returning a field: the theme falls back to a
 * default style, the animation is chosen from gravity, the background turns transparent when
 * requested, and the content view can be inflated from a layout id. Each create call builds a new
 * dialog from the current state.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.vellelor.xincao.kuaidiankanshu.R;

import java.util.Arrays;

/**
 * 构建器
 */
public class ZYDialogBuilder
{
    /**
     * Sentinel meaning not set for ints and floats; any caller value equal to it is read as unset,
     * so -9527 cannot be used as a real offset, width or dim amount.
     */
    public static final int INVALID                 = -9527;
    private static final int transparentColorRes = android.R.color.transparent;
    /**
     * ZYDialog later casts it to Activity in show.
     */
    private Context               context;           // 需要 Activity
    private View                  rootView;          // 整个 Dialog 的 RootView
    private int                   theme        = INVALID;                  // dialog style
    private View                  content;           // contentView
    private DialogInterface.OnDismissListener dismissListener;
    private DialogInterface.OnCancelListener  cancelListener;
    private DialogInterface.OnKeyListener     keyListener;
    private OnZYClickListener     zyClickListener;
    private OnZYItemClickListener zyItemClickListener;
    private OnZYShowListener      zyShowListener;
    private OnZYKeyListener       zyKeyListener;
    private OnZYCommonListener    zyCommonListener;
    private Object                extInfo;               // 扩展信息
    private boolean               transparent;       // 对话框背景是否透明
    private int                   windowFormat  = INVALID;
    /**
     * A float so it can be copied into WindowManager.LayoutParams.dimAmount; the int sentinel
     * widens to -9527.0f, so the dialog's comparison with INVALID still matches.
     */
    private float                 dimAmount     = INVALID;           // dialog 背景透明度
    private int                   windowSoftInputMode = INVALID;
    private int      windowWidth        = INVALID;       // 默认 ZYDialogBuilder.INVALID，代表由 gravity 决定
    private int      windowHeight       = INVALID;       // 默认 ZYDialogBuilder.INVALID，代表 WRAP_CONTENT
    /**
     * Filled with INVALID by the constructor; it reaches the dialog only when setMargin is true.
     */
    private final int[] margin        = new int[4];   // 依次是左、上、右、下
    private boolean setMargin       = false;
    /**
     * Same left, top, right, bottom order as margin; it starts at 0 and is applied only after
     * setPadding raises its flag.
     */
    private final int[] padding       = new int[4];
    private boolean setPadding      = false;

    /**
     * Drives the default window width and the default animation as well as placement.
     */
    private int   gravity         = Gravity.BOTTOM;
    private boolean       canceledOnTouchOutside = true;    // 点击对话框外边能否关闭对话框
    private boolean       cancelable = true; // 按下返回键能否关闭对话框
    private boolean useAnimation = true; // 弹出时是否有动画
    private int     animationId  = INVALID; // 动画，未设置时按 gravity 选择
    /**
     * Ignored when transparent is true; see getBackgroundResource.
     */
    private int     backgroundResource;
    private int   offsetX               = INVALID;           // 坐标 x 位置
    private int   offsetY               = INVALID;           // 坐标 y 位置
    private float radiusX               ;           // 圆角半径 x
    private float radiusY               ;           // 圆角半径 y
    private int        contentLayoutId    = INVALID;           // 内容区域布局
    /**
     * Stays null unless setContentHeight is called; null keeps the content view's own layout
     * params.
     */
    private FrameLayout.LayoutParams contentParams      ;           // 内容区域布局属性
    private boolean                  immersive          = false;           // 是否沉浸

    /**
     * Protected; callers get an instance through ZYDialog.newDialog. A null context throws
     * NullPointerException, so no builder without a context is ever returned.
     */
    protected ZYDialogBuilder(Context context)
    {
        this.backgroundResource = android.R.color.white;
        this.radiusX = 0f;
        this.radiusY = 0f;
        this.contentLayoutId = INVALID;
        this.contentParams = null;
        if (context == null)
        {
            throw new NullPointerException("Context may not be null");
        }

        this.context = context;
        // Margins start as unset rather than as 0.
        Arrays.fill(margin, INVALID);//填充数组
    }

    public ZYDialogBuilder setOffsetX(final int offsetX)
    {
        // INVALID leaves the window's x as it is; any other value is copied into LayoutParams.x,
        // and setOffsetY does the same for y.
        this.offsetX = offsetX;
        return this;
    }

    public ZYDialogBuilder setOffsetY(final int offsetY)
    {
        this.offsetY = offsetY;
        return this;
    }

    /**
     * 整个 Dialog 的 RootView
     *
     * @param rootView
     * @return
     */
    public ZYDialogBuilder setRootView(View rootView)
    {
        // A non-null root replaces the base container, and ZYDialog then skips content,
        // background, radius, margin and padding.
        this.rootView = rootView;
        return this;
    }

    /**
     * 内容 View
     */
    public ZYDialogBuilder setContent(View contentView)
    {
        // Takes precedence over a content layout id in getContentView.
        this.content = contentView;
        return this;
    }

    /**
     * @see Dialog#Dialog(Context, int)
     */
    public ZYDialogBuilder setTheme(final int theme)
    {
        // INVALID falls back to R.style.dialog_default in getTheme.
        this.theme = theme;
        return this;
    }

    /**
     * @see Dialog#setCanceledOnTouchOutside(boolean)
     */
    public ZYDialogBuilder setCanceledOnTouchOutside(final boolean canceledOnTouchOutside)
    {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        return this;
    }

    /**
     * @see Dialog#setCancelable(boolean)
     */
    public ZYDialogBuilder setCancelable(final boolean cancelable)
    {
        this.cancelable = cancelable;
        return this;
    }

    /**
     * @param resourceId - 对话框的背景布局
     * @see View#setBackgroundResource(int)
     */
    public ZYDialogBuilder setBackgroundResource(final int resourceId)
    {
        this.backgroundResource = resourceId;
        return this;
    }


    /**
     * @see Gravity
     */
    public ZYDialogBuilder setGravity(final int gravity)
    {
        // Besides placing the window, exactly Gravity.CENTER makes an unset width WRAP_CONTENT;
        // any other value makes it MATCH_PARENT.
        this.gravity = gravity;
        return this;
    }

    /**
     * Set the custom animation for the dialog
     *
     * @param animResource - Id of the animation resource to use
     * @return dialog builder
     */
    public ZYDialogBuilder setAnimationId(int animResource)
    {
        // Overrides the animation chosen from gravity; still not applied when
        // setUseAnimation(false) is set.
        this.animationId = animResource;
        return this;
    }

    /**
     * 设置 padding
     */
    public ZYDialogBuilder setPadding(final int left, final int top, final int right, final int bottom)
    {
        this.padding[0] = left;
        this.padding[1] = top;
        this.padding[2] = right;
        this.padding[3] = bottom;
        // The flag lets the dialog tell never set apart from explicit zeros, since the array
        // starts at 0.
        this.setPadding = true;
        return this;
    }

    /**
     * @see Dialog#setOnDismissListener(android.content.DialogInterface.OnDismissListener)
     */
    public ZYDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener)
    {
        this.dismissListener = listener;
        return this;
    }

    /**
     * @see Dialog#setOnCancelListener(android.content.DialogInterface.OnCancelListener)
     */
    public ZYDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener)
    {
        this.cancelListener = listener;
        return this;
    }

    /**
     * 通用点击监听器
     *
     * @param listener
     * @return
     */
    public ZYDialogBuilder setOnZYClickListener(OnZYClickListener listener)
    {
        this.zyClickListener = listener;
        return this;
    }


    /**
     * Runs around the dialog's show (onBeforeShow, onAfterShow).
     */
    public ZYDialogBuilder setOnZYShowListener(OnZYShowListener listener)
    {
        this.zyShowListener = listener;
        return this;
    }

    /**
     * 通用列表 item 点击监听器
     *
     * @param listener
     * @return
     */
    public ZYDialogBuilder setOnZYItemClickListener(OnZYItemClickListener listener)
    {
        this.zyItemClickListener = listener;
        return this;
    }

    /**
     * 通用按键监听器
     *
     * @param listener
     * @return
     */
    public ZYDialogBuilder setOnZYKeyCallbackListener(OnZYKeyListener listener)
    {
        this.zyKeyListener = listener;
        return this;
    }

    /**
     * 通用监听器
     *
     * @param listener
     * @return
     */
    public ZYDialogBuilder setOnZYCommonListener(OnZYCommonListener listener)
    {
        this.zyCommonListener = listener;
        return this;
    }

    /**
     * 内容区域布局高度
     *
     * @param height
     * @return
     */
    public ZYDialogBuilder setContentHeight(int height)
    {
        if (this.contentParams == null)
        {
            // The first call creates full-width params with bottom gravity; later calls change
            // only the height. Example: setContentHeight(300) then setContentHeight(500) gives
            // MATCH_PARENT by 500 with gravity BOTTOM.
            this.contentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM);
        }
        else
        {
            this.contentParams.height = height;
        }
        return this;
    }

    /**
     * 设置扩展信息
     *
     * @param extInfo
     * @return
     */
    public ZYDialogBuilder setExtInfo(Object extInfo)
    {
        this.extInfo = extInfo;
        return this;
    }

    /**
     * dim amount
     * @see android.view.WindowManager.LayoutParams#dimAmount
     */
    public ZYDialogBuilder setDimAmount(float dimAmount)
    {
        this.dimAmount = dimAmount;
        return this;
    }

    /**
     * 是否透明背景、对话框背景是否透明
     *
     * @param isTransparent
     * @return
     */
    public ZYDialogBuilder setTransparent(boolean isTransparent)
    {
        // When true, getBackgroundResource returns android.R.color.transparent whatever
        // setBackgroundResource was given.
        transparent = isTransparent;
        return this;
    }

    public ZYDialogBuilder setUseAnimation(boolean useAnim)
    {
        useAnimation = useAnim;
        return this;
    }

    public ZYDialogBuilder setWindowFormat(int windowFormat)
    {
        this.windowFormat = windowFormat;
        return this;
    }

    public ZYDialogBuilder setWindowWidth(int windowWidth)
    {
        this.windowWidth = windowWidth;
        return this;
    }

    /**
     * 对话框圆角半径
     *
     * @param radius
     * @return
     */
    public ZYDialogBuilder setRadius(float radius)
    {
        // One value for both axes; the dialog passes them to NightShadowLinearLayout.setRxRy.
        this.radiusX = radius;
        this.radiusY = radius;
        return this;
    }

    protected float getRadiusX()
    {
        return radiusX;
    }

    protected float getRadiusY()
    {
        return radiusY;
    }

    public ZYDialog create()
    {
        // The dialog reads every getter inside its constructor, so setter calls made after create
        // do not affect a dialog already built.
        return new ZYDialog(this);
    }

    protected Object getExtInfo()
    {
        return this.extInfo;
    }

    protected boolean getIsTransparent()
    {
        return transparent;
    }

    protected boolean getUseAnimation()
    {
        return useAnimation;
    }

    protected boolean isImmersive()
    {
        return immersive;
    }

    protected float getDimAmount()
    {
        return dimAmount;
    }

    protected int getWindowFormat()
    {
        return windowFormat;
    }

    protected int getWindowSoftInputMode()
    {
        return windowSoftInputMode;
    }

    protected int getWindowWidth()
    {
        return windowWidth;
    }

    protected int getWindowHeight()
    {
        return windowHeight;
    }

    protected View getRootView()
    {
        return this.rootView;
    }

    public int getOffsetX()
    {
        return this.offsetX;
    }

    public int getOffsetY()
    {
        return this.offsetY;
    }

    protected View getContentView()
    {
        // Called from the ZYDialog constructor, so any inflation happens at create time.
        return this.inflateContent(this.context, this.contentLayoutId, this.content);
    }

    protected Context getContext()
    {
        return this.context;
    }

    protected int getAnimationId()
    {
        // Example: default gravity BOTTOM with no animation id set gives
        // Animation_ZYDialog_Bottom.
        return this.animationId == INVALID ? this.animationForGravity(this.gravity) : this.animationId;
    }

    protected int getGravity()
    {
        return this.gravity;
    }

    protected int getTheme()
    {
        return this.theme == INVALID ? R.style.dialog_default : this.theme;
    }

    protected FrameLayout.LayoutParams getContentParams()
    {
        return this.contentParams;
    }

    protected boolean isCancelable()
    {
        return this.cancelable;
    }

    protected boolean isCanceledOnTouchOutside()
    {
        return this.canceledOnTouchOutside;
    }

    protected OnZYClickListener getOnZYClickListener()
    {
        return this.zyClickListener;
    }

    protected OnZYItemClickListener getOnZYItemClickListener()
    {
        return this.zyItemClickListener;
    }

    protected OnZYShowListener getOnZYShowListener()
    {
        return this.zyShowListener;
    }

    protected DialogInterface.OnDismissListener getOnDismissListener()
    {
        return this.dismissListener;
    }

    protected DialogInterface.OnCancelListener getOnCancelListener()
    {
        return this.cancelListener;
    }

    protected DialogInterface.OnKeyListener getOnKeyListener()
    {
        return this.keyListener;
    }

    protected OnZYKeyListener getOnZYKeyDownListener()
    {
        return this.zyKeyListener;
    }

    protected OnZYCommonListener getOnZYCommonListener()
    {
        return this.zyCommonListener;
    }

    protected boolean isSetMargin()
    {
        return this.setMargin;
    }

    protected int[] getMargin()
    {
        return this.margin;
    }

    protected boolean isSetPadding()
    {
        return this.setPadding;
    }

    protected int[] getPadding()
    {
        return this.padding;
    }

    protected int getBackgroundResource()
    {
        return this.getIsTransparent() ? transparentColorRes : this.backgroundResource;
    }


    private View inflateContent(Context context, int contentLayoutId, View content)
    {
        if (content == null)
        {
            // An explicit content view is returned as is; otherwise the layout id is inflated
            // without a parent, and with neither set the result is null, which the dialog treats
            // as no content.
            content = contentLayoutId == INVALID ? content : LayoutInflater.from(context).inflate(contentLayoutId, null);
        }
        return content;
    }

    private int animationForGravity(int gravity)
    {
        int animationId;
        // TOP is tested first, using the Gravity values TOP 0x30, BOTTOM 0x50 and CENTER 0x11.
        // BOTTOM gives 0x50 & 0x30 = 0x10, so it fails the TOP test and matches the BOTTOM one.
        // CENTER fails both and matches the third, and CENTER_VERTICAL alone (0x10) matches none
        // and gets 0.
        if ((gravity & Gravity.TOP) == Gravity.TOP)
        {
            animationId = R.style.Animation_ZYDialog_Top;
        }
        else if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM)
        {
            animationId = R.style.Animation_ZYDialog_Bottom;
        }
        else if ((gravity & Gravity.CENTER) == Gravity.CENTER)
        {
            animationId = R.style.Animation_ZYDialog_Center;
        }
        else
        {
            animationId = 0;
        }

        return animationId;
    }
}
