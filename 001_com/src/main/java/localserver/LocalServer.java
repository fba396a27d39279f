package localserver;

/**
 * 本地代理服务器
 */
public class LocalServer {

    /**
     * 默认使用随机可用端口
     */
    private static final int DEFAULT_PORT = 0;

    private static LocalServer instance;

    private ServerListener listener;
    private ThreadGroup threadGroup;
    private int port;

    public static LocalServer getInstance() {
        if (instance == null) {
            instance = new LocalServer();
        }
        return instance;
    }

    private LocalServer() {
        threadGroup = new ThreadGroup(LocalServer.class.getName());
    }

    @SuppressWarnings("unused")
    private LocalServer(ProxyStream stream, int p) {
        this.port = p;
        threadGroup = new ThreadGroup(LocalServer.class.getName());
    }

    /**
     * 启动代理服务
     *
     * @param stream 与服务通讯的流
     * @param p 使用的端口
     * @return 是否启动成功，true成功，false失败
     */
    public boolean start(ProxyStream stream, int p) {
        boolean success = false;
        port = p == 0 ? DEFAULT_PORT : p;
        try {
            if (listener != null) {
                if (listener.isBound()) {
                    success = true;
                    // When reusing, the requested port is ignored and the existing bound port is
                    // kept.
                    port = listener.getLocalPort();
                    listener.setStream(stream);
                    return success;
                } else {
                    listener.close();
                }
            }
            listener = new ServerListener(stream, threadGroup, port);
            port = listener.getLocalPort();
            listener.start();
            success = true;
        } catch (Exception e) {
            // On failure the listener is dropped, so isRunning returns false and start returns
            // false.
            listener = null;
            e.printStackTrace();
        }

        return success;
    }

    /**
     * 停止服务
     */
    public void stop() {
        if (listener != null) {
            listener.close();
            listener = null;
        }
    }

    public boolean isRunning() {
        return listener != null;
    }
    
    public String getUrl() {
        // Before a successful start this reports port 0.
        return "http://127.0.0.1:" + port;
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes the listener socket if the instance is collected while one is still held.
        stop();
    }

}
