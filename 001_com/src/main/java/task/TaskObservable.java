/*
 * Keeps a list of TaskObserver callbacks and a changed flag, and notifies every observer with a
 * finished flag and an optional payload. Notification proceeds only when setChanged was called
 * first; the flag is then cleared and the observer list copied under the lock. The callbacks
 * themselves run outside the lock. When called off the main thread with change set, each callback
 * is posted to the UI thread instead of running inline.
 */
package task;

import android.os.Looper;

import com.torbedor.iReader.app.IreaderApplication;

import java.util.LinkedList;

public class TaskObservable {

    LinkedList<TaskObserver> observers = new LinkedList<TaskObserver>();
    boolean changed = false;

    /**
     * Adds at the head like addObserverFirst, so the most recently added observer is notified
     * first; an observer already present, compared by equals, is ignored.
     */
    public void addObserver(TaskObserver observer) {
        if (observer == null) {
            throw new NullPointerException("observer == null");
        }
        synchronized (this) {
            if (!observers.contains(observer))
                observers.addFirst(observer);
        }
    }

    public void addObserverFirst(TaskObserver ob) {
        if (ob == null) {
            throw new NullPointerException("observer == null");
        }
        synchronized (this) {
            if (!observers.contains(ob))
                observers.addFirst(ob);
        }
    }

    /**
     * Appends at the tail, so this observer is notified after those already present.
     */
    public void addObserverLast(TaskObserver ob) {
        if (ob == null) {
            throw new NullPointerException("observer == null");
        }
        synchronized (this) {
            if (!observers.contains(ob))
                observers.addLast(ob);
        }
    }

    protected void clearChanged() {
        changed = false;
    }

    public int countObservers() {
        return observers.size();
    }

    public synchronized void deleteObserver(TaskObserver observer) {
        observers.remove(observer);
    }

    public synchronized void deleteObservers() {
        observers.clear();
    }

    public boolean hasChanged() {
        return changed;
    }

    public void notifyProgress() {
        notifyObservers(false, null);
    }

    public void notifyFinished() {
        notifyObservers(true, null);
    }

    public void notifyObservers(boolean finished, Object object) {
        notifyObservers(finished, object, true);
    }

    /**
     * change only selects thread handling: true moves callbacks from a background thread onto the
     * UI thread, and false calls them on the caller's thread. Example: one setChanged followed by
     * two notifyProgress calls delivers only the first, because the first call clears the flag.
     */
    public void notifyObservers(final boolean finished, final Object object, boolean change) {
        TaskObserver[] arrLocal = null;

        synchronized (this) {
            if (hasChanged()) {
                clearChanged();
            } else {
                return;
            }

            int size = observers.size();
            if (size == 0) {
                return;
            }

            // Copying lets observers add or remove themselves during onUpdate without altering
            // this loop.
            arrLocal = new TaskObserver[size];
            observers.toArray(arrLocal);
        }
        if (arrLocal == null) {
            return;
        }
        for (int i = 0, length = arrLocal.length; i < length; i++) {
            final TaskObserver observer = arrLocal[i];
            if (change && (Looper.myLooper() != Looper.getMainLooper())) {
                // Each observer gets its own posted runnable, so delivery on the UI thread follows
                // the array order.
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (observer != null) {
                            observer.onUpdate(TaskObservable.this, finished, object);
                        }
                    }
                });
            } else {
                if (observer != null) {
                    observer.onUpdate(this, finished, object);
                }
            }
        }
    }

    public void setChanged() {
        changed = true;
    }
}
