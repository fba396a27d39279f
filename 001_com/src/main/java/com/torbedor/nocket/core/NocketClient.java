/*
 * Maintains one push connection to a socket server for the whole process. connect() runs the
 * handshake in a fixed order: it gets a device id (stored or fetched over HTTP), fetches the
 * route, opens the channel, reads the meta packet, sends the authorize packet, then drains offline
 * messages until the server marks the end of that stage. The device id is kept as the same JSON in
 * three places: a primary cache file, a backup path and preferences. Frames on the wire carry a
 * 2-byte unsigned length prefix; readPacket() and writePacket() handle that framing for the reader
 * and writer threads.
 */
package com.torbedor.nocket.core;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.torbedor.iReader.app.URL;

import util.Logger;
import httpclient.HttpRequest;
import push.message.MessageHistory;
import push.message.MessageInfo;
import push.message.MessageListener;
import push.protocol.OutgoingPacket;
import push.protocol.Packet;
import push.protocol.PacketDecoder;
import push.protocol.Packets;
import push.protocol.RequestPackets;

public class NocketClient {
    private static final String TAG = NocketClient.class.getSimpleName();
    public static final String CACHE_FILE_PREFIX = ".nocket_device";

    static {
        // Set before any socket is opened, so host lookups in connect() favour IPv4 addresses.
        System.setProperty("java.net.preferIPv6Addresses", "false");
    }

    private static final int PROTOCOL_VERSION = 1;
    private static final String PRODUCT_ID = "example-push";

    private SocketChannel socketChannel;
    private long deviceId;
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * Notified at the end of the offline stage. Listeners added after connect() has returned only
     * see later offline batches.
     */
    private List<MessageListener> listeners = new ArrayList<>();

    /**
     * Set by connect(); postPacket() dereferences it, so connect() must run before any
     * acknowledgement is posted.
     */
    protected Handler handler = null;

    private boolean connected = false;

    private static final String MODEL = Build.MODEL;

    /**
     * Holder idiom: the instance is created on the first getInstance() call. The constructor then
     * reads the device id from storage, so NocketConfig must already be able to supply a Context.
     * Otherwise the load fails, the error is logged and deviceId stays 0.
     */
    private static class NocketClientHolder {
        private static NocketClient instance = new NocketClient();
    }

    private NocketClient() {
        loadDeviceId();
    }

    public static NocketClient getInstance() {
        return NocketClientHolder.instance;
    }

    public void addListener(MessageListener listener) {
        listeners.add(listener);
    }

    /**
     * Every failure, including route, parse and I/O errors, is rethrown as a NocketException, and
     * connected stays false. A deviceId of 0 means "none", so a new id is fetched, saved and
     * reported as the cid before the route request, which sends it as "did".
     */
    public void connect(Handler socketHandler) {
        this.handler = socketHandler;

        try {
            connected = false;
            //fetch remote id
            if (deviceId == 0) {
                deviceId = fetchDeviceId();
                saveDeviceId();
                //post cid
                NocketPushController.getInstance().setCid(getDeviceIdString());
            }

            //get route
            String host;
            int port;
            {
                String route = fetchRoute();
                // A route such as "h:8080" gives host "h" and port 8080. A route without a colon
                // makes parts[1] throw, and connect() reports that failure.
                String[] parts = route.split(":");

                host = parts[0];
                port = Integer.parseInt(parts[1]);

            }

            socketChannel = SocketChannel.open(new InetSocketAddress(host, port));
            //authorize
            readMeta();
            sendAuthorize();

            //read until filter online stage
            readOfflineMessages();

            connected = true;
        } catch (Throwable e) {
            throw new NocketException("connect to comet error " + e);
        }
    }

    private String getCacheDirPath(Context context) {
        File cacheDir;
        // External cache is used when media is mounted or the storage is not removable. If
        // getExternalCacheDir throws, the path is built by hand under the external root, or under
        // "/sdcard" if even the root cannot be read.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            try {
                cacheDir = context.getExternalCacheDir();
            } catch (Throwable t) {
                String externalStorageRootDir = null;
                try {
                    externalStorageRootDir = Environment.getExternalStorageDirectory().toString();
                } catch (Throwable tt) {
                    Logger.log(TAG, tt);
                    externalStorageRootDir = "/sdcard";
                }

                cacheDir = new File(externalStorageRootDir +
                        "/Android/data/" + context.getPackageName() + "/cache");
            }
        } else
            cacheDir = context.getCacheDir();
        if (!cacheDir.exists()) cacheDir.mkdirs();
        return cacheDir.getAbsolutePath();
    }

    /**
     * Tries the primary file, then the backup path, then preferences. A source is skipped only
     * when it reads as empty. When all three are empty the result is "", and loadDeviceId then
     * leaves deviceId at 0.
     */
    private String loadDeviceJson() {
        String path = getPrimaryDevicePath();
        String content = readFile(path);
        if (TextUtils.isEmpty(content)) {
            path = getBackupDevicePath();
            content = readFile(path);

            if (TextUtils.isEmpty(content)) {
                content = PrefsManager.getInstance().getString("key_nocket_socket_token", "");
            }
        }
        return content;
    }

    private String getPrimaryDevicePath() {
        Context context = NocketConfig.getInstance().getContext();
        // The file name is the prefix followed by the decimal hash of the package name, which can
        // be negative, e.g. ".nocket_device-12345".
        return getCacheDirPath(context) + File.separator +
                CACHE_FILE_PREFIX + context.getPackageName().hashCode();
    }

    /**
     * Read errors are logged, and whatever was read so far is returned. Lines are joined without
     * their separators, which the single-line JSON written by saveDeviceId does not need.
     */
    private String readFile(String path) {
        String content = "";

        File file = new File(path);
        if (file.exists()) {
            FileReader fileReader = null;
            BufferedReader bufferedReader = null;
            try {
                fileReader = new FileReader(file);
                bufferedReader = new BufferedReader(fileReader);

                String tempString = null;
                while ((tempString = bufferedReader.readLine()) != null) {
                    content += tempString;
                }
            } catch (Exception e) {
                Logger.log(TAG, e);
            } finally {
                if (fileReader != null) {
                    try {
                        fileReader.close();
                    } catch (Throwable t) {
                        Logger.log(TAG, t);
                    }
                }
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (Throwable t) {
                        Logger.log(TAG, t);
                    }
                }
            }
        }

        return content;
    }

    /**
     * Writes the same JSON, e.g. {"device_id":42}, to preferences, the primary file and the backup
     * path. Each file write logs its own failure, so one bad location does not stop the others.
     */
    private void saveDeviceId() {
        try {
            //save backup in preferences
            JSONObject js = new JSONObject();
            js.put(KEY_DEVICE_ID, deviceId);

            PrefsManager.getInstance().setString("key_nocket_socket_token", js.toString());

            //storage first area
            String path = getPrimaryDevicePath();
            writeFile(path, js.toString());

            //storage next area
            path = getBackupDevicePath();
            writeFile(path, js.toString());

        } catch (Exception e) {
            if (e != null) {
                Logger.log(TAG, e);
            }
        }
    }

    public static String getBackupDevicePath() {
        return NocketConfig.getInstance().getVersionName();
    }

    private void writeFile(String path, String content) {
        BufferedWriter bufferedWriter = null;
        try {
            File file = new File(path);
            bufferedWriter = new BufferedWriter(new FileWriter(file));
            bufferedWriter.write(content);
            bufferedWriter.flush();
        } catch (Exception e) {
            Logger.log(TAG, e);
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (Exception ne) {
                    Logger.log(TAG, ne);
                }
            }
        }
    }

    public String getDeviceIdString() {
        // Ids of 0 or below are reported as "", which setCid and fetchRoute then pass on as "no
        // id".
        return deviceId > 0 ? String.valueOf(deviceId) : "";
    }

    private void loadDeviceId() {
        try {
            String content = loadDeviceJson();
            if (!TextUtils.isEmpty(content)) {
                JSONObject json = new JSONObject(content);
                // optLong yields 0 when the key is missing or not a number, so connect() then
                // fetches a fresh id.
                deviceId = json.optLong(KEY_DEVICE_ID);
            }
        } catch (Exception e) {
            Logger.log(TAG, e);
        }
    }


    public void disconnect() {
        connected = false;
        closeChannel();
    }

    public boolean isReady() {
        return connected;
    }

    private void sendAuthorize() {
        Logger.log("authorize deviceId:" + deviceId);
        // Carries the stored deviceId together with the host's server address and device id from
        // NocketConfig, plus the build model.
        OutgoingPacket output = new RequestPackets.AuthRequest(PROTOCOL_VERSION, PRODUCT_ID,
                deviceId, NocketConfig.getInstance().getServerAddress(), NocketConfig.getInstance().
                getDeviceId(),
                MODEL);

        writePacket(output);
    }

    private void readMeta() {
        Packet input = readPacket();
        // Subtype 2 is the meta packet; anything else, or an undecodable frame, aborts the
        // handshake.
        if (input == null || !(input.getSubtype() == 2)) {
            throw new NocketException("read meta error");
        }

        Packets.MetaPacket metaInput = (Packets.MetaPacket) input;
        Logger.log("readMeta:" + metaInput.getValue());

        // The meta value is stored as the heartbeat period; 180 is passed as the fallback
        // argument.
        PrefsManager.getInstance().updateLong("key_nocket_heart_beat_period", metaInput.getValue(), 180L);
    }

    /**
     * Blocks until a subtype-4 packet arrives; null (undecodable) packets are skipped. Error
     * subtype 1 with code 1 wipes the stored id and throws, so the next connect() fetches a new
     * id. Subtype-3 messages are collected, acknowledged in one batch, filtered through
     * MessageHistory.recordMessage, and only the messages it accepts reach the listeners.
     */
    private void readOfflineMessages() {
        Logger.log("readOffline:");

        List<MessageInfo> messages = new ArrayList<>();

        while (true) {
            Packet input = readPacket();
            if (input == null)
                continue;

            if (input.getSubtype() == 1) {
                Packets.ErrorPacket errInput = (Packets.ErrorPacket) input;

                if (errInput.getCode() == 1) {
                    //delete device id
                    resetDeviceId();
                    throw new NocketException("device id illegal");
                }
            }

            if (input.getSubtype() == 3) {
                Packets.MessagePacket messageInput = (Packets.MessagePacket) input;
                messages.add(messageInput.getMessage());
            }

            if (input.getSubtype() == 4) {

                if (!messages.isEmpty()) {
                    acknowledgeMessages(messages);

                    List<MessageInfo> offlines = new ArrayList<>();
                    for (MessageInfo message : messages) {
                        if (MessageHistory.getInstance().recordMessage(message)) {
                            offlines.add(message);
                        }
                    }

                    if (!offlines.isEmpty()) {
                        for (MessageListener listener : listeners) {
                            listener.onMessages(offlines);
                        }
                    }
                }

                for (MessageListener listener : listeners) {
                    listener.onDisconnected();
                }
                return;
            }
        }
    }


    /**
     * Saving 0 overwrites all three stored copies, so a later loadDeviceId also yields 0.
     */
    public void resetDeviceId() {
        deviceId = 0;
        saveDeviceId();
    }

    public void acknowledgeMessage(MessageInfo message) {
        List<MessageInfo> messages = new ArrayList<>();
        messages.add(message);
        acknowledgeMessages(messages);
    }

    private void acknowledgeMessages(List<MessageInfo> messages) {
        // Three parallel arrays share one index: entry i of each describes message i.
        long[] jobIds = new long[messages.size()];
        long[] messageIds = new long[messages.size()];
        String[] tags = new String[messages.size()];
        for (int i = 0; i < messages.size(); ++i) {
            MessageInfo message = messages.get(i);
            jobIds[i] = message.getJobId();
            messageIds[i] = message.getId();
            tags[i] = message.getTag();
        }

        RequestPackets.MessageAckRequest output = new RequestPackets.MessageAckRequest(
                PRODUCT_ID, messages.size(), jobIds, messageIds, tags);
        postPacket(output);
    }

    /**
     * The write runs on the handler's thread. On failure, onSendDataPkgError is posted as a
     * separate task, so the disconnect and reconnect run after the current task finishes rather
     * than inside it.
     */
    public void postPacket(final OutgoingPacket output) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    writePacket(output);
                } catch (Exception e) {
                    Logger.log(TAG, e);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            SocketThreadManager.getInstance().onSendDataPkgError();
                        }
                    });
                }
            }
        });
    }

    private String buildUrl(String part) {
        return URL.URL_BASE_PHP + part;
    }

    private long fetchDeviceId() {
        JSONObject js = HttpRequest.get(buildUrl("/api/id/device")).execute();

        return js.optLong("device_id");
    }

    /**
     * 获取nocket服务器的地址
     */
    private String fetchRoute() {
        JSONObject js = HttpRequest.get(buildUrl("/api/route/hash")).
                addQueryParam("did", getDeviceIdString()).
                addQueryParam("pid", PRODUCT_ID).execute();

        Logger.log("getRoute:" + js);

        // A reply without "ok": true is an error; its "reason" goes into the exception text.
        if (!js.optBoolean("ok")) {
            throw new NocketException(String.format("get route error: %s", js.optString("reason")));
        }

        return js.optString("addr");
    }

    public boolean isSocketConnected() {
        return socketChannel != null && socketChannel.isConnected();
    }

    /**
     * Blocks until a whole frame is read. The 2-byte prefix is read as unsigned, e.g. bytes 0x01
     * 0x00 give length 256 (range 0..65535). End of stream and every decode error become
     * NocketException. A null result means PacketDecoder did not recognise the frame.
     */
    public Packet readPacket() {
        ByteBuffer header = ByteBuffer.allocate(2);

        try {
            while (header.position() < 2) {
                int read = socketChannel.read(header);
                if (read < 0) {
                    throw new NocketException("socket closed when reading");
                }
            }
        } catch (Throwable t) {
            throw new NocketException("read socket error");
        }

        try {
            header.flip();
            int length = header.getShort() & 0xFFFF;

            ByteBuffer buffer = ByteBuffer.allocate(length);
            while (buffer.position() < length) {
                int read = socketChannel.read(buffer);
                if (read < 0) {
                    throw new NocketException("socket closed when reading");
                }
            }

            buffer.flip();

            Packet input = PacketDecoder.decode(buffer);
            if (input != null)
                input.parseBody();
            return input;
        } catch (Throwable t) {
            throw new NocketException("read socket error");
        }

    }

    public void writePacket(OutgoingPacket output) {
        if (!isSocketConnected()) {
            throw new NocketException("socket is not connected when write");
        }

        // 65536 bytes covers the largest length the unsigned 2-byte prefix can state (65535) plus
        // the prefix itself.
        ByteBuffer buffer = ByteBuffer.allocate(65536);

        buffer.putShort((short) 0);
        buffer.put(output.getType());
        buffer.put(output.getSubtype());
        output.setBuffer(buffer);
        output.writeBody();
        // The prefix counts type, subtype and body but not itself: a 10-byte body leaves position
        // at 14, so 12 is written.
        buffer.putShort(0, (short) (buffer.position() - 2));
        buffer.flip();
        try {
            socketChannel.write(buffer);
            Logger.debug("write success " + NocketClient.this + " getName:"
                    + Thread.currentThread().getName() + " id:" + Thread.currentThread().getId());

        } catch (IOException e) {
            throw new NocketException("write socket error");
        }
    }

    /**
     * History is saved even when the channel was already closed or never opened. Failures are only
     * logged, so disconnect() never throws from here.
     */
    public void closeChannel() {
        try {
            if (socketChannel != null && socketChannel.isOpen()) {
                socketChannel.close();
            }

            MessageHistory.getInstance().save();
        } catch (Throwable t) {
            Logger.log(TAG, t);
        }
    }
}
