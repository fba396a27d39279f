/*
 * Builds a list of file-extension filters and hands the extensions of the tapped row to an
 * OnPathsListener. The constructor inflates the layout and finds the ListView before
 * buildScanTypes runs, because that method both creates the rows and installs the click handler on
 * that ListView. The handler reads listener at click time, so setListener may be called after
 * construction, and until then taps do nothing. searchImage chooses image extensions over book
 * extensions.
 */
package app.ui.filepicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;

import app.bookshelf.ExtensionFileFilter;
import app.bookshelf.OnPathsListener;

import java.util.ArrayList;

public class ScanTypePopup {
    private View contentView;
    private LayoutInflater inflater;
    private ListView listView;
    private ScanTypeAdapter adapter;
    private OnPathsListener listener;
    private Context context;
	/**
	 * True builds the rows from IMAGE_EXTENSIONS, false from BOOK_EXTENSIONS.
	 */
	private boolean searchImage;

    @SuppressLint("InflateParams")
    public ScanTypePopup(Context context, boolean searchImage) {
    	this.searchImage = searchImage;
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.file_scan, null);
        listView = (ListView) contentView.findViewById(R.id.file_checked_list);
        adapter = new ScanTypeAdapter(buildScanTypes());
        listView.setAdapter(adapter);
    }

    public View getContentView() {
        return contentView;
    }

    private ArrayList<ScanType> buildScanTypes() {
        ArrayList<ScanType> list = new ArrayList<ScanType>();
        // Row 0 is always the "all" entry, so the list has one more row than the extension array;
        // a null array yields just that row.
        ScanType scan = new ScanType();
		String[] array;
		if(searchImage){
			scan.name = APP.getString(R.string.all);
			array = ExtensionFileFilter.IMAGE_EXTENSIONS;
			scan.extensions = ExtensionFileFilter.IMAGE_EXTENSIONS;
		}else{
			scan.name = APP.getString(R.string.all);
			array = ExtensionFileFilter.BOOK_EXTENSIONS;
			// Books list BOOK_EXTENSIONS one by one, but the "all" entry uses SUPPORTED_EXTENSIONS,
			// which can differ.
			scan.extensions = ExtensionFileFilter.SUPPORTED_EXTENSIONS;
		}
		list.add(scan);
		int size = array == null ? 0 : array.length;
		for (int i = 0; i < size; i++) {
			String temp = array[i];
			ScanType tp = new ScanType();
			// The case-insensitive test folds each extension containing EBK into a row named EBK
			// that covers EBK2 and EBK3. For example "ebk3" gives name EBK with {"EBK2","EBK3"},
			// while "txt" gives name txt with {"txt"}.
			if (temp.toUpperCase().indexOf("EBK") >= 0) {
				tp.name = "EBK";
				tp.extensions = new String[] {
						"EBK2", "EBK3"
				};
			} else {
				tp.extensions = new String[] {
					temp
				};
				tp.name = temp;
			}
			list.add(tp);
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // adapter is assigned in the constructor right after this method returns, so it is
                // set before any click can reach this handler.
                ScanType scan = (ScanType) adapter.getItem(position);
                // With no listener set, the tap is dropped.
                if (listener != null && scan != null) {
                    listener.onPathsSelected(scan.extensions);
                }
            }
        });
        return list;

    }

    public void setListener(OnPathsListener listener) {
        this.listener = listener;
    }


    class ScanTypeAdapter extends BaseAdapter {

        private ArrayList<ScanType> items;

        public ScanTypeAdapter(ArrayList<ScanType> items) {
            this.items = items;
        }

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
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewGroup viewGroup;
            // The tag holds the row view itself and is only passed back to setTag; the name
            // TextView is looked up again on every bind.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.pop_check_item, null);
                viewGroup = (ViewGroup) convertView;
            } else {
                viewGroup = (ViewGroup) convertView.getTag();
            }
            TextView nametextView = (TextView) convertView.findViewById(R.id.item_name);
            ScanType item = (ScanType) getItem(position);
            if (item != null) {
                nametextView.setText(item.name);
            }
            convertView.setTag(viewGroup);
            return convertView;
        }
    }

    class ScanType {

        /**
         * name is the row label; extensions is the array passed to onPathsSelected.
         */
        String name;
        String[] extensions;
    }
}
