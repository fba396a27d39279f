/*
 * Base type of a fragment's pop-up window. Subclasses provide show() and isShowing() and may
 * override canShow, release and getPriority. tryShow and finish are the calls that route the
 * window through the shared PopupStateManager, which also polls isShowing() to notice a window
 * taken down some other way.
 */
package window;

import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import popup.PopupStateManager;

/**
 * A pop-up window of a fragment (the shelf's gift, cloud-sync guide, recommendation and
 * update windows). Windows offered through {@link #tryShow()} are shown one at a time by
 * {@link PopupStateManager}: a window that is offered while another is up waits and is shown
 * when the one before it calls {@link #finish()}.
 */
public abstract class BaseWindow<T extends BaseFragment> {

    private final T fragment;

    public BaseWindow(T fragment) {
        this.fragment = fragment;
    }

    public T getFragment() {
        return fragment;
    }

    /** Whether the window has something to show now. */
    public boolean canShow() {
        // By default a window always qualifies to be offered.
        return true;
    }

    /** Puts the window on screen. */
    public abstract void show();

    public abstract boolean isShowing();

    /** Takes the window off screen; by default it is released. */
    public void dismiss() {
        // By default dismissing only releases; subclasses that draw on screen take the window down
        // in release.
        release();
    }

    /** Takes the window down and lets go of its views. */
    public void release() {
    }

    /** Order among waiting windows: the lower number is shown first. */
    public int getPriority() {
        // All windows that keep this default are shown in the order they were offered.
        return 0;
    }

    public boolean isDismissible() {
        return true;
    }

    /** Offers the window: shown now when no other window is up, otherwise queued. */
    public void tryShow() {
        // A window that has nothing to show is not offered at all, so it neither shows nor waits.
        if (canShow()) {
            PopupStateManager.getInstance().offer(this);
        }
    }

    /** Offers the window again, e.g. once its content has been refreshed. */
    public void onRefresh() {
        tryShow();
    }

    /** The window is done: it is taken down if still up and the next waiting window is shown. */
    public void finish() {
        // Only a window that is still up is dismissed.
        if (isShowing()) {
            dismiss();
        }
        // The manager is always told, so the next waiting window gets its turn even when this one
        // was already off screen.
        PopupStateManager.getInstance().onFinished(this);
    }
}
