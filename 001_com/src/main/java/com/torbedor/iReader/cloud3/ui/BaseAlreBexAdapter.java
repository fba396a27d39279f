/*
 * Supplies list rows for cloud books of any AlreBexBase type. It holds the caller's list and
 * inflates or reuses a row layout with a ViewHolder, leaving the filling to the subclass's
 * bindViewHolder. updateStatus, addToBookshelf and deleteSelected are empty hooks a subclass may
 * override. Selection lives in each book's mSelect flag; checkedCount and checkedInShelfCount
 * mirror it and are pushed to CheckedChangeListener after each change. removeItem and
 * removeItemsAt shrink the list and report emptiness, and showRemoveDialog confirms a delete and
 * logs the choice.
 */
package com.torbedor.iReader.cloud3.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.ArrayMap;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cloud3.vo.AlreBexBase;
import com.torbedor.iReader.cloud3.vo.IAlreBexStatus;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.CloudPresenter;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public abstract class BaseAlreBexAdapter<T extends AlreBexBase> extends BaseAdapter {
    protected Context context;
    @SuppressLint("SimpleDateFormat")
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd"); // 设置时间输出格式
    protected Date date = new Date(); // 临时输出时间
    protected DisplayMetrics metrics = new DisplayMetrics();
    /**
     * setData stores the passed list itself, so removals made here also change the caller's list.
     */
    protected List<T> books; // 书架上书的引用
    public boolean editMode; // 编辑模式
    public boolean isSelectable;

    public int checkedCount; // 被选择的数量
    public int checkedInShelfCount; // 被选择且已在书架的数量

    public CheckedChangeListener checkListener; // 选择改变监听

    /**
     * Notified by itemClickListener before the tapped status button is redrawn.
     */
    protected IAlreBexStatus statusListener;
    private View.OnLongClickListener longClickListener;
    private int padding; // 间隙

    /**
     * Serves as the status button's click handler. It forwards the click to checkListener, then
     * reads the book back from the button's tag, notifies statusListener and re-runs updateStatus
     * so the button shows any change the listener made.
     */
    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (checkListener != null) {
                checkListener.onItemClick(v);
            }

            // The tag is expected to hold a book of type T, which AlreBexAdapter sets on
            // statusView. Any other tag type throws a ClassCastException here.
            T alreBex = (T) v.getTag();
            if (alreBex != null) {
                if (statusListener != null) {
                    statusListener.onEventChangeStatus(v);
                }

                updateStatus((TextView) v, alreBex);
            }
        }
    };

    /**
     * Converts a 20 dp gap to pixels and fills metrics once; AlreBexAdapter reads
     * metrics.widthPixels on every bind.
     */
    public BaseAlreBexAdapter(Context context) {
        this.context = context;
        padding = Util.dipToPixelRounded(context, 20);
        APP.getMetrics(metrics);
    }

    /**
     * Replaces the list reference and redraws all rows; the selection counters are not reset here.
     */
    public void setData(List books) {
        this.books = books;
        notifyDataSetChanged();
    }

    public List<T> getData() {
        return books;
    }

    /**
     * Removes by equality and only notifies when something was actually removed; onEmptyChanged
     * reports true once the last row is gone.
     */
    public void removeItem(T book) {
        if (books != null && books.size() > 0) {
            if (books.remove(book)) {
                if (checkListener != null) {
                    checkListener.onEmptyChanged(books.size() == 0);
                }
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns null for an out-of-range position rather than throwing.
     */
    public T getBook(int position) {
        T book = null;
        if (position >= 0 && position < getCount()) {
            book = books.get(position);
        }
        return book;
    }

    @Override
    public Object getItem(int position) {
        return getBook(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return books == null ? 0 : books.size();
    }

    /**
     * Unlike getBook, this indexes the list directly and relies on positions staying below
     * getCount.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T alreBex = books.get(position);
        return bindItemView(position, alreBex, convertView);
    }

    /**
     * Reuses the holder from a recycled row. The holder is stored under R.id.tag_key because the
     * plain tag is overwritten with the current book on every bind.
     */
    protected View bindItemView(final int position, final T book, View convertView) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.cloud_store_item, null);

            holder = new ViewHolder();
            holder.itemView=convertView;
            holder.authorView = (TextView) convertView.findViewById(R.id.alreBexAuthor);
            holder.nameView = (TextView) convertView.findViewById(R.id.alreBexName);
            holder.statusView = (TextView) convertView.findViewById(R.id.alreBexStatus);
            holder.timeView = (TextView) convertView.findViewById(R.id.alreBexTime);
            holder.coverView = (ImageView) convertView.findViewById(R.id.alreBexCover);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.selectBox);
            holder.includeView = convertView.findViewById(R.id.tvinclude);
            holder.discountView = (TextView) convertView.findViewById(R.id.cloud_discount_buy);
            holder.arrowView = convertView.findViewById(R.id.cloud_arrow_next);
            holder.voiceIconView = convertView.findViewById(R.id.cover_voice_icon);
            holder.tipView = (TextView) convertView.findViewById(R.id.alreBexTip);

            Bitmap def = VolleyLoader.getInstance().get(context, R.drawable.booklist_channel_cover);
            // Each new row gets a DrawableCover preset with the default cover. AlreBexAdapter
            // only refreshes covers when the drawable is a DrawableCover.
            DrawableCover drawable = new DrawableCover(context, null, def, null, -1);
            holder.coverView.setImageDrawable(drawable);
            convertView.setTag(R.id.tag_key, holder);
        } else {
            holder = (ViewHolder) convertView.getTag(R.id.tag_key);
        }

        // A null book leaves the recycled row untouched. The position is tagged on several child
        // views so code holding one of those views can recover the row index.
        if (book != null) {
            bindViewHolder(holder, book);
            convertView.setBackgroundResource(R.drawable.bg_water_wave_rectangle);
            convertView.setTag(book);
            convertView.setTag(R.id.cloud_item_position, position);
            holder.coverView.setTag(R.id.cloud_item_position, position);
            holder.statusView.setTag(R.id.cloud_item_position, position);
            holder.discountView.setTag(R.id.cloud_item_position, position);
            // Long press works only outside edit mode; clearing it in edit mode matters because
            // recycled rows keep their previous listener.
            if (!editMode) {
                convertView.setOnLongClickListener(longClickListener);
            } else {
                convertView.setOnLongClickListener(null);
            }
        }

        return convertView;
    }

    public void setLongClickListener(View.OnLongClickListener listLabelCall) {
        this.longClickListener = listLabelCall;
    }

    protected abstract void bindViewHolder(ViewHolder holder, T book);

    /**
     * Empty by default; AlreBexAdapter overrides it.
     */
    public void updateStatus(TextView tView, T book) {
    }

    public void setStatusListener(IAlreBexStatus iCloudDownBook) {
        this.statusListener = iCloudDownBook;
    }

    /**
     * Clears every flag and both counters, redrawing only when rows exist, but always reports the
     * zero counts.
     */
    public void clearSelection() {
        checkedCount = 0;
        checkedInShelfCount = 0;

        if (books != null && books.size() > 0) {
            int count = books.size();
            for (int i = 0; i < count; i++) {
                T item = books.get(i);
                item.mSelect = false;
            }
            notifyDataSetChanged();
        }

        notifyCheckChanged();
    }

    /**
     * Flips one book and moves the counters by one; the in-shelf counter moves only if the book is
     * shelved at that moment. Example: selecting two shelved books and one unshelved one gives 3
     * and 2.
     */
    public void toggleSelect(T b) {
        b.mSelect = !b.mSelect;
        if (b.mSelect) {
            checkedCount++;
            checkedInShelfCount += b.mIsInBookShelf ? 1 : 0;
        } else {
            checkedCount--;
            checkedInShelfCount -= b.mIsInBookShelf ? 1 : 0;
        }

        notifyCheckChanged();
    }

    /**
     * Rebuilds both counters from zero while marking each book, so earlier counts cannot carry
     * over.
     */
    public void selectAll() {
        checkedCount = 0;
        checkedInShelfCount = 0;

        if (books != null && books.size() > 0) {
            int count = books.size();
            for (int i = 0; i < count; i++) {
                T item = books.get(i);
                item.mSelect = true;
                checkedCount++;
                checkedInShelfCount += item.mIsInBookShelf ? 1 : 0;
            }
            notifyDataSetChanged();
        }

        notifyCheckChanged();
    }

    /**
     * Recomputes the counters from the existing mSelect flags without changing them, so the counts
     * match the flags even when the flags or shelf state changed elsewhere.
     */
    public void recountSelection() {
        checkedCount = 0;
        checkedInShelfCount = 0;

        if (books != null && books.size() > 0) {
            int count = books.size();
            for (int i = 0; i < count; i++) {
                T item = books.get(i);
                if (item.mSelect) {
                    checkedCount++;
                    checkedInShelfCount += item.mIsInBookShelf ? 1 : 0;
                }
            }

            notifyDataSetChanged();
        }

        notifyCheckChanged();
    }

    protected void notifyCheckChanged() {
        if (checkListener != null) {
            checkListener.onCountChanged(checkedCount, checkedInShelfCount);
        }
    }

    public void setCheckedChangeListener(CheckedChangeListener checkListener) {
        this.checkListener = checkListener;
    }

    public interface CheckedChangeListener {
        void onCountChanged(int checkedCount, int checkedInShelfCount);

        void onItemClick(View view);

        void onEmptyChanged(boolean isEmpty);
    }

    /**
     * Expects ascending comma-separated indices and removes from last to first so earlier indices
     * stay valid; Integer.parseInt yields an int, so List.remove(int) removes by index. Example:
     * "0,2,5" removes 5, then 2, then 0. A bad number or index stops the loop, rows already
     * removed stay gone, and the list is redrawn in every case.
     */
    public void removeItemsAt(String pos) {
        if (!StringUtil.isEmpty(pos)) {
            String[] positions = pos.split(",");

            if (positions != null && positions.length > 0 && books != null) {
                try {
                    for (int i = positions.length - 1; i >= 0; i--) {
                        books.remove(Integer.parseInt(positions[i]));
                    }

                    if (checkListener != null) {
                        checkListener.onEmptyChanged(books.size() == 0);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Caches a row's child views; coverPath remembers the key of the cover last requested for this
     * row.
     */
    public class ViewHolder {
        public TextView nameView;
        public TextView authorView;
        public TextView timeView;
        public ImageView coverView;
        public CheckBox checkBox;
        public View includeView;
        public TextView tipView;
        public TextView statusView;
        public TextView discountView;
        public View arrowView;
        public View itemView;
        public View voiceIconView;
        public String coverPath;

        /**
         * With a non-empty keyword, each occurrence in the text is replaced by the
         * cloud_search_text template filled with CloudPresenter.keyword and rendered as HTML. The
         * emptiness test uses the keyword argument, while the replaced text comes from
         * CloudPresenter.keyword; AlreBexAdapter passes that same field.
         */
        public void setAuthor(String authorName, String keyword) {
            if (authorView != null) {
                if (TextUtils.isEmpty(authorName)) {
                    authorView.setText("");
                } else {
                    if (TextUtils.isEmpty(keyword)) {
                        authorView.setText(authorName);
                    } else {
                        // 高亮搜索关键字
                        String node = String.format(APP.getString(R.string.cloud_search_text), CloudPresenter.keyword);
                        String str = authorName.replace(CloudPresenter.keyword, node);
                        authorView.setText(Html.fromHtml(str));
                    }
                }
            }
        }

        /**
         * Same keyword highlighting as setAuthor, written to nameView.
         */
        public void setBookName(String bookName, String keyword) {
            if (authorView != null) {
                if (TextUtils.isEmpty(bookName)) {
                    nameView.setText("");
                } else {
                    if (TextUtils.isEmpty(keyword)) {
                        nameView.setText(bookName);
                    } else {
                        String node = String.format(APP.getString(R.string.cloud_search_text), CloudPresenter.keyword);
                        String str = bookName.replace(CloudPresenter.keyword, node);
                        nameView.setText(Html.fromHtml(str));
                    }
                }
            }
        }
    }

    /**
     * Empty hooks; AlreBexAdapter supplies the network work behind them.
     */
    protected void addToBookshelf(CloudFragment.AddBookshelfListener addBookShelfListerner) {
    }

    protected void deleteSelected() {
    }

    /**
     * Event type 11 runs deleteSelected and logs tg 1; any other event, including 1, only logs tg
     * 2 under the same event name.
     */
    protected void showRemoveDialog() {
        String title = APP.getString(R.string.remove_book);
        String content = APP.getString(R.string.file_delete);

        APP.showDialog(title, content, new IDefaultFooterListener() {
            @Override
            public void onEvent(int eventType, Object extInfo) {
                if (eventType == 1) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg", String.valueOf(2));
                    BEvent.event("cldshel_bkDel", map);
                } else if (eventType == 11) {
                    deleteSelected();
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg", String.valueOf(1));
                    BEvent.event("cldshel_bkDel", map);
                } else {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg", String.valueOf(2));
                    BEvent.event("cldshel_bkDel", map);
                }
            }
        }, null);
    }
}
