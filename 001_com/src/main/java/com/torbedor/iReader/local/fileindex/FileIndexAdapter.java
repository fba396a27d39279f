package com.torbedor.iReader.local.fileindex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.local.filelocal.FileLocalUtils;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.WifiSendBookPresenter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileIndexAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater = null;
    private ArrayList<FileIndexItem> items;
    private Handler handler;
    private int listType;
    private int selectedCount;
    private WifiSendBookPresenter presenter;
    private String searchKeyword;
    private String[] escapeChars = {".", "*"};
    private String highlightRegex;

    public FileIndexAdapter(Activity activity, ArrayList<FileIndexItem> fileItems, Handler handler,
                            int listType, WifiSendBookPresenter presenter) {
        this.activity = activity;
        inflater = (LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = fileItems;
        this.handler = handler;
        this.listType = listType;
        this.selectedCount = 0;
        this.presenter = presenter;
    }

    public void setItems(ArrayList<FileIndexItem> items) {
        this.selectedCount = 0;
        this.items = items;
        this.notifyDataSetChanged();
    }

    /**
     * 更新FileIndexItem的FilePath
     */
    public void updateItemPath(FileIndexItem item, String desPath) {
        if (item != null && !TextUtils.isEmpty(desPath)) {
            item.updateFile(new File(desPath));
            this.notifyDataSetChanged();
        }
    }

    public void removeItem(FileIndexItem indexItem) {
        if (indexItem != null) {
            removeItemAndTitle(indexItem);
            if (indexItem.mSelect) {
                this.selectedCount--;
                this.notifySelectionChanged();
            }
            notifyDataSetChanged();
        }
    }

    public void decreaseSelected(int number) {
        this.selectedCount = this.selectedCount - number;
        this.selectedCount = this.selectedCount <= 0 ? 0 : this.selectedCount;
        this.notifySelectionChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    public int countSelectable() {
        if (items == null) {
            return 0;
        } else {
            int size = items.size();
            int selectCount = 0;
            for (int i = 0; i < size; i++) {
                FileIndexItem item = items.get(i);
                if (!item.isTitle()) {
                    if (presenter.isWifiMode() && (item.mUploadStatus == 0 || item.mUploadStatus == 4)) {
                        selectCount++;
                    } else if (!presenter.isWifiMode() && !item.isImport()) {
                        selectCount++;
                    }
                }
            }
            return selectCount;
        }
    }

    public FileIndexItem getItemAt(int position) {
        return (items != null && items.size() >= (position + 1)) ? items.get(position) : null;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        if (items == null) {
            return 1;
        } else {
            return items.get(position).mUIType;
        }
    }

    public void setSearchKeyword(String key) {
        if (!TextUtils.isEmpty(key)) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < key.length(); i++) {
                String temp = key.substring(i, i + 1);
                // 判断是否是特殊字符，是的话添加转义字符
                for (int j = 0; j < escapeChars.length; j++) {
                    if (escapeChars[j].equals(temp)) {
                        temp = "\\" + temp;
                        break;
                    }
                }
                builder.append(temp);
            }
            highlightRegex = builder.toString();
        }
        searchKeyword = key;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ContentViewHolder viewHolderContent = null;
        TitleViewHolder viewHolderTitle = null;
        final FileIndexItem fileIndexItem;

        int type = getItemViewType(position);
        switch (type) {
            case 0:
                if (convertView == null) {
                    viewHolderContent = new ContentViewHolder();
                    view = inflater.inflate(R.layout.file_browser_edititem_index, null);
                    viewHolderContent.nameText = (TextView) view.findViewById(R.id.text);
                    viewHolderContent.iconTitle = (TextView) view.findViewById(R.id.icon_title);
                    viewHolderContent.typeText = (TextView) view.findViewById(R.id.item_type);
                    viewHolderContent.sizeText = (TextView) view.findViewById(R.id.item_size);
                    viewHolderContent.selectBox = (AppCompatCheckBox) view.findViewById(R.id.selectBox);
                    viewHolderContent.includeText = (TextView) view.findViewById(R.id.tvinclude);
                    viewHolderContent.serverIcon = view.findViewById(R.id.item_in_server);
                } else {
                    viewHolderContent = (ContentViewHolder) convertView.getTag();
                }
                fileIndexItem = getItemAt(position);
                viewHolderContent.item = fileIndexItem;
                if (position == 0) {
                    view.findViewById(R.id.file_list_label_line).setVisibility(View.INVISIBLE);
                } else {
                    view.findViewById(R.id.file_list_label_line).setVisibility(View.VISIBLE);
                }
                view.setTag(viewHolderContent);

                setBookTypeIcon(viewHolderContent.iconTitle, fileIndexItem);

                if (!TextUtils.isEmpty(searchKeyword) && fileIndexItem.mFileName.contains(searchKeyword)) {
                    try {
                        String highlight = fileIndexItem.mFileName.replaceAll(highlightRegex,
                                "<font color='#E8554D'>" + searchKeyword + "</font>");
                        viewHolderContent.nameText.setText(Html.fromHtml(highlight));
                    } catch (Exception e) {
                        viewHolderContent.nameText.setText(fileIndexItem.mFileName);
                    }
                } else {
                    viewHolderContent.nameText.setText(fileIndexItem.mFileName);
                }
                String size = Util.getFileSizeFormatStr(fileIndexItem.mFileSize);
                if (size.equals("")) {
                    size = "0B";
                }
                viewHolderContent.typeText.setText(size);
                viewHolderContent.sizeText.setText(FileLocalUtils.formatDate(fileIndexItem.mCreateTime));

                if (presenter != null && presenter.isWifiMode()) {
                    //Wifi书架模式
                    viewHolderContent.includeText.setText(R.string.wifi_client_sended);
                    if (fileIndexItem.mUploadStatus == 0 ||
                            fileIndexItem.mUploadStatus == 4) {
                        viewHolderContent.selectBox.setVisibility(View.VISIBLE);
                        viewHolderContent.includeText.setVisibility(View.INVISIBLE);
                        view.setBackgroundDrawable(APP.getResources().getDrawable(R.drawable.selector_local_item_back));
                        final CheckBox selectBox = viewHolderContent.selectBox;
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                fileIndexItem.mSelect = !fileIndexItem.mSelect;
                                if (fileIndexItem.mSelect) {
                                    selectedCount++;
                                } else {
                                    selectedCount--;
                                }
                                selectBox.setChecked(fileIndexItem.mSelect);
                                notifySelectionChanged();
                            }
                        });
                    } else {
                        viewHolderContent.selectBox.setVisibility(View.INVISIBLE);
                        viewHolderContent.includeText.setVisibility(View.VISIBLE);
                        view.setBackgroundColor(APP.getResources().getColor(R.color.color_fffcfcfc));
                        //已发送的条目不可点击
                        view.setOnClickListener(null);
                    }
                } else if (fileIndexItem.isImport()) {
                    viewHolderContent.selectBox.setVisibility(View.INVISIBLE);
                    viewHolderContent.includeText.setVisibility(View.VISIBLE);
                } else {
                    viewHolderContent.selectBox.setVisibility(View.VISIBLE);
                    viewHolderContent.includeText.setVisibility(View.INVISIBLE);
                }

                viewHolderContent.serverIcon
                        .setVisibility(fileIndexItem.mIsInServer || fileIndexItem.mUploadStatus == 5
                                ? View.VISIBLE : View.INVISIBLE);
                viewHolderContent.selectBox.setChecked(fileIndexItem.mSelect);
                viewHolderContent.selectBox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        fileIndexItem.mSelect = !fileIndexItem.mSelect;
                        if (fileIndexItem.mSelect) {
                            selectedCount++;
                        } else {
                            selectedCount--;
                        }
                        notifySelectionChanged();
                    }
                });
                break;
            case 1:
                if (convertView == null) {
                    viewHolderTitle = new TitleViewHolder();
                    view = this.inflater.inflate(R.layout.file_browser_label_layout_index, null);
                    viewHolderTitle.labelText = (TextView) view
                            .findViewById(R.id.file_list_label_text);
                    view.setTag(viewHolderTitle);
                } else {
                    viewHolderTitle = (TitleViewHolder) convertView.getTag();
                }
                fileIndexItem = getItemAt(position);
                viewHolderTitle.item = fileIndexItem;
                if (position == 0) {
                    view.findViewById(R.id.file_list_label_line).setVisibility(View.INVISIBLE);
                } else {
                    view.findViewById(R.id.file_list_label_line).setVisibility(View.VISIBLE);
                }

                view.setTag(viewHolderTitle);
                char ch = fileIndexItem.mTitle;
                String name;
                if (ch <= '\u0004' && ch >= '\u0001') {
                    //日期模式
                    name = FileLocalUtils.getTimeRangeTitle(ch);
                } else {
                    name = String.valueOf(fileIndexItem.mTitle);
                }
                viewHolderTitle.labelText.setText(name);
                break;
            default:
                break;
        }
        return view;
    }

    private void setBookTypeIcon(TextView iconText, FileIndexItem item) {
        if (iconText != null && item != null) {
            String typeStr = "";
            int resId = R.drawable.shape_local_book_type_gray;
            switch (item.mBookType) {
                case 2:
                    typeStr = APP.getString(R.string.local_book_type_umd);
                    break;
                case 3:
                    typeStr = APP.getString(R.string.local_book_type_chm);
                    break;
                case 4:
                    break;
                case 5:
                case 24:
                    typeStr = APP.getString(R.string.local_book_type_epub);
                    resId = R.drawable.shape_local_book_type_green;
                    break;
                case 8:
                    typeStr = APP.getString(R.string.local_book_type_ebk2);
                    break;
                case 9:
                    typeStr = APP.getString(R.string.local_book_type_ebk3);
                    break;
                case 12:
                    typeStr = APP.getString(R.string.local_book_type_pdf);
                    resId = R.drawable.shape_local_book_type_orange;
                    break;
                case 14:
                    typeStr = APP.getString(R.string.local_book_type_doc);
                    resId = R.drawable.shape_local_book_type_blue;
                    break;
                case 15:
                    typeStr = APP.getString(R.string.local_book_type_docx);
                    resId = R.drawable.shape_local_book_type_blue;
                    break;
                case 16:
                    typeStr = APP.getString(R.string.local_book_type_wps);
                    resId = R.drawable.shape_local_book_type_blue;
                    break;
                case 17:
                    typeStr = APP.getString(R.string.local_book_type_xls);
                    resId = R.drawable.shape_local_book_type_green;
                    break;
                case 18:
                    typeStr = APP.getString(R.string.local_book_type_xlsx);
                    resId = R.drawable.shape_local_book_type_green;
                    break;
                case 19:
                    typeStr = APP.getString(R.string.local_book_type_et);
                    resId = R.drawable.shape_local_book_type_green;
                    break;
                case 20:
                    typeStr = APP.getString(R.string.local_book_type_ppt);
                    resId = R.drawable.shape_local_book_type_orange;
                    break;
                case 21:
                    typeStr = APP.getString(R.string.local_book_type_pptx);
                    resId = R.drawable.shape_local_book_type_orange;
                    break;
                case 22:
                    typeStr = APP.getString(R.string.local_book_type_dps);
                    resId = R.drawable.shape_local_book_type_orange;
                    break;
                case 25:
                    typeStr = APP.getString(R.string.local_book_type_mobi);
                    break;
                case 29:
                    typeStr = APP.getString(R.string.local_book_type_hwn);
                    resId = R.drawable.shape_local_book_type_blue;
                    break;
                default:
                    typeStr = APP.getString(R.string.local_book_type_txt);
                    resId = R.drawable.shape_local_book_type_blue;
                    break;
            }

            iconText.setText(typeStr);
            iconText.setBackgroundDrawable(APP.getResources().getDrawable(resId));
            if (typeStr.length() > 3) {
                iconText.setTextSize(TypedValue.COMPLEX_UNIT_PX, APP.getResources().getDimension(R.dimen.local_book_type_font_size_small));
            } else {
                iconText.setTextSize(TypedValue.COMPLEX_UNIT_PX, APP.getResources().getDimension(R.dimen.local_book_type_font_size_large));
            }
        }
    }

    public void removeItemAndTitle(FileIndexItem item) {
        if (items == null || items.size() == 0) {
            return;
        }
        FileIndexItem previous;
        FileIndexItem next;
        int currIndex = items.indexOf(item);
        if (currIndex >= 0) {
            if (currIndex == items.size() - 1) {
                //要删除的是最后一个
                if (currIndex - 1 >= 0) {
                    previous = items.get(currIndex - 1);
                    if (previous.isTitle()) {
                        //最后一个的前一个是title则删掉
                        items.remove(currIndex);
                        items.remove(currIndex - 1);
                    } else {
                        items.remove(currIndex);
                    }
                } else {
                    items.remove(currIndex);
                }
            } else if (currIndex - 1 >= 0 && currIndex + 1 <= items.size() - 1) {
                previous = items.get(currIndex - 1);
                next = items.get(currIndex + 1);
                if (previous.isTitle() && next.isTitle()) {
                    items.remove(currIndex);
                    items.remove(currIndex - 1);
                } else {
                    items.remove(currIndex);
                }
            } else {
                items.remove(currIndex);
            }
        }
    }

    public void selectAll() {
        this.selectedCount = 0;
        if (items != null && items.size() > 0) {
            int count = items.size();
            for (int i = 0; i < count; i++) {
                FileIndexItem item = items.get(i);
                if ((!presenter.isWifiMode() && item.isImport()) || item.isTitle()) {
                    item.mSelect = false;
                } else {
                    item.mSelect = true;
                    this.selectedCount++;
                }
            }
            notifySelectionChanged();
            notifyDataSetChanged();
        }
    }

    public void recountSelected() {
        this.selectedCount = 0;
        if (items != null && items.size() > 0) {
            int count = items.size();
            for (int i = 0; i < count; i++) {
                FileIndexItem item = items.get(i);
                if (item.mSelect && !item.isTitle()) {
                    this.selectedCount++;
                }
            }
            notifySelectionChanged();
            notifyDataSetChanged();
        }
    }

    public void clearSelection() {
        this.selectedCount = 0;
        if (items != null && items.size() > 0) {
            int count = items.size();
            for (int i = 0; i < count; i++) {
                FileIndexItem item = items.get(i);
                if (item.mSelect) {
                    item.mSelect = false;
                }
            }
            notifySelectionChanged();
            notifyDataSetChanged();
        }
    }

    public void resetSelection() {
        this.selectedCount = 0;
        if (items != null && items.size() > 0) {
            int count = items.size();
            for (int i = 0; i < count; i++) {
                FileIndexItem item = items.get(i);
                if (item.mSelect) {
                    item.mSelect = false;
                }
            }
        }
    }

    public ArrayList<FileIndexItem> getItems() {
        return items;
    }

    public ArrayList<FileIndexItem> getSelectedItems() {
        ArrayList<FileIndexItem> list = new ArrayList<FileIndexItem>();
        for (int i = 0; i < items.size(); i++) {
            FileIndexItem item = items.get(i);
            if (item.mSelect && (item.mUploadStatus == 0 ||
                    item.mUploadStatus == 4)) {
                list.add(item);
            }
        }
        return list;
    }

    public void removeTitles() {
        int count;
        if (items != null) {
            count = 0;
            while (items != null && count < items.size()) {
                FileIndexItem item = items.get(count);
                if (item.isTitle()) {
                    items.remove(count);
                } else {
                    count++;
                }
            }
        }
    }

    private void notifySelectionChanged() {
        if (handler != null) {
            Message msg = new Message();
            msg.what = 8160;
            msg.arg1 = this.selectedCount;
            msg.arg2 = this.listType;
            handler.sendMessage(msg);
        }
    }

    public void sortItems(int newType) {
        ArrayList<FileIndexItem> list;
        Comparator<FileIndexItem> comp;
        switch (newType) {
            case 1:
                if (presenter.getSortType(1) != 1) {
                    removeTitles();
                    list = getItems();
                    comp = FileIndexComparators.getComparator(1, true);
                    if (list != null && !list.isEmpty() && comp != null) {
                        Collections.sort(list, comp);
                        FileIndexManager.getInstance().addDateHeaders(list);
                    }
                    this.notifyDataSetChanged();
                } else {
                    return;
                }
                break;
            case 2:
                if (presenter.getSortType(1) != 2) {
                    removeTitles();
                    list = getItems();
                    comp = FileIndexComparators.getComparator(2, true);
                    if (list != null && !list.isEmpty() && comp != null) {
                        Collections.sort(list, comp);
                        FileIndexManager.getInstance().addPinyinHeaders(list);
                    }
                    this.notifyDataSetChanged();
                } else {
                    return;
                }
                break;
            case 3:
                if (presenter.getSortType(1) != 3) {
                    removeTitles();
                    list = getItems();
                    comp = FileIndexComparators.getComparator(3, true);
                    if (list != null) {
                        Collections.sort(list, comp);
                    }
                    this.notifyDataSetChanged();
                } else {
                    return;
                }
                break;
            default:
                break;
        }
        presenter.setSortType(newType);
    }

    public static class ContentViewHolder {
        public TextView iconTitle;
        public TextView nameText;
        public TextView typeText;
        public TextView infoText;
        public TextView detailText;
        public TextView sizeText;
        public AppCompatCheckBox selectBox;
        public TextView includeText;
        public FileIndexItem item;
        public View serverIcon;
    }

    public static class TitleViewHolder {
        public TextView labelText;
        public CheckBox checkBox;
        public FileIndexItem item;
    }
}
