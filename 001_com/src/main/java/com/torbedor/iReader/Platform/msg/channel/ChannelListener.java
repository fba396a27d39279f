/*
 * Callback from AlarmChannel when a task's version or interval changes, carrying its data path and
 * messages.
 */
package com.torbedor.iReader.Platform.msg.channel;

public interface ChannelListener {

    void onTaskVersionChanged(int taskId, String newVersion, String dataPath , String oldMsg,String newMsg);

    void onTaskIntervalChanged(int taskId, int newInterval,String newVersion, String dataPath,String msg);
}
