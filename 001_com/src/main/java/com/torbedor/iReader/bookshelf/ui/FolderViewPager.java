/*
 * ViewPager for swiping between folder pages. At construction it swaps ViewPager's private
 * mScroller field, via reflection, for a ZYViewPagerScroller with a decelerate interpolator and a
 * 400 ms duration. onInterceptTouchEvent blocks horizontal paging while the shelf is in
 * Edit_Normal mode or while the attached fragment reports a dialog or grid as shown. In every
 * other case it defers to ViewPager's own interception.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.ui.extension.view.ZYViewPagerScroller;

import java.lang.reflect.Field;

public class FolderViewPager extends ViewPager {

	private BookShelfFragment shelfFragment;
	/** 替换 ViewPager 的 mScroller 以控制滑动时长 */
	private ZYViewPagerScroller scroller;

	protected float initialX;

	public FolderViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout(context);
		initScroller(context);
	}

	public FolderViewPager(Context context) {
		super(context);
		initLayout(context);
		initScroller(context);
	}

	private void initLayout(Context context) {
	}

	/**
	 * If the field lookup or assignment throws, the stack trace is printed and the pager keeps its
	 * default scroller.
	 */
	private void initScroller(Context context) {
		try {
			Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
			scrollerField.setAccessible(true);
			scroller = new ZYViewPagerScroller(context, AnimationUtils.loadInterpolator(context, R.anim.interpolator_decelerate));
			scrollerField.set(this, scroller);
			scroller.setZYDuration(400);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Until this is set, the dialog and grid checks are skipped and only the shelf mode can block
	 * paging.
	 */
	public void setBookShelfFragment(BookShelfFragment bookShelfFragment) {
		shelfFragment = bookShelfFragment;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		/**
		 * 屏蔽 左右滑动 process touch event 首先要看item是不是可以拖动
		 */
		boolean isFolderEdit =  BookshelfItemManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Edit_Normal;
		boolean isDialogShow = shelfFragment != null && (shelfFragment.isDialogShowing() || shelfFragment.isAnyGridShown());
		// Paging is intercepted only when every blocker is false; the checks come first, so
		// super.onInterceptTouchEvent is not called while any blocker is active.
		return !isFolderEdit && !isDialogShow && super.onInterceptTouchEvent(event) ;
	}

}
