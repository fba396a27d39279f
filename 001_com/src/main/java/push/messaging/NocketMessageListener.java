/*
 * Receives messages from the push connection and routes them inside the app. Connection and tag
 * callbacks only log. onMessage and onMessages pass each message to dealWithMessage, which turns
 * type 0 payloads into push items, records a push event with the item id and device id, and
 * dispatches on the item's action code. Type 2 content is sent on as a broadcast notification.
 */
package push.messaging;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.BroadcastReceiver.NocketBroadcastReceiver;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.thirdplatform.push.MultiPushAgent;
import com.torbedor.iReader.thirdplatform.push.PushHelper;
import com.torbedor.iReader.thirdplatform.push.PushItem;
import com.torbedor.iReader.thirdplatform.push.PushManager;
import com.torbedor.iReader.tools.LOG;

import util.Logger;

import push.message.MessageInfo;
import push.message.MessageListener;

import java.util.List;
import java.util.Set;

/**
 * @Description Nocket推送监听
 */
public class NocketMessageListener implements MessageListener {

    private static final String TAG = "MockNocketListener";
    @Override
    public void onLogout() {
        Logger.log("onLost");
    }

    @Override
    public void onConnected() {
        Logger.log("onActive");
    }

    @Override
    public void onDisconnected() {
        Logger.log("onUserOnline");
    }

    @Override
    public void onTagsUpdated(Set<String> set) {
        Logger.log("onTagList");
    }

    @Override
    public void onMessage(MessageInfo message) {
        Logger.log("onRealtimeMessage getTitle:"+message.getTitle()+" getContent:"+message.getContent());
        dealWithMessage(message);
    }

    @Override
    public void onMessages(List<MessageInfo> list) {
        Logger.log("onOfflineMessage");
        // Offline messages are handled one by one; handler exceptions for one item are caught in
        // dealWithMessage, so they do not stop the loop.
        for (MessageInfo message : list) {
            dealWithMessage(message);
        }
    }

    private void dealWithMessage(MessageInfo message) {
        Logger.log("onDealWithMessage message:" + message);
        // 类型0为推送消息，类型2为通知
        if (message != null && message.getType() == 0) {
            // A null result means the payload could not be parsed; that case is only logged below.
            PushItem pushItem = PushHelper.parsePushItem(message.getContent(), null, true );
            if (pushItem != null) {
                try {
                    String mDeviceId = PushHelper.loadYunbaCid();
                    ArrayMap<String, String> args = new ArrayMap<>();
                    args.put("pushid", pushItem.mPushID);
                    args.put("type", "anis");
                    args.put("deviceId", mDeviceId);
                    // The event is sent before dispatch, so it is recorded even if the handler
                    // then throws.
                    BEvent.event("push", args);
                    // Action codes are compared as strings: 7 stores the item's data under
                    // push_refresh_pull without showing anything, 2, 8 and 9 go to dedicated
                    // handlers, and any other value is shown as a normal push. A null action
                    // throws and is caught below.
                    if (pushItem.mPushAction
                            .equals(String.valueOf(7))) {
                        SPHelperTemp.getInstance().setString(
                                "push_refresh_pull", pushItem.mPushData);
                    } else if (pushItem.mPushAction.equals(String
                            .valueOf(2))) {
                        PushManager.getInstance().handleSimplePush(APP.getAppContext(), pushItem);
                    } else if (pushItem.mPushAction.equals(String
                            .valueOf(8))) {
                        PushManager.getInstance().handleTypedPush(APP.getAppContext(), pushItem);
                    } else if (pushItem.mPushAction
                            .equals(String.valueOf(9))) {
                        PushManager.getInstance().handleDataPush(APP.getAppContext(), pushItem);
                    } else {
                        LOG.E("pushTest","to PushManager.getInstance().showPush");
                        PushManager.getInstance().showPush(APP.getAppContext(), pushItem);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    LOG.E("pushTest","parser yunba Payload error");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else if (message!=null&&message.getType() == 2){
            NocketBroadcastReceiver.sendNocketNotify(message.getContent());
        }
    }
}
