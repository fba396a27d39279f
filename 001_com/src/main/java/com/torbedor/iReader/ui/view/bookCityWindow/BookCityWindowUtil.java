/*
 * Static helpers for a pop-up window on the book city screen. They cover a once-per-day check
 * against a stored date, finding and removing JSON items, deleting a task file, a shared
 * query-string suffix and event logging. findMinIdItem parses whatever array string it is given.
 * removeItemById reads task store entry "10" itself, expects an object whose "data" field holds
 * the array, and writes the filtered array back.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.msg.channel.TaskFileStore;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookCityWindowUtil {
    public static final String SHOWED_TIME_KEY = "window_showed_time";
    public static final int SHOULD_SHOW_TYPE_ONE = 1;
    public static final int SHOULD_SHOW_TYPE_TWO = 2;
    public static final int SHOULD_SHOW_TYPE_THREE = 3;

    /**
     * Returns true unless the stored value equals today's value from Util.getCurrDate(); a missing
     * key yields the empty default and so true. This class never writes SHOWED_TIME_KEY. A stored
     * value that is not an integer makes Integer.valueOf throw NumberFormatException.
     */
    public static boolean shouldShowWindow() {
        String showedTime = SPHelperTemp.getInstance().getString(SHOWED_TIME_KEY, "");
        boolean shouldShow = true;
        if (!TextUtils.isEmpty(showedTime)) {
            int currentDate = Util.getCurrDate();
            int date = Integer.valueOf(showedTime);
            // = 证明是同一天, 则不展示
            if (currentDate == date) {
                shouldShow = false;
            }
        }
        return shouldShow;
    }

    //找出多个item里面, id最小的那个
    public static JSONObject findMinIdItem(String data) {
        // The literal text "null" is handled the same as an empty string.
        if ("null".equalsIgnoreCase(data) || TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            JSONArray jArray = new JSONArray(data);
            if (jArray.length() == 0) {
                return null;
            }

            ArrayList<Integer> ids = new ArrayList<>();
            // -1 marks that no id has been read yet; an item without an "id" field counts as 0
            // through optInt.
            int minId = -1;
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jObject = (JSONObject) jArray.get(i);
                int id = jObject.optInt("id");
                ids.add(id);
                if (minId == -1) {
                    minId = id;
                } else if (id < minId) {
                    minId = id;
                }
            }

            // indexOf returns the first position holding minId, so among equal ids the earliest
            // item wins: ids [5, 2, 2] give index 1. Any parse or cast failure, such as a
            // non-object element, is caught below and yields null.
            int index = ids.indexOf(minId);
            return (JSONObject) jArray.get(index);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    //删除指定id
    public static void removeItemById(int id) {
        String data = TaskFileStore.getInstance().readTaskContent("10");
        if ("null".equalsIgnoreCase(data) || TextUtils.isEmpty(data)) {
            return;
        }
        try {
            // Every item whose id matches is dropped, so duplicates all go. Only the new array is
            // written back, not the wrapping object it was read from.
            JSONArray newJArray = new JSONArray();
            JSONObject wholeObject = new JSONObject(data);
            String d = wholeObject.optString("data");
            JSONArray oldJArray = new JSONArray(d);
            for (int i = 0; i < oldJArray.length(); i++) {
                JSONObject jObject = (JSONObject) oldJArray.get(i);
                if (id != jObject.optInt("id")) {
                    newJArray.put(jObject);
                }
            }
            TaskFileStore.getInstance().updateData("10", newJArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 删除任务文件
    public static boolean deleteTaskFile(String taskId) {
        // A file that is already absent counts as deleted, so the result is false only when
        // File.delete fails.
        String path = TaskFileStore.getInstance().getTaskPath(taskId);
        File file = new File(path);
        if(!file.exists()) {
            return true;
        }
        return file.delete();
    }

    public static String buildCommonParams() {
        // Each parameter starts with "&", so the result can be appended directly after an existing
        // query string.
        String s = "";
        s += "&p3=" + Device.APP_UPDATE_VERSION;
        s += "&p4=501603";
        s += "&p5=" + DeviceInfor.getLCDType();
        s += "&p21=" + DeviceInfor.getNetType(APP.getAppContext());
        s += "&usr=" + Account.getInstance().getUserName() ;

        return s;
    }

    public static void logPopEvent(String eventId, int argId){
        ArrayMap<String, String> hashMap = new ArrayMap<>();
        // Both values are stored as strings, converted by concatenating with an empty string.
        hashMap.put("network", "" + Device.getNetworkType());
        hashMap.put("popID", "" + argId);

        BEvent.event(eventId, hashMap);
    }
}
