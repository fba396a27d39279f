package com.torbedor.iReader.Platform.Collection.behavior.repair;

import java.io.UnsupportedEncodingException;

public class HttpResponse {
    /* The HTTP status code for this response */
    public int statusCode;

    /* The body of this response  */
    public String body;

    /* The binary data for this response  */
    public byte[] data;

    /**
     * data must not be null, because the String constructor would throw NullPointerException.
     */
    public HttpResponse(int statusCode, byte[] data) {
        this.statusCode = statusCode;
        this.data = data;
        try {
            this.body = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            this.body = "";
        }
    }
}
