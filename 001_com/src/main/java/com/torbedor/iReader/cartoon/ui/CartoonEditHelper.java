/*
 * Keeps per-screen chapter selections for cartoon editing, and puts a data-usage prompt in front
 * of actions that need the network. A single static map, locked on itself for every access, maps
 * an edit tag such as the download or chapter tag to a list of chosen chapter IDs. The add, set,
 * remove and clear methods change that list, while the contains and get methods read it.
 * checkNetAndShowAlert reads the network type and reports the outcome through a NetAlertCallback.
 * It may also show a dialog whose checkbox toggles the prompt setting and whose buttons report
 * confirm or cancel.
 */
package com.torbedor.iReader.cartoon.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 漫画的选择操作的辅助类
 */
public class CartoonEditHelper {

    /* 漫画下载管理界面“编辑”操作Tag */
    public static final String DOWNLOAD_EDIT_TAG = "Cartoon_Download_Edit";
    /* 漫画在阅读界面的章节选择弹窗“编辑”操作Tag */
    public static final String CHAPTER_EDIT_TAG = "Cartoon_Chapter_Edit";


    /**
     * Receives the outcome of checkNetAndShowAlert. onShowAlert fires before the dialog is built,
     * and onConfirmed or onCancelled follow only when the user presses a dialog button.
     */
    public interface NetAlertCallback {
        void onShowAlert();
        void onNetAllowed();
        void onNoNetwork();
        void onCancelled();
        void onConfirmed();
    }


    /**
     * Insertion-ordered map from edit tag to the selected chapter IDs. The map object itself is
     * the lock used by every static method here.
     */
    private static final LinkedHashMap<String, ArrayList<Integer>> editSelections = new LinkedHashMap<String, ArrayList<Integer>>();

    /**
     * 判断AraryList是否包含chapterId项
     */
    public static final boolean containsEditItem(String key, int chapterId) {
        // Returns false both when the tag has no list yet and when its list lacks the ID.
        synchronized (editSelections) {
            if (editSelections.containsKey(key)) {
                ArrayList<Integer> select = editSelections.get(key);
                return select.contains(chapterId);
            }
            return false;
        }
    }

    public static final ArrayList<Integer> getEditItems(String key) {
        synchronized (editSelections) {
            // Returns the stored list itself, not a copy, or null for an unknown tag. Changes made
            // through it alter the shared selection outside the lock.
            return editSelections.get(key);
        }
    }

    /**
     * 添加下载项到AraryList
     */
    public static final void addEditItem(String key, int chapterId) {
        // Creates the list on the first add for a tag. Duplicates are not checked, so adding the
        // same ID twice stores it twice.
        synchronized (editSelections) {
            if (editSelections.containsKey(key)) {
                ArrayList<Integer> select = editSelections.get(key);
                select.add(chapterId);
            } else {
                ArrayList<Integer> select = new ArrayList<Integer>();
                select.add(chapterId);
                editSelections.put(key, select);
            }
        }
    }

    public static final void setEditItems(String key, ArrayList<Integer> items) {
        synchronized (editSelections) {
            ArrayList<Integer> select;
            if (editSelections.containsKey(key)) {
                select = editSelections.get(key);
            } else {
                select = new ArrayList<Integer>();
            }
            // The snapshot is taken before clear so that passing the stored list back in (items
            // being the same list as select) does not empty it first. items must not be null,
            // since the ArrayList constructor would throw.
            ArrayList<Integer> copy = new ArrayList<Integer>(items);
            select.clear();
            select.addAll(copy);
            editSelections.put(key, select);
        }
    }


    /**
     * 移除AraryList项
     */
    public static final void removeEditItem(String key, Integer chapterId) {
        synchronized (editSelections) {
            if (editSelections.containsKey(key)) {
                ArrayList<Integer> select = editSelections.get(key);
                // Because chapterId is an Integer, this calls remove(Object) and drops the first
                // matching ID, not the element at that index. One call removes only one copy of a
                // duplicated ID.
                select.remove(chapterId);
            }
        }
    }

    /**
     * 清空数组
     */
    public static final void clearEditItems(String key) {
        synchronized (editSelections) {
            // Drops the whole list, so a later getEditItems returns null rather than an empty
            // list.
            editSelections.remove(key);
        }
    }


    /**
     * 如果不是wifi给出提示
     */
    public static final void checkNetAndShowAlert(Activity act, final int btnTextArrayId,
                                                  final CartoonEditHelper.NetAlertCallback callback) {
        // A net type of -1 means no network. Type 3 is treated as the connection that needs no
        // warning. Any other type warns only when the network prompt is on.
        int netType = DeviceInfor.getNetType(APP.getAppContext());
        // callback is used here and in the final branch without a null check, so it must be
        // non-null.
        if (netType == -1) {
            callback.onNoNetwork();
        } else if (netType != 3 && CartoonHelper.isNetworkPrompt()) {

            callback.onShowAlert();

            // When act is not an ActivityBase, onShowAlert has already fired but no dialog
            // appears, and no confirm or cancel callback follows.
            if (act != null && act instanceof ActivityBase) {
                LayoutInflater infalter = LayoutInflater.from(act);

                ViewGroup contentLayout = (ViewGroup) infalter.inflate(
                        R.layout.cartoon_window_net_alert, null);

                Util.applyAlertDialogCenterMargin(contentLayout);

                TextView textView = (TextView) contentLayout.findViewById(R.id.delete_source_show);
                textView.setText(R.string.chapter_net_not_remind);
                CheckBox mCheckBox = (CheckBox) contentLayout.findViewById(R.id.delete_source_checkbox);
                mCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The checkbox's selected state is flipped by hand, and setNetworkPrompt
                        // receives the negation of the new state.
                        v.setSelected(!v.isSelected());
                        // Checking the box therefore turns the prompt off, and unchecking it turns
                        // the prompt back on.
                        CartoonHelper.setNetworkPrompt(!v.isSelected());
                    }
                });

                ((ActivityBase) act).getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int which, Object msg) {
                        // 1: dialog closed, 11: first footer button
                        if (callback != null && which != 1) {
                            // Any value other than 1 and 11 counts as a cancel.
                            boolean confirm = (which == 11);
                            if (confirm) {
                                callback.onConfirmed();
                            } else {
                                callback.onCancelled();
                            }
                        }
                    }
                });

                ((ActivityBase) act).getAlertDialogController().showDialog(act, contentLayout,
                        "", btnTextArrayId, false, false);
            }
        } else {
            callback.onNetAllowed();
        }
    }
}
