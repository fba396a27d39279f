/*
 * Brightness panel with a stepped seek bar, a "follow system brightness" toggle shown in two forms
 * (an icon row and a text view), an eye-protection row and a night row. build inflates its own
 * layout as a bottom window, while buildView alone can fill a container owned by another window.
 * init and the listener setters must come before buildView, which copies the range, step and click
 * listeners into the views at that moment. Seek steps store the new progress and report it through
 * ListenerBright.onChangeBright. Either toggle flips the shared mEnableSysBright flag and reports
 * it through onSwitchSys.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.util.ArrayMap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

/**
 * 阅读亮度设置 Or PDF亮度设置
 */
public class WindowReadBright extends WindowBase {

	private Line_SeekBar mSeekBar;
	
	protected int mMinValue;
	protected int mMaxValue;
	protected int mMuilt = 1;	//进位 用于adjust时 同时变化的值
	/**
	 * -1 until init supplies a starting progress.
	 */
	protected int mCurProgress = -1;
	/**
	 * Shared by both follow-system controls; each click inverts it.
	 */
	protected boolean mEnableSysBright ;
	
	private ListenerBright mListenerBright ;
	private LinearLayout mEyesProtect;
	private OnClickListener mOnClickListener;
	private OnLongClickListener m_OnLongClickListener;
	private TextView mSystemTextView;
	private ImageView mEyesProtectIcon;
	private TextView mEyesProtectText;
	private LinearLayout mSystemLL;
	private ImageView mSystemIcon;
	private TextView mSystemText;
	private View mLlNight;

	public WindowReadBright(Context context) {
		super(context);		
	}
	
	public WindowReadBright(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public WindowReadBright(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * The step muilt becomes the seek bar's button increments, so muilt 5 makes the left button
	 * move by -5 and the right by +5.
	 */
	public void init( int max , int min , int curJump , int muilt , boolean showSys)
	{
		this.mMaxValue = max;
		this.mCurProgress = curJump;
		this.mMuilt = muilt;
		this.mMinValue = min;
		mEnableSysBright = showSys;
	}

	@Override
	public void build(int direct) {
		super.build(direct);
		enableAnimation();
		ViewGroup root = (ViewGroup) mInflater.inflate(R.layout.pop_adjust_bright, null);
		buildView(root);
		addButtom(root);
		// The button descriptions are set only on this path, not when another window calls
		// buildView directly.
		Util.setContentDesc(mSeekBar.getLeftButton(), "reduce_lightness_button");
		Util.setContentDesc(mSeekBar.getRightButton(), "enhance_lightness_button");
	}

	public void buildView(ViewGroup root) {
		mLlNight = root.findViewById(R.id.night_eyes_ll);
		//进度条
		mSeekBar = (Line_SeekBar) root.findViewById(R.id.read_bright_adjust_group_id);	
		//跟随系统
		mSystemLL = (LinearLayout) root.findViewById(R.id.read_style_light_ll);
		mSystemText = (TextView) mSystemLL.findViewById(R.id.read_style_light_tv);
		mSystemIcon = (ImageView) mSystemLL.findViewById(R.id.read_style_light_iv);
		//护眼
		mEyesProtect = (LinearLayout) root.findViewById(R.id.eyes_protect_ll);
		mEyesProtectText = (TextView) mEyesProtect.findViewById(R.id.eyes_protect_tv);
		mEyesProtectIcon = (ImageView) mEyesProtect.findViewById(R.id.eyes_protect_iv);
		
		// The integer tag lets the shared click listener identify the eye-protection row.
		mEyesProtect.setTag(5);
		// Uses the listeners stored by the overridden setters below, so those must be called
		// before buildView.
		mEyesProtect.setOnClickListener(mOnClickListener);
		mEyesProtect.setOnLongClickListener(m_OnLongClickListener);
		
		// The initial text color and icon mirror the saved eye-protection setting;
		// refreshEyeProtectImage repeats this check later.
		if(ConfigMgr.getInstance().getReadConfig().mProtectEyes){
			mEyesProtectText.setTextColor(Color.parseColor("#888bb900"));
			mEyesProtectIcon.setImageResource(R.drawable.menu_eyes_icon2);
		}else{
			mEyesProtectText.setTextColor(Color.parseColor("#666666"));
			mEyesProtectIcon.setImageResource(R.drawable.menu_eyes_icon1);
		}
		Aliquot left = new Aliquot(0, R.drawable.icon_adjust_bright_small,1);
		Aliquot right = new Aliquot(0, R.drawable.icon_adjust_bright_large,0);
		// The small and large brightness buttons step down and up by the same amount, mMuilt.
		left.mAliquotValue = -mMuilt;
		right.mAliquotValue = mMuilt;
		mSeekBar.initSeekParam( mMaxValue,mMinValue , mCurProgress , left , right , false);
		mSeekBar.setListenerSeek(mSeekListener);
		
		mSystemTextView = (TextView) root.findViewById(R.id.system_tv);
		// The icon row's look is set from the flag passed to init.
		onChangeSysSwitch(mEnableSysBright);
		
		mSystemLL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon-row toggle notifies the listener and repaints only the icon row.
				mEnableSysBright = !mEnableSysBright;
				
				mListenerBright.onSwitchSys(mEnableSysBright);
				onChangeSysSwitch(mEnableSysBright);
			}
		});
		
		// The text-view indicator is set from the same flag. Each click handler repaints only its
		// own control, while both flip mEnableSysBright.
		onChangeSysSwitchPDF(mEnableSysBright);
		
		mSystemTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mEnableSysBright = !mEnableSysBright;
				// The text-view toggle also records a behavior event whose "tg" value is "1" when
				// following the system after the flip and "0" otherwise.
				ArrayMap<String,String> map = new ArrayMap<String,String>();
				map.put("tg", mEnableSysBright ? "1" : "0");
				BEvent.event("bkmu0703",map);
				mListenerBright.onSwitchSys(mEnableSysBright);
				onChangeSysSwitchPDF(mEnableSysBright);
			}
		});
	}
	
		
	/**
	 * Only adjust steps report a change; onSeek does nothing.
	 */
	private ListenerSeek mSeekListener = new ListenerSeek() {
		
		@Override
		public void onSeek(View v, int cur, int change) {
			
			
		}
		
		@Override
		public void adjust(View v, int cur, int change) {
			
			// The stored progress is updated even when no ListenerBright is set.
			mCurProgress = cur;
			if( null != mListenerBright )
			{
				mListenerBright.onChangeBright(mCurProgress);
			}
		}
	};	
	
	/**
	 * 设置当前值
	 */
	public void setSeekProgress( int value )
	{
		// Before buildView the seek bar is null and the value is dropped.
		if( mSeekBar != null ) 
		mSeekBar.setSeekProgress(value);
	}

	/**
	 * Hides the night row; before buildView nothing happens.
	 */
	public void goneNight() {
		if(null != mLlNight) {
			mLlNight.setVisibility(View.GONE);
		}
	}

	/**
	 * Needs buildView first, since mSystemIcon and mSystemText are dereferenced without checks.
	 */
	public void onChangeSysSwitch(boolean isFlow) {
		// 跟随系统
		if (isFlow) {
			mSystemIcon.setImageResource(R.drawable.menu_light_icon2);
			mSystemText.setTextColor(Color.parseColor("#e8554d"));
		} else {
			mSystemIcon.setImageResource(R.drawable.menu_light_icon1);
			mSystemText.setTextColor(Color.parseColor("#666666"));
		}
	}
	
	public void showPDFSystemLight() {
		if(mSystemTextView != null) {
			mSystemTextView.setVisibility(View.VISIBLE);
		}
		
	}
	
	public void setListenerBright(ListenerBright listener) {
		mListenerBright = listener;		
	}
	
	/**
	 * colorString goes to Color.parseColor, which throws IllegalArgumentException for text it
	 * cannot parse.
	 */
	public void setEyeProctectBg(int res ,String colorString){
		if(mEyesProtectIcon != null)
			mEyesProtectIcon.setImageResource(res);
		if(mEyesProtectText != null)
			mEyesProtectText.setTextColor(Color.parseColor(colorString));
	}
	
	/**
	 * 按当前护眼配置刷新护眼图标和文字颜色
	 */
	public void refreshEyeProtectImage() {
		// Before buildView these views are null and nothing is refreshed.
		if (mEyesProtect != null && mEyesProtectText != null && mEyesProtectIcon != null) {
			if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
				mEyesProtectText.setTextColor(Color.parseColor("#888bb900"));
				mEyesProtectIcon.setImageResource(R.drawable.menu_eyes_icon2);
			} else {
				mEyesProtectText.setTextColor(Color.parseColor("#666666"));
				mEyesProtectIcon.setImageResource(R.drawable.menu_eyes_icon1);
			}
		}
	}

	/**
	 * Only stores the listener for the eye-protection row. It never reaches the window view
	 * itself, and it has no effect after buildView.
	 */
	@Override
	public void setOnClickListener(OnClickListener listener) {
		this.mOnClickListener = listener;		
	}
	
	@Override
	public void setOnLongClickListener(OnLongClickListener listener){
		this.m_OnLongClickListener = listener;
	}
	
	/**
	 * Updates the flag and the text-view indicator only; the icon row and ListenerBright are left
	 * unchanged. Needs buildView first.
	 */
	public void setEnableSysBright(boolean b){
		this.mEnableSysBright = b;
		onChangeSysSwitchPDF(mEnableSysBright);
	}
	
	/**
	 * The selected state, text color and description all follow isFlow together.
	 */
	public void onChangeSysSwitchPDF(boolean isFlow) {
		// 跟随系统
		if (isFlow) {
			mSystemTextView.setSelected(true);
			mSystemTextView.setTextColor(Color.parseColor("#e8554d"));
			Util.setContentDesc(mSystemTextView, "sys_lightness/on");
		} else {
			mSystemTextView.setSelected(false);
			mSystemTextView.setTextColor(Color.parseColor("#999999"));
			Util.setContentDesc(mSystemTextView, "sys_lightness/off");
		}
	}		
}
