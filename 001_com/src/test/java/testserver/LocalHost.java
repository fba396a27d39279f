package testserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torbedor.iReader.app.URL;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A server on this machine at the address of the app's server setting (URL.URL_BASE_PHP). The
 * setting is pointed at a free port of 127.0.0.1 unless someone set it before.
 */
public final class LocalHost {

    static {
        // Runs once, when this class is first loaded, so code that read ireader.host before then
        // does not see this value.
        if (System.getProperty("ireader.host") == null) {
            System.setProperty("ireader.host", "http://127.0.0.1:" + freePort());
        }
    }

    /** A request the server got: method, path with query, body. */
    public static final class Hit {
        public final String method;
        public final String uri;
        public final byte[] body;

        Hit(String method, String uri, byte[] body) {
            this.method = method;
            this.uri = uri;
            this.body = body;
        }

        public String text() {
            return new String(body, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    public final HttpServer server;
    /**
     * Appended on the server's handler thread and read on the test thread, hence a copy-on-write
     * list.
     */
    public final List<Hit> hits = new CopyOnWriteArrayList<>();

    private LocalHost(HttpServer server) {
        this.server = server;
    }

    public static int freePort() {
        // Port 0 makes the OS choose an unused port; the socket is closed again before the number
        // is returned.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static LocalHost start() throws IOException {
        java.net.URI base = java.net.URI.create(URL.URL_BASE_PHP);
        // getPort() gives -1 when the base URL names no port, and InetSocketAddress rejects -1, so
        // the setting must carry a port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", base.getPort()), 0);
        server.start();
        return new LocalHost(server);
    }

    /** Answers requests under path with status, content type and body; each request is recorded. */
    public LocalHost answer(String path, final int status, final String type, final byte[] body) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                record(ex);
                ex.getResponseHeaders().add("Content-Type", type);
                // Length -1 means no body; 0 would ask for chunked transfer, so an empty body has
                // to map to -1.
                ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                OutputStream os = ex.getResponseBody();
                os.write(body);
                os.close();
            }
        });
        return this;
    }

    public LocalHost answer(String path, String json) {
        return answer(path, 200, "application/json", json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Answers requests under path with a redirect to location. */
    public LocalHost redirect(String path, final String location) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                record(ex);
                ex.getResponseHeaders().add("Location", location);
                ex.sendResponseHeaders(302, -1);
                ex.close();
            }
        });
        return this;
    }

    public void record(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // The body is drained before replying; read returns -1 at end of stream, so a bodyless GET
        // records an empty array.
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        hits.add(new Hit(ex.getRequestMethod(), ex.getRequestURI().toString(), bos.toByteArray()));
    }

    public String base() {
        return URL.URL_BASE_PHP;
    }

    public void stop() {
        server.stop(0);
    }
}
