/*
 * BookShelfRecommendWindow invokes onRecycle after removing its overlay view, then drops its
 * reference.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

public interface RecycleListener {
    /*
     * 窗口关闭时回收一次
     */
    void onRecycle();
}
