/*
 * Shows downloaded chapters and cartoon episodes in one RecyclerView and tracks which of them are
 * checked in manage mode. Each item holds its own check status. updateItems carries statuses over
 * when the list is replaced, and each selection change recounts the list and sends the count and
 * all-selected flag to DownloadDetailPresenter. Outside manage mode a tap opens the player or
 * reader through the presenter instead. getItemViewType chooses the binder class, and bindItem
 * casts the holder by the item's class, so the two choices must agree.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONArray;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.batch.presenter.DownloadDetailPresenter;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.voice.entity.ChapterBean;

import app.bradalix.DownloadEventReporter;

import java.util.ArrayList;
import java.util.List;

public class DownloadAdapter<T extends DownloadData> extends RecyclerView.Adapter {

    private Context context;
    private List<T> items;
    private boolean manageMode = false;
    /**
     * Set by selectAll and setManageMode and cleared by resetCheckedCount; getCheckedCount
     * recounts the list instead of reading this field.
     */
    private int checkedCount;
    private DownloadDetailPresenter presenter;

    private static final int VIEW_TYPE_CHAPTER = 1;
    private static final int VIEW_TYPE_CARTOON = 2;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast assumes createItemViewHolder made every holder, and it only makes
        // DownloadItemViewHolder subclasses.
        bindItem((DownloadItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public DownloadAdapter(Context context, DownloadDetailPresenter presenter) {
        this.context = context;
        this.presenter = presenter;
    }

    public void updateItems(final List<T> items, boolean isSelectAll) {
        // A first load, or a load onto an empty list, takes the new list as it is and leaves its
        // check statuses alone.
        if (this.items == null || this.items.isEmpty()) {
            this.items = items;
        } else {
            // With select-all on, every new item is checked, including items that weren't in the
            // old list.
            if (isSelectAll) {
                for (T downloadData : items) {
                    downloadData.setCheckStatus(1);
                }
            }else {
                // Otherwise each new item takes the status of the first old item that checkEquals
                // matches, and unmatched items keep their own status. The nested scan costs old
                // size times new size.
                for (T newData : items) {
                    for (T oldData : this.items) {
                        if (newData.checkEquals(oldData)) {
                            newData.setCheckStatus(oldData.getCheckedStatus());
                            break;
                        }
                    }
                }
            }
            // The caller's list is stored by reference, and no notify call is made here.
            this.items = items;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only CartoonPaint gets the cartoon type; everything else, VoiceAlbumInfo included,
        // becomes a chapter row.
        if (!(items.get(position) instanceof VoiceAlbumInfo) && items.get(position) instanceof CartoonPaint) {
            // CartoonPaint
            return VIEW_TYPE_CARTOON;
        }
        return VIEW_TYPE_CHAPTER;
    }

    public DownloadItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        DownloadItemViewHolder downloadItemViewHolder;

        // Each holder gets a fresh DownloadItemLayout, and an unknown type falls back to the
        // chapter binder.
        DownloadItemLayout view = new DownloadItemLayout(context);
        switch (viewType) {
            case VIEW_TYPE_CHAPTER:
                downloadItemViewHolder = new ChapterBinder(context, view);
                break;
            case VIEW_TYPE_CARTOON:
                downloadItemViewHolder = new CartoonPaintBinder(context, view);
                break;
            default:
                downloadItemViewHolder = new ChapterBinder(context, view);
                break;
        }

        return downloadItemViewHolder;
    }

    /**
     * Holders are recycled, so the listener is replaced on every bind to act on the current item.
     * Items that are neither ChapterBean nor CartoonPaint are left unbound.
     */
    public void bindItem(final DownloadItemViewHolder holder, int position) {
        T item = items.get(position);
        if (item instanceof ChapterBean) {
            ((ChapterBinder) holder).bindItem(holder, (ChapterBean) item, manageMode);
            holder.setActionListener(new DownloadItemViewHolder.ActionListener() {
                @Override
                public void onItemSelected(Object object) {
                    onChapterSelect((ChapterBean) object);
                }

                @Override
                public void onItemClick(Object object) {
                    onChapterClick((ChapterBean) object);
                }

                public void onChapterClick(ChapterBean item) {
                    if (item != null) {
                        presenter.onChapterClicked(item);
                    }
                }

                public void onChapterSelect(ChapterBean item) {
                    // Outside manage mode a selection opens the player with the ids of all
                    // chapters. Items in the list that are not ChapterBean are skipped.
                    if (!manageMode) {
                        if (item != null) {
                            JSONArray jsonArray = new JSONArray();
                            for (T data : items) {
                                if (data instanceof ChapterBean) {
                                    jsonArray.add(((ChapterBean)data).mChapterId);
                                }
                            }
                            String albumChapterList = jsonArray.toString();
                            presenter.openClubPlayer(item.mChapterId, albumChapterList);
                        }
                        return;
                    }
                    // In manage mode nothing is opened; the count and all-selected flag are
                    // recomputed from the items' statuses.
                    notifyCheckedCount();
                    refreshSelectAllState();
                }

                @Override
                public void onSelectionChanged() {
                    notifyCheckedCount();
                    refreshSelectAllState();
                }
            });
        } else if (item instanceof CartoonPaint){
            ((CartoonPaintBinder) holder).bindItem(holder, (CartoonPaint) item, manageMode);
            holder.setActionListener(new DownloadItemViewHolder.ActionListener() {
                @Override
                public void onItemSelected(Object object) {
                    onCartoonSelect((CartoonPaint) object);
                }

                @Override
                public void onItemClick(Object object) {
                    onCartoonClick((CartoonPaint) object);
                }

                public void onCartoonClick(CartoonPaint item) {
                    if (item != null) {
                        // Cartoon clicks reuse the presenter's chapter handler and also report a
                        // delete-click event with the book id.
                        presenter.onChapterClicked(item);

                        DownloadEventReporter.clickChapterDelete(item.getBookId());
                    }
                }

                public void onCartoonSelect(CartoonPaint item) {
                    if (!manageMode) {
                        // A cartoon with an empty id opens nothing, and a non-empty id must parse
                        // as an int. The reader opens at the tapped paint's id.
                        if (item != null && !StringUtil.isEmpty(item.mCartoonId)) {
                            presenter.openReader(Integer.parseInt(item.mCartoonId), item.mPaintId, 1);

                            DownloadEventReporter.clickDownloadedBook(item.mCartoonId, item.mCartoonName);
                        }
                        return;
                    }
                    notifyCheckedCount();
                    refreshSelectAllState();
                }

                @Override
                public void onSelectionChanged() {
                    notifyCheckedCount();
                    refreshSelectAllState();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Counts items whose status is exactly 1; statuses 1, 0, 1 give 2. The items list must be set
     * before this is called.
     */
    public int getCheckedCount() {
        int delNum = 0;
        for (T data : items) {
            if (data.getCheckedStatus() == 1) {
                delNum++;
            }
        }

        return delNum;
    }

    private void refreshSelectAllState() {
        // An empty list counts as all selected, and any status other than 0 keeps the flag true.
        // For statuses 1, 1, 0 the scan stops at the third item and reports false.
        boolean isAllSelected = true;
        for (T data : items) {
            if (data.getCheckedStatus() == 0) {
                isAllSelected = false;
                break;
            }
        }
        presenter.updateAllSelected(isAllSelected);
    }

    private void notifyCheckedCount() {
        presenter.updateSelectCount(getCheckedCount());
    }

    public void resetCheckedCount() {
        checkedCount = 0;
    }

    public void setManageMode(boolean on) {
        // With no items the call returns before manageMode changes.
        if (items == null) return;
        manageMode = on;
        // Leaving manage mode unchecks every item and reports a count of 0. notifyDataSetChanged
        // then rebinds all rows so the checkboxes follow the mode.
        if (!on) {
            for (T data : items) {
                data.setCheckStatus(0);
            }
            checkedCount = 0;
            presenter.updateSelectCount(0);
        }
        notifyDataSetChanged();
    }

    public void selectAll(boolean isChecked) {
        // Sets every status in one pass and reports either the list size or 0. No rows are
        // refreshed and no all-selected flag is sent here.
        checkedCount = 0;
        for (T data : items) {
            data.setCheckStatus(isChecked ? 1 : 0);
            if (isChecked) {
                checkedCount++;
            }
        }
        presenter.updateSelectCount(checkedCount);
    }

    /**
     * Builds a new list on each call, holding the checked items in list order.
     */
    public List<DownloadData> getCheckedItems() {
        List<DownloadData> targetList = new ArrayList<>();
        for (T data : items) {
            if (data.getCheckedStatus() == 1) {
                targetList.add(data);
            }
        }
        return targetList;
    }

}
