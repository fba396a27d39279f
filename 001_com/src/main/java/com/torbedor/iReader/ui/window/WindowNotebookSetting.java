/*
 * Builds a bottom menu window that lets the user pick one of two note page-turn modes, left-right
 * or up-down. Each row carries a string tag, so one shared click listener can tell the rows apart.
 * That listener must be set through setOnMenuOnClickListener before build, because build attaches
 * whatever listener is held at that moment. setPageTurnType and refreshLayout act on views that
 * build inflates, so they only have an effect after build.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import notebook.NotePageBitmapUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.tools.Util;

/**
 * 笔记翻页设置窗
 *
 */
public class WindowNotebookSetting extends WindowBase {

    /**
     * 翻页-上下窗口
     */
    private View turnUpDownLayout;
    
    /**
     * 翻页-左右窗口
     */
    private View turnLeftRightLayout;
    
    /**
     * 顶层布局
     */
    private ViewGroup rootView;
   
    /**
     * 菜单点击监听
     */
    private OnClickListener menuClickListener;
    
    /**
     * 由于菜单需要有间距 所以需要在创建的时候告知需要填充的样式
     */
    private boolean needRefresh = false;
    
    /**
     * 翻页模式：上下切换图标
     */
    private ImageView turnUpDownIcon;
    
    /**
     * 翻页模式：左右切换图标
     */
    private ImageView turnLeftRightIcon;
    
    /**
     * 翻页模式：上下切换文字
     */
    private TextView turnUpDownText;
    
    /**
     * 翻页模式：左右切换文字
     */
    private TextView turnLeftRightText;

    public WindowNotebookSetting(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WindowNotebookSetting(Context context) {
        this(context, null);
    }

    public WindowNotebookSetting(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void build(int direct) {
        super.build(direct);
        enableAnimation();
        // Inflated with no parent; addButtom then places it as the window's bottom content.
        rootView = (ViewGroup) mInflater.inflate(R.layout.menu_notebook_setting, null);

        turnLeftRightLayout = rootView.findViewById(R.id.turn_left_right_ll);
        // The tags "LEFT_RIGHT" and "UP_DOWN" are what the shared listener reads to tell which row
        // was tapped.
        turnLeftRightLayout.setTag("LEFT_RIGHT");
        turnUpDownLayout = rootView.findViewById(R.id.turn_up_down_ll);
        turnUpDownLayout.setTag("UP_DOWN");

        // The listener is captured here, so calling setOnMenuOnClickListener after build leaves
        // these rows with the old listener, or none.
        turnLeftRightLayout.setOnClickListener(menuClickListener);
        turnUpDownLayout.setOnClickListener(menuClickListener);
        
        turnLeftRightIcon = (ImageView) rootView.findViewById(R.id.turn_left_right_iv);
        turnUpDownIcon = (ImageView) rootView.findViewById(R.id.turn_up_down_iv);
        turnLeftRightText = (TextView) rootView.findViewById(R.id.turn_left_right_tv);
        turnUpDownText = (TextView) rootView.findViewById(R.id.turn_up_down_tv);
        
        // With needRefresh off both sides are 0.
        int sidePadding = needRefresh ? DisplayUtil.SIDE_PADDING : 0;
        rootView.setPadding(sidePadding, 0, sidePadding, 0);
        addButtom(rootView);
    }
    

    /**
     * 设置菜单按钮监听
     */
    public void setOnMenuOnClickListener(OnClickListener listener){
        this.menuClickListener = listener;
    }
    
    /**
     * Must run after build, or the icon fields are still null. Icon selection follows
     * TURN_TYPE_ALT, and any other value selects left-right. The accessibility descriptions follow
     * DEFAULT_TURN_TYPE instead, so both constants decide what the user sees and hears.
     */
    public void setPageTurnType(int turnType){
        if(turnType == NotePageBitmapUtils.TURN_TYPE_ALT){
            turnUpDownIcon.setSelected(true);
            turnLeftRightIcon.setSelected(false);
        } else {
            turnLeftRightIcon.setSelected(true);
            turnUpDownIcon.setSelected(false);
        }
        
        Util.setContentDesc(turnLeftRightLayout, (turnType == NotePageBitmapUtils.DEFAULT_TURN_TYPE) ? "left_right_paging/on" : "left_right_paging/off");
        Util.setContentDesc(turnUpDownLayout, (turnType == NotePageBitmapUtils.DEFAULT_TURN_TYPE) ? "up_down_paging/off" : "up_down_paging/on");
    }

    /**
     * Only stores the flag; the padding changes at the next build or refreshLayout call.
     */
    public void setNeedRefresh(boolean b) {
        this.needRefresh = b;
    }

    /**
     * Reapplies the side padding from needRefresh without rebuilding. Before build rootView is
     * null and nothing happens.
     */
    public void refreshLayout() {
        if (rootView != null) {
            int sidePadding = needRefresh ? DisplayUtil.SIDE_PADDING : 0;
            rootView.setPadding(sidePadding, 0, sidePadding, 0);
        }
    }
    
}
