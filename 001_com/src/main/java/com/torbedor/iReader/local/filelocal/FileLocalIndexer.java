/*
 * Finds label rows in the FileListAdapter it is given: getPositionForLabel returns the position of
 * the first label whose title equals the requested text ignoring case, or -1 when there is no
 * adapter, the list is empty or no label matches.
 */
package com.torbedor.iReader.local.filelocal;

import android.content.Context;

import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.local.fileindex.SideIndexBase;

import java.util.ArrayList;

public class FileLocalIndexer extends SideIndexBase
{
	private FileListAdapter adapter;

	public FileLocalIndexer(Context con)
	{
		super(con);
	}

	// 查找排序列表
	@Override
	public int getPositionForLabel(String az)
	{
		int found = -1;
		if (adapter == null || adapter.getCount() <= 0)
			return -1;
		ArrayList<FileItem> items = adapter.getItems();
		FileItem tmp;
		for(int i = 0; i< items.size(); i++)
		{
			tmp = items.get(i);
			if (tmp.isLabel() && tmp.mTitle.equalsIgnoreCase(az))
			{
				found = i;
				break;
			}
		}
		return found;
	}

	// 设置排序表列表
	public void setAdapter(FileListAdapter adapter)
	{
		// Must be set before lookups; until then every lookup returns -1.
		this.adapter = adapter;
	}

}
