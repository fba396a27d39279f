/*
 * Tracks, per sending device, the files still expected over Wi-Fi transfer and adds each received
 * file to the bookshelf. The activity registers and unregisters the broadcast receiver by explicit
 * calls, and the receiver handles three actions. A file list replaces a device's pending list, a
 * received file is analysed, announced with message 213, removed from its device's list and shown
 * by the view, and a client exit drops the device. The deviceFiles map, read by hasNoPendingFiles,
 * maps each device name to the client file names still expected from it.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;

import app.bookshelf.BookAnalyzer;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.ui.activity.WifiSendActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 接收wifi传书的广播，管理各设备待传送的文件
 */
public class WifiSendPresenter extends BasePresenter<WifiSendActivity> {


    /**
     * Calls after the view is gone are ignored. The list-sending action and
     * ACTION_WIFI_CLIENT_EXIT are both registered below.
     */
    private ActionObservable.ActionReceiver receiver = new ActionObservable.ActionReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (getView() == null) return;
            String action = intent.getAction();
            switch (action) {
                case "ACTION_WIFI_RECEIVE_FILE": {
                    BookAnalyzer tryAdd2BookShelf = new BookAnalyzer();
                    String string = intent.getStringExtra("file");
                    // The "file" extra is used as a local path to build the shelf item, whereas
                    // the pending list is matched by the separate "clientFileName" extra.
                    FileItem item = new FileItem(new File(string));
                    item.mSelected = true;
                    tryAdd2BookShelf.analyBook(item, true, false);

                    Message msg = new Message();
                    msg.what = 213;
                    // Message 213 carries the received file's name in obj for whichever handler
                    // APP currently delivers to.
                    msg.obj = (item == null ? "" : item.mFileName);
                    APP.sendMessage(msg);
                    String deviceName = intent.getStringExtra("device");
                    String clientFileName = intent.getStringExtra("clientFileName");
                    removeDeviceFile(deviceName, clientFileName);

                    // 发送收到了新的文件
                    getView().showReceivedFile(intent.getStringExtra("fileName"));
                }
                break;
                case "ACTION_WIFI_RECEIVE_FILELIST":
                    String deviceName = intent.getStringExtra("device");
                    ArrayList<String> fileList = intent.getStringArrayListExtra("list");
                    updateDeviceFiles(deviceName, fileList);
                    break;
                case "ACTION_WIFI_CLIENT_EXIT":
                    String name = intent.getStringExtra("device");
                    // Dropping the device discards any files it still listed, so they no longer
                    // count as pending.
                    deviceFiles.remove(name);
                    break;
            }
        }
    };

    /**
     * 正在传送的所有文件列表
     */
    private HashMap<String, ArrayList<String>> deviceFiles = new HashMap<>();

    public WifiSendPresenter(WifiSendActivity view) {
        super(view);
    }


    /**
     * 注册 广播
     */
    public void registerReceiver(Bundle savedInstanceState) {
        // The activity must call this and unregisterReceiver itself; the savedInstanceState
        // argument isn't read.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_WIFI_RECEIVE_FILE");
        intentFilter.addAction("ACTION_WIFI_RECEIVE_FILELIST");
        intentFilter.addAction("ACTION_WIFI_CLIENT_EXIT");
        ActionManager.registerBroadcastReceiver(receiver, intentFilter);
    }

    public void unregisterReceiver() {
        ActionManager.unregisterBroadcastReceiver(receiver);
    }

    public boolean hasNoPendingFiles() {
        // Sums list sizes over all devices, e.g. two files from one device and one from another
        // give 3 and false; an empty map gives true.
        int count = 0;
        Iterator<String> iterator = deviceFiles.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            ArrayList<String> items = deviceFiles.get(key);
            count += items.size();
        }
        return count == 0;
    }

    private void updateDeviceFiles(String deviceName, ArrayList<String> fileList) {
        // A null or empty list drops the device entirely, so the map never holds an empty entry.
        if (fileList == null || fileList.isEmpty()) {
            deviceFiles.remove(deviceName);
            return;
        }
        // 更新相应设备传送文件
        deviceFiles.put(deviceName, fileList);
    }

    private void removeDeviceFile(String deviceName, String clientFileName) {
        ArrayList<String> items = deviceFiles.get(deviceName);
        if (items != null) {
            // ArrayList.remove(Object) removes only the first equal name; a name not in the list
            // leaves it unchanged, and an unknown device is ignored.
            items.remove(clientFileName);
            // An emptied list is removed so the map holds only devices that still owe files.
            if (items.size() == 0) {
                deviceFiles.remove(deviceName);
            }
        }
    }
}
