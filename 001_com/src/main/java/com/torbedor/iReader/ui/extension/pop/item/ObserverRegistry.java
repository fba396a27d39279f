/*
 * Process-wide registry that broadcasts an arbitrary object to every registered ObjectListener. A
 * lazily created single instance holds the list. Registration, removal and broadcast all lock that
 * list. Broadcast walks it newest first, so a listener can unregister itself during its callback
 * without making others be skipped.
 */
package com.torbedor.iReader.ui.extension.pop.item;

import java.util.ArrayList;
import java.util.List;

public class ObserverRegistry {
	private static ObserverRegistry instance;
	private List<ObjectListener> listeners;

	private ObserverRegistry() {
		listeners = new ArrayList<ObjectListener>();
	}

	/**
	 * The class lock ensures that only one instance is created, even if threads race on first use.
	 */
	public static ObserverRegistry getInstance() {
		synchronized (ObserverRegistry.class) {
			if (instance == null) {
				instance = new ObserverRegistry();
			}
		}
		return instance;
	}

	public void registerListener(ObjectListener observer) {
		if (observer == null) {
			throw new IllegalArgumentException("The observer is null.");
		}
		synchronized (listeners) {
			// Adding the same listener twice throws rather than being ignored.
			if (listeners.contains(observer)) {
				throw new IllegalStateException("Observer " + observer + " is already registered.");
			}
			listeners.add(observer);
		}
	}

	public void unregisterListener(ObjectListener observer) {
		if (observer == null) {
			throw new IllegalArgumentException("The observer is null.");
		}
		synchronized (listeners) {
			// Removing a listener that is not registered does nothing.
			int index = listeners.indexOf(observer);
			if (index != -1) {
				listeners.remove(index);
			}
		}
	}

	public void notifyListeners(Object object) {
		synchronized (listeners) {
			for (int i = listeners.size() - 1; i >= 0; i--) {
				if(listeners.get(i) != null) {
					listeners.get(i).onNotify(object);
				}
			}
		}
	}
}
