package com.torbedor.iReader.ui.extension.pop.item;

import android.widget.BaseAdapter;

/**
 * Base gallery adapter that tracks one selected item. It marks that item by turning on its cover
 * and selecting its drawable, and undoes both on the previously selected item.
 */
public abstract class GalleryBaseAdapter extends BaseAdapter {
	protected GalleryDrawableItem[] galleryItems;
	public void setSelectedPosition(int index)
	{
		// -1 means nothing is selected yet, so there is no previous item to clear.
		if(selectedPosition != -1)
		{
			galleryItems[selectedPosition].setCover(false);
			// The item's drawable must be a SelectableDrawable or null, otherwise this cast
			// throws.
			SelectableDrawable dra=(SelectableDrawable) galleryItems[selectedPosition].getDrawable();
			if(dra!=null){
			dra.unselect();
			}
		}

		// Wraps the index onto the item array; for example, index 6 with 4 items selects item 2.
		selectedPosition = index % galleryItems.length;

		galleryItems[selectedPosition].setCover(true);
		SelectableDrawable dra=(SelectableDrawable) galleryItems[selectedPosition].getDrawable();
		if(dra!=null){
		dra.select();
		}
	}

	public int leftIndex = 0;
	public int rightIndex = 0;
	protected int selectedPosition = -1;
	protected int selectBgId = -1;
}
