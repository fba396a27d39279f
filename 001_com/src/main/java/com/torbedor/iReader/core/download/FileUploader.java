/*
 * Sends a file to a URL as a multipart/form-data POST, one request body per send call. prepare
 * must run first: it stores the target, reads the file size and sets up the HTTP channel whose
 * events reach the UploadEventListener. send builds the body through buildChunkBody, which frames
 * a slice of the file between a boundary header and the closing boundary; when uploadStage is 0,
 * the slice is the whole file.
 */
package com.torbedor.iReader.core.download;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.io.UnsupportedEncodingException;

public class FileUploader {

    private int lastChunkSize; //最后一片大小

    private int sentChunks; //已发个数

    /**
     * Selects the slice size: 0 means the whole file, sentChunks + 1 means lastChunkSize, and any
     * other value means CHUNK_SIZE.
     */
    private int uploadStage;

    private String filePath; //文件

    private String formFieldName; //后台文件名

    private String toUrl;

    private HttpChannel httpChannel;

    private UploadEventListener listener;

    private byte[] requestBody;

    private int fileSize;

    private boolean deleteOnFinished;

    private static final int CHUNK_SIZE = 1024; //分块大小

    private static final String BOUNDARY = "---------------------------7dc3342271896";

    private static final String BOUNDARY_END = "\r\n-----------------------------7dc3342271896--\r\n";


    /**
     * 上传前准备，必须先调用
     * 
     * @param filePath
     * @param toUrl
     * @param formFieldName 后台文件名
     * @param deleteOnFinished 是否传完后删除文件
     */
    public void prepare(String filePath, String toUrl, String formFieldName, boolean deleteOnFinished) {
        this.toUrl = toUrl;
        this.filePath = filePath;
        this.formFieldName = formFieldName;
        this.deleteOnFinished = deleteOnFinished;
        fileSize = (int) FILE.getSize(filePath);
        httpChannel = new HttpChannel();
        httpChannel.setEventListener(new HttpEventListener() {
			
			@Override
			public void onHttpEvent(HttpClientBase client, int EventCode, Object Param) {
				switch (EventCode) {
				case 5:
					// The file is deleted only when the stage is 0 or equals the count of parts
					// sent, and only if deleteOnFinished was set.
					if (uploadStage == 0 || uploadStage == sentChunks) {
	                    if (FileUploader.this.deleteOnFinished) {
	                        FILE.delete(FileUploader.this.filePath);
	                    }
	                } 
					break;

				default:
					break;
				}
				// The listener gets every event code, including 5 after any delete.
				if (listener != null) {
					listener.onEvent(EventCode, Param);
				}
			}
		});
    }

    public void setListener(UploadEventListener listener) {
        this.listener = listener;
    }

    public void send() {
        String url = "" + URL.appendURLParam(toUrl);
        buildChunkBody();
        // A null body means the file read or the encoding failed; no request is then sent, and the
        // listener hears nothing from this call.
        if (requestBody != null) {
            httpChannel.addHeader("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
            httpChannel.postBytes(url, requestBody);
        }
    }

    public void cancel() {
        httpChannel.cancel();
    }

    /**
     * 构建一个上传片，包括文件片内容和上传head部分，格式:
     * <pre>
     * --BOUNDARY
     * Content-Disposition: form-data; name="formFieldName"; filename="文件名"
     * Content-Type: application/octet-stream
     * 
     * (文件片内容,长度chunkSize)
     * --BOUNDARY--
     * </pre>
     */
    private void buildChunkBody() {
        // Cleared first so that any early return leaves null, which send treats as nothing to
        // post.
        requestBody = null;

        // 构建请求头head
        StringBuilder head = new StringBuilder();
        head.append("--");
        head.append(BOUNDARY);
        head.append("\r\n");
        head.append("Content-Disposition: form-data; name=\"" + formFieldName + "\"; filename=\""
                + getUploadFileName() + "\"\r\n");
        head.append("Content-Type: application/octet-stream\r\n");
        head.append("\r\n");

        byte[] headBuf;
        try {
            headBuf = head.toString().getBytes("UTF-8");
        } catch (Exception e) {
            LOG.E("Upload", "Encoding error 1");
            return;
        }

        // 读取文件片内容
        int chunkSize = 0;
        if (uploadStage == 0) { //第一片
            chunkSize = fileSize;
        } else {
            if (uploadStage == sentChunks + 1) { //最后一片
                chunkSize = lastChunkSize;
            } else {
                chunkSize = CHUNK_SIZE;
            }
        }
        // The end marker is ASCII, so its char count equals its UTF-8 byte count; for example, a
        // 150-byte head and a 500-byte file in stage 0 give 650 bytes plus the marker length.
        requestBody = new byte[headBuf.length + chunkSize + BOUNDARY_END.length()];
        int offset = 0;
        System.arraycopy(headBuf, 0, requestBody, offset, headBuf.length);
        offset += headBuf.length;
        // The read starts at sentChunks * CHUNK_SIZE, so with 2 parts already sent it begins at
        // byte 2048.
        if (!FILE.readData(filePath, sentChunks * CHUNK_SIZE, chunkSize, requestBody, offset)) {
            requestBody = null;
            return;
        }
        offset += chunkSize;
        // Moves the next read offset on by one CHUNK_SIZE, whatever size this slice had.
        sentChunks++;
        byte[] endBuf;
        try {
            endBuf = BOUNDARY_END.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            requestBody = null;
            LOG.E("Upload", "Encoding error 2");
            return;
        }

        System.arraycopy(endBuf, 0, requestBody, offset, endBuf.length);
    }

    private String getUploadFileName() {
        String name = FILE.getName(filePath);
        String ext = FILE.getExt(filePath);
        if (StringUtil.isEmpty(ext)) {
            // A file without an extension gets .jpg added to the form's filename; the file on disk
            // keeps its name.
            name += ".jpg";
        }
        return name;
    }
}
