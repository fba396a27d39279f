/*
 * Answers one socket of a local HTTP server on its own thread. run reads the request line and
 * headers as ISO-8859-1, keeps the path from the request line and turns a Range header into start
 * and end. ProxyStream then writes the whole answer to the socket, and the socket is closed
 * whatever happens. The static helpers build HTTP/1.1 headers with Content-Length, Accept-Ranges
 * and Connection: close, so every answer ends its connection; getMimeType picks the Content-Type
 * from a path.
 */
package localserver;

import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Locale;

/**
 * 单个连接的应答：读出请求行和 Range 头，交给 ProxyStream 写应答；另有写应答头的工具方法
 */
public class ServerResponse extends Thread {

    private final ProxyStream stream;
    private final Socket socket;

    public ServerResponse(ProxyStream stream, Socket socket) {
        super("ServerResponse:" + socket.getPort());
        this.stream = stream;
        this.socket = socket;
    }

    @Override
    public void run() {
        try {
            // ISO-8859-1 maps each byte to one char, so header bytes pass through unchanged.
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            String requestLine = reader.readLine();
            if (requestLine == null) {
                return;
            }
            String[] parts = requestLine.split(" ");
            // A request line with no second token is served as "/"; any query string stays part of
            // uri.
            String uri = parts.length > 1 ? parts[1] : "/";
            // 无 Range 时 start、end 都为 -1；end 不含（bytes=a-b 给 b+1），开放的结尾为 Integer.MAX_VALUE
            int start = -1;
            int end = -1;
            String line;
            // Headers end at the first empty line; if several Range headers come, the last one
            // wins.
            while ((line = reader.readLine()) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0 && "range".equalsIgnoreCase(line.substring(0, colon).trim())) {
                    String value = line.substring(colon + 1).trim();
                    if (value.startsWith("bytes=")) {
                        // The -1 limit keeps the empty field after "-", so "bytes=100-" still
                        // gives two parts. "bytes=0-99" gives start 0 and end 100. Forms such as
                        // "bytes=-500" or "bytes=0-1,5-9" fail to parse and leave no range.
                        String[] range = value.substring(6).split("-", -1);
                        try {
                            start = Integer.parseInt(range[0].trim());
                            end = range.length > 1 && range[1].trim().length() > 0
                                    ? Integer.parseInt(range[1].trim()) + 1 : Integer.MAX_VALUE;
                        } catch (NumberFormatException e) {
                            start = -1;
                            end = -1;
                        }
                    }
                }
            }
            OutputStream os = socket.getOutputStream();
            stream.writeResponse(os, uri, start, end);
            os.flush();
        } catch (IOException e) {
            // 播放器提前断开连接
        } catch (Exception e) {
            // Other failures are printed, and the finally block still closes the socket.
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }

    public static String getMimeType(String path) {
        String ext = "";
        if (path != null) {
            // The query is cut off first, so "a.mp3?x=y.z" gives "mp3". A path with no dot gives
            // "" and so application/octet-stream.
            int q = path.indexOf('?');
            String p = q >= 0 ? path.substring(0, q) : path;
            int dot = p.lastIndexOf('.');
            if (dot >= 0) {
                ext = p.substring(dot + 1).toLowerCase(Locale.US);
            }
        }
        // These types are fixed here; every other extension goes to MimeTypeMap.
        if (ext.equals("htm") || ext.equals("html")) {
            return "text/html";
        }
        if (ext.equals("js")) {
            return "application/x-javascript";
        }
        if (ext.equals("css")) {
            return "text/css";
        }
        String type = ext.length() > 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) : null;
        return type != null ? type : "application/octet-stream";
    }

    public static void writeHeader(OutputStream os, int length, String mimeType) throws IOException {
        // Plain 200 answer with no extra header line.
        writeHead(os, "200 OK", mimeType, length, null);
    }

    /**
     * 206 应答头；Content-Range 由 start 和 length 算出
     */
    public static void writeRangeHeader(OutputStream os, int length, String mimeType, int start, int end, int total)
            throws IOException {
        // Example: start 100, length 50 and total 1000 give "Content-Range: bytes 100-149/1000".
        writeHead(os, "206 Partial Content", mimeType, length,
                "Content-Range: bytes " + start + "-" + (start + length - 1) + "/" + total + "\r\n");
    }

    public static void writeNotFound(OutputStream os, String path) throws IOException {
        byte[] body = ("Not Found: " + path).getBytes("UTF-8");
        writeHead(os, "404 Not Found", "text/plain", body.length, null);
        writeBody(os, body);
    }

    /**
     * 请求里没有要取的资源（path 参数）时的应答
     */
    public static void writeFallback(OutputStream os, String url) throws IOException {
        byte[] body = ("Bad Request: " + url).getBytes("UTF-8");
        writeHead(os, "400 Bad Request", "text/plain", body.length, null);
        writeBody(os, body);
    }

    public static void writeBody(OutputStream os, byte[] data) throws IOException {
        os.write(data);
        os.flush();
    }

    /**
     * length is written as given, so it must equal the bytes the caller writes afterwards. extra
     * is inserted verbatim and must end with "\r\n". The blank line after Connection ends the
     * header block.
     */
    private static void writeHead(OutputStream os, String status, String mimeType, int length, String extra)
            throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(status).append("\r\n");
        sb.append("Content-Type: ").append(mimeType).append("\r\n");
        sb.append("Content-Length: ").append(length).append("\r\n");
        sb.append("Accept-Ranges: bytes\r\n");
        if (extra != null) {
            sb.append(extra);
        }
        sb.append("Connection: close\r\n\r\n");
        os.write(sb.toString().getBytes("UTF-8"));
        os.flush();
    }
}
