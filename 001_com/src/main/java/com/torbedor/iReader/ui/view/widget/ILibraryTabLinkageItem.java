/*
 * Contract for scrolling views inside a library tab: current scroll offset, whether they can
 * scroll up, and a scroll-change listener.
 */
package com.torbedor.iReader.ui.view.widget;

/**
 * Tab页内滚动控件需实现的接口
 */
public interface ILibraryTabLinkageItem {

    int getCustomScrollY();

    boolean canScrollUp();

    /**
     * 设置滚动变化监听
     * @param listener
     */
    void setOnScrollChangedListener(OnScrollChangedListener listener);
}
