/*
 * Keeps the upload-list screen in step with the Wi-Fi upload manager by listening for upload
 * broadcasts and forwarding each one to the fragment. onCreate takes the WifiUploadManager
 * singleton, logs a show event and registers the receiver; onViewCreated draws the manager's
 * selected items; onDestroy unregisters the receiver. The serverExited flag, set when the
 * server-exit broadcast arrives, suppresses later failure dialogs so only the exit message is
 * shown.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.View;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.ui.fragment.WifiSendlistFragment;
import wifi.transfer.WifiUploadManager;

import java.util.List;

public class WifiSendListPresenter extends FragmentPresenter<WifiSendlistFragment> {

    private ActionObservable.ActionReceiver receiver = new ActionObservable.ActionReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arriving while no view is attached are dropped before any getView call.
            if (!isViewAttached()) return;
            String action = intent.getAction();
            switch (action) {
                case "ACTION_WIFI_SENDING_PROGRESS":
                    //更新进度
                    FileIndexItem item = (FileIndexItem) intent.getExtras().getSerializable("item");
                    getView().updateUploadProgress(item);
                    break;
                case "ACTION_WIFI_SENDING_STATUS":
                    //更新状态
                    FileIndexItem item2 = (FileIndexItem) intent.getExtras().getSerializable("item");
                    getView().updateUploadStatus(item2);
                    break;
                case "ACTION_WIFI_SENDING_DATACHANGED":
                    //刷新列表
                    List<FileIndexItem> list = (List<FileIndexItem>) intent.getExtras().getSerializable("list");
                    getView().showList(list);
                    break;

                case "ACTION_WIFI_SENDING_LAST_FAIL":
                    //显示发送失败对话框
                    if (!serverExited) {
                        String mesage = intent.getExtras().getString("msg");
                        getView().showConfirmDialog(mesage);
                    }
                    break;
                case "ACTION_WIFI_SERVER_EXIT":
                    //显示服务器已经退出对话框
                    String severExitContent = getView().getResources().getString(R.string.wifi_client_server_exit);
                    getView().showConfirmDialog(severExitContent);
                    //标记服务器已退出
                    serverExited = true;
                    break;
                case "ACTION_CLOSE":
                    // Also reached through this presenter's own sendCloseBroadcast, since
                    // ACTION_CLOSE is in the filter registered in onCreate.
                    getView().finish();
                    break;
            }
        }
    };
    /**
     * Set in onCreate; clearSendList and removeItem need onCreate to have run first.
     */
    private WifiUploadManager sendTaskManager;

    /**
     * 是否服务器已经已退出
     */
    private boolean serverExited;

    public WifiSendListPresenter(WifiSendlistFragment fragment) {
        super(fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendTaskManager = WifiUploadManager.getInstance();
        //进入此页面打点
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("page_type", "upload_list");
        map.put("page_name", "\u4e0a\u4f20\u5217\u8868");
        map.put("cli_res_type", "show");
        BEvent.showEvent(map, true, null);
        //注册上传相关广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_WIFI_SENDING_PROGRESS");
        intentFilter.addAction("ACTION_WIFI_SENDING_STATUS");
        intentFilter.addAction("ACTION_WIFI_SENDING_DATACHANGED");
        intentFilter.addAction("ACTION_WIFI_SENDING_LAST_FAIL");
        intentFilter.addAction("ACTION_WIFI_SERVER_EXIT");
        intentFilter.addAction("ACTION_CLOSE");
        intentFilter.setPriority(1);
        // Registered here and unregistered in onDestroy, so the receiver outlives the view; the
        // isViewAttached check covers that gap.
        ActionManager.registerBroadcastReceiver(receiver, intentFilter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The initial list comes straight from the manager; later changes arrive through
        // ACTION_WIFI_SENDING_DATACHANGED.
        getView().showList(sendTaskManager.getSelectedItems());
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        ActionManager.unregisterBroadcastReceiver(receiver);
    }

    public void sendCloseBroadcast() {
        // Reaches every receiver registered for ACTION_CLOSE, this presenter's included, which
        // finishes its view.
        ActionManager.sendBroadcast(new Intent("ACTION_CLOSE"));
    }

    public void clearSendList() {
        sendTaskManager.clearUpload();
    }

    public void removeItem(FileIndexItem item) {
        //删除某项是打点
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("page_type", "upload_list");
        map.put("page_name", "\u4e0a\u4f20\u5217\u8868");
        map.put("cli_res_type", "delete");
        // The delete event is logged before the item is removed from the manager.
        BEvent.clickEvent(map, true, null);
        sendTaskManager.removeFromUpload(item);
    }
}
