/*
 * Newer brightness panel: a stepped seek bar plus two switch rows, one to follow system brightness
 * and one for eye protection. init supplies the range, start, step, initial follow-system state
 * and isTxt. It must run before build, because buildView copies those values into the seek bar and
 * switch. build inflates the layout, wires the views, adds it as the bottom window and then
 * applies setTheme. Moving the seek bar by a step reports the new brightness and unchecks
 * follow-system. Toggling follow-system reports through onSwitchSys.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.Line_SwitchCompat;
import com.torbedor.iReader.View.box.listener.ListenerCheck;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import app.reader.util.ThemeColors;

public class WindowReadBrightNew extends WindowBase {

	private Line_SeekBar mSeekBar;
	
	protected int mMinValue;
	protected int mMaxValue;
	protected int mMuilt = 1;	//进位 用于adjust时 同时变化的值
	protected int mCurProgress = -1;
	
	private ListenerBright mListenerBright ;
	/**
	 * Seeds the follow-system switch in buildView and tracks its later checked state.
	 */
	private boolean enableSys ;
	private Line_SwitchCompat sysLightSwitch;
	private Line_SwitchCompat eyeProtectSwitch;

	private View divider1;
	private View divider2;
	/**
	 * Together with a non-zero ThemeColors.tintColor, this selects the tinted look in setTheme.
	 */
	private boolean isTxt;
	private ViewGroup rootView;

	public WindowReadBrightNew(Context context) {
		super(context);		
	}
	
	public WindowReadBrightNew(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public WindowReadBrightNew(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Argument order is max then min; buildView passes them to initSeekParam in that order.
	 */
	public void init( int max , int min , int curJump , int muilt , boolean showSys,boolean isTXT)
	{
		this.mMaxValue = max;
		this.mCurProgress = curJump;
		this.mMuilt = muilt;
		this.mMinValue = min;
		enableSys = showSys;
		isTxt = isTXT;
	}

	@Override
	public void build(int direct) {
		super.build(direct);
		enableAnimation();
		rootView = (ViewGroup) mInflater.inflate(R.layout.pop_adjust_bright_new, null);
		buildView(rootView);
		addButtom(rootView);
		setTheme();
		Util.setContentDesc(mSeekBar.getLeftButton(), "reduce_lightness_button");
		Util.setContentDesc(mSeekBar.getRightButton(), "enhance_lightness_button");
	}
	/**
	 * Both switches share checkListener, which tells them apart by view identity.
	 */
	public void buildView(ViewGroup root) {
		//进度条
		mSeekBar = (Line_SeekBar) root.findViewById(R.id.read_bright_adjust_group_id);
		divider1 = root.findViewById(R.id.linefirst);
		divider2 = root.findViewById(R.id.linesecond);
		//跟随系统
		sysLightSwitch = (Line_SwitchCompat) root.findViewById(R.id.read_bright_syslight);
		//护眼
		eyeProtectSwitch = (Line_SwitchCompat) root.findViewById(R.id.read_bright_proeye);

		Aliquot left = new Aliquot(0, R.drawable.icon_adjust_bright_small,1);
		Aliquot right = new Aliquot(0, R.drawable.icon_adjust_bright_large,0);
		// The left and right buttons step by -mMuilt and +mMuilt, so a step of 2 moves the bar two
		// units per press.
		left.mAliquotValue = -mMuilt;
		right.mAliquotValue = mMuilt;
		mSeekBar.initSeekParam( mMaxValue,mMinValue , mCurProgress , left , right , false);
		mSeekBar.setListenerSeek(mSeekListener);

		sysLightSwitch.setSubjectText(APP.getString(R.string.setting_read_bright));
		eyeProtectSwitch.setSubjectText(APP.getString(R.string.setting_protect_eyes_model_text));

		sysLightSwitch.setChecked(enableSys);
		// The eye-protection switch starts from the saved read config, not from init.
		eyeProtectSwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mProtectEyes);

		sysLightSwitch.setListenerCheck(checkListener);
		eyeProtectSwitch.setListenerCheck(checkListener);

	}

	/**
	 * Needs rootView and the dividers from build. The tinted branch applies only when a tint color
	 * is set and isTxt is true; otherwise fixed menu resources and colors are used.
	 */
	public void setTheme() {
		if (ThemeColors.tintColor != 0 && isTxt) {
			ThemeColors.setViewBackground(rootView);
			ThemeColors.setViewBackgroundWithAlpha(divider1,0.1f);
			ThemeColors.setViewBackgroundWithAlpha(divider2,0.1f);
			ThemeColors.tintDrawable(mSeekBar.getLeftButton().getBackground());
			ThemeColors.tintDrawable(mSeekBar.getRightButton().getBackground());

			sysLightSwitch.setSubjectColor(ThemeColors.tintColor);
			eyeProtectSwitch.setSubjectColor(ThemeColors.tintColor);
		}else {
			rootView.setBackgroundColor(getResources().getColor(R.color.read_menu_bg));
			mSeekBar.getLeftButton().setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_adjust_bright_small));
			mSeekBar.getRightButton().setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_adjust_bright_large));
			divider1.setBackgroundColor(0x26ffffff);
			divider2.setBackgroundColor(0x26ffffff);
			sysLightSwitch.setSubjectColor(getResources().getColor(R.color.color_b2ffffff));
			eyeProtectSwitch.setSubjectColor(getResources().getColor(R.color.color_b2ffffff));
		}
	}

	private ListenerCheck checkListener = new ListenerCheck() {
		@Override
		public void onCheck(View v, boolean checked) {
			// Follow-system changes are reported and logged with "tg" "1" for on and "0" for off.
			if(v == sysLightSwitch){
				enableSys = checked;
				mListenerBright.onSwitchSys(enableSys);
				ArrayMap<String, String> map = new ArrayMap<>();
				map.put("tg", enableSys ? "1" : "0");
				BEvent.event("bkmu0703", map);
			}else if(v == eyeProtectSwitch){
				// The config is read before and after the Util call to see whether protection
				// really turned on. If it is still off on both reads, the switch is reset to
				// unchecked. Example: before false, user checks, after false, so the switch
				// returns to off.
				boolean protectEyesBefore = ConfigMgr.getInstance().getReadConfig().mProtectEyes;
				Util.changeProtectEyesMIUILocal(checked);
				boolean protectEyesAfter = ConfigMgr.getInstance().getReadConfig().mProtectEyes;
				if (protectEyesBefore == false && protectEyesAfter == false) {
					eyeProtectSwitch.setChecked(protectEyesBefore);
				}
				ArrayMap<String, String> map = new ArrayMap<>();
				// The event value is "1" when eye protection is off after the call.
				map.put("tg", !protectEyesAfter ? "1" : "0");
				BEvent.event("ep_cartoon", map);
			}

		}
	};

	private ListenerSeek mSeekListener = new ListenerSeek() {
		
		@Override
		public void onSeek(View v, int cur, int change) {
		}
		
		@Override
		public void adjust(View v, int cur, int change) {
			// Only a real change in value is reported. A manual change also clears the
			// follow-system switch, since a hand-picked level no longer follows the system.
			if(mCurProgress != cur){
				mCurProgress = cur;
				if( null != mListenerBright )
				{
					mListenerBright.onChangeBright(mCurProgress);
				}
				if(sysLightSwitch.isChecked()){
					sysLightSwitch.setChecked(false);
				}
			}
		}
	};	
	
	/**
	 * 设置当前值
	 */
	public void setSeekProgress( int value )
	{
		// Before build the seek bar is null and the value is dropped.
		if( mSeekBar != null ) 
		mSeekBar.setSeekProgress(value);
	}


	public void setListenerBright(ListenerBright listener) {
		mListenerBright = listener;		
	}

}
