/*
 * A base for a popup-style layout whose subclasses supply a setup routine and their own show and
 * hide animations. Calling show or hide plays the matching animation, or skips it when animations
 * are turned off. As each animation starts and ends, the same numeric phase code goes to both the
 * page-state listener and the tab-change listener. The visibility listener is told separately when
 * the window is shown or hidden.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;

import com.torbedor.iReader.View.box.NightShadowRelativeLayout;

public abstract class AbsCommonWindow extends NightShadowRelativeLayout {
	
	protected OnTabChangeListener bkshAnimationListener;
	protected OnPageStateListener animationListener;	
	protected OnVisibilityListener statusListener;
	protected OnCloseListener dismissListener;
	/**
	 * Animations are on by default; when this is false, show and hide run no animation and send no
	 * phase codes.
	 */
	protected boolean showAnimation = true;

	public AbsCommonWindow(Context context) {
		super(context);
		init(context);
	}
	
	public AbsCommonWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public AbsCommonWindow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Runs inside the constructor, before a subclass's own field initializers have run, so it must
	 * not depend on those fields.
	 */
	protected abstract void init(Context context);
	
	// 弹窗显示
	public void show(){
		// onShown fires right after the animation is started, not when it finishes.
		if(showAnimation)									
			startShowAnimation();				
		if(statusListener != null)
			statusListener.onShown();		
	}
	
	// 弹窗隐藏
	public void hide(){			
		// When animating, onHidden is not called here; the hidden state reaches listeners only as
		// phase 4 at the animation's end.
		if(showAnimation)			
			startHideAnimation();				
		else{
			if(statusListener != null)
				statusListener.onHidden();
		}
	}
	
	// 弹窗弹出动画
	private void startShowAnimation(){
		Animation animation = createShowAnimation();
		// The listener is attached before starting, so the start callback that sends phase 1 is
		// not missed.
		animation.setAnimationListener(showAnimationListener);
		startAnimation(animation);
	}
	
	// 弹窗隐藏动画
	private void startHideAnimation(){
		Animation animation = createHideAnimation();
		animation.setAnimationListener(hideAnimationListener);
		startAnimation(animation);
	}
	
	protected abstract Animation createShowAnimation();
	
	protected abstract Animation createHideAnimation();
	
	// 状态值：1 弹出开始，2 弹出结束，3 隐藏开始，4 隐藏结束
	protected Animation.AnimationListener showAnimationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {		
			if(animationListener != null)
				animationListener.onPageState(1);						
			if(bkshAnimationListener != null) {
				bkshAnimationListener.onTabChanged(1);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if(animationListener != null)
				animationListener.onPageState(2);		
			// Both listeners always get the same code, so either one alone can follow the full
			// sequence 1 to 4.
			if(bkshAnimationListener != null) {
				bkshAnimationListener.onTabChanged(2);
			}
		}
	};
	
	protected Animation.AnimationListener hideAnimationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
			if(animationListener != null)
				animationListener.onPageState(3);		
			if(bkshAnimationListener != null) {
				bkshAnimationListener.onTabChanged(3);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if(animationListener != null)
				animationListener.onPageState(4);		
			if(bkshAnimationListener != null) {
				bkshAnimationListener.onTabChanged(4);
			}
		}
	};
	
	/**
	 * 设置动画效果监听
	 * @param iAnimationListener
	 */
	public void setAnimationListener(OnPageStateListener iAnimationListener){
		animationListener = iAnimationListener;
	}
	
	public void setBkshAnimationListener(OnTabChangeListener listener) {
		this.bkshAnimationListener = listener;
	}
	
	/**
	 * 设置弹窗状态监听
	 * @param iStatusListener
	 */
	public void setStatusListener(OnVisibilityListener iStatusListener){
		statusListener = iStatusListener;
	}
	
	/**
	 * 弹窗是否需要动画效果
	 * @return showAnimation
	 */
	public boolean isShowAnimation() {
		return showAnimation;
	}

	/**
	 * 设置弹窗是否需要动画效果
	 * @param showAnimation
	 */
	public void setShowAnimation(boolean showAnimation) {
		// Takes effect on the next show or hide call; an animation already running is left as it
		// is.
		this.showAnimation = showAnimation;
	}
	
}
