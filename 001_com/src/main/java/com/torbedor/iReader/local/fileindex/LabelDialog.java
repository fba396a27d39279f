/*
 * Shows the labels of a SideIndexBase as a grid in a dialog that closes on an outside touch, and
 * passes taps to the click listener given to the constructor. setAdapter must be called before the
 * dialog is first created, because onCreate hands the adapter to the grid only once. The column
 * count follows orientation: 7 in landscape and 4 in portrait.
 */
package com.torbedor.iReader.local.fileindex;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.AdapterView;
import android.widget.GridView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.tools.Util;

public class LabelDialog extends Dialog {
	private Context context;
	private AdapterView.OnItemClickListener itemClickListener;
	private GridView gridView;
	private SideIndexBase adapter;
	public int spacing = 5;

	public LabelDialog(Context context, int theme) {
		super(context,theme);
		this.context = context;
	}

	public LabelDialog(Context context, AdapterView.OnItemClickListener itemClickListener) {
		super(context, R.style.labelDialog);
		this.context = context;
		this.itemClickListener = itemClickListener;
		// Converts the default spacing of 5 dp to pixels; the theme-only constructor skips this,
		// so spacing stays at 5 pixels there.
		spacing = Util.dipToPixel(getContext(), spacing);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.file_grid_fast);
		gridView = (GridView) findViewById(R.id.gridview_label);
		gridView.setVerticalSpacing(spacing);
		gridView.setHorizontalSpacing(spacing);
		gridView.setGravity(Gravity.CENTER);
		gridView.setVerticalScrollBarEnabled(false);
		gridView.setOnItemClickListener(itemClickListener);
		gridView.setAdapter(adapter);
		updateColumnCount();
		setCanceledOnTouchOutside(true);
	}

	@Override
	public void show() {
		// The column count is rechecked before every show, so a dialog that is reused after
		// rotation gets the new count.
		updateColumnCount();
		super.show();
	}

	public void updateColumnCount() {
		if (gridView != null) {
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				gridView.setNumColumns(7);
			} else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				gridView.setNumColumns(4);
			}
		}
	}
	
	public  SideIndexBase getAdapter() {
		return adapter;
	}
	
	public  void setAdapter(SideIndexBase adapter) {
		this.adapter = adapter;
	}
}
