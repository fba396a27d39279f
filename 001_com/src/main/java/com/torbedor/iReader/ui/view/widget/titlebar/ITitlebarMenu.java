package com.torbedor.iReader.ui.view.widget.titlebar;

import android.support.annotation.ColorInt;

/**
 * 用来为子view设置titlebar的主题色
 */
public interface ITitlebarMenu {

    /**
     * 设置颜色
     *
     * @param color
     */
    void setColorFilter(@ColorInt int color);
}
