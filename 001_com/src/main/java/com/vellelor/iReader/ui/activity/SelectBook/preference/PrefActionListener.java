package com.vellelor.iReader.ui.activity.SelectBook.preference;

import android.view.View;
import android.widget.ImageView;

/**
 * 偏好选择操作监听器
 * 定义偏好选择界面的各种操作回调
 */
public interface PrefActionListener {

    /**
     * 点击偏好容器
     */
    void onPrefContainerSelected(SinglePrefContainer view);

    /**
     * 点击偏好图标
     */
    void onPrefImageClicked(SinglePrefContainer view, ImageView imgView);

    /**
     * 点击展开项
     */
    void onExpandChildSelected(ExpandViewContainer preView, View childView);

}
