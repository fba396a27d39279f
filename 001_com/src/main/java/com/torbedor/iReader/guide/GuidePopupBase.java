/*
 * Base PopupWindow for guide overlays. Every constructor hands the content view to initPopup,
 * which makes the popup full-window, unfocused and backed by a translucent dark colour. Callers
 * such as GuideManager then override these defaults with their own setters. It also keeps a shown
 * flag, which setShown always sets to true, and offers inflateView as a shared inflation helper.
 */
package com.torbedor.iReader.guide;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public abstract class GuidePopupBase extends PopupWindow {

    /**
     * 该弹窗否已经被显示过
     */
    protected boolean shown;
    
    public GuidePopupBase(View contentView) {
        super(contentView);
        // initPopup runs inside the constructor, so a subclass override runs before that
        // subclass's field initializers.
        initPopup(contentView);
    }
    
    public GuidePopupBase(View contentView, int width, int height) {
        super(contentView, width, height);
        initPopup(contentView);
    }
    
    public GuidePopupBase(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
        initPopup(contentView);
    }

    /**
     * 初始化弹窗,一般为加上特定的背景视图
     * @param contentView
     */
    protected void initPopup(View contentView) {
        setContentView(contentView);
        setFocusable(false);
        setOutsideTouchable(false);
        // MATCH_PARENT in both directions covers the window unless a caller later sets a size, as
        // showNewGuide does.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(Color.parseColor("#8c000000")));
    }
    
    @Override
    public void setTouchInterceptor(View.OnTouchListener l) {
        super.setTouchInterceptor(l);
    }
    /**
     * 
     * <p>Description: 该弹窗是否已经被显示过
     * @return
     */
    public boolean getShown() {
        return shown;
    }
    
    // 无论参数为何,都标记为已显示
    public void setShown(boolean shown) {
        this.shown = true;
    }
    /**
     * 
     * <p>Description: 对inflate的简单封装
     * @param context 上下文
     * @param layoutId 要展开的布局
     * @return 展开的视图
     */
    public static View inflateView(Context context, int layoutId) {
        LayoutInflater inflater = (LayoutInflater) context .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root, the inflated root view gets no LayoutParams from its XML attributes,
        // so callers size the popup themselves.
        return inflater.inflate(layoutId, null);
    }
    

}
