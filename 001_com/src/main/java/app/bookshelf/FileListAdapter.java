/*
 * Backs a list of FileItem rows in which label items act as section headers above the file items
 * that follow them. A selectedCount is adjusted by checkbox clicks, removals and clearing, and
 * after such changes message 808 goes to the handler with the mode in obj and the count in arg1.
 * getView builds label rows in any mode but file rows only in mode 1, where each row shows a
 * checkbox or an imported marker. removeItem keeps sections consistent by also dropping a label
 * that is left with no files.
 */
package app.bookshelf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.bookshelf.item.FileItem;

import java.io.File;
import java.util.ArrayList;

public class FileListAdapter extends BaseAdapter{
    /**
     * The default of 2 is always overwritten by the constructor; mode 1 is the only mode getView
     * builds file rows for.
     */
    private int mode = 2;
    protected LayoutInflater inflater = null;
    /**
     * Running count of selected file items, sent to the handler in arg1. It is kept in step by
     * hand and never recounted from items.
     */
    private int selectedCount;
    protected ArrayList<FileItem> items;
    protected Context context;
    protected Handler handler;
    
    public FileListAdapter(Context c, Handler h, ArrayList<FileItem> items, int mode) {
        this.items= items;
        this.mode = mode;
        context = c;
        handler = h;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    } 
    public void setItems(ArrayList<FileItem> items) {
        this.items= items;
        notifyDataSetChanged();
    }
    
    public ArrayList<FileItem> getItems(){
        return items;
    }
    
    public void reduceSelectedCount(int selectedCount){
            this.selectedCount -= selectedCount;
            // Clamped at zero: a count of 2 reduced by 5 becomes 0, not -3.
            this.selectedCount = this.selectedCount > 0 ? this.selectedCount : 0;
            notifySelectionChanged();
    }
    
    public void removeItem(FileItem item) {
        if(items != null && items.size() > 0) {
            removeItemAndLabel(item);
            if(item.mSelected) {
                selectedCount --;
                notifySelectionChanged();
            }
            notifyDataSetChanged();
        }
    }
    
    public int getFileCount() {
        int count = 0;
        if(items == null)
            return count;
        int size = items.size();
        for(int i=0; i<size; i++) {
            FileItem item = items.get(i);
            // Labels, folders and items flagged mImport are skipped; only the remaining file items
            // are counted.
            if(item.isLabel() || item.isDirectory() || item.mImport)
                continue;
            count ++;
        }
        return count;
    }
    
    /**
     * The item must be in the list: for a missing item indexOf gives -1 and the final remove
     * throws IndexOutOfBoundsException.
     */
    private void removeItemAndLabel(FileItem item) {
        int curItemIndex = items.indexOf(item);
        // With [L1, a, L2, b], removing b finds label L2 just before it, so both go and [L1, a]
        // remains.
        if(curItemIndex == (items.size()-1)) {//last item
            if((curItemIndex-1) >= 0) {
                FileItem preItem =  items.get(curItemIndex-1);
                if(preItem.isLabel()) {
                    // The higher index is removed first so that curItemIndex-1 still points at the
                    // label afterwards.
                    items.remove(curItemIndex);
                    items.remove(curItemIndex-1);
                } else {
                    items.remove(curItemIndex);
                }
            } else {//the only one 
                items.remove(curItemIndex);
            }
           
        } else if((curItemIndex-1) >= 0 && (curItemIndex+1) <= (items.size()-1)){
            // An item between two labels is the only file in its section: removing a from [L1, a,
            // L2, b] drops L1 too, leaving [L2, b].
            FileItem preItem = items.get(curItemIndex-1);
            FileItem nextItem =  items.get(curItemIndex+1);
            if(preItem.isLabel() && nextItem.isLabel()) {
                items.remove(curItemIndex);
                items.remove(curItemIndex-1);
            } else {
                items.remove(curItemIndex);
            }
        } else {
            // Reached for index 0 when more items follow; the item is removed alone.
            items.remove(curItemIndex);
        }
    }
    
    public void updateItemPath(FileItem item, String itemDesPath) {
        if(items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                // The loop only checks that some entry has the same full path; the new File is
                // then set on the item passed in. The adapter is refreshed whether or not a match
                // was found.
                if(item.getFullPath().equals(items.get(i).getFullPath())) {
                    item.setFile(new File(itemDesPath), null);
                    break;
                }
            }
            notifyDataSetChanged();
        }
    }
        
    /**
     * The list is created on demand, and no change notification is sent, so callers must refresh
     * the adapter themselves.
     */
    public void addItem(FileItem item) {
        if(items == null)
            items = new ArrayList<FileItem>();
        items.add(item);
    }
    
    @Override
    public int getCount() {
        return (items != null && items.size() > 0) ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // A null list or an out-of-range position gives null.
        return items != null && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(items != null && items.size() > 0 && position < items.size()) {
            FileItem item = items.get(position);
            if(item.isLabel())
                convertView = createLabelView(position, convertView, parent);
            else {
                // In modes other than 1, the recycled view is returned unchanged, possibly null.
                switch (mode) {
                case 1:
                    convertView = createFileView(position, convertView, parent);
                    break;
                }
            }
        }
        return convertView;
    }
    
    public FileItem findLabelFor(FileItem item) {
        FileItem labelItem=null;
        if(items != null) {
            int curItemIndex = items.indexOf(item);
            // The walk starts at the item itself, so a label returns itself. An item not in the
            // list gives index -1, the loop never runs, and null comes back.
            for (int i = curItemIndex; i >= 0; i--) {
                FileItem preItem =  items.get(i);
                if(preItem.isLabel()) {
                    labelItem = preItem;
                    break;
                }
            }
        }
        return labelItem;
    }
    
    private void notifySelectionChanged() {
    	// Nothing is sent when no handler was given.
    	if (handler != null) {
			Message msg = new Message();
			msg.what = 808;
			msg.obj = mode;
			msg.arg1 = selectedCount;
			handler.sendMessage(msg);
		}
    }
    
    public void clearSelection() {
        selectedCount = 0;
        if(items != null && items.size() > 0) {
            int size = items.size();
            FileItem item = null;
            for(int i=0; i<size; i++) {
                item = items.get(i);
                if(item.mSelected)
                    item.mSelected = false;
            }
        }
        // The count message goes out even when the list is null or empty, so listeners always
        // receive 0.
        notifySelectionChanged();
        notifyDataSetInvalidated();
    }
    
    public void clearSelectionExcept(String curPath) {
        // The count is set to zero, then the loop clears the first selected item whose path
        // differs from curPath and stops there; curPath's own flag is left as it is.
        selectedCount = 0;
        if(items != null && items.size() > 0) {
            int size = items.size();
            FileItem item = null;
            for(int i=0; i<size; i++) {
                item = items.get(i);
                if(!item.getFullPath().equals(curPath)) {
                    if(item.mSelected) {
                        item.mSelected = false;
                        break;
                    }
                }
            }
        }
    }
    
    public void removeLabels() {
        if(items != null) {
            int i = 0;
            // The index advances only when nothing was removed, because a removal shifts the next
            // item into slot i.
            while(items != null && i < items.size()) {
                FileItem item = items.get(i);
                if(item.isLabel())
                    items.remove(i);
                else 
                    i++;
            }
        }
    }
    
    @SuppressLint("InflateParams")
    protected View createFileView(int position, View convertView, ViewGroup parent) {
        final FileItem item = (FileItem)getItem(position);
        try {
            // Only recycled views that hold a selectBox are reused; any other view is replaced by
            // a freshly inflated file row.
            if(convertView == null || convertView.findViewById(R.id.selectBox) == null) {
                convertView = inflater.inflate(R.layout.file_browser_edititem, null);
            }
            bindFileView(position, convertView, item);
            convertView.setTag(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    private void bindFileView(int position, View convertView, final FileItem item) {
        ImageView mIcon = (ImageView) convertView.findViewById(android.support.v4.R.id.icon);
        TextView view= (TextView) convertView.findViewById(R.id.item_size);
        CheckBox mCheckBox = (CheckBox) convertView.findViewById(R.id.selectBox);
        TextView mItemName = (TextView) convertView.findViewById(android.support.v4.R.id.text);
        TextView mItemType = (TextView) convertView.findViewById(R.id.item_type);
        View mImport = convertView.findViewById(R.id.tvinclude);
        int imgId = 0;
        // In mode 1, only importable items get a checkbox, and items already imported show the
        // include marker in its place. Other items hide both and drop the type text with GONE.
        if(mode == 1) {
            if(item.canImport()) {
                mItemType.setVisibility(View.VISIBLE);
                mCheckBox.setChecked(item.mSelected);
                mItemType.setText(item.mStrType.toLowerCase());
                if(item.mImport) {//导入状态下
                    mImport.setVisibility(View.VISIBLE);
                    mCheckBox.setVisibility(View.INVISIBLE);
                } else {
                    mImport.setVisibility(View.INVISIBLE);
                    mCheckBox.setVisibility(View.VISIBLE);
                }
                
            } else {
                mImport.setVisibility(View.INVISIBLE);
                mItemType.setVisibility(View.GONE);
                mCheckBox.setVisibility(View.INVISIBLE);
            }
           
        }
        // mBookType picks the icon, and any type not listed falls back to the txt icon.
        switch (item.mBookType) {
            case 12:
                imgId = R.drawable.file_type_pdf;
                break;
            case 2:
                imgId = R.drawable.file_type_umd;
                break;
            case 3:
                imgId = R.drawable.file_type_chm;
                break;
            case 5:
                imgId = R.drawable.file_type_epub;
                break;
            case 8:
            case 9:
                imgId = R.drawable.file_type_ebk;
                break;
            case 4:
            // imgId stays 0 here, so setImageResource is given no resource to show.
            case 6:
                // these types get no icon
                break;
            case 14:
                imgId = R.drawable.file_type_doc;
                break;
            case 15:
                imgId = R.drawable.file_type_docx;
                break;
            case 16:
                imgId = R.drawable.file_type_wps;
                break;
            case 17:
                imgId = R.drawable.file_type_xls;
                break;
            case 18:
                imgId = R.drawable.file_type_xlsx;
                break;
            case 19:
                imgId = R.drawable.file_type_et;
                break;
            case 20:
                imgId = R.drawable.file_type_ppt;
                break;
            case 21:
                imgId = R.drawable.file_type_pptx;
                break;
            case 22:
                imgId = R.drawable.file_type_dps;
                break;
            default:
                imgId = R.drawable.file_type_txt;
        }
        mIcon.setImageResource(imgId);
        mItemName.setText(item.mFileName);
        
        // A new listener is set on every bind, so a recycled checkbox always acts on the item it
        // currently shows.
        if(mCheckBox != null) {
            mCheckBox.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    item.mSelected = !item.mSelected;
                    if(item.mSelected)
                        selectedCount ++;
                    else
                        selectedCount --;
                        // Despite the indentation, this runs after both branches, so every toggle
                        // reports the new count.
                        notifySelectionChanged();
                }
            });
        }
    }

    @SuppressLint("InflateParams")
    protected View createLabelView(int position, View convertView, ViewGroup parent) {
        View labelView = null;
        // An out-of-range position returns null instead of a view.
        if(position < getCount() && position >= 0) {
            FileItem item = (FileItem) getItem(position);
            if(convertView == null || convertView.findViewById(R.id.file_list_label_text) == null) {
                convertView = inflater.inflate(R.layout.file_browser_label_layout, null);
            } 
            TextView labelText = (TextView) convertView.findViewById(R.id.file_list_label_text);
            labelText.setText(item.mFileName);
            convertView.setTag(item);
            labelView = convertView;
        }
        return labelView;
    }
}
