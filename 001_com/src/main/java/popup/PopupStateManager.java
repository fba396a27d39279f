/*
 * Keeps one current window and a priority-sorted waiting list, all guarded by this object's
 * monitor. offer shows a window at once or inserts it into the list, and onFinished promotes the
 * head of the list. show() is always called after the lock is released, so window code never runs
 * while holding the manager's monitor.
 */
package popup;

import java.util.ArrayList;
import java.util.List;

import window.BaseWindow;

/**
 * Shows the offered {@link BaseWindow}s one at a time; the waiting ones are ordered by
 * {@link BaseWindow#getPriority()} (lower first), an equal window is queued once.
 */
public class PopupStateManager {

    private static final PopupStateManager INSTANCE = new PopupStateManager();

    private BaseWindow<?> current;
    private final List<BaseWindow<?>> waiting = new ArrayList<BaseWindow<?>>();

    public static PopupStateManager getInstance() {
        return INSTANCE;
    }

    /** Whether a window shown through this manager is up. */
    public synchronized boolean isShowing() {
        // Clearing here is what lets a window that was dismissed without finish() stop blocking
        // the queue.
        if (current != null && !current.isShowing()) {
            // taken down without finish(): let the next one come
            current = null;
        }
        return current != null;
    }

    public void offer(BaseWindow<?> window) {
        BaseWindow<?> toShow = null;
        synchronized (this) {
            // A window that is already queued or visible is dropped. The current window that has
            // gone off screen is shown again without changing the queue.
            if (window == current || waiting.contains(window)) {
                if (window == current && !window.isShowing()) {
                    toShow = window;
                } else {
                    return;
                }
            } else if (!isShowing()) {
                current = window;
                toShow = window;
            } else {
                int i = 0;
                // The new window goes after every waiting window of equal or lower number, so
                // equal priorities keep offer order. For example, with waiting priorities [0, 2] a
                // new window of priority 2 goes in at index 2.
                while (i < waiting.size() && waiting.get(i).getPriority() <= window.getPriority()) {
                    i++;
                }
                waiting.add(i, window);
            }
        }
        if (toShow != null) {
            toShow.show();
        }
    }

    public void onFinished(BaseWindow<?> window) {
        BaseWindow<?> next = null;
        synchronized (this) {
            // The window leaves the waiting list even when it never became current.
            waiting.remove(window);
            if (current != window && current != null) {
                // Finishing a window that is not current leaves the visible window and the rest of
                // the queue untouched.
                return;
            }
            current = null;
            if (!waiting.isEmpty()) {
                next = waiting.remove(0);
                current = next;
            }
        }
        if (next != null) {
            next.show();
        }
    }

}
