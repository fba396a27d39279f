/*
 * Reading-screen menu that adds a top title bar with back, more, package-order and TTS buttons,
 * plus a floating eye-protection button, to what WindowMenu builds. Every button sends its integer
 * tag through menuClickListener to the ListenerMenuBar given to setListenerMenuBar, together with
 * this window's id and the title bar's content offset; a long press on the eye button reports 7
 * instead. build creates all these views, so the hide/show helpers and refresh methods do nothing
 * when called before it. The audio entry view is registered with AudioPlayEntryUtils in build and
 * removed when the close animation starts.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import app.trends.AudioPlayEntryUtils;

@SuppressLint("ViewConstructor")
public class WindowMenu_Bar extends WindowMenu
{
	
	/**
	 * Receiver for button events; while it is null, clicks and long presses are dropped.
	 */
	private ListenerMenuBar menuBarListener;	
	private ImageView backButton;
	private ImageView moreButton;
	private ImageView ttsButton;
	private ImageView eyeProtectButton;
	private Button packageOrderButton;
	private boolean showBBS;
	
	public WindowMenu_Bar(Activity context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public WindowMenu_Bar(Activity context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public WindowMenu_Bar(Activity context)
	{
		super(context);
	}
	
	public WindowMenu_Bar(Activity context, boolean showBBS)
	{
		super(context);
		this.showBBS = showBBS;
	}
	
	/**
	 * The visibility helpers null-check their view because the buttons exist only after build;
	 * calls made earlier are lost, not remembered.
	 */
	public void GoneMore(){
		if(moreButton != null){
			moreButton.setVisibility(View.GONE);
		}
	}
	
	public void goneTTS(){
		if(ttsButton != null){
			ttsButton.setVisibility(View.GONE);
		}
	}
	
	public void GonePackOrder(){
		if(packageOrderButton != null){
			packageOrderButton.setVisibility(View.GONE);
		}
	}
	
	public void VISIBLEPackOrder(){
		if(packageOrderButton != null){
			packageOrderButton.setVisibility(View.VISIBLE);
		}
	}

	
	@Override
	public void build(int stauts)
	{
		super.build(stauts);		
		ViewGroup top = (ViewGroup) mInflater.inflate(R.layout.read_menu_head, null);
		backButton = (ImageView) top.findViewById(R.id.read_back);
		moreButton = (ImageView)top.findViewById(R.id.read_more);
		packageOrderButton = (Button)top.findViewById(R.id.menu_head_item_packageOrder);
		ttsButton = (ImageView)top.findViewById(R.id.menu_head_item_tts);
		playTrendsView = (PlayTrendsView)top.findViewById(R.id.audio_playentry_read_txt);
		initPlayTrendsView();
		backButton.setOnClickListener(menuClickListener);
		moreButton.setOnClickListener(menuClickListener);
		packageOrderButton.setOnClickListener(menuClickListener);
		ttsButton.setOnClickListener(menuClickListener);

		// These integers are the ids handed to onMenuBar: 1 back, 4 more, 6 package order, 9 TTS;
		// 5 and 7 are used by the eye button below.
		backButton.setTag(1);
		moreButton.setTag(4);
		packageOrderButton.setTag(6);
		ttsButton.setTag(9);
		addTitleBar(top, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));  //title

		// 护眼按钮
		eyeProtectButton = new ImageView(getContext());
		// The eye button is created in code and added straight to this window rather than to the
		// title bar, so it floats over the page on its own.
		eyeProtectButton.setTag(5);
		eyeProtectButton.setOnClickListener(menuClickListener);
		eyeProtectButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if(menuBarListener != null){
					menuBarListener.onMenuBar(getId(), 7, 0, 0);
				}
				// Returning true consumes the long press, so Android does not also deliver the
				// normal click (id 5) when the finger lifts.
				return true;
			}});
		// Gives the button its first icon from the current config before it is shown.
		refreshEyeProtectImage();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Pinned bottom-left: 10 dp plus the first value of DisplayUtil.getSafeInsets() from the
		// left, 180 dp above the bottom; the right margin mirrors the left one.
		lp.leftMargin = Util.dipToPixel(getContext(), 10)+DisplayUtil.getSafeInsets()[0];
		lp.bottomMargin = Util.dipToPixel(getContext(), 180);
		lp.rightMargin = lp.leftMargin;
		addView(eyeProtectButton, lp);
		
		Util.setContentDesc(backButton,"back_button");
		Util.setContentDesc(moreButton,"more_button");
		Util.setContentDesc(ttsButton,"TTS");
		Util.setContentDesc(packageOrderButton,"order");
	}

	/**
	 * Chooses one of four icons from two config flags, eye protection on or off and night mode on
	 * or off, and sets the matching accessibility description.
	 */
	public void refreshEyeProtectImage(){
		if(eyeProtectButton !=null){
			if(ConfigMgr.getInstance().getReadConfig().mProtectEyes){
				eyeProtectButton.setBackgroundResource(ConfigMgr.getInstance().getGeneralConfig().mEnableNight?R.drawable.icon_item_eye_mode_f_night:R.drawable.icon_item_eye_mode_f);
				Util.setContentDesc(eyeProtectButton,"eye_protect/on");
			}else{
				eyeProtectButton.setBackgroundResource(ConfigMgr.getInstance().getGeneralConfig().mEnableNight?R.drawable.icon_item_eye_mode_night:R.drawable.icon_item_eye_mode);
				Util.setContentDesc(eyeProtectButton,"eye_protect/off");
			}
		}
	}


	@Override
	public void onEnterAnimation()
	{
		Animation enterTopAnim = AnimationUtils
				.loadAnimation(getContext(), R.anim.slide_in_top);
		// The inherited enter animation runs first, then the title slides in from the top and the
		// eye button scales up from its center over 200 ms.
		super.onEnterAnimation();
		onStartTitleAnimation(enterTopAnim);
		ScaleAnimation scaleAnimation = new ScaleAnimation(0f,1.0f,0f,1.0f, ScaleAnimation.RELATIVE_TO_SELF,0.5f,ScaleAnimation.RELATIVE_TO_SELF,0.5f);
		scaleAnimation.setFillAfter(true);
		scaleAnimation.setDuration(200);
		onOpenAnimation(eyeProtectButton,scaleAnimation);
	}

	@Override
	public void onCloseAnimation()
	{
		// Unregisters the audio entry view that initPlayTrendsView registered during build.
		AudioPlayEntryUtils.removeView(playTrendsView);
		Animation closeTopAnim = AnimationUtils
				.loadAnimation(getContext(), R.anim.slide_out_top);
		super.onCloseAnimation();
		// The inherited mAnimationListener is attached only to the title's slide-out; the eye
		// button's scale-down runs without a listener.
		closeTopAnim.setAnimationListener(mAnimationListener);
		onCloseTitleAnimation(closeTopAnim);
		ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f,0f,1.0f,0f, ScaleAnimation.RELATIVE_TO_SELF,0.5f,ScaleAnimation.RELATIVE_TO_SELF,0.5f);
		scaleAnimation.setFillAfter(true);
		scaleAnimation.setDuration(200);
		onCloseAnimation(eyeProtectButton,scaleAnimation);
	}

	public void setBarPadding(int padding)
	{
		// Only the top padding takes the value; left, right and bottom are set to 0.
		mTitleBarLayout.setPadding(0, padding, 0, 0);
	}

	
	private View.OnClickListener menuClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			int id = (Integer) v.getTag();
			// y is where the title bar's content starts: its top edge plus its top padding, e.g.
			// top 0 and padding 60 gives 60. The x argument is always 0.
			int y = mTitleBarLayout.getTop() + mTitleBarLayout.getPaddingTop();
			// Events are dropped when no listener is set or when Util.inQuickClick() returns true.
			if (menuBarListener != null && !Util.inQuickClick())
				menuBarListener.onMenuBar(getId(), id, 0, y);
		}		
	};
	
	public void setListenerMenuBar(ListenerMenuBar l)
	{
		menuBarListener = l;
	}
	
	/**
	 * Unlike refreshEyeProtectImage, sets whatever drawable the caller passes without reading the
	 * config.
	 */
	public void refreshEyes(int res)
	{
		if(eyeProtectButton != null)
		{
			eyeProtectButton.setBackgroundResource(res);
			eyeProtectButton.invalidate();
		}
	}


	private PlayTrendsView playTrendsView;

	private void initPlayTrendsView() {
		// Tags the view under playentryview_jump_activity, turns off theme following with
		// setApplyTheme(false), switches to the large size, then registers it with
		// AudioPlayEntryUtils; onCloseAnimation removes that registration.
		playTrendsView.setTag(R.id.playentryview_jump_activity, new Object());
		playTrendsView.setDefaultPadding();
		playTrendsView.setApplyTheme(false); //单独主题设置参数
		playTrendsView.setViewBig();

		AudioPlayEntryUtils.addView(playTrendsView);
	}

	/**
	 * 将护眼按钮移到底部栏上方，避免与底部栏重合。
	 */
	public void fixProtectEyePosition(){
		// Does nothing if build has not run or there is no bottom view.
		if(eyeProtectButton!=null&&getBottomView()!=null){
			int originBottom=eyeProtectButton.getBottom();
			// Target bottom is 30 dp above the bottom view's top. Example at density 3: a bottom
			// view top of 1400 px gives 1400 - 90 = 1310, so an eye button whose bottom is 1500
			// moves by -190 px.
			int destBottom=getBottomView().getTop()-Util.dipToPixel(getContext(),30);
			// A zero on either side, as before layout, leaves the button in place.
			// offsetTopAndBottom does not change the layout params, so a later layout pass puts
			// the button back at its 180 dp margin.
			if(originBottom!=0&&destBottom!=0){
				eyeProtectButton.offsetTopAndBottom(destBottom-originBottom);
			}
		}
	}

	@Override
	public boolean contains(float x, float y)
	{
		return super.contains(x, y);
	}

	public interface IRedPointListener{
		void onViewShow(int itemId, View v);
	}

}
