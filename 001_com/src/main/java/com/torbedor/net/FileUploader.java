/*
 * Builds one multipart/form-data request body from a file and POSTs it through an HttpChannel,
 * forwarding every channel event to the UploadListener. upload must run before start or cancel,
 * because it creates the channel and records the file, url, form field and delete flag. start
 * builds the body with buildNextChunk and sends it only if building succeeded. When event 5
 * arrives, the source file may be deleted, depending on deleteOnFinish and the chunk counters.
 */
package com.torbedor.net;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.UnsupportedEncodingException;

// Uploads a file as multipart form data through HttpChannel.
public class FileUploader {
    private static final int CHUNK_SIZE = 1 * 1024;
    private static final String BOUNDARY = "---------------------------7dc3342271896";
    private static final String BOUNDARY_END = "\r\n-----------------------------7dc3342271896--\r\n";
    private HttpChannel channel;
    private byte[] body;
    private int chunksSent;
    private int chunkIndex;
    private int lastChunkSize;
    private int fileSize;
    private String uploadUrl;
    private String filePath;
    private String formField;
    private boolean deleteOnFinish;
    private UploadListener listener;

    public void upload(String filePathName, String toUrl, String formFieldName, boolean isDeleteOnFinished) {
        this.uploadUrl = toUrl;
        this.filePath = filePathName;
        this.formField = formFieldName;
        this.deleteOnFinish = isDeleteOnFinished;
        // Read once and narrowed to int; it is the number of file bytes the part carries when
        // chunkIndex is 0.
        fileSize = (int) FILE.getSize(filePath);

        channel = new HttpChannel();
        channel.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase httpClient, int eventType, Object data) {
                switch (eventType) {
                    case 5:
                        // Deletion happens before the listener hears event 5.
                        if ((chunkIndex == 0 || chunkIndex == chunksSent) && deleteOnFinish) {
                            FILE.delete(filePath);
                        }
                        break;
                    default:
                        break;
                }

                // Forward http events.
                if (listener != null) {
                    listener.onEvent(eventType, data);
                }
            }
        });
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    public void start() {
        String url = "" + URL.appendURLParam(uploadUrl);
        buildNextChunk();
        // If building failed, nothing is posted and the listener receives no event at all.
        if (body != null) {
            channel.addHeader("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
            channel.postBytes(url, body);
        }
    }

    public void cancel() {
        channel.cancel();
    }

    /**
     * Lays out the body as header lines (boundary, Content-Disposition with formField and the file
     * name, octet-stream type, blank line), then dataLen file bytes read from offset chunksSent *
     * CHUNK_SIZE, then BOUNDARY_END. On an encoding or read failure body is left null.
     */
    private void buildNextChunk() {
        body = null;
        int dataLen;
        byte[] tmp;
        StringBuilder sb = new StringBuilder();
        sb.append("--");
        sb.append(BOUNDARY);
        sb.append("\r\n");
        sb.append("Content-Disposition: form-data; name=\"" + formField + "\"; filename=\"" + FILE.getName(filePath) + "\"\r\n");
        sb.append("Content-Type: application/octet-stream\r\n");
        sb.append("\r\n");

        try {
            tmp = sb.toString().getBytes("UTF-8");
        } catch (Exception e) {
            LOG.E("Upload", "Encoding error 1");
            return;
        }

        // chunkIndex 0 sends the whole file, chunkIndex one past chunksSent sends lastChunkSize
        // bytes, and any other value sends CHUNK_SIZE (1024) bytes.
        if(chunkIndex == 0) {
            dataLen = fileSize;
        }
        else if (chunkIndex == (chunksSent + 1)) {
            dataLen = lastChunkSize;
        }
        else {
            dataLen = CHUNK_SIZE;
        }

        // BOUNDARY_END is ASCII, so its char length equals its UTF-8 byte length. Example: a
        // 300-byte header and a 5000-byte file give 5300 + BOUNDARY_END.length() bytes.
        body = new byte[tmp.length + dataLen + BOUNDARY_END.length()];

        int bufOffset = 0;
        System.arraycopy(tmp, 0, body, bufOffset, tmp.length);
        bufOffset += tmp.length;

        if (!FILE.readData(filePath, chunksSent * CHUNK_SIZE, dataLen, body, bufOffset)) {
            body = null;
            return;
        }
        bufOffset += dataLen;
        // Counted only after the file read succeeds, so the next chunk's offset moves on by
        // CHUNK_SIZE.
        chunksSent++;

        try {
            tmp = BOUNDARY_END.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            body = null;
            LOG.E("Upload", "Encoding error 2");
            return;
        }
        System.arraycopy(tmp, 0, body, bufOffset, tmp.length);
    }
}
