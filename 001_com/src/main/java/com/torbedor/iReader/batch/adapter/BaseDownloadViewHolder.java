/*
 * Base row holder for download list entries: each subclass binds one DownloadData type into its
 * row and reports whether that data can be selected.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;

import com.torbedor.iReader.batch.model.DownloadData;

abstract class BaseDownloadViewHolder<T extends DownloadData> extends RecyclerView.ViewHolder {

    BaseDownloadViewHolder(LinearLayout itemView, Context context) {
        super(itemView);
    }

    abstract void bindHolder(BaseDownloadViewHolder holder, T data);

    abstract boolean isSelectable(T data);

}
