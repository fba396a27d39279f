package com.torbedor.iReader.cartoon.view;

/**
 * 双击手势监听
 */
public interface DoubleTapListener {

    /**
     * 双击事件
     * 
     * @param pointX 双击点X值,目标区域内坐标
     * @param pointY 双击点Y值,目标区域内坐标
     */
    void onDoubleTap(int pointX, int pointY);
}
