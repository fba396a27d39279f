/*
 * Static helpers for an activity's system bars: showing or hiding the navigation and status bars
 * through system UI visibility flags, tinting the status bar through SystemBarTintManager on API
 * 19 and up, and setting the navigation bar color on API 21 and up. Whether immersive flags or
 * plain visible/low-profile flags are used depends on the read config's immersive setting and the
 * DeviceInfor checks. A static default navigation color, changed by setDefaultNavigationBarColor,
 * is what adjustNavigationBarColorForDayOrNightMode applies, darkened in night mode, for
 * night-shadow containers outside the reading activities.
 */
package com.torbedor.iReader.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import app.reader.util.ThemeColors;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.View.box.NightShadowLinearLayout;
import com.torbedor.iReader.View.box.NightShadowRelativeLayout;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.ActivityBookBrowserNotebook;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_HTML;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.AppLockActivityBase;
import com.torbedor.iReader.uploadicon.ActivityUploadIconEdit;

@SuppressWarnings("deprecation")
public class SystemBarUtil
{
	private static final String nightModeViewTag = "night_mode_view_tag";
	/**
	 * Starts as white and is used as-is in day mode and as the blend base in night mode.
	 */
	private static int defaultNavigationBarColor = Color.WHITE;

	public static void setNavVisibility(boolean visible, Activity activity) {

		// These layout flags are set in both branches, so content is laid out as if the bars were
		// hidden and does not shift when they toggle.
		int newVis = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

	    if (!visible) {
	        // Hiding adds hide-navigation, fullscreen and sticky immersive, so a swipe shows the
	        // bars only transiently before they hide again.
	        newVis |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	        activity.getWindow().getDecorView().setSystemUiVisibility(newVis);
	    } else {
			// Forcing not-fullscreen on the window lets the status bar show while the stable
			// layout flags stay in place.
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			activity.getWindow().getDecorView().setSystemUiVisibility(newVis);
        }
	}
	/**
	 * 打开 虚拟键盘
	 */
    @SuppressWarnings("deprecation")
	public static void openNavigationBar(Activity activity)
	{
    	// Same decision in all three open/close methods: immersive setting on and device supports
    	// it uses setNavVisibility; else only a device with a navigation bar gets flags; with
    	// neither, nothing changes.
    	if (ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive && 
                DeviceInfor.isCanImmersive(activity.getApplicationContext()))
        {
        	//沉浸式模式 & 有虚拟键盘
        	setNavVisibility(true, activity);	
        }else if (DeviceInfor.hasNavigationBar(activity.getApplicationContext()))
        {
        	//传统模式&有虚拟键盘
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
	}

	/**
	 * 关闭 虚拟键盘 && 沉浸式
	 */
    @SuppressWarnings("deprecation")
	public static void closeNavigationBar(Activity activity)
	{
		if (ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive && 
                DeviceInfor.isCanImmersive(activity.getApplicationContext()))
        {	
			//沉浸式模式 并且 有虚拟键盘
			setNavVisibility(false, activity);
        	
        }else if (DeviceInfor.hasNavigationBar(activity.getApplicationContext()))
        {
        	//传统 & 虚拟键盘
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
	}

	/**
	 * 关闭 虚拟键盘 && 沉浸式 && 隐藏全屏显示的顶部状态栏 (全屏显示情况下，才有效！)
	 * @param full :true 全屏
	 */
    @SuppressWarnings("deprecation")
	public static void closeNavigationBar(Activity activity, boolean full) {

        if (ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive &&
                DeviceInfor.isCanImmersive(activity.getApplicationContext())) {
        	//沉浸式模式 并且 有虚拟键盘
        	setNavVisibility(false, activity);
        	
        }else if (DeviceInfor.hasNavigationBar(activity.getApplicationContext())) {
        	//传统 & 虚拟键盘
			int flags =View.SYSTEM_UI_FLAG_LOW_PROFILE;

			// Example: full=true gives LOW_PROFILE|FULLSCREEN|LAYOUT_STABLE|IMMERSIVE_STICKY,
			// hiding the status bar; full=false only dims the bars.
			if(full){
				//全屏显示的情况下，会展示状态栏(包含电池电量.等)，隐藏该状态栏
				flags = View.SYSTEM_UI_FLAG_LOW_PROFILE|View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY ;
			}
            activity.getWindow().getDecorView().setSystemUiVisibility(flags);
        }
	}
    
	public static SystemBarTintManager getSystemBar(Activity activity)
	{
		SystemBarTintManager mTintManager = null;
		try
		{
			// Delegates with isTXT false, so the tint always comes from the read_menu_bg resource;
			// any Throwable gives null.
			mTintManager = getSystemBar(activity,false);
		}
		catch (Throwable e)
		{
			mTintManager = null;
		}
		return mTintManager;
	}
	
	@SuppressWarnings("deprecation")
    public static SystemBarTintManager getSystemBar(Activity activity,boolean isTXT)
	{
		SystemBarTintManager mTintManager = null;
		try
		{
			 // Below API 19 nothing is done and null is returned; setSystemBarTheme and
			 // setSystemBarEnabled both tolerate that null.
			 if (Build.VERSION.SDK_INT >= 19)
			 { // 4.4
	            setTranslucentStatusFlag(true, activity);
	            // 更换为自己的Manager
	            mTintManager = new SystemBarTintManager(activity);
	            mTintManager.setStatusBarTintEnabled(true);
	            mTintManager.setNavigationBarTintEnabled(true);
	            // A backgroundColor of 0 is treated as unset and falls back to the resource color,
	            // in both this method and setSystemBarTheme.
	            if(isTXT && ThemeColors.backgroundColor!=0)
	            {
	            	mTintManager.setStatusBarTintColor(ThemeColors.backgroundColor);
	            }else
	            {
	            	mTintManager.setStatusBarTintResource(R.color.read_menu_bg);
	            }	           
	            
	            // The tint color is configured but the status tint is left disabled;
	            // setSystemBarEnabled(manager, true) turns it on later.
	            mTintManager.setStatusBarTintEnabled(false);
			 }
		} catch (Throwable e) {
			mTintManager = null;
		}

		return mTintManager;
	}
	
	public static void setSystemBarNoFull(Activity activity)
	{
		if (Build.VERSION.SDK_INT >= 19)
		{ // 4.4
			// Clears only the translucent-status flag set by getSystemBar, leaving other window
			// flags as they are.
			setTranslucentStatusFlag(false, activity);		
		}
	}
	
	/** 
	 * 设置systembar状态颜色
	 */
	public static void setSystemBarTheme(SystemBarTintManager mTintManager)
	{ 
		if (Build.VERSION.SDK_INT >= 19 && mTintManager != null)
		{
			if(ThemeColors.backgroundColor==0)
			{
				mTintManager.setStatusBarTintResource(R.color.read_menu_bg);
			}else
			{
				mTintManager.setStatusBarTintColor(ThemeColors.backgroundColor);	
			}
		}
	}

	public static void setSystemBarEnabled(SystemBarTintManager mTintManager,boolean enabled)
	{
		try
		{
			if (Build.VERSION.SDK_INT >= 19 && mTintManager != null)
			{
				// Any Throwable from toggling the tint is swallowed, so callers never see a
				// failure.
				mTintManager.setStatusBarTintEnabled(enabled);
			}
		} catch (Throwable e)
		{
		}
	}

	@TargetApi(19)
	private static void setTranslucentStatusFlag(boolean on, Activity activity)
	{

		Window win = activity.getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		// 半透明
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;

		// Example: with flags 0x0100, on ORs in the translucent bit and off clears only that bit,
		// so the 0x0100 bit survives either way.
		if (on)
		{
			winParams.flags |= bits;
		} else
		{
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	/**
	 * 设置NavigationBar颜色
	 * @param window
	 * @param color
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static void setNavigationBarColor(Window window, @ColorInt int color){
		// Below API 21 this is a no-op, since Window.setNavigationBarColor does not exist there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			window.setNavigationBarColor(color);
		}
	}

	/**
	 * 设置默认NavigationBar颜色
	 * @param navigationBarColor
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static void setDefaultNavigationBarColor(@ColorInt int navigationBarColor){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			// Below API 21 the stored default stays unchanged.
			defaultNavigationBarColor = navigationBarColor;
		}
	}

	/**
	 * 为系统背景和自定义背景，解决切换日夜间背景后，导航栏颜色的变化问题。
	 * @param vg
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static void adjustNavigationBarColorForDayOrNightMode(ViewGroup vg){
		// Only night-shadow container views attached to a window on API 21 and up are handled;
		// anything else returns without changes.
		boolean shouldAdjustNavigationBarColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && vg != null && vg.isAttachedToWindow()
				&& (vg instanceof NightShadowFrameLayout || vg instanceof NightShadowLinearLayout || vg instanceof NightShadowRelativeLayout);

		if (shouldAdjustNavigationBarColor){
			Activity curActivity;
			// The view's context may not be an Activity, so the current activity from APP is used
			// instead; if that is null nothing changes.
			if (vg.getContext() instanceof Activity){
				curActivity = (Activity) vg.getContext();
			}else {
				curActivity = APP.getCurrActivity();
			}
			if (curActivity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				View rootView = vg.getRootView();
				if (rootView != null && rootView.isAttachedToWindow()){
					// The window is read from the root view's mWindow field by reflection; if that
					// field is absent or not a Window, nothing is changed.
					Object mWindow = Util.getField(rootView,"mWindow");
					if (mWindow instanceof Window){
						Window curWindow =  (Window) mWindow;
						// Distinguishes the activity's own window from another window, such as a
						// dialog, shown over it.
						boolean isCurWindowOfActivity = curWindow == curActivity.getWindow();

						// Because && binds tighter than ||, the color is set when the activity is
						// not a reading activity, or whenever the window is not the activity's
						// own, even over a reader.
						if (!(curActivity instanceof Activity_BookBrowser_TXT)
								&& !(curActivity instanceof ActivityCartoon)
								&& !(curActivity instanceof Activity_BookBrowser_HTML)
								&& !curActivity.getClass().getName().equals("com.torbedor.iReader.PDF2.ui.ActivityPDF2")
								&& !(curActivity instanceof ActivityBookBrowserNotebook) || !isCurWindowOfActivity){

							if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight){
								//夜间模式下，将默认导航栏颜色与黑色按一定系数混合
								int nightModeNavigationBarColor =  ColorUtils.blendARGB(defaultNavigationBarColor, Color.BLACK, 0.6f);
								// App-lock and icon-upload activities are skipped in both modes,
								// so their navigation bar color is left as they set it.
								if(!(curActivity instanceof AppLockActivityBase) && !(curActivity instanceof ActivityUploadIconEdit)){
									setNavigationBarColor(curWindow, nightModeNavigationBarColor);
								}
							}else {
								if(!(curActivity instanceof AppLockActivityBase) && !(curActivity instanceof ActivityUploadIconEdit)){
									setNavigationBarColor(curWindow, defaultNavigationBarColor);
								}
							}
						}
					}
				}
			}
		}
	}
}
