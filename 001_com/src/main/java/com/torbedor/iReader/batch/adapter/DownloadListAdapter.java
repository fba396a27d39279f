/*
 * Feeds a RecyclerView of downloaded voice albums and comics, choosing a holder per data type and
 * tracking which rows are checked for batch actions. Check state lives on each item (0 unchecked,
 * 1 checked) rather than in the adapter. Every selection change is pushed to the DownloadPresenter
 * as a checked count and a select-all flag. setItems keeps check marks across list refreshes,
 * setEditMode and selectAll reset or fill them, and getCheckedItems collects the items marked 1.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import app.bradalix.DownloadEventReporter;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.batch.presenter.DownloadPresenter;
import com.torbedor.iReader.cartoon.ParserPaints;
import com.torbedor.iReader.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class DownloadListAdapter<T extends DownloadData> extends RecyclerView.Adapter {
    /**
     * View types returned by getItemViewType; anything that is neither a VoiceAlbumInfo nor a
     * ParserPaints falls back to TYPE_VOICE_ALBUM.
     */
    public static final int TYPE_VOICE_ALBUM         = 1;
    public static final int TYPE_CARTOON_PAINT       = 2;

    private Context context;

    private List<T>         items;
    private DownloadPresenter presenter;
    private boolean editMode = false;
    /**
     * Written only by selectAll, setEditMode and resetSelectedCount; the count that row actions
     * send to the presenter comes from getCheckedCount instead.
     */
    private int selectedCount;

    public DownloadListAdapter(Context context, DownloadPresenter presenter) {
        this.context = context;
        this.presenter = presenter;
    }

    /**
     * While the current list is null or empty, the new list is adopted untouched. After that,
     * isSelectAll marks every new item 1. Otherwise each new item copies the status of the first
     * old item that checkEquals matches, and new items with no match keep their own status. The
     * RecyclerView is not notified here.
     */
    public void setItems(List<T> newItems, boolean isSelectAll) {
        if (items == null || items.isEmpty()) {
            items = newItems;
        } else {
            if (isSelectAll) {
                for (T data : newItems) {
                    data.setCheckStatus(1);
                }
            } else {
                // carry the check state of matching old items over to the new list
                for (T item : newItems) {
                    for (T oldItem : items) {
                        if (item.checkEquals(oldItem)) {
                            item.setCheckStatus(oldItem.getCheckedStatus());
                            break;
                        }
                    }
                }
            }

            items = newItems;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof VoiceAlbumInfo) {
            return TYPE_VOICE_ALBUM;
        } else if (items.get(position) instanceof ParserPaints) {
            return TYPE_CARTOON_PAINT;
        }
        return TYPE_VOICE_ALBUM;
    }

    /**
     * Every holder gets a fresh DownloadItemLayout; the view type decides only which binder wraps
     * it.
     */
    public DownloadItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        DownloadItemLayout view = new DownloadItemLayout(context);
        DownloadItemViewHolder itemHolder;
        switch (viewType) {
            case TYPE_VOICE_ALBUM:
                itemHolder = new AlbumBinder(context, view);
                break;
            case TYPE_CARTOON_PAINT:
                itemHolder = new CartoonItemHolder(context, view);
                break;
            default:
                itemHolder = new AlbumBinder(context, view);
                break;
        }
        return itemHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((DownloadItemViewHolder) holder, position);
    }

    /**
     * The casts hold because getItemViewType picks the holder type from the same instanceof tests.
     * A new listener is installed on each bind and replaces the one left from the holder's
     * previous position.
     */
    public void bindItemViewHolder(DownloadItemViewHolder holder, int position) {
        T item = items.get(position);
        if (item instanceof VoiceAlbumInfo) {
            ((AlbumBinder) holder).bindItem(holder, (VoiceAlbumInfo) item, editMode);
            holder.setActionListener(new DownloadItemViewHolder.ActionListener<VoiceAlbumInfo>() {
                // onItemSelected opens the album, or in edit mode refreshes the selection figures,
                // while onItemClick asks the presenter to confirm deletion.
                @Override
                public void onItemSelected(VoiceAlbumInfo voiceAlbumInfo) {
                    openItem(voiceAlbumInfo);
                }

                @Override
                public void onItemClick(VoiceAlbumInfo voiceAlbumInfo) {
                    confirmDeleteItem(voiceAlbumInfo);
                }

                public void confirmDeleteItem(VoiceAlbumInfo item) {
                    if (item != null) {
                        if (presenter != null) {
                            presenter.confirmDeleteBook(item);
                        }
                    }
                }

                public void openItem(VoiceAlbumInfo item) {
                    if (!editMode) {
                        // mAlbumType must be a numeric string; a blank or non-numeric value opens
                        // nothing, since the parse error is caught and dropped.
                        if (item != null && !StringUtil.isBlank(item.mAlbumType)) {
                            try {
                                int type = Integer.parseInt(item.mAlbumType);
                                if (presenter != null) {
                                    presenter.openDetail(String.valueOf(item.mVoiceAlbumId), item.mAlbumName, type, false);

                                }
                            } catch (Exception e) {

                            }
                        }
                    } else {
                        // In edit mode nothing opens; the presenter's count and select-all flag
                        // are refreshed from the items' current statuses.
                        notifyCheckedCount();
                        updateSelectAllState();
                    }
                }

                @Override
                public void onSelectionChanged() {
                    notifyCheckedCount();
                    updateSelectAllState();
                }
            });
        } else if (item instanceof ParserPaints) {
            ((CartoonItemHolder) holder).bindItem(holder, (ParserPaints) item, editMode);
            holder.setActionListener(new DownloadItemViewHolder.ActionListener<ParserPaints>() {
                @Override
                public void onItemSelected(ParserPaints paints) {
                    openItem(paints);
                }

                @Override
                public void onItemClick(ParserPaints paints) {
                    confirmDeleteItem(paints);
                }

                public void confirmDeleteItem(ParserPaints item) {
                    if (item != null) {
                        if (presenter != null) {
                            presenter.confirmDeleteBook(item);
                        }
                        // The delete click is reported even when no presenter is set.
                        DownloadEventReporter.clickDownloadedDelete();
                    }
                }

                public void openItem(ParserPaints item) {
                    if (!editMode) {
                        if (item != null) {
                            // The open click is reported before the detail page is requested, and
                            // 28 is passed as the type for every comic.
                            DownloadEventReporter.clickDownloadedBook(item.mCartoonId, item.mCartoonName);
                            if (presenter != null) {
                                presenter.openDetail(item.mCartoonId, item.mCartoonName, 28, false);
                            }
                        }
                    } else {
                        notifyCheckedCount();
                        updateSelectAllState();
                    }
                }

                @Override
                public void onSelectionChanged() {
                    notifyCheckedCount();
                    updateSelectAllState();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * Sends false as soon as any item is still 0, so items marked 2 count as selected. For
     * statuses [1, 2, 1] the flag is true, for [1, 0] it is false, and an empty list gives true.
     * Nothing is sent while items is null.
     */
    private void updateSelectAllState() {
        if (items != null) {
            boolean isAllSelected = true;
            for (T downloadItem : items) {
                if (downloadItem.getCheckedStatus() == 0) {
                    isAllSelected = false;
                    break;
                }
            }
            if (presenter != null) {
                presenter.updateAllSelected(isAllSelected);
            }
        }
    }

    /**
     * Recomputed from the items on every call, so it reflects status changes however they were
     * made.
     */
    private void notifyCheckedCount() {
        if (presenter != null) {
            presenter.updateSelectCount(getCheckedCount());
        }
    }

    /**
     * Zeroes only the field and leaves the presenter's displayed count as it was.
     */
    public void resetSelectedCount() {
        selectedCount = 0;
    }

    /**
     * Does nothing, not even switching mode, while items is null. Leaving edit mode resets every
     * item to 0, including items marked 2, and reports a count of zero before the full rebind.
     */
    public void setEditMode(boolean on) {
        if (items != null) {
            editMode = on;
            if (!on) {
                for (T item : items) {
                    item.setCheckStatus(0);
                }
                selectedCount = 0;
                presenter.updateSelectCount(selectedCount);
            }
            notifyDataSetChanged();

        }
    }

    /**
     * Overwrites every status with 1 or 0, so earlier marks of 2 are lost. The count sent is
     * items.size() when checking and 0 otherwise, and rows are not rebound here.
     */
    public void selectAll(boolean isChecked) {
        selectedCount = 0;
        if (items != null) {
            for (T item : items) {
                item.setCheckStatus(isChecked ? 1 : 0);
                if (isChecked) {
                    selectedCount++;
                }
            }
            presenter.updateSelectCount(selectedCount);
        }
    }

    /**
     * Only status 1 counts: [1, 2, 1, 0] gives 2.
     */
    public int getCheckedCount() {
        int delNum = 0;
        if (items != null) {
            for (T item : items) {
                if (item.getCheckedStatus() == 1) {
                    delNum++;
                }
            }
        }
        return delNum;
    }

    /**
     * Returns a new list, empty when items is null, so callers may change it without touching the
     * adapter's list.
     */
    public List<T> getCheckedItems() {
        List<T> targetList = new ArrayList<>();
        if (items != null) {
            for (T item : items) {
                if (item.getCheckedStatus() == 1) {
                    targetList.add(item);
                }
            }
        }
        return targetList;
    }
}
