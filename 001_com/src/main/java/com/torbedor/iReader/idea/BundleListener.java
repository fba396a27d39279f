package com.torbedor.iReader.idea;

/**
 * bundle事件监听。
 */
public abstract class BundleListener {
    /**
     * 相关bundle事件被触发时，调用该方法。
     *  @param event
     *            bundle事件
     */
    public abstract void onEvent(BundleEvent event);
}
