/*
 * Sends a message to a URL as one POST whose body holds two length-prefixed blocks. The first is a
 * text of custom params, optional extra body, topic and the message's MD5, and the second is the
 * raw message bytes. Callers set params with addParam and setExtraBody, then call postMessage for
 * the status code or postAndGetBody for the response text. Both build the body through
 * buildRequestBody, md5Hex and encodeFrame. Params and extraBody are instance state reused by
 * every post from the same instance, and postMessage clears params only when a send fails.
 * generateRandomKey is a separate helper that builds a short string from the clock.
 */
package logupload;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.UrlSchemeConverter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import neterror.ErrorReporter;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpPoster {

    /**
     * Used both for the Content-Type header and for the media type of the request body, which is
     * the frame built by encodeFrame.
     */
    private static final String CONTENT_TYPE = "application/x-www-form-urlencoded";

    private static final int CONNECT_TIMEOUT_MS = 5000;

    private static final int READ_TIMEOUT_MS = 20000;

    /**
     * Field names that buildRequestBody writes last in the text block, after the custom params and
     * extraBody.
     */
    private static final String TOPIC_KEY = "topic";


    private static final String MD5_KEY = "messageMD5";
    /**
     * other body params, optional
     */
    private String extraBody = null;
    /**
     * request params, optional
     */
    private ArrayMap<String, String> params = new ArrayMap<String, String>();

    public HttpPoster() {
    }

    /**
     * add custom request params
     *
     * @param key
     * @param value
     */
    public void addParam(String key, String value) throws IOException {
        // The check runs before anything is stored, so a rejected pair leaves params unchanged; it
        // matters because buildRequestBody joins pairs with '=' and '&' without escaping. A null
        // key or value throws NullPointerException from indexOf.
        if (key.indexOf("=") > 0 || key.indexOf("&") > 0 || value.indexOf("=") > 0
                || value.indexOf("&") > 0) {
            throw new IOException("The parameter can not has '=' or '&'");
        }
        // A repeated key replaces the earlier value, since params is a map.
        params.put(key, value);
    }

    /**
     * The string goes into the text block as is, between the custom params and the topic, with
     * none of the '=' or '&' checks that addParam applies.
     */
    public void setExtraBody(String bodyStr) {
        extraBody = bodyStr;
    }

    /**
     * returns the response code<br>
     * 0 on failure<br>
     *
     * @param topic
     * @param urlhost
     * @param message
     * @return
     */
    public int postMessage(String topic, String urlhost, byte[] message) throws Exception {
        int code = 0;
        try {
            // A new OkHttpClient with default settings is built on every call.
            OkHttpClient okHttpClient = new OkHttpClient();
            Request.Builder builder = new Request.Builder().url(urlhost);
            builder.addHeader("Content-Type", CONTENT_TYPE);
            byte[] bodyBytes = buildRequestBody(topic, message);
            builder.post(RequestBody.create(MediaType.parse(CONTENT_TYPE),
                    bodyBytes));
            Request okHttpRequest = builder.build();
            Call call = okHttpClient.newCall(okHttpRequest);
            // execute blocks the calling thread until the response arrives or the call fails.
            Response response = call.execute();
            // Only the status code is read, and any code the server sends, for example 500, is
            // returned as is; closing the response releases it without reading the body.
            code = response.code();
            response.close();
        } catch (Throwable e) {
            e.printStackTrace();
            // Any Throwable ends here, from a bad URL to a network failure. params are cleared so
            // the next post starts without them, and 0 stands for no response.
            clearParams();
            code = 0;
        }
        return code;
    }

    /**
     * 返回response body
     *
     * @param urlhost
     * @param message
     * @return
     */
    public String postAndGetBody(String topic, String urlhost, byte[] message) throws Exception {
        String respBody = null;
        try {
            // The scheme is converted before use, so both the request and the error-report checks
            // below see the converted string.
            urlhost = UrlSchemeConverter.convertToHttps(urlhost);
            OkHttpClient okHttpClient = new OkHttpClient();
            Request.Builder builder = new Request.Builder().url(urlhost);
            builder.addHeader("Content-Type", CONTENT_TYPE);
            byte[] bodyBytes = buildRequestBody(topic, message);
            builder.post(RequestBody.create(MediaType.parse(CONTENT_TYPE),
                    bodyBytes));
            Request okHttpRequest = builder.build();
            Call call = okHttpClient.newCall(okHttpRequest);
            Response response = call.execute();
            int responseCode = response.code();
            // Only HTTP 200 yields a body; any other code returns null and is reported only for
            // URLs containing the log_agent pflog path.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                respBody = response.body().string();
            } else if(!StringUtil.isBlank(urlhost) && urlhost.contains("log_agent/pflog?user_id=")){
                ErrorReporter.getInstance().report(urlhost, null, responseCode);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Unlike postMessage, only IOException is caught here, so other failures reach the
            // caller, and params are not cleared on failure.
            if(!StringUtil.isBlank(urlhost) && urlhost.contains("log_agent/pflog?user_id=")){
                ErrorReporter.getInstance().report(urlhost, e, 0);
            }
        }
        return respBody;
    }

    /**
     * clear request params
     */
    private void clearParams() {
        params.clear();
    }

    private byte[] buildRequestBody(String topic, byte[] message) throws IOException {
        // Builds key=value pairs joined by '&': custom params in the map's iteration order, then
        // extraBody, then topic and messageMD5. With params {a=1}, no extraBody and topic t, the
        // text is a=1&topic=t&messageMD5= followed by 32 hex digits.
        StringBuilder paramters = new StringBuilder();
        for (String key : params.keySet()) {
            paramters.append(key);
            paramters.append("=");
            paramters.append(params.get(key));
            paramters.append("&");
        }

        if (!StringUtil.isEmpty(extraBody)) {
            paramters.append(extraBody);
            paramters.append("&");
        }
        paramters.append(TOPIC_KEY);
        paramters.append("=");
        paramters.append(topic);
        paramters.append("&");
        paramters.append(MD5_KEY);
        paramters.append("=");
        // The digest is taken over message, the second block of the frame, not over this text.
        paramters.append(md5Hex(message));
        return encodeFrame(paramters.toString(), message);
    }

    private String md5Hex(byte[] value) throws IOException {
        byte[] buf = null;
        try {
            // MD5 yields 16 bytes, so the result is 32 lowercase hex digits; a missing algorithm
            // surfaces as IOException.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(value);
            buf = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("Can't find algorithm of MD5!");
        }

        StringBuffer sb = new StringBuffer();
        for (byte b : buf) {
            sb.append(toHexPadded(b, 2));
        }
        return sb.toString();
    }

    private String toHexPadded(byte value, int minlength) {
        // Masking with 0xFF maps a negative byte into 0..255, so byte -1 gives ff instead of
        // ffffffff.
        String s = Integer.toHexString(value & 0xFF);
        // With minlength 2, byte 10 gives a, which gets one leading zero and becomes 0a.
        if (s.length() < minlength) {
            for (int i = 0; i < (minlength - s.length()); i++) {
                s = "0" + s;
            }
        }
        return s;
    }

    private byte[] encodeFrame(String params, byte[] messages) throws IOException {
        // Length prefixes count bytes in the platform default charset, not characters.
        byte[] p = params.getBytes();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Layout is a 4-byte text length, the text, a 4-byte message length, then the message. For
        // the text a=1 the frame starts 00 00 00 03, followed by those three bytes.
        bos.write(intToBytes(p.length));
        bos.write(p);
        bos.write(intToBytes(messages.length));
        bos.write(messages);
        return bos.toByteArray();
    }

    public static byte[] intToBytes(int num) {
        // Big-endian order: 300 becomes 00 00 01 2C, and each cast keeps the low 8 bits of its
        // shift.
        return new byte[]{(byte) (num >>> 24), (byte) (num >>> 16), (byte) (num >>> 8), (byte) (num)};
    }

    // 根据当前时间随机生成字符串
    static String generateRandomKey() {
        // Builds 11 characters, one for each offset t from 1 to 11 added to the current
        // milliseconds. time % 3 picks the branch, and the second and third branches give an
        // uppercase or a lowercase letter from time % 26.
        StringBuffer _sb = new StringBuffer();
        for (int t = 1; t < 12; t++) {
            long time = System.currentTimeMillis() + t;
            if (time % 3 == 0) {
                _sb.append((char) time % 9);
            } else if (time % 3 == 1) {
                _sb.append((char) (65 + time % 26));
            } else {
                _sb.append((char) (97 + time % 26));
            }
        }
        return _sb.toString();
    }

}
