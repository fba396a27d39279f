/*
 * Common base for the list adapters: holds the context, inflater and a type code, uses the row
 * position as the item id, and makes subclasses support removing one item and releasing their
 * data.
 */
package com.torbedor.iReader.read.HighLine;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.torbedor.iReader.JNI.parser.ChapterItem;

import java.util.ArrayList;

public abstract class HighLineBaseAdapter extends BaseAdapter
{
	public static final byte TYPE_CHAPTER = 1;
	public static final byte TYPE_BOOKMARK = 2;
	public static final byte TYPE_HIGHLIGHT = 3;
	
	protected Context context;
	protected ArrayList<ChapterItem> items; 
	protected LayoutInflater inflater;
	/**
	 * Stays -1 until a constructor or setListType assigns one of the TYPE_ values.
	 */
	protected byte listType = -1;
	
	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	
	public void setListType(byte type)
	{
		this.listType = type;
	}
	
	public byte getListType()
	{
		return this.listType;
	}

	public abstract void releaseItems();
	
	public abstract void removeItem(Object obj);
}
