/*
 * Reports whether the whole push system is online, as STATE_ACTIVE or STATE_INACTIVE.
 */
package push.message;

/**
 * 客户端连接状态回调
 */

public interface StateListener {
    /**
     * 整个系统线上状态：激活
     */
    int STATE_ACTIVE = 1;
    /**
     * 整个系统线上状态：非激活
     */
    int STATE_INACTIVE = 2;

    void onStateChanged(int state);
}
