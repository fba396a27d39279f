/*
 * Data holder for one menu entry: name, image resource, id, red-point count, visibility and
 * enabled flag. All fields are public and mutable. New entries start visible and enabled with no
 * red points.
 */
package com.torbedor.iReader.ui.extension.pop.item;

import android.view.View;

public class MenuItem
{
	public MenuItem(String name, int imageId, int id)
	{
		this.mName = name;
		this.mImageId = imageId;
		this.mId = id;
		mRedpointNum = 0;
	}

	public String mName;
	public int mImageId;
	public int mId;
	public int mRedpointNum;
	public int mVISIBLE = View.VISIBLE;
	public boolean mEnable = true;
}
