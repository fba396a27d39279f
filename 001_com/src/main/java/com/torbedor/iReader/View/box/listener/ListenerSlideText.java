/*
 * Callback that receives the slide view when it is clicked.
 */
package com.torbedor.iReader.View.box.listener;

import android.view.View;

public interface ListenerSlideText {

    /**
     * 点击事件
     *
     * @param slide
     */
    public void onSlideClick(View slide);
}
