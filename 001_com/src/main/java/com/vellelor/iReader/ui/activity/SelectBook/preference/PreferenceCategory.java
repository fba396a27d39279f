/*
 * Holds one top-level reading-preference category together with its selectable labels, as plain
 * mutable state for the selection screen. The five-argument constructor fixes the id, name, label
 * list, icon resource and upload id. Selection, order index, refresh and click-add start as false
 * or 0 and change only through setters. PreferenceLabel carries the same selected and refresh
 * flags for each label, and clearLabelSelection resets all of a category's labels in one pass.
 */
package com.vellelor.iReader.ui.activity.SelectBook.preference;

import java.util.List;

public class PreferenceCategory {

    /**
     * 分类的id，顶级分类的id
     */
    private int id;
    /**
     * 分类名称
     */
    private String classify;
    /**
     * 标签列表
     */
    private List<PreferenceLabel> labels;
    /**
     * 分类图标
     */
    private int icon;
    /**
     * 是否选中
     */
    private boolean selected;
    /**
     * 排列序号
     */
    private int index;
    /**
     * 是否需要处于刷新状态
     */
    private boolean refresh;

    /**
     * Id sent for this category when selections are uploaded, kept apart from id; it has no
     * setter, so it stays 0 for instances built with the empty constructor.
     */
    private int uploadId;

    private boolean clickAdd;

    public PreferenceCategory() {
    }

    /**
     * The label list is stored as given, not copied, so later changes to the caller's list show up
     * here; a null list is accepted.
     */
    public PreferenceCategory(int id, String classfy, List<PreferenceLabel> labels, int icon,
                              int uploadId) {
        this.id = id;
        this.classify = classfy;
        this.labels = labels;
        this.icon = icon;
        this.uploadId = uploadId;
    }

    public int getUploadId() {
        return uploadId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getClassify() {
        return classify;
    }

    public void setClassify(String name) {
        this.classify = name;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public List<PreferenceLabel> getLabels() {
        return labels;
    }

    public void setRefresh(boolean isRefresh) {
        this.refresh = isRefresh;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isClickAdd() {
        return this.clickAdd;
    }

    public void setClickAdd(boolean clickAdd) {
        this.clickAdd = clickAdd;
    }

    /**
     * Does nothing when the list is null and skips null entries, so a category built without
     * labels can be reset with no check by the caller.
     */
    public void clearLabelSelection() {
        if (labels != null) {
            for (PreferenceLabel label : labels) {
                if (label != null) {
                    label.setSelected(false);
                }
            }
        }
    }

    public static class PreferenceLabel {
        /**
         * 标签代码id
         */
        private int id;

        /**
         * 标签名称
         */
        private String name;

        /**
         * 是否选中
         */
        private boolean selected;

        /**
         * 是否处于刷新状态
         */
        private boolean refresh;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public void setId(int id) {
            this.id = id;
        }

        public boolean isRefresh() {
            return refresh;
        }

        public void setRefresh(boolean isRefresh) {
            this.refresh = isRefresh;
        }

        /**
         * PreferenceLabel has no empty constructor, and new labels always start unselected and not
         * refreshing.
         */
        public PreferenceLabel(int id, String labName) {
            this.id = id;
            this.name = labName;
        }
    }
}
