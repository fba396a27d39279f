/*
 * Backs the local book list screen in one of two modes chosen by a fragment argument. In local
 * mode it shows the built-in supported extensions. In Wi-Fi mode it uses the WifiUploadManager
 * singleton to connect to a server url, fetch the server's book list and supported types, mark
 * server books and upload selected files. In Wi-Fi mode onCreate also registers a receiver for
 * sending-progress, data-change, failure, server-exit, close and EPUB-confirmation broadcasts.
 * onDestroy unregisters that receiver and resets the manager. Search, the send-list page,
 * analytics events and a sort preference kept per mode are also routed through here.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.View;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.ui.fragment.WifiSendlistFragment;

import app.bookshelf.ExtensionFileFilter;
import wifi.transfer.WifiUploadManager;

import java.util.ArrayList;
import java.util.List;

public class WifiSendBookPresenter extends FragmentPresenter<LocalBookFragment> {

    /**
     * Set only in onCreate; wifiClient and sendReceiver are assigned only when this is true.
     */
    private boolean isWifiMode;
    private WifiUploadManager wifiClient;
    /**
     * Tracked so that ACTION_CLOSE can pick an animated finish when the screen is in the
     * foreground.
     */
    private boolean isResumed;
    private WifiSendReceiver sendReceiver;
    private String serverUrl;
    /**
     * Set by the server-exit broadcast and never cleared; after that, last-failure dialogs are
     * suppressed.
     */
    private boolean serverExited;

    public WifiSendBookPresenter(LocalBookFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        Bundle bundle = getView().getArguments();
        if (bundle != null) {
            // With no arguments the flag stays false, so the screen runs in local mode and
            // serverUrl stays null.
            isWifiMode = bundle.getBoolean("IS_FROM_WIFISENDBOOK");
            serverUrl = bundle.getString("WIFI_SERVER_URL");
        }
        if (isWifiMode) {
            wifiClient = WifiUploadManager.getInstance();
            // Connects to the server before fetching its book list, so the list comes from that
            // server.
            wifiClient.connectServer(serverUrl);
            wifiClient.fetchBookList(new RefreshCallback());
            // The directory-page show event is logged once per creation, and only in Wi-Fi mode.
            ArrayMap<String, String> event = new ArrayMap<>();
            event.put("page_type", "directory");
            event.put("page_name", "文件目录");
            event.put("cli_res_type", "show");
            BEvent.showEvent(event, true, null);
            // 注册WiFi上传进度广播
            sendReceiver = new WifiSendReceiver();
            // The same six actions are handled in WifiSendReceiver; a broadcast with any other
            // action reaches its default branch and is ignored.
            IntentFilter filter = new IntentFilter();
            filter.addAction("ACTION_WIFI_SENDING");
            filter.addAction("ACTION_WIFI_SENDING_DATACHANGED");
            filter.addAction("ACTION_WIFI_SENDING_LAST_FAIL");
            filter.addAction("ACTION_WIFI_SERVER_EXIT");
            filter.addAction("ACTION_CLOSE");
            filter.addAction("ACTION_WIFI_SENDING_DUMPEPUB");
            //调整优先级
            filter.setPriority(0);
            ActionManager.registerBroadcastReceiver(sendReceiver, filter);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isWifiMode) {
            // In Wi-Fi mode the types arrive asynchronously from the server through
            // UploadCallback; local mode sets them immediately.
            wifiClient.fetchSupportType(new UploadCallback());
        } else {
            mView.initWithTypes(ExtensionFileFilter.SUPPORTED_EXTENSIONS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
    }

    /**
     * WiFi 传书关闭
     */
    public void stopWifiServer() {
        // Closing is a broadcast: in Wi-Fi mode this presenter's own receiver gets ACTION_CLOSE
        // and finishes the view.
        ActionManager.sendBroadcast(new Intent("ACTION_CLOSE"));
    }

    public boolean isWifiMode() {
        return isWifiMode;
    }

    public void startSending(List<FileIndexItem> list) {
        // Does nothing in local mode; in Wi-Fi mode it hands over the list, and RefreshCallback
        // refreshes the adapters once server books are marked.
        if (isWifiMode) {
            wifiClient.setFileIndexList(list);
            wifiClient.markServerBooks(new RefreshCallback());
        }
    }

    public void sendSelectedBooks(ArrayList<FileIndexItem> item, boolean needCheck) {
        // needCheck controls both whether the upload click is logged and the check flag passed to
        // startUpload.
        if (needCheck) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("page_type", "directory");
            map.put("page_name", "文件目录");
            map.put("cli_res_type", "upload");
            BEvent.clickEvent(map, true, null);
        }
        // Requires Wi-Fi mode, because wifiClient is assigned only there.
        wifiClient.startUpload(item, needCheck);
    }

    public void startSearch(String keyword) {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("pos", "loadbk");
        BEvent.event("search", map);
        Bundle bundle = new Bundle();
        bundle.putString("keyWord", keyword);
        // The keyword is passed under "keyWord", with request code 3.
        PluginFactory.launchSearchPlugin(getView().getActivity(), bundle, 3);
    }

    public void openSendList() {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("page_type", "directory");
        map.put("page_name", "文件目录");
        map.put("cli_res_type", "upload_list");
        BEvent.clickEvent(map, true, null);

        // The send list opens by routing a page url built from WifiSendlistFragment's simple class
        // name.
        UrlRouter.openUrl(getView().getActivity(), UrlRouter.buildPageUrl(
                WifiSendlistFragment.class.getSimpleName()), null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isWifiMode) {
            // Mirrors the Wi-Fi branch of onCreate: the receiver registered there is removed and
            // the shared manager is reset.
            ActionManager.unregisterBroadcastReceiver(sendReceiver);
            wifiClient.reset();
        }
    }

    private class UploadCallback implements WifiUploadManager.ResultCallback<List<String>> {

        @Override
        public void onSuccess(List<String> list) {
            if (isViewAttached()) {
                // Copies the server's types into an array in their original order; an empty list
                // gives an empty array.
                String[] support = new String[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    support[i] = list.get(i);
                }
                getView().initWithTypes(support);
            }
        }

        @Override
        public void onError(int code, String msg) {
            if (isViewAttached()) {
                // Any failure to fetch types shows the upload-fail text in the sync dialog,
                // whatever the code or message.
                String severExitContent = getView().getResources().getString(R.string.wifi_client_upload_fail_content);
                getView().showSyncDialog(severExitContent);
            }
        }
    }

    private class RefreshCallback implements WifiUploadManager.ResultCallback<Void> {

        @Override
        public void onSuccess(Void aVoid) {
            if (isViewAttached()) {
                // On success the adapters refresh with a null list rather than data from the
                // callback.
                getView().refreshAdapters((List<FileIndexItem>) null);
            }
        }

        @Override
        public void onError(int code, String msg) {
        }
    }

    private class WifiSendReceiver extends ActionObservable.ActionReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored while the view is detached.
            if (isViewAttached()) {
                switch (intent.getAction()) {
                    case "ACTION_WIFI_SENDING":
                        // Missing count extras default to 0.
                        int current = intent.getIntExtra("current", 0);
                        int total = intent.getIntExtra("total", 0);
                        int error = intent.getIntExtra("error", 0);
                        getView().showSendingProgress(current, total, error);
                        break;
                    case "ACTION_WIFI_SENDING_DATACHANGED":
                        getView().refreshAdapters((List<FileIndexItem>) intent.getExtras().getSerializable("list"));
                        break;
                    case "ACTION_CLOSE":
                        // Finishes with animation only while resumed; otherwise it finishes
                        // without animation.
                        if (isResumed)
                            getView().finish();
                        else
                            getView().finishWithoutAnimation();
                        break;
                    case "ACTION_WIFI_SENDING_LAST_FAIL":
                        // After the server-exit dialog, later last-failure messages are dropped,
                        // so only the exit message appears.
                        if (!serverExited)
                            getView().showSyncDialog(intent.getExtras().getString("msg"));
                        break;
                    case "ACTION_WIFI_SERVER_EXIT":
                        serverExited = true;
                        String severExitContent = getView().getResources().getString(R.string.wifi_client_server_exit);
                        getView().showSyncDialog(severExitContent);
                        break;
                    case "ACTION_WIFI_SENDING_DUMPEPUB":
                        String dumpEpubContent = getView().getResources().getString(R.string.wifi_client_send_dump_epub);
                        Bundle bundle = intent.getExtras();
                        // Both lists come from serializable extras and go with the EPUB notice to
                        // showWifiConfirm.
                        ArrayList<FileIndexItem> list = (ArrayList<FileIndexItem>) bundle.getSerializable("list");
                        ArrayList<FileIndexItem> dumpEpub = (ArrayList<FileIndexItem>) bundle.getSerializable("dumpList");
                        getView().showWifiConfirm(dumpEpubContent, list, dumpEpub);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public int getSortType(int def) {
        // Separate keys keep the Wi-Fi and local sort choices independent; def is returned when
        // the key is unset.
        return isWifiMode ? SPHelper.getInstance().getInt("fileSortTypeIndexWifi", def)
                :
                SPHelper.getInstance().getInt("fileSortTypeIndex", def);
    }

    public void setSortType(int type) {
        if (isWifiMode) {
            SPHelper.getInstance().setInt("fileSortTypeIndexWifi", type);
        } else {
            SPHelper.getInstance().setInt("fileSortTypeIndex", type);
        }
    }
}
