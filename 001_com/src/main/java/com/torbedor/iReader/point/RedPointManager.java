/*
 * Keeps the process-wide map of red dots keyed by point id, stored in TaskFileStore under one
 * fixed key as a JSON object with a details array. loadPoints and updateFromJson go through
 * parsePoints, which rebuilds the map, merges it with cached entries by vid and notifies the
 * registered RedPointListener; only network updates are saved back. Readers use getPoint,
 * getPointList and getTotalCount, while clearPoint hides a point, saves the map and notifies the
 * listener.
 */
package com.torbedor.iReader.point;

import android.os.Looper;
import android.text.TextUtils;

import com.torbedor.iReader.Platform.msg.channel.TaskFileStore;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.tools.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 红点管理器
 */
public class RedPointManager {

    private RedPointListener listener;

    private static RedPointManager          instance;

    private HashMap<String, RedPoint>       points;

    /**
     * Creates the shared instance on the first call; later calls return the same object.
     */
    public static RedPointManager getInstance() {
        if (instance == null) {
            if (instance == null) {
                synchronized (SlideManager.class) {
                    instance = new RedPointManager();
                }
            }
        }
        return instance;
    }


    /**
     * 加载本地内存
     */
    public void loadPoints() {
        // Reads the JSON that savePoints writes under the same key; empty data, "ok" or no details
        // makes parsePoints return null, so points becomes null.
        String data = TaskFileStore.getInstance().getData(String.valueOf(5));
        points = parsePoints(data, false);
    }

    /**
     * 设置监听的listener
     */
    public synchronized void setListener(RedPointListener listener){
        this.listener = listener;
    }
    /**
     * 获取所有点
     */
    public synchronized ArrayList<RedPoint> getPointList() {
        // The new list holds the map's current RedPoint objects, so adding or removing list
        // entries leaves the map alone while changes to the points themselves are shared.
        if (points == null || points.isEmpty()) {
            return null;
        } else {
            Collection<RedPoint> collection= points.values();
            if(collection != null && collection.size() > 0)
                return  new ArrayList<RedPoint>(collection);
        }
        return null;
    }

    /**
     * 设置所有点，只在主线程生效
     */
    public synchronized void setPoints(HashMap<String, RedPoint> map){
        // Calls made from any other thread are ignored without notice.
        if(Looper.getMainLooper() == Looper.myLooper()){
            points = map;
        }
    }
    /**
     * 更新点
     */
    public void updateFromJson(String msg) {
        if (TextUtils.isEmpty(msg)) return;
        parsePoints(msg, true);
    }

    /**
     * 保存点
     */
    public void savePoints(){
        // Writes each point with the keys parsePoints reads (id, vid, num, flag); points must
        // already be loaded, and on a JSON error nothing is stored.
        JSONObject json = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            Iterator<Map.Entry<String, RedPoint>> it = points.entrySet().iterator();
            for (; it.hasNext(); ) {
                Map.Entry<String, RedPoint> entry = it.next();
                RedPoint point = entry.getValue();
                JSONObject obj = new JSONObject();
                obj.put("vid", point.vid);
                obj.put("num", point.count);
                obj.put("flag", point.flag);
                obj.put("id", point.pointId);
                array.put(obj);
            }
            json.put("details", array);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        TaskFileStore.getInstance().updateData(String.valueOf(5),json.toString());
    }

    /**
     * 获取点
     */
    public final RedPoint getPoint(String str) {
        RedPoint point = null;
        // Returns null for an empty id, an unloaded map, an unknown id, or a point whose flag is
        // -1.
        if (!StringUtil.isEmpty(str) && points != null && !points.isEmpty()) {
            if (points.containsKey(str)) {
                point = points.get(str);
                //若flag为-1，则不显示红点
                if(!point.isActive()){
                    point = null;
                }
            }
        }
        return point;
    }

    /**
     * 获取红点总个数
     */
    public final int getTotalCount() {
        int count = 0;
        if (points == null || points.isEmpty()) {
            return count;
        }

        Iterator<Map.Entry<String, RedPoint>> it = points.entrySet().iterator();
        for (; it.hasNext() ;) {
            Map.Entry<String, RedPoint> entry = it.next();
            RedPoint item = entry.getValue();
            // Only shown points add to the total: counts 2 (flag 0), 3 (flag -1) and 1 (flag 1)
            // give 3.
            if(item.flag != -1) {

                count += item.count;
            }

        }
        return count;
    }
    /**
     *
     * @param list 列表
     * @param objId 点objectId
     * @return  Point 若flag为-1，则返回，否则，返回null
     */
    public final RedPoint findInList(ArrayList<RedPoint> list, String objId) {
        if (StringUtil.isEmpty(objId))
            return null;

        int count = (list == null) ? 0 : list.size();
        RedPoint item = null;
        // Linear search by pointId; the first match decides, and it is returned only when its flag
        // is -1.
        for (int i = 0; i < count; i++) {
            item = list.get(i);
            if (item.pointId.equals(objId)) {
                if(item.isActive()){
                    return  null;
                }
                return item;
            }
        }
        return null;
    }

    /**
     * 清除点
     */
    public synchronized boolean clearPoint(String pointId) {
        boolean objId = false;
        if(!StringUtil.isEmpty(pointId)) {
            try{
                if(points.containsKey(pointId)){
                    RedPoint obvObj = points.get(pointId);
                    // Only a shown point is cleared and returns true; a hidden or unknown id, or
                    // any exception such as an unloaded map, gives false.
                    if (obvObj.flag != -1) {
                        obvObj.reset();
                        savePoints();
                        if(listener != null){
                            listener.onPointsChanged(points);
                        }
                        objId = true;
                    }
                }

            } catch(Exception e){
                objId = false;
            }
        }
        return objId;
    }
    /**
     * 解析数据
     * @param isFromNet 是否需要保存到本地
     */
    private HashMap<String, RedPoint> parsePoints(String obj, boolean isFromNet){
        HashMap<String, RedPoint> list = null;
        // Returns null without touching points or the listener for empty input, "ok" in any letter
        // case, or a missing or empty details array.
        if (StringUtil.isEmpty(obj) || obj.equalsIgnoreCase("ok"))
            return list;

        try {
            JSONObject data = new JSONObject(obj);
            JSONArray array = data.optJSONArray("details");
            if (array == null || array.length() == 0)
                return null;

            list = new HashMap<String, RedPoint>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                String pointId = item.optString("id", "");
                int vid = item.optInt("vid", 0);
                RedPoint moreObj =  null;
                if (points != null) {
                    moreObj = points.get(pointId);
                }
                // 缓存没有数据 || 有数据但是新数据VID大于缓存VID 则更新数据
                if (moreObj == null || moreObj.vid < vid) {
                    moreObj = new RedPoint();
                    moreObj.pointId = item.optString("id", "");
                    moreObj.count = item.optInt("num", 0);
                    moreObj.flag = item.optInt("flag", -1);
                    moreObj.vid = item.optInt("vid", 0);
                }
                list.put(moreObj.pointId, moreObj);
            }

            // The new map replaces the old one, so ids missing from this data are dropped.
            points = list;
            if (isFromNet) {
                savePoints();
            }

            // 回调给ui
            if (listener != null){
                listener.onPointsChanged(list);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

}
