package com.torbedor.iReader.ui.extension.pop.item;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.tools.Util;

import java.util.List;

/**
 * Adapter for a Gallery that builds one framed, text-labelled item view per string up front and
 * returns those same views from getView. Each item is a GalleryDrawableItem whose background image
 * depends on its place in the row. Its drawable is an EllipsizedTextDrawable trimmed to 120 dp.
 * The constructors store the list, optionally append an extra name, set the initial selected index
 * and build the views. Selection highlighting comes from GalleryBaseAdapter.
 */
public class GalleryAdapter extends GalleryBaseAdapter
{

	/**
	 * Background image resource ids for the first, middle and last items. -1 means no background
	 * image is loaded.
	 */
	private int leftImageId = -1;
	private int midImageId = -1;
	private int rightImageId = -1;

	public GalleryAdapter(Context context, List<String> items, int index,
			int leftImageID, int midImageID, int rightImageID, String addItemName)
	{
		super();
		this.leftImageId = leftImageID;
		this.rightImageId = rightImageID;
		this.midImageId = midImageID;
		this.items = items;
		
		// The extra name is appended to the caller's own list object, so the caller sees it too.
		if(addItemName != null && !addItemName.equals("")) {
			this.items.add(addItemName);
		}
		// Recorded only. The next setSelectedPosition call clears this item's cover and drawable
		// selection before applying the new one.
		this.selectedPosition = index;

		this.selectBgId = -1;
		buildThreeImageViews(context);
	}

	/**
	 * Variant without a middle image. Views are built by buildTwoImageViews.
	 */
	public GalleryAdapter(Context context, List<String> items, int index,
			int leftImageID, int rightImageID, String addItemName)
	{
		super();
		this.leftImageId = leftImageID;
		this.rightImageId = rightImageID;
		this.items = items;

		if(addItemName != null && !addItemName.equals("")) {
			this.items.add(addItemName);
		}
		this.selectedPosition = index;

		this.selectBgId = -1;
		buildTwoImageViews(context);
	}
	
	/**
	 * Rebuilds every view for the new list with the three-image layout, whichever constructor was
	 * used. The stored selected index carries over unchanged.
	 */
	public void setItems(List<String> items, String addItemName, Context context) {
		this.items = items;
		buildThreeImageViews(context);
	}

	public int getCount()
	{
		return items == null ? 0 : items.size();
	}

	public Object getItem(int position)
	{
		return items == null ? null : items.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Returns the prebuilt view for the position and ignores convertView. The modulo wraps
	 * positions past the array back onto it; for example, position 7 with 5 items gives view 2.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return frameLayouts[position % galleryItems.length];
	}

	private void buildTwoImageViews(Context context)
	{
		int size = items.size();

		galleryItems = new GalleryDrawableItem[size];
		frameLayouts = new FrameLayout[size];

		for (int i = 0; i < size; i++)
		{
			frameLayouts[i] = new FrameLayout(context);
			frameLayouts[i]
					.setLayoutParams(new Gallery.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT));

			// A single item gets the right image. With more items, only the last gets the right
			// image and the rest get the left one.
			if (size == 1)
			{
				galleryItems[i] = new GalleryDrawableItem(context, rightImageId, selectBgId);
			}
			else if(size > 1)
			{
				if(i == size - 1) {
					galleryItems[i] = new GalleryDrawableItem(context, rightImageId, selectBgId);
				} else {
					galleryItems[i] = new GalleryDrawableItem(context, leftImageId, selectBgId);
				}
			}
			else
			{
				galleryItems[i] = new GalleryDrawableItem(context, rightImageId, selectBgId);
			}
				

			// Each label is 120 x 40 dp and centred in its frame, and the text drawable is trimmed
			// to that 120 dp width.
			FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(Util.dipToPixel(context, 120), Util.dipToPixel(context, 40));
			galleryItems[i].setImageDrawable(new EllipsizedTextDrawable(items.get(i), R.color.color_common_text_accent, param.width));
			galleryItems[i].setScaleType(ImageView.ScaleType.CENTER);
			param.gravity = Gravity.CENTER;

			frameLayouts[i].addView(galleryItems[i], param);
		}
	}
	
	private void buildThreeImageViews(Context context)
	{
		int size = items.size();

		galleryItems = new GalleryDrawableItem[size];
		frameLayouts = new FrameLayout[size];

		for (int i = 0; i < size; i++)
		{
			frameLayouts[i] = new FrameLayout(context);
			frameLayouts[i]
					.setLayoutParams(new Gallery.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT));

			// Three or more items get the left, middle and right images at the first, inner and
			// last positions. One or two items all use the middle image.
			if (size == 1)
			{
				galleryItems[i] = new GalleryDrawableItem(context, midImageId, selectBgId);
			}
			else if(size > 2)
			{
				if(i == 0) {
					galleryItems[i] = new GalleryDrawableItem(context, leftImageId, selectBgId);
				} else if(i == size - 1) {
					galleryItems[i] = new GalleryDrawableItem(context, rightImageId, selectBgId);
				} else {
					galleryItems[i] = new GalleryDrawableItem(context, midImageId, selectBgId);
				}
			}
			else
			{
				galleryItems[i] = new GalleryDrawableItem(context, midImageId, selectBgId);
			}
				

			// Same 120 x 40 dp centred label as in the two-image layout.
			FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(Util.dipToPixel(context, 120), Util.dipToPixel(context, 40));
			galleryItems[i].setImageDrawable(new EllipsizedTextDrawable(items.get(i),R.color.color_common_text_accent,
					param.width));
			galleryItems[i].setScaleType(ImageView.ScaleType.CENTER);
			param.gravity = Gravity.CENTER;

			frameLayouts[i].addView(galleryItems[i], param);
		}
	}

	/**
	 * One frame per item, parallel to galleryItems and indexed the same way.
	 */
	private FrameLayout[] frameLayouts;
	/**
	 * Labels shown by the gallery, possibly including the appended extra name.
	 */
	private List<String> items;
}
