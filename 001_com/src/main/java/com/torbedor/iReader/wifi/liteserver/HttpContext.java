/*
 * Carries one connection's state between the server and its handlers: the server fills in the
 * socket, streams and headers through the setters, and handlers read them back. getRequestParser
 * creates the parser from this context on first use and returns the same one afterwards.
 */
package com.torbedor.iReader.wifi.liteserver;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Socket;

/**
 * 一次 http 请求：连接、请求头与读写流
 */
public class HttpContext {
    private Socket socket;
    private OutputStream outputStream;
    private InputStream bodyStream;
    private Reader reader;
    private HttpHeaders requestHeaders;
    private RequestParser requestParser;

    public Socket getSocket() {
        return socket;
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public InputStream getBodyStream() {
        return bodyStream;
    }

    public void setBodyStream(InputStream bodyStream) {
        this.bodyStream = bodyStream;
    }

    public void setReader(Reader reader) {
        this.reader = reader;
    }

    public HttpHeaders getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(HttpHeaders requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public RequestParser getRequestParser() {
        if (requestParser == null) {
            // The parser is created once and reused, so every caller within one request shares the
            // same parser.
            requestParser = new RequestParser(this);
        }
        return requestParser;
    }
}
