/*
 * Plain value holder combining a result code and message with book and chapter ids, a message type
 * and a status; it is neither Parcelable nor mapped by fastjson, so it only travels as a Java
 * object.
 */
package com.torbedor.iReader.core.serializedEpub.bean;

public class DrmResultInfo {
    public int    code;
    public String msg;
    public int bookId;
    public int    chapterId;
    public int    msgType;
    /**
     * Set from the status argument of both constructors; toString prints it as status.
     */
    public int mStatus;

    /**
     * This form leaves msgType at its default 0; the six-argument form below sets it.
     */
    public DrmResultInfo(int code, String msg, int bookId, int chapterId,int status) {
        this.code = code;
        this.msg = msg;
        this.bookId = bookId;
        this.chapterId = chapterId;
        mStatus=status;
    }

    public DrmResultInfo(int code, String msg, int bookId, int chapterId, int msgType,int status) {
        this.code = code;
        this.msg = msg;
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.msgType = msgType;
        mStatus=status;
    }

    @Override
    public String toString() {
        return "DrmResultInfo{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", bookId=" + bookId +
                ", chapterId=" + chapterId +
                ", msgType=" + msgType +
                ", status=" + mStatus +
                '}';
    }
}
