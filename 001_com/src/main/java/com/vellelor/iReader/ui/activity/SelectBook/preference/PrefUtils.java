/*
 * Links saved preference choices with the category data and the page's views.
 * restoreSelectedFromJson turns a JSON object keyed by top-category name into a map from each name
 * to its selected sub-tag names. applySelectedMap then marks the matching PreferenceCategory items
 * and their labels as selected, and reports each category id to a PreferenceSelectListener through
 * setPrefSelected. The other two methods are lookups: one over the root view's children, one over
 * a category list.
 */
package com.vellelor.iReader.ui.activity.SelectBook.preference;

import android.text.TextUtils;

import com.vellelor.iReader.ui.activity.SelectBook.SelectCategoryFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 偏好选择工具类
 * 提供偏好容器查询、选中状态管理、JSON解析等通用方法
 */
public class PrefUtils {

    /**
     * 查找当前处于打开状态的偏好容器
     *
     * @param fragment 偏好选择页Fragment
     * @return 已打开的偏好容器，未找到返回null
     */
    public static SinglePrefContainer findOpenPrefContainer(SelectCategoryFragment fragment) {
        SinglePrefContainer tempChild = null;
        PrefRootView rootCateView = fragment.getRootView();
        // 遍历根视图下所有子项，查找tag为true的那个（已展开的）
        for (int i = 0; i < rootCateView.getChildCount(); i++) {
            // Every child of the root view is cast to SinglePrefContainer, so any other kind of
            // child throws ClassCastException.
            SinglePrefContainer child = (SinglePrefContainer) rootCateView.getChildAt(i);
            // Each icon layout must carry a Boolean tag. A null tag makes the unboxing throw a
            // NullPointerException.
            boolean hasOpen = (Boolean) child.getIconLayout().getTag();
            // The first open container wins and any later ones are ignored. The method returns
            // null when none is open, or when the root view has no children.
            if (hasOpen) {
                tempChild = child;
                break;
            }
        }
        return tempChild;
    }

    /**
     * 将已保存的选择应用到偏好数据列表中
     *
     * @param oldMap     已保存的选择记录（JSON解析后）
     * @param prefs      完整偏好数据列表
     * @param selectFlag 选中状态回调接口
     */
    public static void applySelectedMap(HashMap<String, List<String>> oldMap,
                                        ArrayList<PreferenceCategory> prefs,
                                        PreferenceSelectListener selectFlag) {
        Set<Map.Entry<String, List<String>>> entrys = oldMap.entrySet();
        Iterator<Map.Entry<String, List<String>>> iterator = entrys.iterator();
        // 遍历已保存的选择记录
        while (iterator.hasNext()) {
            Map.Entry<String, List<String>> entry = iterator.next();
            String firstCate = entry.getKey();
            // TextUtils.isEmpty also returns true for null, so entries with a null or empty key
            // are skipped entirely.
            if (!TextUtils.isEmpty(firstCate)) {
                List<PreferenceCategory.PreferenceLabel> labels = null;
                // 先标记选中一级分类
                for (PreferenceCategory p : prefs) {
                    if (firstCate.equals(p.getClassify())) {
                        setPrefSelected(p, true, selectFlag);
                        labels = p.getLabels();
                    }
                }
                // 再标记选中二级标签
                List<String> values = entry.getValue();
                // A null value, as restoreSelectedFromJson stores for an empty JSON object,
                // selects only the category and none of its labels.
                if (values != null && values.size() > 0) {
                    for (String secTag : values) {
                        // labels stays null when no category matched the key, so the sub-tags of
                        // an unknown category are ignored.
                        if (labels != null) {
                            for (PreferenceCategory.PreferenceLabel label : labels) {
                                if (secTag.equals(label.getName())) {
                                    label.setSelected(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 设置偏好项选中状态
     *
     * @param pref       偏好项
     * @param selected   是否选中
     * @param selectFlag 选中状态回调接口
     */
    public static void setPrefSelected(PreferenceCategory pref, boolean selected, PreferenceSelectListener selectFlag) {
        // The flag on the item and the listener's id set are updated together, so they stay in
        // step only if callers go through this method.
        pref.setSelected(selected);
        if (selected) {
            selectFlag.addSelected(pref.getId());
        } else {
            selectFlag.removeSelected(pref.getId());
        }
    }

    /**
     * 根据分类code查找对应的偏好项
     *
     * @param category 分类code
     * @param dataList 偏好数据列表
     * @return 对应的偏好项，未找到返回null
     */
    public static PreferenceCategory findPrefByCategory(int category, List<PreferenceCategory> dataList) {
        PreferenceCategory pref;
        Iterator<PreferenceCategory> iterator = dataList.iterator();
        while (iterator.hasNext()) {
            pref = iterator.next();
            // Categories are matched by getId(); the first match is returned, and null comes back
            // when none matches or the list is empty.
            if (pref.getId() == category) {
                return pref;
            }
        }
        return null;
    }

    /**
     * 从JSON恢复用户之前的选择状态
     *
     * @param json    JSON数据
     * @param newMap  输出参数，解析后的选择记录
     */
    public static void restoreSelectedFromJson(JSONObject json, HashMap<String, List<String>> newMap) {
        // 遍历一级分类
        for (int i = 0; i < PrefConfig.topCategoryNames.length; i++) {
            // optJSONObject returns null when the key is missing or is not an object, and such a
            // category gets no map entry at all.
            JSONObject categoryObj = json.optJSONObject(PrefConfig.topCategoryNames[i]);
            if (categoryObj != null) {
                if (categoryObj.length() > 0) {
                    ArrayList<String> list = new ArrayList<>();
                    // This relies on subTagLists being in the same order as topCategoryNames; a
                    // different order would pair names with the wrong tags.
                    String[] subTags = (String[]) PrefConfig.subTagLists.get(i);
                    // 遍历二级标签，保存被选中的标签
                    for (int j = 0; j < subTags.length; j++) {
                        JSONObject tagObj = categoryObj.optJSONObject(subTags[j]);
                        // A tag counts as selected just by having a JSON object under its name;
                        // the object's contents are never read. For example, {"漫画":{"热血冒险":{}}}
                        // yields 漫画 → [热血冒险].
                        if (tagObj != null) {
                            list.add(subTags[j]);
                        }
                    }
                    newMap.put(PrefConfig.topCategoryNames[i], list);
                } else {
                    // An empty object still adds the key, but with a null list, which
                    // applySelectedMap treats as "category selected, no tags".
                    newMap.put(PrefConfig.topCategoryNames[i], null);
                }
            }
        }
    }
}
