/*
 * An HTTP check: it GETs one URL with 10-second connect and read limits and no cache, requires a
 * 200, and returns the whole body with the elapsed time.
 */
package com.torbedor.iReader.networkDiagnose.task;

import com.torbedor.iReader.networkDiagnose.item.HttpDiagnoseResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one diagnosis page and hands back its body; an answer other than 200 is a failure.
 */
public class HttpDiagnoseTask extends DiagnoseTask<HttpDiagnoseResult> {
    /**
     * 10,000 ms, applied separately to connecting and to each read.
     */
    private static final int TIMEOUT = 10 * 1000;
    private final String url;

    public HttpDiagnoseTask(Callback<HttpDiagnoseResult> callback, String url) {
        super(callback);
        this.url = url;
    }

    @Override
    protected HttpDiagnoseResult diagnose() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setUseCaches(false);
        try {
            // Any status other than 200 throws before the body is read; for example, a 404 reports
            // "HTTP 404 from" plus the URL to onFailure.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) != -1) {
                    body.write(buf, 0, len);
                }
            } finally {
                in.close();
            }
            return new HttpDiagnoseResult(body.toString("UTF-8"), elapsed());
        } finally {
            // This runs after the inner finally has closed the stream, so the connection is
            // released on every path, including the non-200 throw.
            connection.disconnect();
        }
    }
}
