/*
 * Runs named periodic tasks, each with an interval in minutes and an absolute next-trigger time in
 * milliseconds. load must run first: it reads task definitions and saved trigger times from shared
 * preferences, then fills in any missing times. Until load has run, checkAndTrigger and
 * updateInterval do nothing because taskMap is null. When a task is due or scheduled too far
 * ahead, checkAndTrigger broadcasts an Intent whose action is the task name, then reschedules the
 * task one interval from now. saveTaskTimes writes back only the name and time pairs; the
 * definitions are only read here.
 */
package com.torbedor.iReader.ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.tools.LOG;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdScheduleManager {
    private final static String TAG_SCHEDULE_TASK = "ScheduleTask";
    private final static String KEY_TASK_INFO = "ScheduleTaskInfo";
    private final static String KEY_TASK_TIME = "ScheduleTaskTime";
    private final static String JSON_TASKS = "tasks";
    private final static String JSON_TIMES = "times";
    private final static String JSON_NAME = "name";
    private final static String JSON_INTERVAL = "interval";
    private final static String JSON_TIMESTAMP = "timestamp";

    /**
     * A nextTriggerTime of 0 means unscheduled. load replaces 0 with now plus one interval, and
     * checkAndTrigger skips entries that are still 0.
     */
    private class TaskItem {
        public String name;
        public int intervalMinutes;
        public long nextTriggerTime = 0;
    }
    /**
     * The map is null until load runs and is keyed by task name, so a repeated name in the JSON
     * keeps only the last entry.
     */
    private Map<String, TaskItem> taskMap;
    private static final int MIN_INTERVAL_MINUTES = 60;

    public void load(Context context) {
        // load works only once per instance; later calls return at once because the map already
        // exists.
        if (taskMap == null) {
            taskMap = new ArrayMap<>();

            String taskJsonString = "";
            String timeJsonString = "";
            try {
                SharedPreferences sp = context.getSharedPreferences(AdLaunchHelper.PREFS_NAME, AdLaunchHelper.getPrefsMode());
                if (sp != null) {
                    taskJsonString = sp.getString(KEY_TASK_INFO, "");
                    timeJsonString = sp.getString(KEY_TASK_TIME, "");
                }
            } catch (Exception e) {
                // When preferences can't be read, the map stays empty but non-null, so later load
                // calls never retry.
                return;
            }

            //解析任务信息Json字符串
            try {
                // An empty or invalid string throws a JSONException that is caught below. Tasks
                // parsed before a failure stay in the map, and if only the times JSON fails, those
                // tasks get fresh times in the loop below.
                JSONObject object = new JSONObject(taskJsonString);
                JSONArray tasks = object.getJSONArray(JSON_TASKS);
                int taskNum = tasks.length();
                for (int i = 0; i < taskNum; i++) {
                    TaskItem item = new TaskItem();
                    JSONObject task = tasks.getJSONObject(i);
                    item.name = task.getString(JSON_NAME);
                    item.intervalMinutes = task.getInt(JSON_INTERVAL);
                    // Short intervals are clamped up; for example, 30 becomes 60 minutes.
                    if (item.intervalMinutes < MIN_INTERVAL_MINUTES) {
                        item.intervalMinutes = MIN_INTERVAL_MINUTES;
                    }
                    item.nextTriggerTime = 0;

                    taskMap.put(item.name, item);
                }

                //解析执行时间数据
                JSONObject timeObject = new JSONObject(timeJsonString);
                JSONArray times = timeObject.getJSONArray(JSON_TIMES);
                int timeNum = times.length();
                for (int i = 0; i < timeNum; i++) {
                    JSONObject time = times.getJSONObject(i);
                    String name = time.getString(JSON_NAME);
                    long timestamp = time.getLong(JSON_TIMESTAMP);

                    // 将下次执行时间和对应的任务一一对应
                    TaskItem item = taskMap.get(name);
                    // Times saved for names not present in the task list are dropped.
                    if (item != null) {
                        item.nextTriggerTime = timestamp;
                    }
                }
            } catch (JSONException e) {
                // checkJson is invalid
            }

            // 没有下次执行时间的任务，按间隔设定下次执行时间
            long currTime = System.currentTimeMillis();
            Boolean needSave = false;

            for(Map.Entry<String, TaskItem> entry : taskMap.entrySet()){
                TaskItem item = entry.getValue();
                if (item.nextTriggerTime == 0) {
                    // The next time is one interval from now; for example, a 60-minute interval at
                    // time T gives T + 3,600,000.
                    item.nextTriggerTime = item.intervalMinutes * 60 * 1000 + currTime;
                    needSave = true;
                }
            }
            if (needSave) {
                saveTaskTimes(context);
            }
        }
    }

    public void checkAndTrigger(Context context) {
        LOG.D("schedule2", "checkAndTrigger mTaskInfo: " + taskMap);
        if(taskMap != null){
            long currTime = System.currentTimeMillis();
            Boolean needSave = false;

            //遍历所有的任务
            for(Map.Entry<String, TaskItem> entry : taskMap.entrySet()){
                TaskItem item = entry.getValue();

                if (item.nextTriggerTime != 0) {
                    // 已过期或超出一个间隔的任务重新计时并触发
                    if (item.nextTriggerTime < currTime || item.intervalMinutes * 60 * 1000 + currTime < item.nextTriggerTime) {
                        item.nextTriggerTime = item.intervalMinutes * 60 * 1000 + currTime;
                        needSave = true;

                        //发送通知给任务
                        LOG.D("schedule2", "checkAndTrigger sendBroadcast name: " + item.name);
                        // The task name is used as the Intent action, so only receivers registered
                        // for that exact action get it.
                        context.sendBroadcast(new Intent(item.name));
                    }
                }
            }

            if(needSave){
                saveTaskTimes(context);
            }
        }
    }

    public void updateInterval(Context context, String name, int interval) {
        // Unlike load, this method ignores intervals under 60 minutes instead of clamping them.
        // Unknown names and a map not yet loaded are also ignored.
        if (taskMap != null && name != null && interval >= MIN_INTERVAL_MINUTES) {
            TaskItem item = taskMap.get(name);
            if (item != null) {
                // 按新旧间隔的差值调整下次执行时间
                item.nextTriggerTime += (long) ((interval - item.intervalMinutes) * 60 * 1000);
                item.intervalMinutes = interval;
                saveTaskTimes(context);
            }
        }
    }

    @SuppressLint("ApplySharedPref")
    private void saveTaskTimes(Context context) {
        if (taskMap != null) {
            JSONObject taskTime = new JSONObject();
            JSONArray times = new JSONArray();

            int i = 0;
            String timeString = "";

            try {
                //存储任务和对应的下一次执行的绝对时间
                for(Map.Entry<String, TaskItem> entry : taskMap.entrySet()){
                    TaskItem item = entry.getValue();
                    JSONObject object = new JSONObject();
                    object.put(JSON_NAME, item.name);
                    object.put(JSON_TIMESTAMP, item.nextTriggerTime);
                    times.put(i, object);
                    i++;
                }

                taskTime.put(JSON_TIMES, times);
                // If building the JSON fails, timeString stays empty and is still written, so the
                // next load treats every time as missing and reschedules one interval from then.
                timeString = taskTime.toString();

            } catch (JSONException e) {
                // checkJson is invalid
            }

            try {
                SharedPreferences sp = context.getSharedPreferences(AdLaunchHelper.PREFS_NAME, AdLaunchHelper.getPrefsMode());
                if (sp != null) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString(KEY_TASK_TIME, timeString);
                    // commit writes synchronously, so the times are stored before the method
                    // returns.
                    editor.commit();
                }
            } catch (Exception e) {
                return;
            }


        }
    }

}
