/*
 * Process-wide holder that starts and stops the two listeners used for Wi-Fi transfer. One is an
 * HTTP server on port 10123 with book-adding, static-file, book-list and action handlers. The
 * other is a socket server on 10124, which WifiUploadManager's client socket connects to.
 * getInstance lazily creates one instance with double-checked locking; start builds new servers on
 * each call, and stop tears down whichever exist.
 */
package wifi.transfer;

import com.torbedor.iReader.wifi.liteserver.ActionRequestHandler;
import com.torbedor.iReader.wifi.liteserver.AddBookHandler;
import com.torbedor.iReader.wifi.liteserver.BookListHandler;
import com.torbedor.iReader.wifi.liteserver.LiteHttpServer;
import com.torbedor.iReader.wifi.liteserver.ServerConfig;
import com.torbedor.iReader.wifi.liteserver.StaticFileHandler;

import wifi.socket.SocketServer;

public class WifiServerManager {
    public static final int SERVER_PORT = 10123;

    /**
     * Port that the sending side's ClientSocket connects to, on the host taken from the server
     * URL.
     */
    public static final int CLIENT_PORT = 10124;
    private static WifiServerManager instance;

    private LiteHttpServer liteServer;
    private SocketServer socketServer;

    public static WifiServerManager getInstance() {
        if (instance == null) {
            synchronized (WifiServerManager.class) {
                if (instance == null) {
                    instance = new WifiServerManager();
                }
            }
        }
        return instance;
    }

    private WifiServerManager() {
    }

    public void start() {
        ServerConfig serverConfig = new ServerConfig();
        serverConfig.setPort(SERVER_PORT);
        liteServer = new LiteHttpServer(serverConfig);
        liteServer.addHandler(new AddBookHandler());
        liteServer.addHandler(new StaticFileHandler());
        liteServer.addHandler(new BookListHandler());
        liteServer.addHandler(new ActionRequestHandler());
        liteServer.start();

        socketServer = new SocketServer(CLIENT_PORT);
        socketServer.start();
    }

    public void stop() {
        try {
            if (liteServer != null) {
                // Handlers are removed before the HTTP server stops. An exception from either stop
                // is only printed, so the socket server is not stopped if the HTTP server's stop
                // throws.
                liteServer.clearHandlers();
                liteServer.stop();
            }
            if (socketServer != null) {
                socketServer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
