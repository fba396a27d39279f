/*
 * Backs a list view of chapter and comic-chapter download rows, picking a row holder by data type
 * and marking rows that are already downloaded before they are shown. The constructor walks every
 * item once. It sets mCheckStatus to 2 on items whose status is 4, or for which a batch task or
 * cached chapter URL is already recorded. getView then reuses recycled row views through their tag
 * and rebinds each one to the item at its position.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.cartoon.download.PaintHeadCache;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.util.List;

public class DownloadBaseAdapter<T extends DownloadData> extends BaseAdapter {

    private List<T> items;
    private Context context;

    public DownloadBaseAdapter(Context ctx, List<T> items) {
        this.context = ctx;
        this.items = items;

        // Check state is only ever set here, never cleared, so an item that fails both tests keeps
        // whatever status it arrived with.
        for (T data : items) {
            boolean isComplete = data.downloadStatus == 4;
            boolean exist = false;
            if (!StringUtil.isEmpty(data.getBookId())) {
                if (data instanceof ChapterBean) {
                    try {
                        // Chapter book ids must parse as int; a non-numeric id throws, the
                        // exception is caught below, and the item counts as not existing.
                        exist = BatchDownloaderManager.instance().isTaskExist(
                                Integer.parseInt(data.getBookId()),
                                data.getChapterId(),
                                data.getType());
                    } catch (Exception e) {
                        exist = false;
                    }
                } else if (data instanceof CartoonPaint) {
                    // A comic chapter counts as existing when the head cache holds a non-empty
                    // chapter URL for its book and chapter ids.
                    String netFilePath = PaintHeadCache.getInstance().getChapterUrl(data.getBookId(), data.getChapterId());
                    if (!StringUtil.isEmpty(netFilePath)) {
                        exist = true;
                    } else {
                        exist = false;
                    }
                }
            } else {
                exist = false;
            }
            if (isComplete || exist) {
                // 已缓存的设置标记
                data.mCheckStatus = 2;
            }
        }
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T data = items.get(position);
        BaseDownloadViewHolder holder;
        // A new row view gets its holder stored as its tag, and a recycled row hands that holder
        // back, so within this adapter tag and view stay paired.
        if (convertView == null) {
            holder = createHolder(context, data);
            convertView = holder.itemView;
            convertView.setTag(holder);
        } else {
            holder = (BaseDownloadViewHolder) convertView.getTag();
        }
        holder.bindHolder(holder, data);

        return convertView;
    }

    /**
     * Builds a vertical wrapper at full list width with 10dp left and 16dp right padding;
     * ChapterBean data gets a ChapterRowHolder, and any other type gets a CartoonPaintRow.
     */
    private BaseDownloadViewHolder createHolder(Context context, T data) {
        LinearLayout llWrap = new LinearLayout(context);
        llWrap.setOrientation(LinearLayout.VERTICAL);
        llWrap.setPadding(Util.dipToPixel(context, 10), 0, Util.dipToPixel(context, 16), 0);
        llWrap.setLayoutParams(
                new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

        return data instanceof ChapterBean
                ? new ChapterRowHolder(llWrap, context)
                : new CartoonPaintRow(llWrap, context);
    }


}
