package com.torbedor.iReader.Plug.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Fragment插件接口设计
 */
public interface FragmentPlugin
{
	/**
	 * 宿主会调用本方法，将Activity上下文传入交给插件
	 * @param activity Activity上下文
	 * @param pack 包装了上下文和其他将要传给插件的参数
	 */
	void attach(Activity activity, PluginPackage pack);

	/**
	 * 当fragment被创建时，宿主会调用本方法来传递参数/数据。
	 * @param arguments 创建fragment时的参数
	 */
	void onCreate(Intent arguments);
	
	/**
	 * 返回键按下
	 * @return 是否消耗事件
	 */
	boolean onBackPressed();
	
	/**
	 * 按键事件
	 */
	boolean onKeyDown(int keyCode,KeyEvent event);
}
