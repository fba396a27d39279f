/*
 * An audio album the user owns. Its int id is exposed as a string book id, and its purchase time
 * in seconds is its sort time.
 */
package com.torbedor.iReader.cloud3.vo;

/**
 * 云书架上已购的有声专辑
 */
public class Album extends AlreBexBase {
    public int id;
    public String name;
    public String author;
    public int type;
    /** 购买时间，单位秒 */
    public long assetsTime;

    public String getBookId() {
        return String.valueOf(id);
    }

    @Override
    public String getBookName() {
        return name;
    }

    @Override
    public long getTime() {
        return assetsTime;
    }
}
