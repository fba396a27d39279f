/*
 * Holds one red dot's id, count, version and display flag, where a flag of -1 means hidden and any
 * other value means shown.
 */
package com.torbedor.iReader.point;

/**
 * 红点展示类
 */
public class RedPoint {

    public static final String TYPE_ZERO = "0";
    public static final String TYPE_TWO = "2";

    public String pointId   = "";
    public int    count     = 0;
    public int    vid       = 0;
    public int    flag      = -1;

    /**
     * Equality and hashing use only pointId, so two points with the same id match whatever their
     * count, vid or flag.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        RedPoint point = (RedPoint) o;
        return pointId.equals(point.pointId);
    }

    @Override
    public int hashCode() {
        return pointId.hashCode();
    }

    /**
     * 清理点
     */
    public void reset() {
        this.count = 0;
        this.flag = -1;
    }

    public boolean isActive() {
        return this.flag != -1;
    }

    public boolean isFlagOne() {
        return this.flag == 1;
    }

    /**
     * 将点隐藏
     */
    public void hide(){
        this.flag = -1;
    }


    /**
     * 标记点是可见的，flag为0
     */
    public void markVisible(){
        this.flag = 0;
    }
}
