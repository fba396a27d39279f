/*
 * Builds a bottom-only menu with two text buttons inflated from a layout, each tagged MENU_LEFT or
 * MENU_RIGHT so one shared click listener can tell them apart. setListener has to run before
 * build, because build hands the stored listener to both buttons at that moment; a later call does
 * not reach them. The bottom area fades in over 300 ms and out over 200 ms.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;

/**
 * 皮肤设置选项窗口，底部左右两个按钮
 */
@SuppressLint("ViewConstructor")
public class WindowMenuSkinOption extends WindowBase
{

	/**
	 * Tag values placed on the left and right buttons; a listener compares v.getTag() with these
	 * to see which one was pressed.
	 */
	public static final String MENU_LEFT = "menu_left";
	public static final String MENU_RIGHT = "menu_right";

	private View.OnClickListener clickListener;
	private TextView leftButton;
	private TextView rightButton;

	public WindowMenuSkinOption(Activity context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public WindowMenuSkinOption(Activity context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public WindowMenuSkinOption(Activity context)
	{
		super(context);
	}

	/**
	 * Empty override, so a background resource passed here is ignored and the bottom area keeps
	 * the menu_bg color set in build.
	 */
	@Override
	public void setButtomBackground(int res)
	{

	}

	@Override
	public void build(final int id)
	{
		super.build(id);
		mButtomLayout.setBackgroundColor(APP.getResources().getColor(R.color.menu_bg));
		ViewGroup buttomView = (ViewGroup) mInflater.inflate(R.layout.skin_option_stub_layout, null);
		leftButton = (TextView) buttomView.findViewById(R.id.skin_option_left);
		rightButton = (TextView) buttomView.findViewById(R.id.skin_option_right);
		leftButton.setTag(MENU_LEFT);
		rightButton.setTag(MENU_RIGHT);
		// clickListener is read here, once; if setListener has not been called yet, both buttons
		// get null and stay without a click handler.
		leftButton.setOnClickListener(clickListener);
		rightButton.setOnClickListener(clickListener);

		addButtom(buttomView);
	}

	public void setListener(View.OnClickListener mListener)
	{
		clickListener = mListener;
	}

	@Override
	public void onEnterAnimation()
	{
		AlphaAnimation enterBottomAnim = new AlphaAnimation(0.0f, 1.0f);
		enterBottomAnim.setDuration(300);
		// setFillAfter keeps the final alpha applied once the animation ends, so the bar stays
		// fully visible here and fully transparent after the close fade.
		enterBottomAnim.setFillAfter(true);

		onStartButtomAnimation(enterBottomAnim);
	}

	@Override
	public void onCloseAnimation()
	{
		AlphaAnimation closeBottomAnim = new AlphaAnimation(1.0f, 0.0f);
		closeBottomAnim.setDuration(200);
		closeBottomAnim.setFillAfter(true);

		onCloseButtomAnimation(closeBottomAnim);
	}
}
