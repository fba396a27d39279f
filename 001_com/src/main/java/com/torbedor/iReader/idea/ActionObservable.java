package com.torbedor.iReader.idea;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Dispatches intents in-process to receivers held only through weak references. Receivers that
 * have been collected are skipped and pruned when someone unregisters.
 */
public class ActionObservable {
    /*** The list of observers. An observer can be in the list at most once and will never be null. */
    protected final ConcurrentHashMap<WeakReference<ActionReceiver>, IntentFilter> mObservers = new ConcurrentHashMap<>();
    /*** Adds the specified observer to the list of observers. If the observer is already registered, an exception is thrown.
     * @param observer The BroadcastReceiver to register. */
    public void registerBroadcastReceiver(ActionReceiver observer, IntentFilter filter) {
        // A null filter gets the same "observer is null" message as a null observer.
        if (observer == null || filter == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        // All changes and dispatches lock the map itself, which keeps the check-then-put atomic.
        synchronized (mObservers) {
            if (isRegistered(observer)) {
                throw new IllegalStateException("Observer " + observer + " is already registered.");
            }
            mObservers.put(new WeakReference<>(observer), filter);
        }
    }


    private boolean isRegistered(ActionReceiver observer) {
        boolean result = false;
        Iterator<WeakReference<ActionReceiver>> keys = mObservers.keySet().iterator();
        while (keys.hasNext()) {
            WeakReference<ActionReceiver> key = keys.next();
            // Matching is by identity on the referent, because a new WeakReference key never
            // equals an existing one.
            if( key!= null && key.get() == observer){
                result = true;
                break;
            }
        }
        return result;
    }

    /*** Removes the specified Observer from the list of observers, together with cleared references. Passing null throws an exception.
     * @param observer The BroadcastReceiver to unregister. */
    public void unregisterBroadcastReceiver(ActionReceiver observer) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        synchronized (mObservers) {
            Iterator<WeakReference<ActionReceiver>> keys = mObservers.keySet().iterator();
            while (keys.hasNext()) {
                WeakReference<ActionReceiver> key = keys.next();
                // This also drops keys whose referent has been collected.
                if (key == null || key.get() == null || key.get() == observer) {
                    keys.remove();
                }
            }

        }
    }

    /*** Remove all registered observer. */
    public void unregisterAll() {
        synchronized (mObservers) {
            mObservers.clear();
        }
    }

    public boolean sendOrderedBroadcast(Intent intent) {
        boolean result = false;

        if (intent == null) {
            throw new IllegalArgumentException(" intent 不能为null");
        }

        synchronized (mObservers) {
            Iterator<WeakReference<ActionReceiver>> keys = mObservers.keySet().iterator();

            // The list is sorted by descending filter priority below. Receivers whose
            // priorities are equal are all kept.
            List<ActionReceiver> targets = new ArrayList<>();
            while (keys.hasNext()) {
                WeakReference<ActionReceiver> key = keys.next();
                if (key != null && key.get() != null) {
                    IntentFilter filer = mObservers.get(key);
                    if (filer != null && filer.hasAction(intent.getAction())) {
                        // The priority must be stored before sorting, because the sort reads it
                        // to order the receivers.
                        key.get().priority = filer.getPriority();
                        targets.add(key.get());
                    }
                }
            }

            Collections.sort(targets);
            Iterator<ActionReceiver> receivers = targets.iterator();
            while (receivers.hasNext()) {
                ActionReceiver receiver = receivers.next();
                // The Context argument is always null here, so receivers must not use it.
                receiver.aborted = false;
                receiver.onReceive(null, intent);
                // The abort flag is reset before each delivery, so it only stops this broadcast.
                if (receiver.getAbortBroadcastImp()) {
                    result = true;
                    break;
                }
            }

        }

        return result;

    }

    public void sendBroadcast(Intent intent) {
        if (intent == null) {
            throw new IllegalArgumentException(" intent 不能为null");
        }

        synchronized (mObservers) {
            Iterator<WeakReference<ActionReceiver>> keys = mObservers.keySet().iterator();
            while (keys.hasNext()) {
                WeakReference<ActionReceiver> key = keys.next();
                if (key != null && key.get() != null) {
                    IntentFilter filer = mObservers.get(key);
                    // Unlike the ordered path, this does not check for a null filter. Delivery
                    // order follows the map's iteration order, not priority.
                    if (filer.hasAction(intent.getAction())) {
                        key.get().onReceive(null, intent);
                    }
                }
            }
        }

    }

    /**
     * Base class for in-process receivers. The abort flag and priority replace the platform's
     * ordered broadcast state.
     */
    public static abstract class ActionReceiver extends BroadcastReceiver implements Comparable<ActionReceiver> {

        private int priority;
        private boolean aborted;

        public void abortBroadcastImp() {
            aborted = true;

        }

        public boolean getAbortBroadcastImp() {
            return aborted;
        }

        @Override
        public int compareTo(ActionReceiver another) {
            // Higher priority sorts first.
            return priority > another.priority ? -1 : (priority == another.priority) ? 0 : 1;
        }
    }

}
