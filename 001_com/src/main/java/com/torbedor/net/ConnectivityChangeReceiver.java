/*
 * Reacts to connectivity broadcasts. When the action is the system connectivity change, it works
 * out the new network type and stores it. If the type changed, it starts automatic APK download,
 * posts an app message and rebroadcasts the last and new types. Every broadcast may also show a
 * mobile-playback toast and restarts batch downloads with a network check, and any Throwable is
 * logged so the receiver does not fail.
 */
package com.torbedor.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.fileDownload.apk.FileDownloadApkManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.voice.media.VoicePlayManager;

/**
 * 网络变化监听广播
 * 1.判断网络状态是否改变
 * 2.改变后对其他组件进行通知。
 * 3.移动网络下播放时，提示"已切换为移动网络播放"
 * 4.网络变化后继续批量下载
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The three steps run in this order; a throw in an earlier step skips the later ones.
        try {
            handleConnectivityChange(context, intent);
            notifyMobilePlayback(context, intent);//移动网络播放
            restartDownloads(context, intent);    //继续开启下载
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    private void notifyMobilePlayback(Context context, Intent intent) {
        // Because isWifiConnected returns false, the toast depends on a net type other than -1 or
        // 3 together with isVoicePlaying.
        if (isNetworkConnected() && (isWifiConnected() || isVoicePlaying())) {
            APP.showToast("已切换为移动网络播放");
        }
    }

    private void restartDownloads(Context context, Intent intent) {
        // Runs for every broadcast this receiver gets, whatever its action and whether or not the
        // type changed.
        BatchDownloaderManager.instance().restartDownloadListWithCheckNetwork(true);
    }

    private boolean isNetworkConnected() {
        int type = Device.getNetType();
        return type != -1 && type != 3;
    }

    private boolean isWifiConnected()
    {
        return false;
    }

    private boolean isVoicePlaying() {
        int state = VoicePlayManager.getInstance().getPlayerState();
        int stateTwo = VoicePlayManager.getInstance().getPlayerStatus();
        // True only when getPlayerStatus is 1 and getPlayerState is neither 0 nor 4.
        return stateTwo == 1 && state != 0 && state != 4;
    }

    private void handleConnectivityChange(Context context, Intent intent) {
        String action = intent.getAction();
        if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
            // The previous type is read before setNetType stores the new one.
            int lastNetType = DeviceInfor.getLastNetType(context);
            NetworkInfo info = null;
            if (intent.getExtras() != null) {
                // The NetworkInfo from the extras may stay null; getNetTypeImmediately receives it
                // as it is.
                info = (NetworkInfo) intent.getExtras().get("networkInfo");
            }
            int newType = DeviceInfor.getNetTypeImmediately(APP.getAppContext(),info);
            DeviceInfor.setNetType(newType);
            DeviceInfor.setURL(APP.getAppContext());
            LOG.E("LOG", "New Type:" + newType + " lastType: " + lastNetType);
            if (lastNetType != newType)
            {
                // 网络发生变化的处理
                FileDownloadApkManager.startAutoDownload();
                APP.sendMessage(910026, lastNetType, newType);

                // 发送系统广播的网络变化
                Intent packageIntent = new Intent(
                        "com.torbedor.iReader.net.change");
                // 拼装参数
                packageIntent.putExtra("lastType", lastNetType);
                packageIntent.putExtra("newType", newType);
                context.sendBroadcast(packageIntent);
            }
        }
    }

}
