/*
 * Reader side of the push connection. Once started, this looper thread blocks in
 * NocketClient.readPacket and sorts each packet by subtype. Messages and tag lists are handed to
 * the writer thread's handler, which acknowledges, de-duplicates and notifies listeners there.
 * Proxied HTTP responses are matched to pending entries by request id. Any read failure ends the
 * loop and posts onReadDataError to the writer thread, which disconnects and schedules a
 * reconnect.
 */
package com.torbedor.nocket.core;

import android.os.Handler;

import push.message.MessageInfo;
import push.message.MessageListener;
import push.message.SafeMessageListener;
import push.protocol.Packet;
import push.protocol.Packets;
import push.message.MessageHistory;
import httpclient.HttpResult;
import httpclient.ModuleRequest;
import httpclient.ResponseCallback;
import util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SocketReadThread extends LooperThread {
    private static final String TAG = SocketReadThread.class.getSimpleName();
    private List<MessageListener> listeners = new ArrayList<>();

    /**
     * Both maps are keyed by request id. An entry is removed when its response arrives.
     */
    private Map<Long, ModuleRequest> pendingRequests = new ConcurrentHashMap<>();
    private Map<Long, ResponseCallback> pendingCallbacks = new ConcurrentHashMap<>();

    private Handler writeThreadHandler = null;

    private NocketClient client = NocketClient.getInstance();


    public SocketReadThread(String name) {
        super(name);
    }

    @Override
    public void onStarted() {
        // The writer thread must already be running with a handler, or every later post from this
        // thread fails.
        writeThreadHandler = SocketThreadManager.getInstance().getWriteThread().getHandler();

        try {
            initHandler();
        } catch (Throwable t) {
            Logger.log(TAG + "doSocketRun NocketException isConnect:" + client.isSocketConnected(), t);

            writeThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    SocketThreadManager.getInstance().onReadDataError();
                }
            });
        }
    }

    public void addListener(MessageListener iNocketListener) {
        // Each listener is wrapped in SafeMessageListener before it is stored.
        SafeMessageListener listener = new SafeMessageListener(iNocketListener);
        listeners.add(listener);
    }

    private void initHandler() {
        // Loops until readPacket throws. Null packets and subtypes other than 3, 5 and 6 are
        // skipped.
        while (true) {
            Logger.debug(TAG +
                    "onlineWait isConnect:" + client.isSocketConnected() +
                    " isConnectServer:" + client.isReady());
            Packet input = client.readPacket();
            if (input == null) continue ;

            if (input.getSubtype() == 3) {
                dispatchMessage((Packets.MessagePacket) input);
            }

            if (input.getSubtype() == 5) {
                dispatchTags((Packets.TagListPacket) input);
            }

            if (input.getSubtype() == 6) {
                dispatchResponse((Packets.HttpProxyResponse) input);
            }
        }
    }

    private void dispatchMessage(final Packets.MessagePacket input) {
        writeThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                MessageInfo message = input.getMessage();

                // The acknowledgement is posted whether or not the message is new. Listeners hear
                // only messages that recordMessage accepts.
                client.acknowledgeMessage(message);

                if (MessageHistory.getInstance().recordMessage(message)) {
                    for (MessageListener listener : listeners) {
                        listener.onMessage(message);
                    }
                }
            }
        });
    }

    private void dispatchTags(final Packets.TagListPacket input) {
        writeThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Set<String> tags = input.getTags();
                for (MessageListener listener : listeners) {
                    listener.onTagsUpdated(tags);
                }
            }
        });
    }

    private void dispatchResponse(final Packets.HttpProxyResponse input) {

        long reqId = input.getId();

        final HttpResult response = new HttpResult(input.getStatus(), input.getBody());

        final ModuleRequest request = pendingRequests.remove(reqId);

        final ResponseCallback listener = pendingCallbacks.remove(reqId);

        // A registered callback runs on the writer thread. Without one, a pending request receives
        // the response directly on this reader thread. If neither exists, the response is dropped.
        if (listener != null) {
            writeThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(request, response);
                }
            });
        } else if (request != null) {
            request.deliverResponse(response);
        }
    }
}
