/*
 * Wraps another MessageListener so that any Throwable a callback raises, errors included, is
 * swallowed and never reaches the code that delivers the event.
 */
package push.message;

import java.util.List;
import java.util.Set;

public class SafeMessageListener implements MessageListener {

    private MessageListener listener;

    public SafeMessageListener(MessageListener messageListener) {
        this.listener = messageListener;
    }

    @Override
    public void onConnected() {
        // Catching Throwable rather than Exception also absorbs Errors, and nothing is logged, so
        // a failing callback leaves no trace.
        try {
            listener.onConnected();
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onMessages(List<MessageInfo> list) {
        try {
            listener.onMessages(list);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onMessage(MessageInfo msg) {
        try {
            listener.onMessage(msg);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onTagsUpdated(Set<String> tags) {
        try {
            listener.onTagsUpdated(tags);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onLogout() {
        try {
            listener.onLogout();
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onDisconnected() {
        try {
            listener.onDisconnected();
        } catch (Throwable ignored) {
        }
    }
}
