package com.torbedor.iReader.ui.extension.pop.item;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps an ordered list of DataSetObserver instances and broadcasts change and invalidation calls
 * to them. Every access locks the list itself, so registration, removal and notification from
 * different threads do not interleave.
 */
public class DataObserverList
{
	private List<DataSetObserver> observers = new ArrayList<DataSetObserver>();
	
	public DataObserverList() {
		
	}
	
	public void registerObserver(DataSetObserver observer) {
		if (observer == null) {
			throw new IllegalArgumentException("The observer is null.");
		}
		synchronized(observers) {
			// Registering the same observer twice throws rather than being ignored.
			if (observers.contains(observer)) {
				throw new IllegalStateException("Observer " + observer + " is already registered.");
			}
			observers.add(observer);
		}
	}

	public void unregisterObserver(DataSetObserver observer) {
		if (observer == null) {
			throw new IllegalArgumentException("The observer is null.");
		}
		synchronized(observers) {
			int index = observers.indexOf(observer);
			// Unregistering an observer that was never registered is silently ignored.
			if (index != -1) {
				observers.remove(index);
			}
		}
	}

	public void clear() {
		synchronized (observers) {
			observers.clear();
		}
	}

	public void notifyChanged() {
		synchronized (observers) {
			// Walks backward, newest first, so an observer that removes itself during its callback
			// does not shift the indices still to be visited.
			for (int i = observers.size() - 1; i >= 0; i--) {
				observers.get(i).onChanged();
			}
		}
	}

	public  void notifyInvalidated() {
		synchronized (observers) {
			for (int i = observers.size() - 1; i >= 0; i--) {
				observers.get(i).onInvalidated();
			}
		}
	}
}
