/*
 * Callback contract through which connection changes, logout, single and batched messages, and tag
 * list updates reach the app.
 */
package push.message;

import java.util.List;
import java.util.Set;

/**
 * 消息接收回调函数
 */

public interface MessageListener {

    void onConnected();

    void onDisconnected();

    void onLogout();

    void onMessages(List<MessageInfo> list);

    void onMessage(MessageInfo msg);

    void onTagsUpdated(Set<String> tags);
}
