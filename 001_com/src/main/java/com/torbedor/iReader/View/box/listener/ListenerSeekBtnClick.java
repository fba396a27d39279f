/*
 * Callback for a seek control's plus or minus button, identifying the seek, the button and the
 * direction.
 */
package com.torbedor.iReader.View.box.listener;

public interface ListenerSeekBtnClick {

    /**
     * 点击按钮
     *
     * @param seekId    seek
     * @param btnId     点击的按钮ID
     * @param isPlus    是否为递增
     * @param ctrlState 双控件情况下返回<br />
     */
    public void onClick(int seekId, int btnId, boolean isPlus, boolean ctrlState);
}
