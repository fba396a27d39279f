/*
 * Abstract tracking event holding a type string and a public serial number; each subclass renders
 * itself as a JSONObject and as one text line.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import org.json.JSONObject;

/**
 * 打点事件
 */
public abstract class BaseEvent {

    /** 事件序号 */
    public int serialNumber;
    protected String type;

    public BaseEvent(String type) {
        this.type = type;
    }

    abstract JSONObject toJson();

    /**
     * 返回数据的字符串格式，记录到文本中
     */
    abstract String toLine();
}
