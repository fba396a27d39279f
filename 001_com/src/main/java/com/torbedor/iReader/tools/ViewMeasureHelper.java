/*
 * Runs View.measure by hand so sizes are known before layout: either one view at its own wanted
 * size, or a list adapter's rows summed to size a ListView to its content.
 */
package com.torbedor.iReader.tools;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Measuring views outside a layout pass.
 */
public class ViewMeasureHelper {

	/** Measures the view at its wanted size (its layout params, or as large as it likes). */
	public static void measureView(View view) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// Only a positive width becomes EXACTLY; MATCH_PARENT (-1) and WRAP_CONTENT (-2) fall to
		// UNSPECIFIED.
		int w = lp != null && lp.width > 0 ? View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = lp != null && lp.height > 0 ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(w, h);
	}

	/** The height of the adapter's first maxRows rows at the given width, with the dividers. */
	public static int measureListHeight(ListView list, ListAdapter adapter, int maxRows, int width) {
		int rows = Math.min(adapter.getCount(), maxRows);
		int height = 0;
		int widthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0, width), View.MeasureSpec.EXACTLY);
		for (int i = 0; i < rows; i++) {
			// A null convertView makes the adapter build a fresh row for each measurement.
			View item = adapter.getView(i, null, list);
			item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height += item.getMeasuredHeight();
		}
		// Dividers sit only between rows, so 3 rows of 40 px with 1 px dividers give 122. No rows
		// give 0.
		return height + list.getDividerHeight() * Math.max(0, rows - 1);
	}
}
