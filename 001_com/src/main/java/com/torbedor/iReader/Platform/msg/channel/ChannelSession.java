/*
 * Holds per-session state for the alarm channel: the application context, a TaskLockPool, the
 * alarm service with its PendingIntent, the listener and the old-user flag. scheduleAlarm arms a
 * broadcast for ACTION_ALARM that BroadcastReceiverRate receives, and cancelAlarm removes it. The
 * static helpers work over the fixed list from getTaskIds. getMissingTaskIds checks which ids lack
 * a file in TaskFileStore, and buildTaskRequest encodes every id into a query string. Several KEY_
 * constants name fields of the task JSON that TaskFileStore reads and writes.
 */
package com.torbedor.iReader.Platform.msg.channel;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.tools.FILE;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class ChannelSession {
    /**
     * This must match the IntentFilter action that AlarmChannel registers, or scheduled alarms
     * reach no receiver.
     */
    public static final String ACTION_ALARM = "com.torbedor.iReader.msg";
    public static final String KEY_INTERVAL = "interval";
    public static final String KEY_VERSION = "version";
    public static final String KEY_TASK = "task";
    public static final String KEY_DATA = "data";
    public static final String KEY_FLAG = "flag";
    public static final String KEY_PRE_TIME = "preTime";
    public static final String KEY_MAA_SWITCH = "maaSwitch";
    public static final String KEY_EVEN_END_MAA_SWITCH = "evenEndMaaSwith";
    public static final String KEY_SHELF_MSG_SWITCH = "shelfMsgSwitch";
    public static final String KEY_ROUTE = "route";
    
    public static final String KEY_THIRD_AD_SWITCH = "thirdAdSwitch";
    public static final String KEY_THIRD_AD_TIMEOUT = "thirdAdTimeOut";
    public static final String KEY_THIRD_AD_SHOW_TIME = "7.7thirdAdShowTime";


    public static final int TASK_0 = 0;
    public static final int TASK_1 = 1;
    public static final int TASK_2 = 2;
    public static final int TASK_3 = 3;
    public static final int TASK_4 = 4;
    public static final int TASK_5 = 5;
    public static final int TASK_6 = 6;
    public static final int TASK_7 = 7;
    public static final int TASK_8 = 8;
    public static final int TASK_9 = 9;
    public static final int TASK_10 = 10;
    public static final int TASK_11 = 11;
    public static final int TASK_12 = 12;
    public static final int TASK_13 = 13;
    public static final int TASK_14 = 14;
    public static final int TASK_17 = 17;
    public static final int TASK_18 = 18;
    public static final int TASK_19 = 19;
    public static final int TASK_20 = 20;
    public static final int TASK_21 = 21;


    /**
     * The first alarm comes after one second; heartbeats come every five minutes (5*60*1000 =
     * 300000 ms).
     */
    public static final int ALARM_DELAY_MILLIS = 1 * 1000;
    public static final int HEARTBEAT_INTERVAL_MILLIS = 5 * 60 * 1000;
    public static final int HEARTBEAT_TASK_ID = 999;

    /**
     * Ids accepted by isKnownTask: 0, 1 and 9, set once in the static block.
     */
    private static ArrayList<Integer> knownTaskIds;
    final ArrayList<Integer> defaultTaskIds;

    static {
        knownTaskIds = new ArrayList<>();
        knownTaskIds.add(TASK_0);
        knownTaskIds.add(TASK_1);
        knownTaskIds.add(TASK_9);
    }

    final Context appContext;
    final TaskLockPool taskLocks;
    final Map<Integer, Integer> taskCounters;
    final AlarmManager alarmManager;
    final PendingIntent alarmIntent;
    final ChannelListener listener;
    String oldUserFlag;

    public ChannelSession(Context context, ChannelListener listener,String oldUserFlag) {
        // The application context is used for the alarm service, the broadcast and the receiver
        // registration.
        this.appContext = context.getApplicationContext();
        this.taskLocks = new TaskLockPool();
        this.taskCounters = new ArrayMap<>();
        this.alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ACTION_ALARM);
        // Request code 0 with the same action and FLAG_UPDATE_CURRENT yields a matching
        // PendingIntent for every session, so cancelAlarm cancels whatever was scheduled with it.
        alarmIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        this.listener = listener;
        this.oldUserFlag = oldUserFlag;
        this.defaultTaskIds = new ArrayList<>();
        defaultTaskIds.add(TASK_6);
    }

    /**
     * On API 19+ one exact RTC alarm fires after millis. If setExact throws, or below API 19, a
     * repeating alarm is set instead. It starts after one second, repeats every five minutes and
     * ignores millis.
     */
    public void scheduleAlarm(long millis) {
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                alarmManager.setExact(AlarmManager.RTC, System.currentTimeMillis() + millis, alarmIntent);
            } catch (Throwable t) {
                t.printStackTrace();
                alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + ALARM_DELAY_MILLIS, HEARTBEAT_INTERVAL_MILLIS, alarmIntent);
            }
        } else {
            alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + ALARM_DELAY_MILLIS, HEARTBEAT_INTERVAL_MILLIS, alarmIntent);
        }
    }
    
    public void clearOldUserFlag() {
    	this.oldUserFlag ="N";
    }

    public void cancelAlarm() {
        alarmManager.cancel(alarmIntent);
    }

    /**
     * Returns the ids from getTaskIds whose task file is absent, or null when all exist. For
     * example, if only task 6 has no file, the result is {6}.
     */
    protected static Integer[] getMissingTaskIds() {
        int[] taskIds = getTaskIds();
        ArrayList ids = new ArrayList();

        for (int i = 0; i < taskIds.length; ++i){
        	String path = TaskFileStore.getInstance().getTaskPath(String.valueOf(taskIds[i]));
            if(!FILE.isExist(path)){
            	ids.add(taskIds[i]);
            }
        }

        return ids.isEmpty() ? null : (Integer[]) ids.toArray(new Integer[0]);
    }

    /**
     * Builds "tasks=" with the ids, then "&versions=" with one 0 per id. "&data=" with the plugin
     * JSON follows only when TASK_17 is listed and getDefaultPluginJson returns non-null. With the
     * current 11 ids, the result starts with tasks=0,1,6,8,9,10,11,13,17,20,21&versions= followed
     * by eleven zeros.
     */
    protected static String buildTaskRequest() {
        int[] taskIds = getTaskIds();
        StringBuilder sbRequest = new StringBuilder();
        StringBuilder sbVersions = new StringBuilder();
        JSONObject pluginJson = null;
        int length = taskIds == null ? 0 : taskIds.length;

        boolean isContainPluginTask = false;

        sbRequest.append("tasks=");
        sbVersions.append("&versions=");

        for (int i = 0; i < length; ++i) {
            if (taskIds[i] == TASK_17) {
                isContainPluginTask = true;
            }
            sbRequest.append(taskIds[i] + ",");
            sbVersions.append("0,");
        }

        if (isContainPluginTask) {
            pluginJson = PluginManager.getDefaultPluginJson();
        }

        String ret;
        if (length > 0) {
            // Removes the trailing comma the loop left in both builders. This runs only when at
            // least one id was appended, since otherwise it would cut the last character of the
            // bare prefix.
            sbRequest.deleteCharAt(sbRequest.length() - 1);
            sbVersions.deleteCharAt(sbVersions.length() - 1);
            if (pluginJson != null) {
                ret = sbRequest.toString() + sbVersions.toString() + "&data=" + pluginJson.toString();
            } else {
                ret = sbRequest.toString() + sbVersions.toString();
            }
        } else {
            ret = "";
        }

        return ret;
    }

    /**
     * Returns a new array on each call, holding the fixed list used by both the request and the
     * missing-file check.
     */
    private static int[] getTaskIds() {
        return new int[]{TASK_0, TASK_1, TASK_6, TASK_8, TASK_9, TASK_10, TASK_11,
                TASK_13, TASK_17, TASK_20, TASK_21};
    }

    public static boolean isKnownTask(int regId) {
        return knownTaskIds.contains(regId);
    }
}
