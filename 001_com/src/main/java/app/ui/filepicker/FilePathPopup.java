/*
 * Shows a list of storage locations in a popup and reports the tapped entry to an
 * OnItemSelectListener. The items list is shared by the outer class and PathAdapter. loadItems,
 * addItem and the remove methods change it, and the adapter reads it directly on every bind, so
 * after loadItems or addItem the caller must call refresh() before the rows change. initView runs
 * from every constructor and binds the adapter to the ListView; setListener must come after it
 * because it installs the click handler on that ListView. isCover switches the saved-path
 * preference key and the library entry between their cover and book variants.
 */
package app.ui.filepicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.ui.view.widget.base.BasePopup;

import java.io.File;
import java.util.LinkedList;

public class FilePathPopup extends BasePopup {

	private int maxItems;
	private ListView listView;
	private OnItemSelectListener listener;
	private LinkedList<PathItem> items;
	private PathAdapter adapter;
	/**
	 * Used by PathAdapter.getView to obtain the LayoutInflater for newly inflated rows.
	 */
	private Context context;
	/**
	 * True selects the cover image path preference and the cover directory; false selects the book
	 * path preference and the book directory.
	 */
	private boolean isCover;
	
	public FilePathPopup(View contentView, LinkedList<PathItem> items, Context context, boolean isCover) {
		super(contentView);
		this.context = context;
		this.items = items;
		this.isCover = isCover;
		initView(contentView);
	}

	/**
	 * 加载目录列表
	 */
	public void loadItems(){
		// Each built-in entry is inserted at index 0, so the last insert ends up on top. With a
		// valid saved path the order becomes sdcard, books, saved path, then anything already in
		// the list. Calling this twice adds the entries twice.
		if (items == null) {
			items = new LinkedList<PathItem>();
		}
		String tmpPath;
		if(isCover)
		{
			tmpPath = SPHelper.getInstance().getString("localSettingImagePath", "");
		}else{
			tmpPath = SPHelper.getInstance().getString("localSettingPath", "");
		}
		
		File tmpFile = new File(tmpPath);
		// The saved path is shown only when it is non-empty and still exists on disk; otherwise
		// the preference is reset so a deleted folder is not offered again.
		if(!tmpPath.equals("")&&tmpFile.exists()){
			PathItem myPath = new PathItem();
			myPath.isSdCard = true;
			myPath.title = APP.getResources().getString(R.string.file_my_path);
			myPath.type = 0;
			myPath.path = tmpPath;
			items.add(0, myPath);
		}else{
			if(isCover)
			{
				SPHelper.getInstance().setString("localSettingImagePath", "");
			}else{
				SPHelper.getInstance().setString("localSettingPath", "");
			}
		}
		
		PathItem sdcard = new PathItem();
		sdcard.isSdCard = true;
		sdcard.title = APP.getString(R.string.storege_card_none);
		sdcard.type = 0;
		sdcard.path = StorageUtil.getSdcardPath();
		
		PathItem books = new PathItem();
		books.type = 0;
		books.isSdCard = true;
		if(isCover)
		{
			books.title = APP.getResources().getString(R.string.file_my_cover);
			books.path = PATH.getCoverDir();
		}else{
			books.title = APP.getResources().getString(R.string.file_my_library);
			books.path = PATH.getBookDir();
		}
		items.add(0, books);
		items.add(0, sdcard);

		setBackgroundDrawable(new BitmapDrawable());


	}
	public FilePathPopup(View contentView, int width, int height) {
		super(contentView, width, height);
		initView(contentView);
	}

	public FilePathPopup(View contentView, int width, int height, boolean focusable) {
		super(contentView, width, height, focusable);
		initView(contentView);
	}

	/**
	 * Needs at least one item, since LinkedList.getFirst throws NoSuchElementException on an empty
	 * list; null is returned only when the list was never created.
	 */
	public PathItem getFirstItem() {
		return items == null ? null : items.getFirst();
	}

	/**
	 * isFrist true puts the item at the top of the popup and false at the bottom; the view is not
	 * notified until refresh().
	 */
	public void addItem(PathItem item, boolean isFrist) {
		if (items == null) {
			items = new LinkedList<PathItem>();
		}
		if (isFrist) {
			items.addFirst(item);
		} else {
			items.addLast(item);
		}

	}

	/**
	 * 刷新
	 */
	public void refresh() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	

	/**
	 * remove Item
	 * 
	 * @param path
	 */
	public void removeItemByPath(String path) {
		// The first visible row is captured before the change and restored after
		// notifyDataSetChanged, so the list keeps its scroll position instead of jumping.
		int position = listView.getFirstVisiblePosition();
		if (items != null) {
			// Only the first entry whose path matches is removed. The break ends the for-each loop
			// right after the removal, before its iterator would advance over the modified list.
			for (PathItem nextItem : items) {
				if (nextItem.path.equals(path)) {
					items.remove(nextItem);
					break;
				}
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				listView.setSelection(position);
			}
		}
		return;
	}

	public void removeItem(PathItem item) {
		int position = listView.getFirstVisiblePosition();
		if (items != null) {
			// Equality here is by reference because PathItem does not override equals; an item not
			// in the list leaves it unchanged, but the adapter is still notified.
			if (items.contains(item)) {
				items.remove(item);
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				listView.setSelection(position);
			}
		}
		return;
	}

	public void setMaxItems(int max) {
		// Negative values are stored as positive, e.g. -5 becomes 5.
		this.maxItems = Math.abs(max);
	}

	public int getLastItemType() {
		// Returns the type of the bottom entry; like getFirstItem it needs a non-empty list,
		// because get(size - 1) throws on an empty one.
		return items == null ? 0 : items.get(items.size() - 1).type;
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void initView(View contentView) {
		setAnimationStyle(android.R.anim.fade_in);
		setBackgroundDrawable(new BitmapDrawable());
		// The content view must contain this list id; the adapter is created here so that every
		// constructor path gets one.
		listView = (ListView) contentView.findViewById(R.id.file_local_path_list_id);
		listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		listView.setSmoothScrollbarEnabled(true);
		listView.setFastScrollEnabled(true);
		// A cache color hint of 0 and a transparent selector remove the scrolling background and
		// the tap highlight.
		listView.setCacheColorHint(0);
		listView.setSelector(new ColorDrawable(0));
		adapter = new PathAdapter();// 适配器
		listView.setAdapter(adapter);
	}

	@Override
	public void onTouch(View v, MotionEvent event) {
	}

	public void setListener(OnItemSelectListener listener) {
		this.listener = listener;
		// The handler reads the listener field through FilePathPopup.this at click time, so a
		// later setListener call replaces the target.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click position indexes items directly through adapter.getItem.
				PathItem item = (PathItem) adapter.getItem(position);
				FilePathPopup.this.listener.onItemSelected(item);
			}
		});

	}


	public interface OnItemSelectListener {

		void onItemSelected(PathItem bookItem);
	}

	class PathAdapter extends BaseAdapter {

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
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A recycled view carries its holder in its tag, which is set at the end of every
			// bind, so findViewById runs only when a row is first inflated.
			final PathItem item = items.get(position);
			ItemViewHolder holder;
			if (view == null) {
				holder = new ItemViewHolder();
				LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = li.inflate(R.layout.file_path_item, null);
				holder.icon = (ImageView) view.findViewById(R.id.path_item_img);
				holder.label = (TextView) view.findViewById(R.id.path_item_text);
			} else {
				holder = (ItemViewHolder) view.getTag();
			}
			holder.label.setText(item.title);
			int intrinisic = 0;
			// Storage entries are indented by the icon's intrinsic width and folder entries by
			// twice that (shift left by 1). With a 40px icon that gives 40px versus 80px of left
			// padding, plus top 10, right 10 and bottom 20.
			if (item.isSdCard) {
				holder.icon.setBackgroundResource(R.drawable.local_sd);
				intrinisic = holder.icon.getBackground().getIntrinsicWidth();
				view.setPadding(intrinisic, 10, 10, 20);
			} else {
				holder.icon.setBackgroundResource(R.drawable.file_type_folder_little);
				intrinisic = holder.icon.getBackground().getIntrinsicWidth();
				view.setPadding(intrinisic << 1, 10, 10, 20);
			}
			view.setTag(holder);
			return view;
		}
	}

	class ItemViewHolder {
		ImageView icon;
		TextView label;
	}

	@Override
	public void onDismiss() {
	}

    /* 存储路径信息的Bean */
	public static class PathItem {

		/**
		 * title is the displayed label and path the directory it stands for; removeItemByPath
		 * matches entries on path.
		 */
		public String title;
		public String path;
		/**
		 * Picks the storage icon and the single indent in getView; every entry built by loadItems
		 * sets it true.
		 */
		public boolean isSdCard;
		/**
		 * Every loadItems entry uses 0; getLastItemType reports this field for the bottom row.
		 */
		public int type;
	}
}
