/*
 * A bar of two text buttons whose meaning depends on isManageType and on the managing, allSelected
 * and running flags. Each click flips a flag and tells the listener, and then refresh relabels
 * both buttons from the flags.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 下载列表顶部的操作栏：已下载页为“管理/全选/清空”，下载中页为“全部开始/全部暂停”
 */
public class ManageView extends LinearLayout {

    public interface ManageActionListener {
        void onEnterManage();

        void onExitManage();

        void onSelectAllChanged(boolean isChecked);

        void onStartAll();

        void onStopAll();

        void onClear();
    }

    private ManageActionListener actionListener;
    private boolean isManageType;
    private boolean managing;
    private boolean allSelected;
    private boolean running;
    private final TextView leftView;
    private final TextView rightView;

    public ManageView(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        leftView = new TextView(context);
        rightView = new TextView(context);
        addView(leftView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        addView(rightView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        leftView.setGravity(Gravity.CENTER_VERTICAL);
        rightView.setGravity(Gravity.CENTER_VERTICAL);
        leftView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, a left click changes nothing, not even the flags.
                if (actionListener == null) {
                    return;
                }
                // In the manage type the left button selects or deselects all while managing, and
                // clears otherwise; in the other type it alternates between start all and pause
                // all, beginning with start.
                if (isManageType) {
                    if (managing) {
                        allSelected = !allSelected;
                        actionListener.onSelectAllChanged(allSelected);
                    } else {
                        actionListener.onClear();
                    }
                } else {
                    running = !running;
                    if (running) {
                        actionListener.onStartAll();
                    } else {
                        actionListener.onStopAll();
                    }
                }
                refresh();
            }
        });
        rightView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The right button toggles managing even with no listener, and every toggle drops
                // the select-all state so the left label starts again at select all.
                managing = !managing;
                allSelected = false;
                if (actionListener != null) {
                    if (managing) {
                        actionListener.onEnterManage();
                    } else {
                        actionListener.onExitManage();
                    }
                }
                refresh();
            }
        });
        // Labels the buttons from the default flags: not manage type, not running, not managing.
        refresh();
    }

    public void setIsManageType(boolean isManageType) {
        // Changing the type keeps the managing and running flags as they were.
        this.isManageType = isManageType;
        refresh();
    }

    public void setActionListener(ManageActionListener listener) {
        this.actionListener = listener;
    }

    private void refresh() {
        if (isManageType) {
            leftView.setText(managing ? (allSelected ? "取消全选" : "全选") : "清空");
        } else {
            leftView.setText(running ? "全部暂停" : "全部开始");
        }
        rightView.setText(managing ? "取消" : "管理");
    }
}
