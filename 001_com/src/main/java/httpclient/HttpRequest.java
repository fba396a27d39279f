/*
 * Builds an HTTP request from a method, a URL, headers and multi-valued query and body parameters,
 * using chained setters, then sends it with HttpURLConnection and parses the reply as a JSON
 * object. execute calls buildUrl to append URL-encoded query pairs to the URL and applies the
 * headers. For POST, PUT and PATCH it then writes the form-encoded bytes from buildBody. It reads
 * the whole response before decoding it with Constants.CHARSET, and any Throwable on the way is
 * rethrown wrapped in a NocketException.
 */
package httpclient;

import com.torbedor.nocket.core.NocketException;

import push.message.Constants;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HttpRequest {
    private String method;
    private String url;
    /**
     * Holds one value per header name, so a later setHeader with the same key replaces the earlier
     * value.
     */
    private Map<String, String> headers;
    /**
     * Each key maps to its values in insertion order; key order follows the HashMap, so the order
     * of different keys in the URL is not fixed.
     */
    private Map<String, List<String>> queryParams;
    private Map<String, List<String>> bodyParams;

    public HttpRequest(String method, String url) {
        headers = new HashMap<>();
        queryParams = new HashMap<>();
        bodyParams = new HashMap<>();
        this.method = method;
        this.url = url;
    }

    public static HttpRequest get(String url) {
       return new HttpRequest("GET", url);
    }

    public static HttpRequest post(String url) {
        return new HttpRequest("POST", url);
    }

    public static HttpRequest head(String url) {
        return new HttpRequest("HEAD", url);
    }

    public static HttpRequest delete(String url) {
        return new HttpRequest("DELETE", url);
    }

    public static HttpRequest put(String url) {
        return new HttpRequest("PUT", url);
    }

    public static HttpRequest options(String url) {
        return new HttpRequest("OPTIONS", url);
    }

    public static HttpRequest patch(String url) {
        return new HttpRequest("PATCH", url);
    }

    public HttpRequest setHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    /**
     * Add a query key-value pair
     */
    public HttpRequest addQueryParam(String key, String value) {
        // The first value for a key creates a one-slot list and later values append, so adding
        // id=1 twice yields "id=1&id=1".
        List<String> list = queryParams.get(key);
        if(list == null) {
            list = new ArrayList<>(1);
            queryParams.put(key, list);
        }

        list.add(value);
        return this;
    }

    public HttpRequest setQueryParams(String key, List<String> value) {
        // The caller's list is stored itself, so a later addQueryParam on this key appends to that
        // same list.
        queryParams.put(key, value);
        return this;
    }

    public HttpRequest addBodyParam(String key, String value) {
        // Same accumulation as addQueryParam, but into the map that buildBody serialises.
        List<String> list = bodyParams.get(key);
        if(list == null) {
            list = new ArrayList<>(1);
            bodyParams.put(key, list);
        }

        list.add(value);
        return this;
    }

    public HttpRequest setBodyParams(String key, List<String> value) {
        bodyParams.put(key, value);
        return this;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    /**
     * Returns the live map, so changes made through it are what execute sends.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, List<String>> getQueryParams() {
        return queryParams;
    }

    public Map<String, List<String>> getBodyParams() {
        return bodyParams;
    }

    public JSONObject execute() {
        try {
            URL requestUrl = new URL(buildUrl());
            HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
            conn.setUseCaches(false);
            // Connect timeout is 5000 ms and read timeout is 30000 ms; a read stalled longer fails
            // and is wrapped below.
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setDoInput(true);
            conn.setRequestMethod(method);
            // POST, PUT and PATCH send a body.
            if ("POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method)) {
                conn.setDoOutput(true);
            } else {
                conn.setDoOutput(false);
            }

            // Write the headers
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // Request properties must be set before connect; HttpURLConnection rejects them
                // once connected.
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }

            conn.connect();

            // Post the request data
            if (conn.getDoOutput()) {
                // With no body parameters this writes zero bytes, so the request still carries an
                // empty body.
                conn.getOutputStream().write(buildBody());
            }

            // Read the response result
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            // HttpURLConnection throws an IOException here for error statuses such as 404, so such
            // replies also end in NocketException.
            InputStream in = conn.getInputStream();
            byte[] buf = new byte[1024];
            for(;;) {
                int size = in.read(buf);
                if(size == -1) {
                    break;
                }
                // Bytes are collected whole and decoded once, so multibyte characters stay intact.
                result.write(buf, 0, size);
            }

            conn.disconnect();
            // The full reply must be a single JSON object; anything else raises a JSONException,
            // which the catch wraps.
            return new JSONObject(new String(result.toByteArray(), Constants.CHARSET));
        } catch (Throwable e) {
            throw new NocketException("http client request failed", e);
        }
    }

    /**
     * Leaves the URL unchanged when no query parameters exist; otherwise it picks a separator and
     * appends key=value pairs.
     */
    public String buildUrl() {
        String ret = null;
        if(queryParams.isEmpty()) {
            ret = url;
        } else {
            StringBuilder request = new StringBuilder(url);
            // If the URL already has a query, params are joined to it with '&', e.g. "a?x=1"
            // plus y=2 gives "a?x=1&y=2".
            int i = url.lastIndexOf("?");
            if(i < 0) {
                request.append('?');
            } else if(!url.endsWith("?") && !url.endsWith("&")) {
                request.append('&');
            }
            // Keys are appended raw and only values pass through encodeValue.
            for(Map.Entry<String, List<String>> entry : queryParams.entrySet()) {
                for(String v : entry.getValue()) {
                    request.append(entry.getKey());
                    request.append('=');
                    request.append(encodeValue(v));
                    request.append('&');
                }
            }

            // Drops the '&' left after the last pair.
            ret = request.substring(0, request.length() - 1);
        }
        return ret;
    }

    /**
     * Serialises body parameters in the same key=value&key=value form as the query, e.g. name "a
     * b" becomes "name=a+b"; with no parameters it returns an empty array.
     */
    public byte[] buildBody() {
        byte[] ret;
        if(bodyParams.isEmpty()) {
            ret = new byte[0];
        } else {
            StringBuilder request = new StringBuilder();
            for(Map.Entry<String, List<String>> entry : bodyParams.entrySet()) {
                for(String v : entry.getValue()) {
                    request.append(entry.getKey());
                    request.append('=');
                    request.append(encodeValue(v));
                    request.append('&');
                }
            }

            ret = request.substring(0, request.length() - 1).getBytes(Constants.CHARSET);
        }

        return ret;
    }

    private String encodeValue(String value) {
        String ret = "unknown";
        try {
            // Applies form encoding in UTF-8, where a space becomes "+" and "&" becomes "%26".
            ret = URLEncoder.encode(value, "utf-8");
        }catch (UnsupportedEncodingException e) {

        }

        return ret;
    }
}
