/*
 * Holds one parsed page of message items together with a lastId and a total count. parseMsgList
 * fills all three. parseGroups sets only the list and an empty lastId, so the count stays 0. The
 * list is stored by reference, not copied.
 */
package com.torbedor.iReader.message.data;

import java.io.Serializable;
import java.util.List;

public class MsgBody implements Serializable {

    private List<MsgItemData> mMsgList;
    private String mLastId;
    private int mTotalCount;

    public MsgBody() {
    }

    public MsgBody(List<MsgItemData> list, String lastId) {
        mMsgList = list;
        mLastId = lastId;
    }

    public List<MsgItemData> getMsgList() {
        return mMsgList;
    }

    public void setMsgList(List<MsgItemData> list) {
        mMsgList = list;
    }

    public String getLastId() {
        return mLastId;
    }

    public void setLastId(String lastId) {
        mLastId = lastId;
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    public void setTotalCount(int mTotalCount) {
        this.mTotalCount = mTotalCount;
    }
}
