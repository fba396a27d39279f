/*
 * Shared base for downloaded-item row holders. The constructor copies the child views of a
 * DownloadItemLayout into fields, so subclasses can bind data without looking the views up again.
 * Each subclass implements bindItem for one data type, and the adapter installs an ActionListener
 * on every bind through setActionListener. Sizes used for row layout are read once from dimension
 * resources into static constants.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.ui.view.BookCoverView;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.plugin.PluginRely;

abstract class DownloadItemViewHolder<T extends DownloadData> extends RecyclerView.ViewHolder {

    Context context;

    TextView      titleView;
    TextView      nameView;
    TextView      statusView;
    TextView      sizeText;
    LinearLayout  contentLayout;
    BookCoverView coverView;
    View          selectContainer;
    ThreeStateCheckBox checkBox;
    ImageView     statusIcon;
    ImageView     tailIcon;

    public static final int ITEM_WIDTH  = PluginRely.getDimen(R.dimen.menu_setting_item_width_80);
    public static final int LINE_HEIGHT = PluginRely.getDimen(R.dimen.menu_setting_lineitem_height_60);
    public static final int VIEW_HEIGHT = PluginRely.getDimen(R.dimen.download_manage_view_height);
    public static final int PADDING_LARGE = PluginRely.getDimen(R.dimen.dp_20);
    public static final int PADDING_MEDIUM = PluginRely.getDimen(R.dimen.dp_16);
    public static final int DIVIDER_HEIGHT = PluginRely.getDimen(R.dimen.dp_1);
    /**
     * At most 2, and smaller whenever DIVIDER_HEIGHT is under 2.
     */
    public static final int MAX_LINES = Math.min(2, DIVIDER_HEIGHT);

    protected ActionListener actionListener;

    /**
     * Several fields take layout views under other names: selectContainer is the layout's divider,
     * sizeText its countView and tailIcon its moreIcon.
     */
    DownloadItemViewHolder(Context context, DownloadItemLayout itemView) {
        super(itemView);
        this.context = context;
        this.titleView = itemView.titleView;
        this.nameView = itemView.nameView;
        this.statusView = itemView.statusText;
        this.sizeText = itemView.countView;
        this.contentLayout = itemView.contentLayout;
        this.coverView = itemView.coverView;
        this.selectContainer = itemView.divider;
        this.checkBox = itemView.checkBox;
        this.statusIcon = itemView.statusIcon;
        this.tailIcon = itemView.moreIcon;
    }

    /**
     * Callbacks a row reports back to its adapter; DownloadListAdapter opens the item from
     * onItemSelected, asks for deletion from onItemClick and recounts the selection from
     * onSelectionChanged.
     */
    interface ActionListener<T> {
        void onItemSelected(T item);

        void onItemClick(T item);

        void onSelectionChanged();
    }


    abstract void bindItem(DownloadItemViewHolder holder, T item, boolean isEditMode);


    void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }
}
