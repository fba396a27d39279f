/*
 * Sends one POST with OkHttp and returns its status code and body bytes, using a single lazily
 * built client shared by all instances. A caller sets either form parameters or raw bytes, then
 * calls the matching request or post. Both build a body and pass through execute, which retries
 * only on IOException. The parameter map and the entity are held by reference until the call, so
 * later changes to them show up in the request.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Blocking POST of the log and report uploads: a form (setParams + request) or raw bytes
 * (setEntity + post). A request that fails with an I/O error is tried again, up to the number of
 * tries given.
 */
public class HttpRequester {

    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    /**
     * Built on first use under the class lock. Timeouts are 15 s to connect and 30 s to read and
     * write.
     */
    private static OkHttpClient client;

    private final int maxTries;
    private Map<String, String> params;
    private byte[] entity;

    public HttpRequester(int maxTries) {
        // A count below one is raised to one, so new HttpRequester(0) still sends once and
        // execute's loop always runs.
        this.maxTries = Math.max(maxTries, 1);
    }

    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public void setEntity(byte[] entity) {
        this.entity = entity;
    }

    /**
     * Posts the parameters as a form.
     */
    public HttpResponse request(String url) throws IOException {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Entries with a null key or a null value are left out of the form rather than
                // sent empty.
                if (entry.getKey() != null && entry.getValue() != null) {
                    form.add(entry.getKey(), entry.getValue());
                }
            }
        }
        return execute(url, form.build());
    }

    /**
     * Posts the entity bytes.
     */
    public HttpResponse post(String url) throws IOException {
        // A null entity is sent as an empty octet-stream body.
        return execute(url, RequestBody.create(OCTET_STREAM, entity == null ? new byte[0] : entity));
    }

    private HttpResponse execute(String url, RequestBody body) throws IOException {
        Request request = new Request.Builder().url(url).post(body).build();
        IOException error = null;
        // Any HTTP response, whatever its status, ends the loop; only an I/O failure leads to
        // another try. With maxTries 3 and three timeouts, the third IOException is thrown.
        for (int i = 0; i < maxTries; i++) {
            try {
                Response response = getClient().newCall(request).execute();
                try {
                    // The body is read fully before the finally block closes the response, so the
                    // returned bytes stay usable afterwards.
                    return new HttpResponse(response.code(), response.body() != null ? response.body().bytes() : new byte[0]);
                } finally {
                    response.close();
                }
            } catch (IOException e) {
                error = e;
            }
        }
        // Reached only after every try has failed; since at least one try ran, error holds the
        // last IOException.
        throw error;
    }
}
