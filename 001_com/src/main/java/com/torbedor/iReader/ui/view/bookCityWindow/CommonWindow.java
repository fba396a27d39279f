/*
 * Bottom popup that inflates a title bar, a close button and a WindowWebView into itself, and
 * slides them up from the parent's bottom on show and down on hide. Touches inside maskArea reach
 * the children. Touches outside it are swallowed, or they close the window through the
 * OnCloseListener, with or without passing on, depending on dismissByTouchMask and penetrateMask.
 * setSize drives both the animation length and the web view height.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;

public class CommonWindow extends AbsCommonWindow {
	
	protected boolean penetrateMask;			// 穿透背景
	
	protected boolean showMask = true;			// 显示背景(Dialog式)
	
	protected boolean dismissByTouchMask;		// 触摸蒙版区是否隐藏弹窗	
	
	protected boolean showTitleBar = true;		// 显示弹窗TitleBar	
	
	protected boolean showCloseBtn = true;		// 显示弹窗关闭按钮
	
	/**
	 * The default 0, and any value other than 1 or 2, gives 300 ms.
	 */
	protected int size;							// 窗口尺寸,1/2/3对应动画时长500/400/300毫秒	

	protected ImageView closeButton;
	protected TextView titleView;
	protected WindowWebView webView;
	protected RelativeLayout titleBar;
	protected RelativeLayout rootLayout;
	private int tagId;
	protected LayoutInflater layoutInflater;
	/**
	 * Region, in this view's coordinates, that counts as the window; while it is null,
	 * dispatchTouchEvent treats every touch normally.
	 */
	protected Rect maskArea; 
	
	public CommonWindow(Context context) {
		super(context);
	}

	public CommonWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CommonWindow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void init(Context context) {	
		this.setClickable(true);
		// With attachToRoot true, inflate returns the root passed in, so rootLayout is this view
		// and the lookups below search the inflated children.
		rootLayout = (RelativeLayout) ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.common_window, this, true);
		
		titleBar = (RelativeLayout) rootLayout.findViewById(R.id.rl_window_title);
		closeButton = (ImageView) rootLayout.findViewById(R.id.iv_window_close);
		titleView = (TextView) rootLayout.findViewById(R.id.tv_title);
		webView = (WindowWebView) rootLayout.findViewById(R.id.window_webview);
		setupListeners();
	}

	private void setupListeners() {

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dismissListener != null) {
					dismissListener.onClose();
				}
			}
		});

		// title区域
		titleView.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
							
			}
		});

	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		// Setting a listener does not always register it: with dismissByTouchMask on and
		// penetrateMask off, the call closes the window at once and drops l; with both on, l is
		// registered; with dismissByTouchMask off, l is dropped.
		if (dismissByTouchMask && !penetrateMask) {
			if (dismissListener != null) {
				dismissListener.onClose();
			}
		} else {
			if (dismissByTouchMask) {
				super.setOnClickListener(l);				
			}
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (maskArea != null && !maskArea.contains((int)ev.getX(), (int)ev.getY())) {
			if (!dismissByTouchMask) {
				// An outside touch is consumed, so nothing reacts to it while tap-to-dismiss is
				// off.
				return true;
			}
			if (penetrateMask) {
				// 穿透
				showAnimation  = false;
				if(dismissListener != null)
					dismissListener.onClose();	
				// The touch is still dispatched normally and its result is returned, so the
				// gesture is not swallowed here.
				return super.dispatchTouchEvent(ev);
			} else if (!penetrateMask && dismissByTouchMask) {				
				showAnimation  = false;
				if(dismissListener != null)
					dismissListener.onClose();		
				return true;
			}
		}
		
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected Animation createShowAnimation() {
		// Y runs from one parent height down (1) to the resting position (0), so the window slides
		// up from the bottom edge.
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, 1,
				Animation.RELATIVE_TO_PARENT, 0);
		animation.setDuration(size == 1 ? 500
				: (size == 2 ? 400 : 300));
		return animation;
	}

	@Override
	protected Animation createHideAnimation() {
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, 1);
		animation.setDuration(size == 1 ? 500
				: (size == 2 ? 400 : 300));
		return animation;
	}

	/**
	 * 设置关闭接口
	 * @param iDoDismissListener
	 */
	public void setIClickCloseIconListener(OnCloseListener iDoDismissListener) {
		dismissListener = iDoDismissListener;
	}

 
	public boolean isShowMask() {
		return showMask;
	}

	/**
	 * 是否显示蒙版
	 * @param isShowMask
	 */
	public void setShowMask(boolean isShowMask) {
		this.showMask = isShowMask;
	}

	public boolean isPenetrateMask() {
		return penetrateMask;
	}

	/**
	 * 是否穿透蒙版
	 * @param isPenetrateMask
	 */
	public void setPenetrateMask(boolean isPenetrateMask) {
		this.penetrateMask = isPenetrateMask;
	}

	public boolean isDismissByTouchMask() {
		return dismissByTouchMask;
	}

	/**
	 * 是否点击消失
	 * @param isCloseByTouchMask
	 */
	public void setDismissByTouchMask(boolean isCloseByTouchMask) {
		this.dismissByTouchMask = isCloseByTouchMask;
	}
	
	public void setMaskArea(int height) {
		maskArea = new Rect();
		// With showTitleBar on, top is height minus the default_public_top_hei dimension in
		// pixels, so the title bar falls inside the area; with it off, top is height itself.
		// setShowTitleBar must come first, since its flag is read only here.
		int top = height;
		if (showTitleBar) {
			top = height - (int) APP.getResources().getDimension(R.dimen.default_public_top_hei);
		}
		
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.ALIGN_BOTTOM, -1);
		maskArea.set(0, top, DeviceInfor.DisplayWidth(), DeviceInfor.DisplayHeight());
	}
	
	/**
	 * 设置是否显示标题栏
	 * @param isShowTitleBar
	 */
	public void setShowTitleBar(boolean isShowTitleBar){
		this.showTitleBar = isShowTitleBar;

		if(showTitleBar) {
			titleBar.setVisibility(View.VISIBLE);
		}else{
			titleBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 设置标题
	 * @param isShowTitle
	 */
	public void setShowTitle(boolean isShowTitle, String title){
		// When isShowTitle is false, the existing text is left as it was, not cleared.
		if(isShowTitle)
			titleView.setText(title);
	}	

	/**
	 * 设置是否显示关闭按钮
	 * @param isShowCloseBtn
	 */
	public void setShowCloseBtn(boolean isShowCloseBtn){
		this.showCloseBtn = isShowCloseBtn;
		if(!isShowCloseBtn)	
			closeButton.setVisibility(View.INVISIBLE);
		else
			closeButton.setVisibility(View.VISIBLE);	
	}	
	
	/**
	 * 设置窗口尺寸（1/2/3分别对应屏幕高度的四分之一、七分之三、八分之五，其他值按八分之五）
	 * @param size
	 */
	public void setSize(int size){
		this.size = size;		
		webView.setSize(size);		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = true;
		switch (keyCode) {
		// Back is reported as handled without any action, so it never reaches the default key
		// handling.
		case KeyEvent.KEYCODE_BACK:
			break;
		default:
			consumed = super.onKeyDown(keyCode, event);
			break;
		}
		return consumed;
	}

	public WindowWebView getWebView() {
		return webView;
	}
	
	/**
	 * 设置标签ID
	 * @param tagId
	 */
	public void setTagId(int tagId) {
		this.tagId = tagId;
	}

	/**
	 * 获取标签ID
	 * @return tagId
	 */
	public int getTagId() {
		return tagId;
	}
	
	/**
	 * 切换夜间模式
	 */
	public void setNightSwith(boolean isNight) {
		super.setSwitch(isNight);
	}	
	
}
