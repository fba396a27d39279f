/*
 * Builds the cartoon panel for screen orientation and paging style. It holds one screen toggle row
 * and two paging-option texts, and adds them to the bottom area. build() attaches whatever
 * listeners were stored beforehand, so setOnScreenClickListener and setOnPageStyleClickListener
 * must be called first. After build, setModeSwitchEnable enables each option from CartoonHelper's
 * support checks, setPageItemSelector highlights the chosen option, and setAdjustScreenStatus
 * updates the orientation icon and label.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.read.Config.ConfigChanger;

/***
 * 漫画屏幕方向与翻页方式
 */
public class WindowCartoonPageStyle extends WindowBase {

    private ImageView screenIcon;
    private TextView screenText;
    private TextView pageVText;
    private TextView pageHText;
    private ConfigChanger configChanger;
    private View.OnClickListener screenClickListener;
    private View.OnClickListener pageStyleClickListener;
    public WindowCartoonPageStyle(Context context) {
        super(context);
    }

    public WindowCartoonPageStyle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowCartoonPageStyle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The screen row carries the tag "SCREEN", while the two paging texts have no tag, so a shared
     * listener must tell those two apart by the view itself.
     */
    @Override
    public void build(int layout) {
        super.build(layout);
        enableAnimation();
        int layout_view = R.layout.cartoon_read_page_style;
        ViewGroup viewGroup = (ViewGroup) mInflater.inflate(layout_view, null);
        View adjust_screen_ll = viewGroup.findViewById(R.id.adjust_screen_ll);
        screenIcon = (ImageView) viewGroup.findViewById(R.id.adjust_screen_iv);
        screenText = (TextView) viewGroup.findViewById(R.id.adjust_screen_tv);
        adjust_screen_ll.setTag("SCREEN");
        adjust_screen_ll.setOnClickListener(screenClickListener);
        pageVText = (TextView) viewGroup.findViewById(R.id.cartoon_menu_page_v);
        pageHText = (TextView) viewGroup.findViewById(R.id.cartoon_menu_page_h);
        pageVText.setOnClickListener(pageStyleClickListener);
        pageHText.setOnClickListener(pageStyleClickListener);
        addButtom(viewGroup);
    }

    /**
     * Does nothing before build(), when the icon and label views are still null.
     */
    public void setAdjustScreenStatus(int screenIconId, String titleName) {
        if (screenIcon != null && screenText != null) {
            screenIcon.setImageResource(screenIconId);
            screenText.setText(titleName);
        }
    }

    // 按位判断当前方向下支持的翻页方式
    public void setModeSwitchEnable(boolean portrait, int comicsType) {
        // Portrait checks flags 1 and 2 against comicsType, and landscape checks 4 and 8; in both
        // cases the first flag controls pageHText and the second controls pageVText.
        if (portrait) {
            if (CartoonHelper.isReadModeSupported(comicsType, 1)) {
                pageHText.setEnabled(true);
            } else {
                pageHText.setEnabled(false);
            }
            if (CartoonHelper.isReadModeSupported(comicsType, 2)) {
                pageVText.setEnabled(true);
            } else {
                pageVText.setEnabled(false);
            }
        } else {
            if (CartoonHelper.isReadModeSupported(comicsType, 4)) {
                pageHText.setEnabled(true);
            } else {
                pageHText.setEnabled(false);
            }
            if (CartoonHelper.isReadModeSupported(comicsType, 8)) {
                pageVText.setEnabled(true);
            } else {
                pageVText.setEnabled(false);
            }
        }
    }
    /**
     * The selected option gets background bg2 and colour #e8554d, the other gets bg1 and #999999,
     * so exactly one of the two is highlighted.
     */
    public void setPageItemSelector(boolean isReadModeByPage) {
        int paddingTop = APP.getResources().getDimensionPixelSize(R.dimen.paddingTop);
        int colorSelect = Color.parseColor("#e8554d");
        int colorDefult = Color.parseColor("#999999");
        if (isReadModeByPage) {
            pageHText.setBackgroundResource(R.drawable.menu_read_style_bg2);
            pageHText.setTextColor(colorSelect);
            // Padding is set again after each background change, because a new background drawable
            // can replace the view's padding.
            pageHText.setPadding(0, paddingTop, 0, paddingTop);
            pageVText.setBackgroundResource(R.drawable.menu_read_style_bg1);
            pageVText.setTextColor(colorDefult);
            pageVText.setPadding(0, paddingTop, 0, paddingTop);
        } else {
            pageVText.setBackgroundResource(R.drawable.menu_read_style_bg2);
            pageVText.setTextColor(colorSelect);
            pageVText.setPadding(0, paddingTop, 0, paddingTop);
            pageHText.setBackgroundResource(R.drawable.menu_read_style_bg1);
            pageHText.setTextColor(colorDefult);
            pageHText.setPadding(0, paddingTop, 0, paddingTop);
        }
    }

    /**
     * Must be called before build() to take effect, because build attaches the stored value.
     */
    public void setOnScreenClickListener(View.OnClickListener mOnClickListener) {
        this.screenClickListener = mOnClickListener;
    }

    public void setOnPageStyleClickListener(View.OnClickListener readTypeOnClickListener) {
        this.pageStyleClickListener = readTypeOnClickListener;
    }
}
