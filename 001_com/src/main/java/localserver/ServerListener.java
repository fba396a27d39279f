/*
 * Thread that accepts connections on a loopback ServerSocket. It hands each one to a new
 * ServerResponse thread when the current ProxyStream can serve, or closes the socket otherwise.
 * The socket is bound in the constructor, so the port, including an OS-chosen one for port 0, is
 * known before start. close sets stopRequested, interrupts the thread and closes the socket so
 * that accept returns.
 */
package localserver;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Server Socket监听
 */
public class ServerListener extends Thread {
    volatile boolean stopRequested;
    ServerSocket serverSocket;
    int port;
    ProxyStream stream;

    public ServerListener(ProxyStream stream, ThreadGroup group, int port) throws IOException {
        super(group, "Listener:" + port);
        this.stream = stream;
        this.port = port;
        serverSocket = new ServerSocket(port, 0, InetAddress.getByName("127.0.0.1"));
        // accept gives up every 600000 ms (10 minutes); the timeout is swallowed below and the
        // loop re-checks stopRequested.
        serverSocket.setSoTimeout(10 * 60 * 1000);
        if (!serverSocket.getReuseAddress()) {
            serverSocket.setReuseAddress(true);
        }
    }

    public final boolean isBound() {
        return serverSocket != null && serverSocket.isBound();
    }

    public final int getLocalPort() {
        return serverSocket != null ? serverSocket.getLocalPort() : 0;
    }

    /**
     * 关闭
     */
    public void close() {
        // stopRequested = true ends the accept loop.
        stopRequested = true;
        interrupt();
        try {
            // Closing the socket makes a blocked accept throw a SocketException; it is printed and
            // the loop then ends because the flag is set.
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void setStream(ProxyStream s) {
        this.stream = s;
    }

    @Override
    public void run() {
        while (!stopRequested) {
            try {
                Socket socket = serverSocket.accept();
                synchronized (stream) {
                    if (stream != null && stream.canServe()) {
                        ServerResponse serverResponse = new ServerResponse(stream, socket);
                        serverResponse.start();
                    } else {
                        socket.close();
                    }
                }
            } catch (SocketTimeoutException e) {
            } catch (InterruptedIOException e) {
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
