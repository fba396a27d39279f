/*
 * Keeps one list of weak references per event and calls every observer still alive when that event
 * is notified. Adding skips null and any observer already present by identity. Removing also drops
 * entries whose observer was collected. Each notify first copies the live observers under the
 * list's lock and calls them after releasing it, so a callback may register or unregister without
 * changing the list being iterated.
 */
package com.torbedor.iReader.app;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Tells the registered screens about app-wide changes: night mode switched, and the epub font
 * switch of the reader. Observers are held weakly and told in registration order.
 */
public class GlobalObserver {

    public interface NightChangeObserver {
        void onNightChanged();
    }

    public interface EpubFontSwitchObserver {
        void onEpubFontSwitchRefresh(boolean epubFontSwitchStatus);
    }

    private static final GlobalObserver sInstance = new GlobalObserver();

    private final List<WeakReference<NightChangeObserver>> nightObservers = new ArrayList<WeakReference<NightChangeObserver>>();
    private final List<WeakReference<EpubFontSwitchObserver>> fontObservers = new ArrayList<WeakReference<EpubFontSwitchObserver>>();

    public static GlobalObserver getInstance() {
        return sInstance;
    }

    private static <T> void add(List<WeakReference<T>> list, T observer) {
        if (observer == null) {
            return;
        }
        synchronized (list) {
            for (WeakReference<T> ref : list) {
                if (ref.get() == observer) {
                    return;
                }
            }
            // Only a weak reference is kept, so an observer with no other strong reference, such
            // as an anonymous object held nowhere else, can be collected and silently stop being
            // called.
            list.add(new WeakReference<T>(observer));
        }
    }

    private static <T> void remove(List<WeakReference<T>> list, T observer) {
        synchronized (list) {
            // Walking backwards lets list.remove(i) run without shifting the entries not yet
            // visited.
            for (int i = list.size() - 1; i >= 0; i--) {
                T item = list.get(i).get();
                if (item == null || item == observer) {
                    list.remove(i);
                }
            }
        }
    }

    private static <T> List<T> alive(List<WeakReference<T>> list) {
        List<T> result = new ArrayList<T>();
        synchronized (list) {
            for (WeakReference<T> ref : list) {
                if (ref.get() != null) {
                    result.add(ref.get());
                }
            }
        }
        return result;
    }

    public void registerNightChangeObserver(NightChangeObserver observer) {
        add(nightObservers, observer);
    }

    public void unRegisterNightChangeObserver(NightChangeObserver observer) {
        remove(nightObservers, observer);
    }

    public void notifyNightChange() {
        // Collected observers are skipped here, but their entries stay in the list until the next
        // remove on it.
        for (NightChangeObserver observer : alive(nightObservers)) {
            observer.onNightChanged();
        }
    }

    public void registerEpubFontSwitchObserver(EpubFontSwitchObserver observer) {
        add(fontObservers, observer);
    }

    public void unRegisterEpubFontSwitchObserver(EpubFontSwitchObserver observer) {
        remove(fontObservers, observer);
    }

    public void notifyEpubFontSwitchChange(boolean epubFontSwitchStatus) {
        for (EpubFontSwitchObserver observer : alive(fontObservers)) {
            observer.onEpubFontSwitchRefresh(epubFontSwitchStatus);
        }
    }
}
