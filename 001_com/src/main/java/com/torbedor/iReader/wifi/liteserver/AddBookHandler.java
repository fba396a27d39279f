/*
 * Passes an upload request to UploadFile and writes its result as JSON.
 */
package com.torbedor.iReader.wifi.liteserver;

import com.torbedor.iReader.wifi.action.UploadFile;

/**
 * 浏览器上传书籍：POST /upload（multipart/form-data）
 */
public class AddBookHandler extends RequestHandler {

    @Override
    public boolean canHandle(String url) {
        // Prefix match: any url starting with /upload, such as /upload?x=1, is taken.
        return url.startsWith("/upload");
    }

    @Override
    public void handle(String url, HttpContext context) throws Exception {
        writeAction(context, new UploadFile().execute(url, context));
    }
}
