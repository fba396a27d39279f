/*
 * Builds the "more" menu for PDF reading. It has a brightness section, eye-protection, page-turn
 * direction and screen-orientation rows, and a settings entry. The brightness section comes from a
 * WindowReadBright created in the constructor, which fills a container in this layout rather than
 * opening its own window. Every row is tagged for one shared click listener, and the
 * eye-protection row also takes the long-click listener; both listeners must be set before build,
 * which copies them onto the rows. The switch and set methods change views that build looks up, so
 * callers use them after build to mirror the current state.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.tools.Util;

/**
 * PDF阅读更多
 */
public class WindowPdfReadMore extends WindowBase {
	/** 亮度条 */
	private WindowReadBright brightWindow;
	/** 护眼布局 */
	private View protectEyesLayout;
	/** 屏幕方向切换布局 */
	private View adjustScreenLayout;
	
	private View turnUpDownLayout;
	
	private View turnLeftRightLayout;
	/** 屏幕图标 */
	private ImageView adjustScreenIcon;
	/** 屏幕文字 */
	private TextView adjustScreenText;
	
	private ImageView readModeUpDownIcon;
	
	private TextView readModeUpDownText;
	
	private ImageView readModeLeftRightIcon;
	
	private TextView readModeLeftRightText;
	/** 护眼图标 */
	private ImageView eyeProtectIcon;
	/** 菜单点击 */
	private OnClickListener menuClickListener;
	/** 菜单长按点击 */
	private OnLongClickListener menuLongClickListener;
	/**
	 * Package-visible and null until build; refreshLayout checks it for that reason.
	 */
	ViewGroup rootView;
	/**
	 * Only decides side padding: SIDE_PADDING on both sides when true, 0 otherwise.
	 */
	private boolean needPadding = false;

	public WindowPdfReadMore(Context context) {
		this(context,null);
	}

	public WindowPdfReadMore(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}

	/**
	 * The brightness window exists before build, so callers can configure it through
	 * getWindowReadBright (range, listener) before build hands it the container.
	 */
	public WindowPdfReadMore(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initBrightWindow(context);
	}

	private void initBrightWindow(Context context) {
		brightWindow = new WindowReadBright(context);
	}

	@Override
	public void build(int id) {
		super.build(id);
		enableAnimation();
		rootView = (ViewGroup) mInflater.inflate(R.layout.menu_pdf_more, null);
		//亮度条
		
		LinearLayout adjustBrightLl = (LinearLayout) rootView.findViewById(R.id.adjust_bright_ll);
		// buildView looks up its widgets by id inside this container and reads the range, step and
		// listeners already set on brightWindow. The container must therefore hold those ids, and
		// the brightness window must be configured first.
		brightWindow.buildView(adjustBrightLl);
		
		protectEyesLayout = rootView.findViewById(R.id.protect_eyes_ll);
		protectEyesLayout.setTag("PROTECT_EYES");
		
		turnLeftRightLayout = rootView.findViewById(R.id.turn_left_right_ll);
		turnLeftRightLayout.setTag("LEFT_RIGHT");
		turnUpDownLayout = rootView.findViewById(R.id.turn_up_down_ll);
		turnUpDownLayout.setTag("UP_DOWN");
		
		adjustScreenLayout = rootView.findViewById(R.id.adjust_screen_ll);
		adjustScreenLayout.setTag("ADJUST_SCREEN_LL");
		// The settings entry is a plain view tagged "SETTING", handled by the same click listener
		// as the other rows.
		View settings = rootView.findViewById(R.id.menu_setting_more_tv);
		settings.setTag("SETTING");
		
		Util.setContentDesc(settings, "more_settings_button");
		
		protectEyesLayout.setOnClickListener(menuClickListener);
		
		turnLeftRightLayout.setOnClickListener(menuClickListener);
		turnUpDownLayout.setOnClickListener(menuClickListener);
		
		adjustScreenLayout.setOnClickListener(menuClickListener);
		settings.setOnClickListener(menuClickListener);
		
		
		// Only the eye-protection row reacts to long clicks.
		protectEyesLayout.setOnLongClickListener(menuLongClickListener);
		
		adjustScreenIcon = (ImageView) rootView
				.findViewById(R.id.adjust_screen_iv);
		adjustScreenText = (TextView) rootView
				.findViewById(R.id.adjust_screen_tv);
		eyeProtectIcon = (ImageView) rootView
				.findViewById(R.id.pdf_eyes_protect_iv);
		readModeLeftRightIcon =  (ImageView) rootView.findViewById(R.id.turn_left_right_iv);
		readModeUpDownIcon = (ImageView) rootView.findViewById(R.id.turn_up_down_iv);
		readModeLeftRightText =  (TextView) rootView.findViewById(R.id.turn_left_right_tv);
		readModeUpDownText = (TextView) rootView.findViewById(R.id.turn_up_down_tv);
		
		//检查护眼功能
		if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
			eyeProtectIcon.setImageResource(R.drawable.menu_eyes_icon2);
			Util.setContentDesc(protectEyesLayout, "eye_protect/on");
		} else {
			eyeProtectIcon.setImageResource(R.drawable.menu_eyes_icon1);
			Util.setContentDesc(protectEyesLayout, "eye_protect/off");
		}
		
		// Padding is SIDE_PADDING on both sides when needPadding is true, else 0. refreshLayout
		// repeats this for later changes.
		int refreshPadding = needPadding ? DisplayUtil.SIDE_PADDING : 0;
        rootView.setPadding(refreshPadding, 0, refreshPadding, 0);
		addButtom(rootView);
		
	}

	/**
	 * 设置按钮监听事件
	 */
	public void setOnMenuOnClickListener(OnClickListener listener) {
		this.menuClickListener = listener;
	}
	
	public void setOnMenuLongClickListener(OnLongClickListener listener){
		this.menuLongClickListener = listener;
	}

	/**
	 * 屏幕状态切换
	 * @param isVertical 是否是竖屏
	 */
	public void switchAdjustScreenStatus(boolean isVertical){
		// Before build these views are null and the call does nothing, unlike the other setters
		// here.
		if(adjustScreenIcon!= null && adjustScreenText!=null){
			// The text and description name the orientation the button switches to: in landscape
			// (isVertical false) it offers the vertical screen, and in portrait the horizontal
			// one.
			if(!isVertical){
				adjustScreenIcon.setImageResource(R.drawable.menu_screen_icon_h);
				adjustScreenText.setText(R.string.dialog_menu_read_screen_V);
				Util.setContentDesc(adjustScreenLayout, "vertical_screen_button");
			}else{
				adjustScreenIcon.setImageResource(R.drawable.menu_screen_icon_h);
				adjustScreenText.setText(R.string.dialog_menu_read_screen_H);
				Util.setContentDesc(adjustScreenLayout, "horizontal_screen_button");
			}
		}
	}

	/**
	 * 护眼图标样式切换
	 */
	public void switchProtectEyesStatus(boolean b){
		// Must be called after build, since eyeProtectIcon is dereferenced without a check.
		if (b) {
			eyeProtectIcon.setImageResource(R.drawable.menu_eyes_icon2);
			Util.setContentDesc(protectEyesLayout, "eye_protect/on");
		} else {
			eyeProtectIcon.setImageResource(R.drawable.menu_eyes_icon1);
			Util.setContentDesc(protectEyesLayout, "eye_protect/off");
		}
	}
	
	/**
	 * 确定当前是上下翻还是左右翻
	 */
	public void setReadModeByPage(boolean isByPage, boolean isSupport){
		if (isByPage) {
			readModeLeftRightIcon.setEnabled(true);
			readModeLeftRightIcon.setSelected(true);
			readModeUpDownIcon.setSelected(false);
			//另一种翻页模式是否可用
			readModeUpDownIcon.setEnabled(isSupport);
			((View) readModeUpDownIcon.getParent()).setEnabled(isSupport);
			readModeUpDownText.setEnabled(isSupport);
		}else{
			//当前是上下翻
			readModeUpDownIcon.setEnabled(true);
			readModeUpDownIcon.setSelected(true);
			readModeLeftRightIcon.setSelected(false);
			readModeLeftRightIcon.setEnabled(isSupport);
			((View) readModeLeftRightIcon.getParent()).setEnabled(isSupport);
			readModeLeftRightText.setEnabled(isSupport);
		}
		// The descriptions depend only on isByPage, not on isSupport.
		Util.setContentDesc(turnLeftRightLayout, isByPage ?  "left_right_paging/on" : "left_right_paging/off");
        Util.setContentDesc(turnUpDownLayout, isByPage ? "up_down_paging/off"  : "up_down_paging/on");
	}

	public WindowReadBright getWindowReadBright() {
		return this.brightWindow;
	}
	/**
	 * Only stores the flag; call refreshLayout or rebuild for it to take effect.
	 */
	public void setNeedRefresh(boolean b) {
        this.needPadding = b;
    }
	
	public void refreshLayout() {
	    if (rootView != null) {
	        int refreshPadding = needPadding ? DisplayUtil.SIDE_PADDING : 0;
	        rootView.setPadding(refreshPadding, 0, refreshPadding, 0);
	    }
	}

}
