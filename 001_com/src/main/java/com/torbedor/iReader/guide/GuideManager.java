/*
 * Shows one-time guide overlays as PopupWindows placed over a caller's view. showGuide routes a
 * string key to one of the show methods. Each of those inflates a layout into a GuidePopup, places
 * it, often starts a looping hint animation, and most store their key as true in SPHelperTemp. The
 * popup and dialog fields are the manager's only on-screen state: isGuideShowing reads them so a
 * manager shows one guide at a time. setupDismissActions must run after popup is assigned, because
 * its listener clears that field and reports the key to the GuideDismissListener.
 */
package com.torbedor.iReader.guide;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.booklibrary.SlidingCenterTabStrip;
import com.torbedor.iReader.ui.view.booklibrary.VoiceChannelGuideView;

/**
 * 
 * <p>Description: <pre>引导实现类</pre></p>
 */
public class GuideManager implements View.OnTouchListener {
    /**
     * The guide currently on screen. Each show method replaces it, and the dismiss listener from
     * setupDismissActions sets it back to null, so isGuideShowing and getGuideType read it as the
     * live guide.
     */
    private GuidePopup popup;
    /**
     * Nothing in this class assigns it. The dialog branches in isGuideShowing, dismissAll, onTouch
     * and setupDismissActions act only when it is non-null.
     */
    private Dialog dialog;
    private GuideDismissListener dismissListener;
    /**
     * Static, so it is shared by every GuideManager. It is raised when the guideNew2 guide is
     * shown and lowered by the dialog dismiss listener from setupDismissActions.
     */
    public static int showingCount;

    public GuideManager() {
    }

    /**
     * 
     * <p>
     * Description: 显示引导
     * </p>
     * 
     * @param ac
     * @param view
     * @param tabLocationPoint
     * @param type
     */
    public void showGuide(Activity ac, View view, int[] tabLocationPoint, String type) {
        // A null activity or anchor leaves nothing to inflate or anchor to, so the call does
        // nothing.
        if (ac == null || view == null) {
            return;
        }

        
        // A request that arrives while a guide is already up is dropped, not queued.
        if (isGuideShowing()) {
            // 已显示引导则不再显示任何引导
            return;
        }
        
        // Keys are compared with equals on the constant, so a null or unknown type falls through
        // every branch and shows nothing.
        if("guideNew2".equals(type)) {
            int runTimes = SPHelper.getInstance().getInt(CONSTANT.IREADER_RUN_TIMES, 0);

            // The folder guide waits until the stored run count reaches 2. For example, a count of
            // 1 shows nothing and sets no flag, so a later call can try again.
            if (runTimes >= 2) {
                // Set before the popup opens; the guideNew2 dismiss listener from
                // setupDismissActions resets it to false.
                GlobalFieldRely.isShowingFolderGuide = true;
                showNewGuide(ac, view, tabLocationPoint);
                showingCount++ ;
            }
        } else if("guideOld19".equals(type)) {
            // This branch passes no activity, because showReadSettingGuide inflates with the
            // application context.
            showReadSettingGuide(view);
        } else if("guide_idea_circel_communication".equals(type)) {
            showCircleEntry(ac, view);
        } else if("guide_send_gift".equals(type) || "guide_send_gift_cartoon".equals(type)) {
            showGiftGuide(ac, view, type);
        }else if("guide_free_channel".equals(type)) {
            showFreeChannelGuide(ac, view);
        }else if("guide_long_press_hide_danmu".equals(type)) {
            showDanmuGuide(ac,view);
        }
    }
    
    /**
     * 
     * <p>Description: 公开的显示引导接口,如果调用此方法显示的引导有特定位置的,则要外部去设置DismissListener
     * @param ac
     * @param view
     * @param type 引导key
     */
    public void showGuideByKey(Activity ac, View view, String type) {
        // A zeroed two-element array passes the length check in showNewGuide. The folder guide's
        // highlight box therefore lands at margin 0,0.
        showGuide(ac, view, new int[2], type);
    }
    
    public ColorMatrixColorFilter getNightFilter() {

        return Util.getNightModeColorFilter();
    }
    
    /**
     * 
     * <p>Description: 显示中间提示并在以后所有事件之后都消失
     */
    public void showCenterRemind(Activity act, final String type) {
        if (isGuideShowing()) {
            // 已显示引导则不再显示任何引导
            return;
        }
        
        if (act == null) {
            return;
        }
        
        // The popup is anchored to the decor view at the bottom, so the caller needs no anchor
        // view.
        View contentView = GuidePopupBase.inflateView(act, R.layout.guide_read_center_remind);
        popup = new GuidePopup(contentView);
        popup.setClippingEnabled(false);
        popup.showAtLocation(act.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        // 显示过就设置为true避免以后再显示
        SPHelperTemp.getInstance().setBoolean("guideNew12", true);
        setupDismissActions(type);
    }

    /**
     * 
     * <p>
     * Description: 显示新的引导
     * </p>
     * 
     * @param ac
     * @param view
     * @param tabLocationPoint
     */
    public void showNewGuide(Activity ac, View view, int[] tabLocationPoint) {
        ViewGroup viewGroup = (ViewGroup) GuidePopupBase.inflateView(ac, R.layout.guide_create_book_group);
        RelativeLayout rlContent = (RelativeLayout) viewGroup.findViewById(R.id.rl_book);
        ImageView ivToch = (ImageView) viewGroup.findViewById(R.id.iv_touch);
        ImageView ivTouchCircle = (ImageView) viewGroup.findViewById(R.id.iv_touch_circle);
        
        // Index 0 is the left margin and index 1 the top margin, in pixels. Inside this branch the
        // anchor is cast to BookImageView, so any other view type throws ClassCastException.
        if (tabLocationPoint != null && tabLocationPoint.length > 1) {
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) rlContent
                    .getLayoutParams();
            rlp.topMargin = tabLocationPoint[1];
            rlp.leftMargin = tabLocationPoint[0];
            // Without a single cover, the box keeps its layout size and only moves.
            if (((BookImageView) view).getSingleCover() != null) {
                rlp.height = ((BookImageView) view).getSingleCover().getCoverHeight();
                rlp.width = ((BookImageView) view).getSingleCover().getCoverWidth();
            }
            
            rlContent.setLayoutParams(rlp);
        }

        popup = new GuidePopup(viewGroup);
        // A transparent background replaces the backdrop that GuidePopupBase.initPopup sets.
        popup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            rlContent.getBackground().setColorFilter(getNightFilter());
            ivToch.setColorFilter(getNightFilter());
        }
        popup.setWidth(DeviceInfor.DisplayWidth());
        // The height is the screen height minus the status bar and the smart-bar height that Util
        // reports. For example, 1920 - 72 - 0 = 1848 px.
        popup.setHeight(DeviceInfor.DisplayHeight() - Util.getStatusBarHeight() - Util.getMZSmartBarHeight());
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        // The popup is not touchable, so the window underneath receives touches while the guide is
        // up.
        popup.setTouchable(false);
        popup.setClippingEnabled(false);
        popup.showAtLocation(view, Gravity.TOP, 0, 0);

        // Ring pulse: alpha goes from 0.5 to 0.2 and scale from 1.0 to 0.5 about the ring's
        // centre, each over 1000 ms, reversing forever. The hand icon runs only the scale part.
        AnimationSet animationSet = new AnimationSet(true);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 0.2f);
        alphaAnimation.setDuration(1000);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(1000);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnimation);
        animationSet.setRepeatMode(Animation.REVERSE);
        animationSet.setRepeatCount(Animation.INFINITE);
        ivTouchCircle.startAnimation(animationSet);
        ivToch.startAnimation(scaleAnimation);

        // Must come after the popup is assigned above, because setupDismissActions hooks its
        // listeners onto the current popup field.
        setupDismissActions("guideNew2");
        // 显示过就设置为true避免以后再显示
        SPHelperTemp.getInstance().setBoolean("guideNew2", true);
    }

    /**
     * 
     * <p>
     * Description:显示随心聊入口引导
     * </p>
     * 
     * @param ac
     * @param view
     */
    public void showCircleEntry(Activity ac, View view) {
        ViewGroup viewGroup = (ViewGroup) GuidePopupBase.inflateView(ac, R.layout.guide_circle_entry);

        TextView tvTip = (TextView) viewGroup.findViewById(R.id.tv_tip);
        Drawable bg = null;
        // The bubble background is chosen once, when the guide is shown; a later night-mode change
        // does not update it.
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            bg = APP.getResources().getDrawable(R.drawable.guide_tip_night_bg);
        } else {
            bg = APP.getResources().getDrawable(R.drawable.guide_tip_bg);
        }
        tvTip.setBackgroundDrawable(bg);

        popup = new GuidePopup(viewGroup);
        popup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setTouchable(false);
        popup.setClippingEnabled(false);
        popup.showAtLocation(view, Gravity.TOP, 0, 0);

        // Both X values are 0, so the tip moves only vertically. It rises by 15% of its own height
        // and falls back every 800 ms.
        TranslateAnimation translate = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, -0.15f);
        translate.setDuration(800);
        translate.setRepeatMode(Animation.REVERSE);
        translate.setRepeatCount(Animation.INFINITE);
        tvTip.startAnimation(translate);

        setupDismissActions("guide_idea_circel_communication");
        // 显示过就设置为true避免以后再显示
        SPHelperTemp.getInstance().setBoolean("guide_idea_circel_communication", true);
    }
    
    /**
     * 
     * <p>Description: 显示赠送礼物引导,一个是单行本的一个是书架的,但是都差不多
     * @param ac 活动
     * @param view 要根据view的位置显示
     * @param type 引导Key
     */
    public void showGiftGuide(Activity ac, View view, String type) {
        
        ViewGroup viewGroup = (ViewGroup) GuidePopupBase.inflateView(ac, R.layout.guide_send_gift);

        
        TextView tvTip = (TextView) viewGroup.findViewById(R.id.tv_tip);
        Drawable bg = null;
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            bg = APP.getResources().getDrawable(R.drawable.icon_gift_guide);
        } else {
            bg = APP.getResources().getDrawable(R.drawable.icon_gift_guide);
        }
        tvTip.setBackgroundDrawable(bg);
       
        // Horizontal shift: 56 dp to the left for guide_send_gift and 2 dp for the cartoon key. At
        // density 2 that gives -112 or -4 px.
        int offset = 0;
        if("guide_send_gift".equals(type)) {
            offset = -Util.dipToPixelRounded(ac, 56);
        } else {
            offset = -Util.dipToPixelRounded(ac, 2);
        }
        
        popup = new GuidePopup(viewGroup);
        popup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setTouchable(false);
        popup.setClippingEnabled(false);
        popup.showAtLocation(view, Gravity.TOP, offset, 0);
        // The listener gets the passed type, but the key stored below is always guide_send_gift,
        // even for the cartoon key.
        setupDismissActions(type);
        // 显示过就设置为true避免以后再显示
        SPHelperTemp.getInstance().setBoolean("guide_send_gift", true);
    }
    
    /**
     * 
     * <p>Description: 旧版引导,已废弃,不再显示任何内容
     * @param ac
     * @param view
     */
    @Deprecated
    public void showLegacyGuide(Activity ac, View view) {
    }
    /***
     * 显示免费频道的引导
     * @param activity
     * @param view
     */
    private void showFreeChannelGuide(Activity activity, View view) {
        // Also returns early when the activity is finishing.
        if (activity == null || view == null || activity.isFinishing()) {
            return;
        }
        final VoiceChannelGuideView guideView = new VoiceChannelGuideView(activity);
        // getShown is forced to false for this popup, whatever setShown was given.
        popup = new GuidePopup(guideView) {
            @Override
            public boolean getShown() {
                return false;
            }
        };
        
        // The anchor must be a SlidingCenterTabStrip; any other view throws ClassCastException
        // here.
        SlidingCenterTabStrip parentLayout = (SlidingCenterTabStrip) view;
        // With no background, focus or touch, the bubble is only visual.
        popup.setBackgroundDrawable(null);
        popup.setFocusable(false);
        popup.setOutsideTouchable(false);
        popup.setTouchable(false);
        // 获取自身的长宽高
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        String tabTag = "";
        int xOffset = parentLayout.getTabOffset(tabTag); // 获取tab的位置
        
        // 三角区距左边的距离
        int distanceLeft = Util.dipToPixel(activity, 6);
        int arrowW = Util.dipToPixel(activity, 9);
        // Tabs within 160 dp of the right edge get the arrow 160 dp in from the bubble's left
        // edge. Otherwise the arrow sits 6 dp in, and the bubble shifts so the arrow's middle
        // meets the tab. At density 1 with width 720: a tab at 600 exceeds 560, giving 600 - 160 =
        // 440. A tab at 100 gives 100 - (6 + 4) = 90, since 9 / 2 is 4 in integer division.
        if (xOffset > (PluginRely.getDisplayWidth()-Util.dipToPixel(activity, 160))) {
            //如果偏移距离超过分类宽的,则向右靠去
            distanceLeft = Util.dipToPixel(activity, 160);
            xOffset = xOffset - distanceLeft;
            LOG.I("Guide", "xOffset "+"右边" + xOffset);
        } else {
            xOffset = xOffset - (distanceLeft + arrowW / 2);
            LOG.I("Guide", "xOffset "+"左边" + xOffset);
        }
        
        // The guide view draws its arrow at distanceLeft, which matches the shift applied to
        // xOffset above.
        guideView.setXOffset(distanceLeft);
        // A negative offset shows nothing and leaves guide_free_channel unset.
        if(xOffset >= 0){
            popup.showAsDropDown(view, xOffset, -Util.dipToPixel(activity, 10));
            // This path sets its own dismiss listener and does not use setupDismissActions. So
            // dismissListener is not called and the popup field is not cleared when this guide
            // closes.
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                
                @Override
                public void onDismiss() {
                    guideView.cancelAnimation();
                    SPHelperTemp.getInstance().setBoolean("guide_free_channel", true);
                }
            });
            // Captured locally so the delayed task closes this popup even if another guide
            // replaces the popup field first.
            final GuidePopup freeChannelPopup = popup;
            // Closes the bubble after 2000 ms. The flag is stored by the dismiss listener, either
            // then or on an earlier dismiss.
            view.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    freeChannelPopup.dismiss();
                }
            }, 2000);
        }
        
    }

    public void showReadSettingGuide(View view){
        // For the casts here to work, the root of guide_read_setting must be a RelativeLayout and
        // guide_slide_left must be a frame animation.
        RelativeLayout viewGroup = (RelativeLayout) GuidePopupBase.inflateView(APP.getAppContext(), R.layout.guide_read_setting);
        ImageView imageView = (ImageView)viewGroup.findViewById(R.id.iv_slide_to_right);
        imageView.setImageResource(R.drawable.guide_slide_left);
        AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getDrawable();
        animationDrawable.start();

        popup = new GuidePopup(viewGroup);
        popup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        popup.setTouchable(false);
        // The only guide here that sets guideType, so getGuideType reports 19 while it is shown.
        // It also installs no dismiss actions and stores no flag.
        popup.guideType = 19;
        popup.showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }
    
    public void showDanmuGuide(Activity ac, View view){
        ViewGroup viewGroup = (ViewGroup) GuidePopupBase.inflateView(ac, R.layout.guide_long_press_hide_danmu);

        popup = new GuidePopup(viewGroup);
        popup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        popup.setFocusable(true);
        popup.setOutsideTouchable(false);
        popup.setTouchable(false);
        popup.setClippingEnabled(false);
        // The enter and exit animation comes from this style rather than from code.
        popup.setAnimationStyle(R.style.guide_hide_danmu_animation);
        popup.showAtLocation(view, Gravity.CENTER, 0, 0);
        setupDismissActions("guide_long_press_hide_danmu");
        // 显示过就设置为true避免以后再显示
        SPHelperTemp.getInstance().setBoolean("guide_long_press_hide_danmu", true);
    }
    
    /**
     * 
     * <p>Description: 设置引导消失的操作,任意触摸时都会消失,消失时通知监听器
     * @param type
     */
    private void setupDismissActions(final String type) {
        // On dismiss, the guideNew2 key resets the folder flag, the listener receives the key, and
        // popup becomes null so isGuideShowing turns false.
        if (popup != null) {
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    if ("guideNew2".equals(type)) {
                        GlobalFieldRely.isShowingFolderGuide = false;
                    }
                    if (dismissListener != null) {
                        dismissListener.onGuideDismissed(type);
                    }
                    popup = null;

                }
            });
        }
        if (popup != null) {
            // Any touch closes the guide. Returning false lets the popup go on handling the event
            // normally.
            popup.setTouchInterceptor(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // 点击就消失
                    dismissAll();
                    return false;
                }
            });
        }

        if (dialog != null) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Lowers the count raised in showGuide, but only when a dialog is dismissed.
                    showingCount --;
                    
                }
            });
        }
    }

    /**
     * 
     * <p>
     * Description: 消除所有引导
     * </p>
     */
    public void dismissAll() {
        // Dismissing the popup fires its listener from setupDismissActions, which clears the popup
        // field.
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 
     * <p>
     * Description: 是否已显示引导
     * </p>
     * 
     * @return
     */
    public boolean isGuideShowing() {
        // A non-null popup or dialog that is no longer showing counts as no guide.
        if ((popup != null && popup.isShowing()) || (dialog != null && dialog.isShowing())) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * 
     * <p>Description: 若没有引导显示,返回0的引导类型
     * @return
     */
    public int getGuideType() {
        // Returns the live popup's guideType, or 0 when no popup is showing.
        return (popup != null && popup.isShowing()) ? popup.guideType : 0;
    }

    public void setDismissListener(GuideDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Lets the manager act as a touch listener on a view. It closes the dialog and returns false,
     * so the view still handles the touch.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        return false;
    }

    /**
     * 引导消失监听器
     */
    public interface GuideDismissListener {
        /**
         * Called with the guide key by the popup dismiss listener from setupDismissActions.
         */
        void onGuideDismissed(String key);
    }
}
