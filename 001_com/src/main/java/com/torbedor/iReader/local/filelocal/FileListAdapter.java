/*
 * Backs the local file list with two row kinds, content rows for files and folders and label rows
 * for group headings, all held in one list of FileItem objects whose mUIType picks the layout.
 * Callers fill the list through the constructor, setItems, resetItems or updateItems; only
 * setItems and addItem refresh the view themselves, so after resetItems or updateItems the caller
 * has to call notifyDataSetChanged. A running selectedCount tracks checked rows and is sent to the
 * owner's Handler by notifySelectionChanged when checkbox clicks or the select methods change it.
 * sortItems strips or rebuilds label rows and stores the chosen sort mode in shared preferences.
 */
package com.torbedor.iReader.local.filelocal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileListAdapter extends BaseAdapter
{
	/**
	 * Compared with each row's file name in getView; the matching row gets the red theme colour
	 * and, when freshly inflated, a delayed shake animation.
	 */
	private String bookName;
	/**
	 * Content and label rows in display order; incoming lists are copied in, but getItems hands
	 * out this live list, so sorting or label insertion done on it changes what is shown.
	 */
	private ArrayList<FileItem> items = new ArrayList<FileItem>();
	private LayoutInflater inflater = null;
	/**
	 * Number of checked importable rows, moved by the checkbox listener and the select methods,
	 * and set back to 0 each time the item list is replaced.
	 */
	public int selectedCount;
	private Activity activity;
	/**
	 * Receives selection-count messages and runs the delayed shake; getView posts to it without a
	 * null check, so a row matching bookName needs a non-null handler.
	 */
	private Handler handler;


	@Override
	public Object getItem(int i) { return getItemAt(i); }

	public FileListAdapter(Activity activity,Handler handler,ArrayList<FileItem> indexItems,String bookName)
	{
		this.activity = activity;
		this.items.clear();
		if (indexItems != null)
			this.items.addAll(indexItems);
		this.handler = handler;
		inflater = (LayoutInflater)activity.getSystemService("layout_inflater");
		selectedCount = 0;
		this.bookName = bookName;
	}

	/**
	 * Replaces the rows and zeroes the count with no notifyDataSetChanged and no handler message,
	 * leaving both refreshes to the caller; updateItems behaves the same way.
	 */
	public void resetItems(ArrayList<FileItem> items)
	{
		this.items.clear();
		if (items != null) 
			this.items.addAll(items);
		selectedCount = 0;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookUniqueId) {
		this.bookName = bookUniqueId;
	}

	public void setItems(ArrayList<FileItem> indexItems)
	{
		this.items.clear();
		if (indexItems != null)
			this.items.addAll(indexItems);
		selectedCount = 0;
		notifyDataSetChanged();
	}

	public void updateItems(ArrayList<FileItem> indexItems)
	{
		this.items.clear();
		if (indexItems != null)
			this.items.addAll(indexItems);
		selectedCount = 0;
	}

	public void addItem(FileItem indexItem)
	{
		if (indexItem == null)
			return;
		
		if (items == null)
			items = new ArrayList<FileItem>();
		
		items.add(indexItem);
		notifyDataSetChanged();
	}

	public ArrayList<FileItem> getItems() {
		return items;
	}

	/**
	 * Clamps at zero, so decreasing by 2 from a count of 1 gives 0 rather than -1, then reports
	 * the new count.
	 */
	public void decreaseSelected(int count)
	{
		selectedCount-=count;
		selectedCount=selectedCount<=0?0:selectedCount;
		notifySelectionChanged();
	}

	/**
	 * Drops the row, plus its label if the row was the only one under it, then lowers the count by
	 * one if the removed row was checked.
	 */
	public void removeItem(FileItem indexItem)
	{
		if (indexItem == null)
			return;
		removeItemAndLabel(indexItem);
		if (indexItem.mSelected)
		{
			selectedCount--;
			notifySelectionChanged();
		}
		notifyDataSetChanged();
	}

	/**统计可导入的文件数量*/
	public int countFiles()
	{
		int total=0;
		if(items==null)
		{
			total=0;
		}
		else
		{
			// Counts rows that are neither labels nor folders and not yet imported; two labels, a
			// folder and three files of which one is imported give 2.
			int size=items.size();
			for(int k=0;k<size;k++)
			{
				FileItem item=items.get(k);
				if(item.isLabel())continue;
				if(item.isDirectory())continue;
				if(item.mImport==true)continue;
				total++;
			}
		}
		return total;
	}

	/**
	 * Removes the row and, when that leaves a label with nothing under it, the label too. A row is
	 * the sole member of its group when the row before it is a label and either it is the last row
	 * or the row after it is also a label.
	 */
	public void removeItemAndLabel(FileItem indexItem)
	{
		if (items == null || items.size() == 0)
			return;

		FileItem item0 = null, item1 = null;
		int position = items.indexOf(indexItem);
		if (position < 0)
			return;
			
		if (position == items.size() - 1)
		{
			if (position - 1 >= 0) {
				item0 = items.get(position - 1);
				if (item0.isLabel()) {
					// Removing position first keeps position - 1 pointing at the label; removing
					// the label first would shift the row down and the second call would hit the
					// wrong item.
					items.remove(position);
					items.remove(position - 1);
				} else{
					items.remove(position);
				}
			} else {
				items.remove(position);
			}
		}
		else
		{
			// Both neighbours must exist; a row at index 0 that is not last has no label before it
			// and is removed alone.
			if (position - 1 >= 0 && position + 1 <= (items.size() - 1)) {
				item0 = items.get(position - 1);
				item1 = items.get(position + 1);
				if (item0.isLabel() && item1.isLabel()) {
					items.remove(position);
					items.remove(position - 1);
				} else {
					items.remove(position);
				}
			} else {
				items.remove(position);
			}
		}
	}
	
	//point the item at the file under the given path
	public void updateItemFile(FileItem indexItem, String destPath)
	{
		// A null item or an empty path leaves everything untouched and skips the refresh.
		if (indexItem == null || TextUtils.isEmpty(destPath))
			return;
		indexItem.setFile(new File(destPath), null);
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return items == null ? 0 : items.size();
	}

	public FileItem getItemAt(int index)
	{
		// An index outside the list throws IndexOutOfBoundsException, as ArrayList.get does.
		return items == null ? null : items.get(index);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Type 0 is a file or folder row and type 1 a label row; ListView recycling needs every item's
	 * mUIType to be one of these two values.
	 */
	@Override
    public int getViewTypeCount() { return 2; }

	@Override
	public int getItemViewType(int pos)
	{
		return items == null ? 1 : items.get(pos).mUIType;
	}


	/**
	 * Caches a content row's views on the row's tag so recycled rows skip findViewById; fileItem
	 * records the item the row currently shows.
	 */
	private static class ContentViewHolder
	{
		private TextView nameText;
		private ImageView icon;
		private TextView typeText;
		private TextView sizeText;
		private AppCompatCheckBox checkBox;
		private View includeView;
		private TextView fileSumText;
		private FileItem fileItem;
		private TextView iconTitle;
		private View selectBoxContainer;
	}

	/**
	 * Public because FileLocalListView finds label rows by checking whether a child's tag is of
	 * this type.
	 */
	public static class TitleViewHolder
	{
		public TextView titleText;
		public View lineView;
		public CheckBox checkBox;
		public FileItem fileItem;
	}

	@SuppressLint({ "DefaultLocale", "InflateParams" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// True only for a freshly inflated row, which limits the shake animation to new rows
		// instead of every rebind.
		boolean t_setting = convertView == null;
		switch (getItemViewType(position))
		{
			case 0:
			{
				ContentViewHolder viewHolderContent;
				if (convertView == null)
				{
					viewHolderContent = new ContentViewHolder();
					convertView = inflater.inflate(R.layout.file_browser_edititem, null);
					viewHolderContent.nameText = (TextView) convertView.findViewById(android.support.v4.R.id.text);
					viewHolderContent.icon = (ImageView) convertView.findViewById(android.support.v4.R.id.icon);
					viewHolderContent.iconTitle = (TextView) convertView.findViewById(R.id.icon_title);
					viewHolderContent.typeText = (TextView) convertView.findViewById(R.id.item_type);
					viewHolderContent.sizeText = (TextView) convertView.findViewById(R.id.item_size);
					viewHolderContent.checkBox = (AppCompatCheckBox)convertView.findViewById(R.id.selectBox);
					viewHolderContent.includeView = convertView.findViewById(R.id.tvinclude);
					viewHolderContent.fileSumText = (TextView)convertView.findViewById(R.id.item_file_sum);
					viewHolderContent.selectBoxContainer = convertView.findViewById(R.id.flselectBox);
				}
				else
				{
					viewHolderContent = (ContentViewHolder)convertView.getTag();
				}
				final FileItem fileItem = getItemAt(position);
				viewHolderContent.fileItem = fileItem;
				// The tag is set on every bind, which also covers the fresh-row branch above that
				// does not set it.
				convertView.setTag(viewHolderContent);

				// Folders show the icon image; files hide it and show a coloured text badge from
				// bindTypeIcon in the same slot.
				if (fileItem.isDirectory())
				{
					viewHolderContent.iconTitle.setVisibility(View.INVISIBLE);
					viewHolderContent.icon.setVisibility(View.VISIBLE);
				}
				else
				{
					viewHolderContent.iconTitle.setVisibility(View.VISIBLE);
					viewHolderContent.icon.setVisibility(View.INVISIBLE);
					bindTypeIcon(viewHolderContent.iconTitle, fileItem);
				}
				
				viewHolderContent.nameText.setText(fileItem.mFileName);
				if (fileItem.mFile != null && !StringUtil.isEmpty(bookName) && bookName.equals(fileItem.mFile.getName()))
				{
					final View root = convertView;
					viewHolderContent.nameText.setTextColor(ThemeManager.getInstance().getColor(R.color.theme_red_font_color));
					// 仅对新创建的条目延迟500ms播放摇晃动画
					if (t_setting) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								root.startAnimation(AnimationUtils.loadAnimation(root.getContext(), R.anim.shake));
							}
						}, 500);
					}
				} else {
					viewHolderContent.nameText.setTextColor(activity.getResources().getColor(R.color.color_common_text_primary));
				}

				viewHolderContent.typeText.setVisibility(View.INVISIBLE);

				if (fileItem.isFile() == true)
				{
					viewHolderContent.sizeText.setVisibility(View.VISIBLE);
					viewHolderContent.fileSumText.setVisibility(View.INVISIBLE);
					// If the formatter returns an empty string the row shows 0B instead of a blank
					// size.
					String filesize = Util.getFileSizeFormatStr(fileItem.mFileSize);
					if(filesize.equals(""))filesize = "0B";
					viewHolderContent.sizeText.setText(filesize);		
					// Already imported files show the included marker instead of a checkbox, so
					// they cannot be checked again.
					if (fileItem.mImport == true)
					{
						viewHolderContent.checkBox.setVisibility(View.INVISIBLE);
						viewHolderContent.includeView.setVisibility(View.VISIBLE);
					}
					else
					{
						viewHolderContent.checkBox.setVisibility(View.VISIBLE);
						viewHolderContent.includeView.setVisibility(View.INVISIBLE);
					}
				}
				else
				{
					// For folders mFileSize is shown as a count, for example 12 becomes 12
					// followed by the item string, and no checkbox is shown.
					viewHolderContent.fileSumText.setVisibility(View.VISIBLE);
					viewHolderContent.sizeText.setVisibility(View.INVISIBLE);
					viewHolderContent.fileSumText.setText(String.format("%d %s",fileItem.mFileSize,APP.getString(R.string.item)));
					viewHolderContent.checkBox.setVisibility(View.INVISIBLE);
					viewHolderContent.includeView.setVisibility(View.INVISIBLE);
				}

				// The checked state is reapplied on each bind because a recycled row still shows
				// the previous item's state.
				viewHolderContent.checkBox.setChecked(fileItem.mSelected);
				// A new listener replaces the old one on each bind so the click acts on the item
				// now bound; it flips mSelected, moves selectedCount by one and reports it.
				viewHolderContent.checkBox.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						fileItem.mSelected = !fileItem.mSelected;
						if (fileItem.mSelected)
							selectedCount++;
						else
							selectedCount--;
						notifySelectionChanged();
					}
				});
			}
			break;
			case 1:
			{
				TitleViewHolder viewHolderTitle;
				if (convertView == null)
				{
					viewHolderTitle = new TitleViewHolder();
					convertView = inflater.inflate(R.layout.file_browser_label_layout_index, null);
					viewHolderTitle.titleText = (TextView) convertView.findViewById(R.id.file_list_label_text);
					viewHolderTitle.lineView = convertView.findViewById(R.id.file_list_label_line);
					convertView.setTag(viewHolderTitle);
				}
				else
				{
					viewHolderTitle = (TitleViewHolder)convertView.getTag();
				}
				final FileItem fileItem = getItemAt(position);
				viewHolderTitle.fileItem = fileItem;
				convertView.setTag(viewHolderTitle);

				// Label rows show only the item's mTitle.
				viewHolderTitle.titleText.setText(fileItem.mTitle);
			}
			break;
		}

		return convertView;
	}

	public void selectAll()
	{
		selectedCount = 0;
		// On an empty list the count is zeroed but no message or refresh is sent; recountSelected
		// and deselectAll return the same way.
		if(items == null || items.size() <= 0) return;

		int count = items.size();
		for(int i = 0; i<count; i++) {
			FileItem item = items.get(i);
			// Only rows that canImport accepts and that are not already imported get checked;
			// every other row is unchecked, so the count equals the rows checked here.
			if (item.canImport() && !item.mImport) {
				item.mSelected =  true;
				selectedCount++;
			} else {
				item.mSelected = false;
			}
		}

		notifySelectionChanged();

		notifyDataSetChanged();

	}


	/**
	 * Puts the current count in arg1 of a message with what set to 808 and sends it to the
	 * handler; with no handler nothing is sent.
	 */
	private void notifySelectionChanged() {
		if (handler != null) {
			Message message = new Message();
			message.what = 808;
			message.arg1 = selectedCount;
			handler.sendMessage(message);
		}
	}

	public void recountSelected()
	{
		selectedCount = 0;
		if(items == null || items.size() <= 0) return;

		int count = items.size();
		for(int i = 0; i<count; i++)
		{
			FileItem item = items.get(i);
			// Rebuilds the count from scratch and counts only checked rows that canImport accepts,
			// so checks on other rows do not raise it.
			if(item.mSelected && item.canImport())
				selectedCount ++;
		}

		notifySelectionChanged();

		notifyDataSetChanged();
	}
	
	public void deselectAll()
	{
		selectedCount = 0;
		if(items == null || items.size() <= 0) return;
		
		int count = items.size();
		for(int i = 0; i<count; i++)
		{
			FileItem item = items.get(i);
			if(item.mSelected == true )
				item.mSelected = false;
		}

		notifySelectionChanged();
		
		notifyDataSetChanged();
	}

	public void deselectOthers(String destPath)
	{
		// Clears every other checked item, then recounts the selection and refreshes the list.
		selectedCount = 0;
		if(items == null || items.size() <= 0) return;

		int count = items.size();
		for(int i = 0; i<count; i++)
		{
			FileItem item = items.get(i);
			// The row whose full path equals destPath keeps its check; a path that matches no row
			// clears every check.
			if( !item.getFullPath().equals(destPath) && item.mSelected == true)
			{
				item.mSelected = false;
			}
		}
		// recountSelected zeroes the count again and sends both refreshes, so the zeroing above
		// only has effect when the list is empty.
		recountSelected();
	}

	public void removeLabels()
	{
		int i = 0;
		if (items != null) {
			// The index advances only when nothing is removed, because a removal shifts the next
			// row into slot i; rows [label A, x, label B, y] become [x, y]. No refresh is sent.
			while (items != null && i < items.size()) {
				FileItem indexItem = items.get(i);
				if (indexItem.isLabel()) {
					items.remove(i);
				} else {
					i++;
				}
			}
		}
	}

	/**
	 * 设置列表各项图标
	 */
	private void bindTypeIcon(TextView textView, FileItem item){
		if(textView == null || item == null){
			return;
		}
		// Starts from an empty badge on grey; each listed mBookType case picks a type string and
		// sometimes a colour, case 4 keeps the empty grey badge, and unlisted types fall back to
		// the txt string on blue.
		String title = "";
		int resource = R.drawable.shape_local_book_type_gray;
		switch(item.mBookType){
		case 5:
		case 24:
			title = APP.getString(R.string.local_book_type_epub);
			resource = R.drawable.shape_local_book_type_green;
			break;
		case 12:
			title = APP.getString(R.string.local_book_type_pdf);
			resource = R.drawable.shape_local_book_type_orange;
			break;
		case 3:
			title = APP.getString(R.string.local_book_type_chm);
			break;
		case 2:
			title = APP.getString(R.string.local_book_type_umd);
			break;
		case 8:
			title = APP.getString(R.string.local_book_type_ebk2);
			break;
		case 9:
			title = APP.getString(R.string.local_book_type_ebk3);
			break;
		case 19:
			title = APP.getString(R.string.local_book_type_et);
			resource = R.drawable.shape_local_book_type_green;
			break;
		case 20:
			title = APP.getString(R.string.local_book_type_ppt);
			resource = R.drawable.shape_local_book_type_orange;
			break;
		case 14:
			title = APP.getString(R.string.local_book_type_doc);
			resource = R.drawable.shape_local_book_type_blue;
			break;
		case 17:
			title = APP.getString(R.string.local_book_type_xls);
			resource = R.drawable.shape_local_book_type_green;
			break;
		case 18:
			title = APP.getString(R.string.local_book_type_xlsx);
			resource = R.drawable.shape_local_book_type_green;
			break;
		case 21:
			title = APP.getString(R.string.local_book_type_pptx);
			resource = R.drawable.shape_local_book_type_orange;
			break;
		case 22:
			title = APP.getString(R.string.local_book_type_dps);
			resource = R.drawable.shape_local_book_type_orange;
			break;
		case 16:
			title = APP.getString(R.string.local_book_type_wps);
			resource = R.drawable.shape_local_book_type_blue;
			break;
		case 15:
			title = APP.getString(R.string.local_book_type_docx);
			resource = R.drawable.shape_local_book_type_blue;
			break;
		case 29:
			title = APP.getString(R.string.local_book_type_hwn);
			resource = R.drawable.shape_local_book_type_blue;
			break;
		case 25:
			title = APP.getString(R.string.local_book_type_mobi);
			break;
		case 4:
			break;
		default:
			title = APP.getString(R.string.local_book_type_txt);
			resource = R.drawable.shape_local_book_type_blue;
			break;
		}

		textView.setText(title);
		textView.setBackgroundDrawable(APP.getResources().getDrawable(resource));
		// Titles of four or more characters get the smaller font size and shorter ones the larger.
		if(title.length() > 3){
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,APP.getResources().getDimension(R.dimen.local_book_type_font_size_small));
		}else{
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,APP.getResources().getDimension(R.dimen.local_book_type_font_size_large));
		}
	}

	/**
	 * Modes 1 and 3 strip label rows and sort with FileComparators; mode 2 sorts with labels left
	 * in place and then inserts section titles. Asking for the mode already stored returns at
	 * once, and any other value skips sorting but is still saved.
	 */
	public void sortItems(int model)
    {
        // 根据选择的排序方式重新排序，并保存排序方式
        Comparator<FileItem> comparator;
        ArrayList<FileItem> items;
        switch (model){
            case 1:

                // With nothing stored the default is 2, so a first call with 2 returns without
                // sorting.
                if(SPHelper.getInstance().getInt("fileSortType", 2) == 1)
                {
                    return;
                }
                removeLabels();
                items = getItems();
                comparator = FileComparators.createComparator(1, true);
                if (items != null && !items.isEmpty() && comparator != null)
                {
                    Collections.sort(items, comparator);
                }
                // 刷新UI
                notifyDataSetChanged();
                break;

            case 3:
                if(SPHelper.getInstance().getInt("fileSortType", 2) == 3)
                {
                    return;
                }
                removeLabels();
                items = getItems();
                comparator = FileComparators.createComparator(3, true);
                if (items != null && !items.isEmpty() && comparator != null)
                {
                    Collections.sort(items, comparator);
                }
                // 刷新UI
                notifyDataSetChanged();

                break;

            case 2:
                if(SPHelper.getInstance().getInt("fileSortType", 2) == 2)
                {
                    return;
                }
                items = getItems();
                comparator = FileComparators.createComparator(2, true);
                if (items != null && !items.isEmpty() && comparator != null)
                {
                    Collections.sort(items, comparator);

                    // 添加分组标签
                    FileOperationManager.getInstance().addSectionTitles(items);
                }
                // 刷新UI
                notifyDataSetChanged();
                break;
        }

        // Saved after sorting so the early-return checks compare against the last mode applied.
        SPHelper.getInstance().setInt("fileSortType", model);
    }

}
