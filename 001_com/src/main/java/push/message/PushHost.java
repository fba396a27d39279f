/*
 * Services the host app supplies to the push component: identity values for authentication, the
 * server address and port, a context, event reporting, thread registration and the user id.
 */
package push.message;

import android.content.Context;

public interface PushHost {

    // Nocket接收PUshService回调

    void init();

    // 上报事件
    void reportEvent(String name, String tag, int eventId, String value);

    // 获取渠道ID
    String getChannelId();

    // 获取productid
    String getProductId();

    // 获取设备ID
    String getDeviceId();

    // 服务器地址
    String getServerAddress();

    // 服务器端口
    int getPort();

    // 是否debug
    boolean isDebug();

    // context 上下文
    Context getContext();

    // 上报thread
    void registerThread(Thread thread);

    String getVersionName();

    // 设置userId
    void setUserId(String userId);
}
