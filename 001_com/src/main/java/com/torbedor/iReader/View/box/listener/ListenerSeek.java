package com.torbedor.iReader.View.box.listener;

import android.view.View;

/**
 * 拖动条监听器
 *
 */
public interface ListenerSeek {

    /**
     * 拖动
     *
     * @param seek seek
     * @param min  当前最小值
     * @param max  当前最大值
     */
    public void adjust(View seek, int min, int max);

    /**
     * 划动中
     *
     * @param seek seek
     * @param min  当前最小值
     * @param max  当前最大值
     */
    public void onSeek(View seek, int min, int max);
}
