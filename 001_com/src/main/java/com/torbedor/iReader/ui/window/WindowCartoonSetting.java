/*
 * Builds the cartoon settings panel: a "more settings" row and two paging-mode texts, each tagged
 * with a TAG_ constant. The tags let one listener from setOnSettingClickListener tell the three
 * views apart; that listener must be set before build(), which attaches it. setReadModeByPage then
 * marks which paging mode is active and whether the other can be chosen.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.tools.Util;

/**
 * 漫画系统设置
 */
public class WindowCartoonSetting extends WindowBase {
    private ViewGroup settingMoreLayout;
    private View.OnClickListener settingClickListener;
    private TextView leftText;
    private TextView rightText;
    public static final String TAG_LEFT = "LEFT";
    public static final String TAG_RIGHT = "RIGHT";
    public static final String TAG_SETTING = "SETTING";
    public WindowCartoonSetting(Context context) {
        super(context);
    }

    public WindowCartoonSetting(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowCartoonSetting(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Each view's tag names its role, so the shared listener can branch on the tag value.
     */
    @Override
    public void build(int layout) {
        super.build(layout);
        enableAnimation();
        int groubLayoutId = R.layout.pop_cartoon_setting;
        ViewGroup viewGroup = (ViewGroup) mInflater.inflate(groubLayoutId, null);
        settingMoreLayout = (ViewGroup) viewGroup.findViewById(R.id.ll_setting_more);
        settingMoreLayout.setOnClickListener(settingClickListener);
        settingMoreLayout.setTag(TAG_SETTING);
        leftText = (TextView) viewGroup.findViewById(R.id.tv_left);
        leftText.setTag(TAG_LEFT);
        leftText.setOnClickListener(settingClickListener);
        rightText = (TextView) viewGroup.findViewById(R.id.tv_right);
        rightText.setOnClickListener(settingClickListener);
        rightText.setTag(TAG_RIGHT);
        addButtom(viewGroup);
    }

    public void setOnSettingClickListener(View.OnClickListener mOnClickListener) {
        this.settingClickListener = mOnClickListener;
    }

    /**
     * The active mode's text is always enabled and selected, and the other is enabled only when
     * canSwitchMode is true. For example, true and false select and enable the right text and
     * disable the left one. The accessibility descriptions report on or off to match.
     */
    public void setReadModeByPage(boolean isReadByPage, boolean canSwitchMode) {
      if (isReadByPage) {
        rightText.setEnabled(true);
        rightText.setSelected(true);
        leftText.setSelected(false);
        leftText.setEnabled(canSwitchMode);
    } else {
        leftText.setEnabled(true);
        leftText.setSelected(true);
        rightText.setSelected(false);
        rightText.setEnabled(canSwitchMode);
    }
       Util.setContentDesc(rightText, isReadByPage ? "left_right_paging/on" : "left_right_paging/off");
       Util.setContentDesc(leftText, isReadByPage ? "up_down_paging/off" : "up_down_paging/on");
    }

    /**
     * Runs the base window's enter animation.
     */
    @Override
    public void onEnterAnimation() {
        super.onEnterAnimation();

        AlphaAnimation fontSizeOpenAnim = new AlphaAnimation(0.0f, 1.0f);
        fontSizeOpenAnim.setFillAfter(true);
        fontSizeOpenAnim.setDuration(200);
    }

    /**
     * Runs the base window's close animation.
     */
    @Override
    public void onCloseAnimation() {
        super.onCloseAnimation();
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setDuration(200);
    }
}
