/*
 * Base for item adapters that publish data changes to DataSetObserver instances without extending
 * an Android adapter. Observer bookkeeping is handed to a DataObserverList, so its rules apply:
 * duplicates throw and notification runs newest first. Subclasses supply the views, the count and
 * the items.
 */
package com.torbedor.iReader.ui.extension.pop.item;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public abstract class ObservableAdapter {

	private DataObserverList observers = new DataObserverList();

	public void registerDataSetObserver(DataSetObserver observer) {
		observers.registerObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.unregisterObserver(observer);
	}

	public void clearObservers() {
		observers.clear();
	}

	public void notifyDataSetChanged() {
		observers.notifyChanged();
	}

	public void notifyDataSetInvalidated() {
		observers.notifyInvalidated();
	}

	/**
	 * Hook for releasing resources, empty by default.
	 */
	public void onRecycle() {

	}

	public abstract View newView(ViewGroup root, ViewGroup convertView, int position);

	public abstract int getCount();

	public abstract Object getItem(int position);
}
