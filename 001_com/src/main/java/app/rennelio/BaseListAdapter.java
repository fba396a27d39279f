/*
 * Base for ListView adapters that keep their own copy of the item list, a LayoutInflater from the
 * application context and a color for subclasses to apply. Subclasses supply getView, while
 * counts, lookups and ids come from the copied list.
 */
package app.rennelio;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.torbedor.iReader.app.APP;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter extends BaseAdapter {
	protected LayoutInflater inflater;
	protected List items = new ArrayList();
    protected int color;
	
	public BaseListAdapter(List objects, int color) {
		if (objects != null) {
			items.clear();
			items.addAll(objects);
		}
		inflater = (LayoutInflater) APP.getAppContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
        this.color = color;
	}
	
	public List getItems() {
		return items;
	}
	
	/**
	 * A null argument leaves the current items unchanged rather than clearing them.
	 */
	public void setItems(List objects) {
		if (objects != null) {
			items.clear();
			items.addAll(objects);
		}
	}
	
	public boolean removeItem(Object object) {
		return items.remove(object);
	}
	
	public void clear() {
		if (items != null) {
			items.clear();
		}
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change when items move.
		return position;
	}

}
