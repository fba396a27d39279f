/*
 * Base of the server's request handlers: a subclass decides in canHandle and answers in handle.
 * Handlers usually answer through writeAction, which turns an ActionResponse into JSON for
 * writeResponse.
 */
package com.torbedor.iReader.wifi.liteserver;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 处理一类请求；LiteHttpServer 把请求交给 canHandle 为 true 的处理器
 */
public abstract class RequestHandler {

    public abstract boolean canHandle(String url);

    public abstract void handle(String url, HttpContext context) throws Exception;

    protected void writeResponse(HttpContext context, int status, String contentType, byte[] body) throws IOException {
        // Any status other than 200 gets the reason "error"; Content-Length is the byte count of
        // body, and a blank line ends the header.
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " error") + "\r\n"
                + "Server: listserver 1.0\r\n"
                + "Connection:close\r\n"
                + "Content-Type:" + contentType + "\r\n"
                + "Content-Length:" + body.length + "\r\n\r\n";
        OutputStream out = context.getOutputStream();
        out.write(head.getBytes("UTF-8"));
        out.write(body);
        out.flush();
    }

    /** 有数据时返回数据本身，否则返回结果码与信息 */
    protected void writeAction(HttpContext context, ActionResponse response) throws IOException {
        // msg goes through JSON.toJSONString, so it is quoted and escaped: code 0 with msg "ok"
        // gives {"code":0,"msg":"ok"}. The reply is always status 200.
        String json = response.body != null ? JSON.toJSONString(response.body)
                : "{\"code\":" + response.code + ",\"msg\":" + JSON.toJSONString(response.msg) + "}";
        writeResponse(context, 200, "application/json", json.getBytes("UTF-8"));
    }
}
