package com.torbedor.iReader.cartoon.view;

/**
 * 视图展示和隐藏监听
 */
public interface ViewLifecycleListener {

    /**
     * 视图显示
     */
    void onShow();

    /**
     * 视图隐藏
     */
    void onHide();
}
