/*
 * A RecyclerView adapter that lists file uploads with a status icon, the file name, progress text
 * and a per-row menu. setItems replaces the list and redraws it. The list must be set before the
 * view asks for a count, because getItemCount reads it directly. Each row's item is stored as a
 * tag on the row and on its menu button. The popup menu's delete action reads that tag back and
 * hands the item to the presenter.
 */
package com.torbedor.iReader.ui.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.batch.ui.view.UploadStatusView;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.WifiSendListPresenter;

import java.util.List;

public class UploadListAdapter extends RecyclerView.Adapter<UploadListAdapter.UploadViewHolder> {

    private List<FileIndexItem> items;
    private Context context;
    /**
     * One listener is shared by every row's menu button. It reacts only to the menu id, and the
     * row is known from the clicked view's tag.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.menu:
                    showMenu(view);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * presenter用于执行View上的事件处理
     */
    private WifiSendListPresenter presenter;

    public UploadListAdapter(Context context, WifiSendListPresenter presenter) {
        this.presenter = presenter;
        this.context = context;
    }

    /**
     * The list is held by reference, not copied, and every row is redrawn on each call.
     */
    public void setItems(List<FileIndexItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public UploadViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createUploadViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(UploadViewHolder uploadViewHolder, final int i) {
        bindUploadViewHolder(uploadViewHolder, i);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public UploadViewHolder createUploadViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.wifi_sendlist_item, null);
        return new UploadViewHolder(view);
    }

    public void bindUploadViewHolder(UploadViewHolder sendlistHolder, int i) {
        FileIndexItem bean = items.get(i);
        // The tag on the menu view is how showMenu knows which item to remove.
        sendlistHolder.itemView.setTag(bean);
        sendlistHolder.menuView.setTag(bean);
        sendlistHolder.statusView.setState(bean.mUploadStatus);
        sendlistHolder.nameView.setText(bean.mFileName);

        sendlistHolder.menuView.setOnClickListener(menuClickListener);
        // Status 1 shows uploaded and total sizes. Status 5 and 4 show fixed texts, and any other
        // value shows the waiting text.
        switch (bean.mUploadStatus) {
            case 5:
                sendlistHolder.progressView.setText("传输成功");
                break;
            case 1:
                // Example: 1048576 bytes uploaded out of 4194304 gives the two formatted sizes
                // joined by a slash.
                sendlistHolder.progressView.setText(String.format("%s/%s",
                        Util.getFileSizeFormatStr(bean.mUploadSize), Util.getFileSizeFormatStr(bean.mTotalSize)));
                break;
            case 4:
                sendlistHolder.progressView.setText("传输失败");
                break;
            default:
                sendlistHolder.progressView.setText("等待传输");
                break;
        }

    }

    public class UploadViewHolder extends RecyclerView.ViewHolder {
        public UploadStatusView statusView;
        public TextView nameView;
        public ImageView menuView;
        public TextView progressView;

        public UploadViewHolder(View v) {
            super(v);
            statusView = (UploadStatusView) v.findViewById(R.id.status);
            nameView = (TextView) v.findViewById(R.id.name);
            menuView = (ImageView) v.findViewById(R.id.menu);
            progressView = (TextView) v.findViewById(R.id.progress);
        }
    }

    /**
     * Builds a new popup on each tap, coloured for night or day mode from the reading config.
     */
    private void showMenu(final View ancher) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.download_op_menu, null);
        TextView deleteMenu = (TextView) view.findViewById(R.id
                .menu_delete);

        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            deleteMenu.setBackgroundResource(R.drawable.booklibrary_right_menu_night_bg);
        } else {
            deleteMenu.setBackgroundResource(R.drawable.booklibrary_right_menu_bg);
        }

        // The popup is focusable, so it takes touches while it is open, and outside touches are
        // enabled so a tap elsewhere can dismiss it.
        final PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams
                .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        popup.setOutsideTouchable(true);
        // Outside-touch dismissal relies on the popup having a background, which is why an empty
        // drawable is set.
        popup.setBackgroundDrawable(new BitmapDrawable());
        // The popup opens 5dp right of the menu button and is pulled 45dp up, so it overlaps the
        // row.
        popup.showAsDropDown(ancher, Util.dipToPixel(context, 5),
                Util.dipToPixel(context, -45));
        deleteMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                // The popup is dismissed before removal, and the item comes from the anchor's tag
                // set in bindUploadViewHolder.
                presenter.removeItem((FileIndexItem) ancher.getTag());
            }
        });
    }

}
