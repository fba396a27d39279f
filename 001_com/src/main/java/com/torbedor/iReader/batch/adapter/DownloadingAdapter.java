/*
 * Feeds a RecyclerView of downloads still in progress and keeps each row in step with status
 * updates pushed in by bookId and chapterId. The adapter keeps its own list. updateTaskStatus
 * either drops a finished entry, or stores the new status and rebinds the visible row directly
 * through refreshItem before notifying the change. Rows find their holder through the view tag set
 * in inflateHolder, and every holder receives the DownloadCallback current at the time it is
 * created.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.kuaidiankanshu.R;
import app.download2.DownloadCallback;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.presenter.DownloadPresenter;

import java.util.ArrayList;
import java.util.List;

public class DownloadingAdapter<T extends DownloadData> extends RecyclerView.Adapter {
    public static final String TAG = DownloadingAdapter.class.getSimpleName();

    private List<T>         items = new ArrayList<>();
    private DownloadPresenter presenter;
    private DownloadCallback   listener;

    /**
     * Holders copy the listener when they are created, so it has to be set before the first rows
     * are built; holders created earlier keep the old value.
     */
    public void setListener(DownloadCallback listener) {
        this.listener = listener;
    }

    public DownloadingAdapter(DownloadPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * A null or empty list is ignored and the current rows stay, so clearItems is the way to empty
     * the list. Elements are copied into the adapter's own list, so later changes to the caller's
     * list do not reach it.
     */
    public void setItems(List<T> list) {
        if (list != null && !list.isEmpty()) {
            items.clear();
            for (int i = 0; i < list.size(); i++) {
                items.add(list.get(i));
            }
            // The whole data set is reported changed, so growth and shrinkage are both signalled.
            notifyDataSetChanged();
        }
    }

    /**
     * Only the first item matching bookId and chapterId is touched; an update with no match
     * changes nothing.
     */
    public void updateTaskStatus(String bookId, int chapterId, int downloadStatus, int progress) {

        if (!items.isEmpty()) {
            // status 4: the task has finished, so it leaves the downloading list
            if (4 == downloadStatus) {
                for (int index = 0; index < items.size(); index++) {
                    if (items.get(index).checkEquals(bookId, chapterId)) {
                        items.remove(index);
                        notifyItemRemoved(index);
                        return;
                    }
                }
            } else {
                for (int index = 0; index < items.size(); index++) {
                    T item = items.get(index);
                    if (items.get(index).checkEquals(bookId, chapterId)) {
                        // The status is stored on the item first, so both the direct rebind and
                        // the later notifyItemChanged show the new value.
                        item.downloadStatus = downloadStatus;
                        refreshItem(item);
                        notifyItemChanged(index);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Looks only at children attached to the presenter's RecyclerView, so off-screen items are
     * skipped, and rebinds the first holder whose data checkEquals the item. Requires a presenter
     * whose adapter returns a RecyclerView.
     */
    public void refreshItem(T data) {
        RecyclerView lv = presenter.getAdapter().getRecyclerView();
        for (int i = 0; i < lv.getChildCount(); i++) {
            View child = lv.getChildAt(i);
            if (child != null && child.getTag() instanceof DownloadingViewHolder) {
                DownloadingViewHolder holder = (DownloadingViewHolder) child.getTag();
                if (holder.data.checkEquals(data)) {
                    holder.bind(data, holder);
                    break;
                }
            }
        }

    }

    public void removeItem(DownloadData item) {
        if (item != null) {
            for (int i = 0; i < items.size(); i++) {
                DownloadData data = items.get(i);
                if (data.checkEquals(item)) {
                    items.remove(i);
                    notifyItemRemoved(i);
                    break;
                }
            }
        }
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * The tag set here is what refreshItem reads back to reach the holder.
     */
    private DownloadingViewHolder inflateHolder(Context context) {
        View convertView = View.inflate(context, R.layout.item_downloading, null);
        DownloadingViewHolder holder = new DownloadingViewHolder(convertView);
        convertView.setTag(holder);
        holder.setListener(listener);
        return holder;
    }

    private void bindItemAt(DownloadingViewHolder holder, int position) {
        T bean = items.get(position);
        holder.bind(bean, holder);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDownloadingHolder(parent, viewType);
    }

    public DownloadingViewHolder createDownloadingHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent.getContext());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDownloadingHolder((DownloadingViewHolder) holder, position);
    }

    public void bindDownloadingHolder(DownloadingViewHolder viewHolder, int position) {
        bindItemAt(viewHolder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
