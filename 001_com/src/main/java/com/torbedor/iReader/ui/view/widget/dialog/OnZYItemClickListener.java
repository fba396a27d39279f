package com.torbedor.iReader.ui.view.widget.dialog;

import android.view.View;
import android.widget.AdapterView;

/**
 * 通用的列表 item 点击监听器
 *
 */
public interface OnZYItemClickListener
{
    /**
     * 列表的 Item 被点击了
     *
     * @param dialog
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int position, long id);
}
