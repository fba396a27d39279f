/*
 * Lists image files and folders so that one image can be picked. Each file row carries an apply
 * button that toggles its item, deselects another item through the base class's
 * clearSelectionExcept, and posts message 808 to the handler with the chosen path, or an empty
 * string when the item is deselected. The item list and label rows come from FileListAdapter, and
 * the mode value plays no part in this getView.
 */
package app.bookshelf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.local.ui.LocalIconImageView;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.ui.extension.view.CompoundButton_EX;

import java.util.ArrayList;

public class FileBrowserAdapter extends FileListAdapter {

    public FileBrowserAdapter(Context c, Handler handler, ArrayList<FileItem> items, int mode) {
        super(c, handler, items, mode);
    }

    @Override
    @SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
        // An empty list, or a position past its end, returns the recycled view untouched.
        if(items != null && items.size() > 0 && position < items.size()) {
            FileItem item = items.get(position);
            if(item.isLabel()) {
                convertView = createLabelView(position, convertView, parent);
            } else {
                // A recycled view is reused only if it contains the icon view; otherwise a fresh
                // image row is inflated.
                if(convertView == null || convertView.findViewById(android.support.v4.R.id.icon) == null) {
                    convertView = inflater.inflate(R.layout.file_browser_item_image, null);
                }
                bindImageView(convertView, item);
                convertView.setTag(item);
            }
        }
        return convertView;
    }

    @SuppressLint({ "DefaultLocale", "SetTextI18n" })
	private void bindImageView(View convertView, final FileItem item) {
        LocalIconImageView mIcon = (LocalIconImageView) convertView.findViewById(R.id.local_icon);
        CompoundButton_EX compoundButton = (CompoundButton_EX) convertView.findViewById(R.id.defualt_compoundButton);
        TextView mNameTextView = (TextView) convertView.findViewById(R.id.image_name_t);
        TextView mTypeTextView = (TextView) convertView.findViewById(R.id.image_type);
        mNameTextView.setText(item.mFileName);
        // The size in KB comes from the byte length: 512000 bytes shows as 500.00KB, while 3145728
        // bytes is 3072 KB, which is at least 1024, so it shows as 3.00MB.
        double fileSize = (double) item.mFile.length() / 1024;
        if(item.isDirectory()) {
            mIcon.setSrcBitmap(R.drawable.file_type_folder);
            // INVISIBLE rather than GONE keeps the space the button takes in the row.
            compoundButton.setVisibility(View.INVISIBLE);
            // Folders show mFileSize as a whole number followed by the item string resource,
            // instead of a byte size.
            mTypeTextView.setText(String.format("%d", item.mFileSize) + APP.getString(R.string.item));
        } else {
            if(fileSize < 1024) {
                mTypeTextView.setText(String.format("%.2fKB", fileSize));
            } else {
                double s = fileSize / 1024;
                mTypeTextView.setText(String.format("%.2fMB", s));
            }
            compoundButton.setVisibility(View.VISIBLE);
            mIcon.setSrcBitmapPath(item.getFullPath());
            compoundButton.setChecked(item.mSelected);
            if(item.mSelected)
                compoundButton.setText(APP.getResources().getString(R.string.btn_apply_ed));
            else
                compoundButton.setText(APP.getResources().getString(R.string.btn_apply));
            compoundButton.setColorStateList();
            compoundButton.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.default_btn_selector_c));
            // Keeping the button unfocusable lets the list row itself still receive clicks.
            compoundButton.setFocusable(false);
            compoundButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // The flag is toggled on the item object, so the state outlives view recycling
                    // and setChecked restores it on the next bind.
                    item.mSelected = !item.mSelected;
                    compoundButton.setChecked(item.mSelected);
                    if(item.mSelected)
                        compoundButton.setText(APP.getResources().getString(R.string.btn_apply_ed));
                    else
                        compoundButton.setText(APP.getResources().getString(R.string.btn_apply));
                    // The base class's clearSelectionExcept zeroes the shared selectedCount, and
                    // this click does not add to it.
                    clearSelectionExcept(item.getFullPath());
                    if (handler != null) {
						Message msg = new Message();
						msg.what = 808;
						// Here arg2 carries the button's view id and obj a path or "". The base
						// class's count message uses the same what value but puts the mode in obj
						// and the count in arg1.
						msg.arg2 = R.id.defualt_compoundButton;
						msg.obj = item.mSelected ? item.getFullPath() : "";
						handler.sendMessage(msg);
					}
                }
            });
        }
    }
}
