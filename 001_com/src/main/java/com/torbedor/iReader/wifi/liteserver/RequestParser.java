/*
 * Reads an HTTP request body from the HttpContext body stream, and never reads past Content-Length
 * when that header is given. readBody collects the whole body as one UTF-8 string. parseFileItems
 * walks a multipart/form-data body in four steps: it skips to the first boundary line, reads each
 * part's header lines into FileItemHeaders, asks the NocketApp callback whether to keep the part
 * and where to write it, then copies bytes up to the next delimiter. Every byte goes through
 * read(), which updates readCount, so the length limit and the progress reports share one counter.
 * Both public methods consume the same stream, so only one of them can be used on a request.
 */
package com.torbedor.iReader.wifi.liteserver;

import com.torbedor.iReader.wifi.http.EmotPackCache;
import com.torbedor.iReader.wifi.http.FileItemHeaders;
import com.torbedor.iReader.wifi.http.NocketApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 读取请求体：整体读出，或按 multipart/form-data 逐个取出其中的文件
 */
public class RequestParser {
    private HttpContext context;
    private InputStream in;
    private long contentLength;
    /**
     * Bytes taken from the stream so far; read() compares it with contentLength, and onProgress
     * receives it.
     */
    private long readCount;

    public RequestParser(HttpContext context) {
        this.context = context;
        this.in = context.getBodyStream();
        String len = context.getRequestHeaders().getHeader("Content-Length");
        // A missing header gives -1, so read() stops only at the stream's end; a non-numeric value
        // throws NumberFormatException here.
        this.contentLength = len == null ? -1 : Long.parseLong(len.trim());
    }

    private int read() throws IOException {
        // Once contentLength bytes are read this reports end of body, even if the stream still has
        // bytes.
        if (contentLength >= 0 && readCount >= contentLength) {
            return -1;
        }
        int b = in.read();
        if (b != -1) {
            readCount++;
        }
        return b;
    }

    public String readBody() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = read()) != -1) {
            out.write(b);
        }
        return out.toString("UTF-8");
    }

    /**
     * Reads up to '\n' and drops one trailing '\r', so "a\r\n" gives "a". Returns null only when
     * the body ends before any byte of the line; a last line without '\n' is still returned.
     */
    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = read()) != -1 && b != '\n') {
            line.write(b);
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        String s = line.toString("UTF-8");
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * Finds name=value among ';'-separated parts and strips one pair of surrounding quotes: for
     * `form-data; name="f"; filename="a.txt"` and "filename" it returns a.txt. Returns null when
     * the parameter is absent.
     */
    private static String param(String header, String name) {
        for (String part : header.split(";")) {
            String p = part.trim();
            if (p.startsWith(name + "=")) {
                String v = p.substring(name.length() + 1);
                return v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2 ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    /**
     * 逐个读出 multipart 中的项；文件内容写到 callback 给出的输出流，被拒绝或没有输出流的项只读不存
     */
    public List<EmotPackCache> parseFileItems(NocketApp callback) throws Exception {
        List<EmotPackCache> items = new ArrayList<EmotPackCache>();
        String contentType = context.getRequestHeaders().getHeader("Content-Type");
        String boundary = contentType == null ? null : param(contentType, "boundary");
        if (boundary == null) {
            return items;
        }
        // The delimiter starts with the CRLF before "--boundary", so the line break that ends a
        // part's content is never written to the file.
        byte[] delimiter = ("\r\n--" + boundary).getBytes("UTF-8");
        String line;
        // Skips the preamble; if the boundary line never appears, line ends as null and an empty
        // list is returned.
        while ((line = readLine()) != null && !line.equals("--" + boundary)) {
        }
        while (line != null) {
            FileItemHeaders headers = new FileItemHeaders();
            // Header lines run until the first empty line; lines with no colon, or with the colon
            // first, are ignored.
            while ((line = readLine()) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.putHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
            // The body ended inside a part's headers, so that part is dropped.
            if (line == null) {
                break;
            }
            String disposition = headers.getHeader("Content-Disposition");
            String fileName = disposition == null ? null : param(disposition, "filename");
            // The second argument is true for parts that carry no filename parameter.
            EmotPackCache item = new EmotPackCache(fileName, fileName == null);
            // shouldReject is asked first, and openOutputStream is called only for accepted parts.
            // Only parts that got a stream are returned, but every part's bytes are still
            // consumed.
            OutputStream out = callback.shouldReject(headers) ? null : callback.openOutputStream(item);
            if (out != null) {
                items.add(item);
            }
            // 读到分隔符为止
            int matched = 0;
            int b;
            while ((b = read()) != -1) {
                if (b == delimiter[matched]) {
                    matched++;
                    if (matched == delimiter.length) {
                        break;
                    }
                    continue;
                }
                if (out != null) {
                    out.write(delimiter, 0, matched);
                }
                matched = b == delimiter[0] ? 1 : 0;
                if (matched == 0 && out != null) {
                    out.write(b);
                }
            }
            if (out != null) {
                out.close();
            }
            // 分隔符后为 "--" 表示结束，否则为换行
            line = b == -1 ? null : readLine();
            // Progress is reported after every part; the total is -1 when Content-Length was
            // missing.
            callback.onProgress(readCount, contentLength, items.size());
            if (line != null && line.startsWith("--")) {
                break;
            }
        }
        return items;
    }
}
