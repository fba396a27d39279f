/*
 * Receives a JSON array of file names from a wifi client and rebroadcasts it on the main thread as
 * ACTION_WIFI_RECEIVE_FILELIST, together with the sender's address. The response always carries
 * the action defaults, code 0 and "success".
 */
package com.torbedor.iReader.wifi.action;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.wifi.liteserver.ActionResponse;
import com.torbedor.iReader.wifi.liteserver.HttpContext;

import java.util.ArrayList;

public class UploadSendList extends AbsAction {

    public static final String TAG = "UploadSendList";

    @Override
    public ActionResponse execute(String uri, HttpContext context) throws Exception {
        long st = System.currentTimeMillis();
        String data = context.getRequestParser().readBody();
        // Logs how long readBody took, in milliseconds.
        LOG.I(TAG, "read " + (System.currentTimeMillis() - st));
        final String address = context.getSocket().getInetAddress().toString();
        final ArrayList<String> list = (ArrayList<String>) JSON.parseArray(data, String.class);
        sendFileList(address, list);

        ActionResponse response = new ActionResponse<>();
        response.code = code;
        response.msg = message;
        return response;

    }

    private void sendFileList(final String address, final ArrayList<String> list) {

        // The broadcast is posted to the main looper, so execute returns its response before any
        // receiver runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("ACTION_WIFI_RECEIVE_FILELIST");
                intent.putExtra("device", address);
                intent.putStringArrayListExtra("list", list);
                ActionManager.sendBroadcast(intent);
            }
        });

    }
}
