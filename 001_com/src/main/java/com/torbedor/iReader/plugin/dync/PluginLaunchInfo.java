/*
 * Describes one launch target, either an Activity class or a BaseFragment class, together with its
 * argument Bundle, and opens it from a given Activity. start and startForResult choose the route.
 * An Activity target gets an explicit Intent from createIntent. A fragment target is pushed onto
 * the caller's cover fragment manager when the caller is an ActivityBase that is also
 * APP.getCurrActivity(); otherwise it is hosted by ActivityContainer through an Intent carrying
 * the same args. startForResult first offers the launch to startNotFullScreen. The launch methods
 * write into args, so the flags they add stay on this object for later calls.
 */
package com.torbedor.iReader.plugin.dync;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.plugin.PlatForm;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.torbedor.iReader.ui.activity.ActivityNotFullScreen;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

/**
 * LaunchInfo 用于启动功能页面
 *
 */
public class PluginLaunchInfo {

	public final static int TYPE_ACTIVITY = 1;
	public final static int TYPE_FRAGMENT = 2;

	public String pluginId;
	/**
	 * Must be TYPE_ACTIVITY or TYPE_FRAGMENT; any other value makes start and startForResult
	 * return false.
	 */
	public int targetType;
	/**
	 * createFragment builds it with Class.newInstance, so a fragment class needs an accessible
	 * no-argument constructor.
	 */
	public Class targetClass;
	/**
	 * May be null; the launch methods create an empty Bundle when they need to add flags.
	 */
	public Bundle args;

	//创建 Fragment
	public BaseFragment createFragment() {
		if (targetType != TYPE_FRAGMENT) {
			return null;
		}

		// The PlatForm entry is added only when args already exists, so a pluginweb_search target
		// with null args gets no platForm.
		if ("pluginweb_search".equalsIgnoreCase(pluginId) && args != null) {
			args.putSerializable("platForm", new PlatForm("pluginweb_search"));
		}

		BaseFragment fragment = null;
		try {
			// Any failure, including a ClassCastException when targetClass is not a BaseFragment,
			// is passed to CrashHandler and the method returns null.
			fragment = (BaseFragment) targetClass.newInstance();
			fragment.setArguments(args);
		} catch (Throwable e) {
			CrashHandler.throwCustomCrash(e);
			fragment = null;
		}

		return fragment;
	}
	//创建 Intent 只在Activity使用
	public Intent createIntent(Activity activity) {
		if (targetType != TYPE_ACTIVITY) {
			return null;
		}

		if ("pluginweb_search".equalsIgnoreCase(pluginId) && args != null) {
			args.putSerializable("platForm", new PlatForm("pluginweb_search"));
		}

		Intent intent = new Intent(activity, targetClass);
		if (args != null) {
			intent.putExtras(args);
		}
		return intent;
	}

	/**
	 * 启动功能
	 */
	public boolean start(Activity activity){
		if (activity == null)
			return false;
		
		if (targetType == TYPE_ACTIVITY) {
			boolean result = true;
			// args must exist before the skip flag is written, because createIntent copies args
			// into the Intent only when it is non-null.
			if (args == null) args = new Bundle();
			args.putBoolean("BUNDLE_KEY_SKIP_START_ACTIVITY", true); 
			activity.startActivity(createIntent(activity));
			// ClubPlayerActivity enters from the bottom; every other activity enters from the
			// left.
			if (targetClass == ClubPlayerActivity.class) {
				Util.overridePendingTransition(activity, R.anim.push_bottom_in, 0);
			} else {
				Util.overridePendingTransition(activity, R.anim.push_left_in, 0);
			}
			return result;
		} else if (targetType == TYPE_FRAGMENT) {
			// The fragment is shown in place only when the caller is an ActivityBase and is the
			// current activity; a plain or background Activity gets a new ActivityContainer
			// instead.
			if (!(activity instanceof ActivityBase) || activity != APP.getCurrActivity()) {
				if (args == null) args = new Bundle();
				args.putBoolean("BUNDLE_KEY_SKIP_START_ACTIVITY", true); 
				Intent intent = new Intent(activity, ActivityContainer.class);
				intent.putExtras(args);
				activity.startActivity(intent);
				Util.overridePendingTransition(activity, R.anim.push_left_in, 0);
			} else {
				((ActivityBase) activity).getCoverFragmentManager().startDyncFragmentForResult(
						createFragment(),
						0);
			}
			return true;
		} else {
			return false;
		}
		

	}	
	
	
	/**
	 * 启动功能,可以回调
	 * 
	 * 
	 * @param activity
	 * @param resultCode
	 * @return true 正常启动 false 参数不对或者非正常启动
	 */
	public boolean startForResult( boolean isUsePlatAnim, Activity activity, int resultCode) {
		if (activity == null) {
			return false;
		}

		boolean result = true;
		// A non-fullscreen request takes priority over targetType: startNotFullScreen launches the
		// host itself, and this method returns true without checking the target.
		if (startNotFullScreen(activity, resultCode)) {
			return result;
		}

		if (targetType == TYPE_ACTIVITY) {
			if (args == null) args = new Bundle();
			args.putBoolean("BUNDLE_KEY_SKIP_START_ACTIVITY", true);
			activity.startActivityForResult(createIntent(activity), resultCode);
			if (targetClass == ClubPlayerActivity.class) {
				Util.overridePendingTransition(activity, R.anim.push_bottom_in, R.anim.anim_none);
			} else {
				Util.overridePendingTransition(activity, R.anim.push_left_in, 0);
			}
		} else if (targetType == TYPE_FRAGMENT) {
			// A newActivity flag in args forces the container route, even when the fragment could
			// be shown in place.
			boolean newActivity = args!=null&&args.getBoolean("newActivity",false);
			if (!(activity instanceof ActivityBase) || activity != APP.getCurrActivity() || newActivity) {
				Intent intent = new Intent(activity, ActivityContainer.class);
				if (args == null) args = new Bundle();
				args.putBoolean("BUNDLE_KEY_SKIP_START_ACTIVITY", true);
				intent.putExtras(args);
				intent.putExtra("isFromLogin",args==null||!args.getBoolean("newActivity"));
				activity.startActivityForResult(intent, resultCode);
				// args can override the transition with inAnim and outAnim resource ids; the
				// defaults are a left push-in and 0 for the outgoing side.
				int inAnim = args.getInt("inAnim", R.anim.push_left_in);
				int outAnim = args.getInt("outAnim", 0);
				Util.overridePendingTransition(activity, inAnim, outAnim);	
			} else {
				((ActivityBase) activity).getCoverFragmentManager().startDyncFragmentForResult(isUsePlatAnim, createFragment(), resultCode);
			}
		}else{
			result = false;
		}
		return result;
	}	

	public boolean startForResult( Activity activity, int resultCode) {
		// Defaults isUsePlatAnim to true.
		return startForResult(true, activity, resultCode);
	}

	/**
	 * 如果需要非全屏  args 里必须添加 Bundle.putBoolean("BUNDLE_KEY_NOT_FULLSCREEN", true);
	 *
	 * @param activity 参数为空会返回false
	 *
	 * @return true 正常启动 false 参数不对或者非正常启动
	 */
	private boolean startNotFullScreen(Activity activity, int resultCode) {
		// Acts only when args holds BUNDLE_KEY_NOT_FULLSCREEN set to true; in every other case it
		// returns false and the caller continues with its normal routing.
		if (args != null && args.getBoolean("BUNDLE_KEY_NOT_FULLSCREEN", false)) {
			if (activity == null) {
				return false;
			}
			args.putBoolean("BUNDLE_KEY_SKIP_START_ACTIVITY", true);
			Intent intent = new Intent(activity, ActivityNotFullScreen.class);
			intent.putExtras(args);
			// When resultCode equals Activity.RESULT_OK (-1), the host is started without a result
			// callback; any other code goes through startActivityForResult.
			if (Activity.RESULT_OK == resultCode) {
				activity.startActivity(intent);
			} else {
				activity.startActivityForResult(intent, resultCode);
			}
			Util.overridePendingTransition(activity, R.anim.slide_in_bottom_500, 0);
			return true;
		}
		return false;
	}

}
