/*
 * Serves the pages the browser loads from the app's assets under "wifi". It handles every URL that
 * has no "doAction=" and does not start with /books or /upload.
 */
package com.torbedor.iReader.wifi.liteserver;

import com.torbedor.iReader.app.APP;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 浏览器访问的页面，取自 assets/wifi 下的文件；没有时返回 404
 */
public class StaticFileHandler extends RequestHandler {

    @Override
    public boolean canHandle(String url) {
        return !url.contains("doAction=") && !url.startsWith("/books") && !url.startsWith("/upload");
    }

    @Override
    public void handle(String url, HttpContext context) throws Exception {
        // The query string is dropped and "/" maps to /index.html, so "/?x=1" serves
        // wifi/index.html.
        String path = url.split("\\?")[0];
        if (path.equals("/")) {
            path = "/index.html";
        }
        try {
            InputStream in = APP.getAppContext().getAssets().open("wifi" + path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            // Only .html gets a text type; every other asset goes out as application/octet-stream.
            writeResponse(context, 200, path.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream", out.toByteArray());
        } catch (Exception e) {
            // Any failure while opening or reading the asset answers 404 "not found".
            writeResponse(context, 404, "text/plain", "not found".getBytes("UTF-8"));
        }
    }
}
