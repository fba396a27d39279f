/*
 * Part of the stand-in for the app's server (see Main): the HTTP side on this machine's loopback.
 * It reads each request (query, form, multipart, raw or zlib body), hands it to the handler
 * registered for its path and keeps the data (a JSON tree, saved to a folder when one is given).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public final class Server {

    interface Handler {
        Reply handle(Req r) throws Exception;
    }

    /** One request: method, path, query, headers and body; form and parts are read on demand. */
    static final class Req {
        final String method;
        final String path;
        final Map<String, String> query;
        final Map<String, List<String>> headers;
        final byte[] body;
        private Map<String, String> form;
        private Map<String, byte[]> parts;

        Req(String method, String path, Map<String, String> query, Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return "";
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** A form field (url-encoded or multipart), else the query parameter, else "". */
        String param(String name) {
            if (form == null) {
                form = new HashMap<String, String>();
                if (header("Content-Type").startsWith("multipart/")) {
                    for (Map.Entry<String, byte[]> e : parts().entrySet()) {
                        form.put(e.getKey(), new String(e.getValue(), StandardCharsets.UTF_8));
                    }
                } else {
                    form.putAll(decode(text()));
                }
            }
            String v = form.get(name);
            return v != null ? v : queryParam(name);
        }

        String queryParam(String name) {
            String v = query.get(name);
            return v == null ? "" : v;
        }

        int intParam(String name, int def) {
            try {
                return Integer.parseInt(param(name).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /** The parts of a multipart/form-data body by name. */
        Map<String, byte[]> parts() {
            if (parts != null) {
                return parts;
            }
            parts = new LinkedHashMap<String, byte[]>();
            String type = header("Content-Type");
            int b = type.indexOf("boundary=");
            if (b < 0) {
                return parts;
            }
            byte[] sep = ("--" + type.substring(b + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, sep, 0);
            while (pos >= 0) {
                int start = pos + sep.length + 2;
                int next = indexOf(body, sep, start);
                if (next < 0 || start >= body.length) {
                    break;
                }
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int n = head.indexOf("name=\"");
                if (n >= 0) {
                    String name = head.substring(n + 6, head.indexOf('"', n + 6));
                    byte[] value = new byte[Math.max(0, next - 2 - (headEnd + 4))];
                    System.arraycopy(body, headEnd + 4, value, 0, value.length);
                    parts.put(name, value);
                }
                pos = next;
            }
            return parts;
        }

        /** The body inflated (zlib or gzip) and read as JSON; null when it is not JSON. */
        Object zjson() {
            try {
                return Json.parse(new String(inflate(body), StandardCharsets.UTF_8));
            } catch (Exception e) {
                try {
                    return Json.parse(new String(readAll(new GZIPInputStream(new ByteArrayInputStream(body))), StandardCharsets.UTF_8));
                } catch (Exception notGzip) {
                    return Json.tryParse(text());
                }
            }
        }
    }

    /** A reply: status, content type, bytes. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] data;

        Reply(int status, String type, byte[] data) {
            this.status = status;
            this.type = type;
            this.data = data;
        }
    }

    final File dataDir;
    final Map<String, Object> db;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(8);
    private final Map<String, Handler> routes = new HashMap<String, Handler>();
    private Handler fallback;
    final Books books;
    final Push push;
    /** Prints each request's path and status. */
    public volatile boolean log;

    /** Listens on 127.0.0.1:port (0 picks a free one) and serves the books under booksDir. */
    public Server(int port, File booksDir, File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.db = load(dataDir);
        this.books = new Books(booksDir);
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        this.push = new Push(this);
        http.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        http.setExecutor(pool);
        new Api(this).register();
        Plugins.register(this, new File(books.files(), "plugins"));
        push.register();
    }

    public Server start() throws IOException {
        push.start();
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        push.stop();
        pool.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    void route(String path, Handler h) {
        routes.put(path, h);
    }

    void fallback(Handler h) {
        fallback = h;
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            InputStream in = ex.getRequestBody();
            byte[] body = readAll(in);
            String rawQuery = ex.getRequestURI().getRawQuery();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = decode(rawQuery);
            Req r = new Req(ex.getRequestMethod(), path, query, ex.getRequestHeaders(), body);
            Handler h = routes.get(path);
            if (h == null && query.containsKey("ca")) {
                h = routes.get("ca:" + query.get("ca"));
            }
            if (h == null) {
                h = fallback;
            }
            synchronized (this) {
                reply = h.handle(r);
                save();
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = json(Json.obj("code", 500, "msg", "server error: " + e));
        }
        if (log) {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + reply.status);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.data.length == 0 ? -1 : reply.data.length);
        OutputStream out = ex.getResponseBody();
        out.write(reply.data);
        out.close();
    }

    // ---- replies ----

    static Reply json(Object v) {
        return new Reply(200, "application/json; charset=utf-8", Json.write(v).getBytes(StandardCharsets.UTF_8));
    }

    /** code 0 with msg "OK", the answer of an action. */
    static Reply ok(Object body) {
        return json(Json.obj("code", 0, "msg", "OK", "body", body));
    }

    /** code 0 with an empty msg, the answer of a query. */
    static Reply data(Object body) {
        return json(Json.obj("code", 0, "msg", "", "body", body));
    }

    static Reply err(int code, String msg) {
        return json(Json.obj("code", code, "msg", msg, "status", String.valueOf(code)));
    }

    /** JSON compressed with zlib, as the cloud sync reads it. */
    static Reply zjson(Object v) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DeflaterOutputStream out = new DeflaterOutputStream(bos);
        out.write(Json.write(v).getBytes(StandardCharsets.UTF_8));
        out.close();
        return new Reply(200, "application/octet-stream", bos.toByteArray());
    }

    static Reply html(String title, String bodyHtml) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h2>" + esc(title) + "</h2>" + bodyHtml + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static Reply text(int status, String s) {
        return new Reply(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    // ---- data ----

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Map<String, Object> parent, String key) {
        Object v = parent.get(key);
        if (!(v instanceof Map)) {
            v = new LinkedHashMap<String, Object>();
            parent.put(key, v);
        }
        return (Map<String, Object>) v;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> parent, String key) {
        Object v = parent.get(key);
        if (!(v instanceof List)) {
            v = new ArrayList<Object>();
            parent.put(key, v);
        }
        return (List<Object>) v;
    }

    static String str(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    static long num(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        try {
            return Long.parseLong(String.valueOf(v));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The next number of the server's one counter. */
    long next() {
        long n = num(db, "seq") + 1;
        db.put("seq", n);
        return n;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> load(File dir) throws IOException {
        if (dir != null) {
            File f = new File(dir, "store.json");
            if (f.exists()) {
                return (Map<String, Object>) Json.parse(new String(readAll(new FileInputStream(f)), StandardCharsets.UTF_8));
            }
        }
        return new LinkedHashMap<String, Object>();
    }

    void save() throws IOException {
        if (dataDir == null) {
            return;
        }
        dataDir.mkdirs();
        File tmp = new File(dataDir, "store.json.tmp");
        FileOutputStream out = new FileOutputStream(tmp);
        out.write(Json.write(db).getBytes(StandardCharsets.UTF_8));
        out.close();
        if (!tmp.renameTo(new File(dataDir, "store.json"))) {
            throw new IOException("cannot save " + dataDir);
        }
    }

    // ---- bytes ----

    static Map<String, String> decode(String s) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (s == null || s.isEmpty()) {
            return m;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                if (!k.isEmpty() && !m.containsKey(k)) {
                    m.put(k, v);
                }
            } catch (IllegalArgumentException | IOException e) {
                // not a form field
            }
        }
        return m;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        in.close();
        return bos.toByteArray();
    }

    static byte[] inflate(byte[] data) throws IOException {
        return readAll(new InflaterInputStream(new ByteArrayInputStream(data)));
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
