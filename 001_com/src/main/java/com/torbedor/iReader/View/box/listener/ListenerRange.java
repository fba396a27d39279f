/*
 * Callback pair for a range selection: one call when it starts and one when it ends, each carrying
 * the seek id and start and end indexes.
 */
package com.torbedor.iReader.View.box.listener;

public interface ListenerRange {

    /**
     * <b>Description: 当一个选择开始</b><br />
     *
     * @param seekId     发起的seek
     * @param startIndex <br />
     * @param endIndex
     */
    public void onRangeStart(int seekId, int startIndex, int endIndex);

    /**
     * <b>Description: 当一个选择完成</b><br />
     *
     * @param seekId
     * @param startIndex
     * @param endIndex
     */
    public void onRangeEnd(int seekId, int startIndex, int endIndex);
}
