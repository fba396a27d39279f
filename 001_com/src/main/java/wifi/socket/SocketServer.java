/*
 * Accepts senders' connections on the given port and watches each one on its own thread until it
 * ends. While the server is running, each ended connection is broadcast as that sender having
 * exited. The running flag, the client list and the server socket are shared between the accept
 * thread, the watcher threads and stop().
 */
package wifi.socket;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.idea.ActionManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 传书接收端的长连接：发送端连着表示在线，连接断开时通知发送端已退出
 */
public class SocketServer {
    private int port;
    private ServerSocket serverSocket;
    private volatile boolean running;
    private CopyOnWriteArrayList<Socket> clients = new CopyOnWriteArrayList<Socket>();

    public SocketServer(int port) {
        this.port = port;
    }

    public void start() {
        running = true;
        new Thread("thread.ireadersendbook.socketserver") {
            @Override
            public void run() {
                try {
                    serverSocket = new ServerSocket();
                    // Reuse lets a restarted server bind the port again while the previous socket
                    // is still lingering.
                    serverSocket.setReuseAddress(true);
                    serverSocket.bind(new InetSocketAddress(port));
                    while (running) {
                        // accept blocks until a sender connects or the server socket is closed.
                        // The close ends the loop through the IOException.
                        final Socket client = serverSocket.accept();
                        clients.add(client);
                        new Thread() {
                            @Override
                            public void run() {
                                watch(client);
                            }
                        }.start();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void watch(Socket client) {
        try {
            InputStream in = client.getInputStream();
            // The connection counts as alive until read reports the end of the stream or fails.
            // Data bytes are ignored.
            while (in.read() != -1) {
            }
        } catch (IOException e) {
        }
        clients.remove(client);
        try {
            client.close();
        } catch (IOException e) {
        }
        // After stop() sets running to false, the closes that stop() itself causes send no exit
        // broadcast.
        if (running) {
            // Named by the sender's address, as the upload actions name it, and sent on the main
            // thread, where they send theirs.
            final Intent intent = new Intent(ActionManager.ACTION_WIFI_CLIENT_EXIT)
                    .putExtra("device", client.getInetAddress().toString());
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ActionManager.sendBroadcast(intent);
                }
            });
        }
    }

    public void stop() throws IOException {
        // running is cleared before the sockets are closed, so the watchers woken by these closes
        // see it.
        running = false;
        for (Socket client : clients) {
            client.close();
        }
        clients.clear();
        if (serverSocket != null) {
            // Closing the server socket breaks the pending accept, which ends the accept thread.
            serverSocket.close();
            serverSocket = null;
        }
    }
}
