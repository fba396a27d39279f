/*
 * Callback that receives the new on or off state of a switch.
 */
package com.torbedor.iReader.View.box.listener;

public interface ListenerSwitch {

    /**
     * 控件开关时响应
     *
     * @param switchState
     */
    public void onSwitch(boolean switchState);
}
