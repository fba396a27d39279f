/*
 * Keeps one connection open from the sending device to the receiver on a background thread and
 * reads until the receiver closes it. When the link ends for any reason other than disconnect(),
 * it broadcasts that the receiver has exited.
 */
package wifi.socket;

import android.content.Intent;

import com.torbedor.iReader.idea.ActionManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 传书发送端到接收端的长连接：接收端关闭连接时通知接收端已退出
 */
public class ClientSocket {
    private String host;
    private int port;
    private Socket socket;
    private volatile boolean closed;

    public ClientSocket(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void connect() {
        closed = false;
        // Connecting and reading happen off the caller's thread, because both block: the connect
        // for up to 10 seconds, the reads until the link ends.
        new Thread("thread.ireadersendbook.socketclient") {
            @Override
            public void run() {
                try {
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(host, port), 10 * 1000);
                    // Incoming bytes are discarded. Only the end of the stream, or an error,
                    // matters.
                    while (socket.getInputStream().read() != -1) {
                    }
                } catch (IOException e) {
                }
                // The closed flag separates this side's own disconnect from a lost link. A failed
                // connect also broadcasts, because closed is still false then.
                if (!closed) {
                    ActionManager.sendBroadcast(new Intent(ActionManager.ACTION_WIFI_SERVER_EXIT));
                }
            }
        }.start();
    }

    public void disconnect() {
        closed = true;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
    }
}
