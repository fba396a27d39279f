/*
 * Carries an action's result; RequestHandler.writeAction turns it into the JSON reply.
 */
package com.torbedor.iReader.wifi.liteserver;

/**
 * Wi-Fi 传书接口的返回：结果码、信息与数据
 */
public class ActionResponse<T> {
    public int code;
    public String msg;
    public T body;
}
