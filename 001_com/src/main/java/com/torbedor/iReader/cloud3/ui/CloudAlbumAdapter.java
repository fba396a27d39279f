/*
 * Binds Album rows in a list of audio albums and runs bulk adds to the bookshelf. For each row,
 * bindViewHolder settles whether the album is on the shelf and styles the status button to match.
 * It loads the cover from the VolleyLoader cache or the network, checking the holder's coverPath
 * key so late results don't land on a recycled row. It then sets the row up for either edit mode
 * (selection checkboxes) or normal mode (an open or add button that logs BEvent click events).
 * addToBookshelf runs an AddAlbumsThread over the whole books list behind a cancelable progress
 * dialog. setPresenter must be called before a status button is tapped, since that click handler
 * uses presenter.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.util.ArrayMap;
import android.view.View;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.manager.BookshelfSyncManager;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cloud3.vo.Album;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.ui.presenter.CloudPresenter;
import com.torbedor.iReader.ui.view.DrawableCover;

import java.util.HashMap;

import cloud.dalvetec.AddAlbumsThread;
import app.voice.cache.VoiceAlbumCache;

/**
 * 后台存储相关
 */
public class CloudAlbumAdapter extends BaseAlreBexAdapter<Album> {

    /**
     * Holds the batch thread most recently started, so the progress dialog's cancel callback can
     * stop it; each addToBookshelf call replaces it.
     */
    private AddAlbumsThread addAlbumsThread;
    private CloudPresenter presenter;

    public CloudAlbumAdapter(Context ctx) {
        super(ctx);
    }

    public void setPresenter(CloudPresenter mPresenter) {
        this.presenter = mPresenter;
    }

    @Override
    protected void bindViewHolder(final ViewHolder holder, final Album book) {
        // mIsInBookShelf works as a one-way cache. While it is false, the database is queried on
        // every bind by id and type. Once it is true, either from a hit here or after an add
        // below, the album is treated as shelved without another query.
        if (!book.mIsInBookShelf) {
            BookItem bookItem = DBAdapter.getInstance().queryBookID(book.id, book.type);
            if (bookItem != null) {
                book.mIsInBookShelf = true;
                holder.statusView.setText(APP.getString(R.string.plugin_open));
                holder.statusView.setBackgroundResource(R.drawable.shape_cloud_button_blue_selector);
                holder.statusView.setTextColor(ThemeManager.getInstance().getColor(R.color.colorOther4));
            } else {
                book.mIsInBookShelf = false;
                holder.statusView.setText(APP.getString(R.string.add_to_bookshelf));
                holder.statusView.setBackgroundResource(R.drawable.shape_cloud_button_red_selector);
                holder.statusView.setTextColor(ThemeManager.getInstance().getColor(R.color.color_common_text_accent));
            }
        } else {
            holder.statusView.setText(APP.getString(R.string.plugin_open));
            holder.statusView.setBackgroundResource(R.drawable.shape_cloud_button_blue_selector);
            holder.statusView.setTextColor(ThemeManager.getInstance().getColor(R.color.colorOther4));
        }
        // Both lines highlight the shared static CloudPresenter.keyword; the name has its
        // quotation marks stripped first.
        holder.setAuthor(book.author, CloudPresenter.keyword);
        holder.setBookName(PATH.getBookNameNoQuotation(book.name), CloudPresenter.keyword);
        holder.voiceIconView.setVisibility(View.VISIBLE);
        // coverPath is the cache key derived from the cover URL and kept on the holder. The async
        // callbacks below compare it with the key they carry, so a result arriving after the row
        // was rebound to another album is ignored.
        holder.coverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(BookshelfSyncManager.getCoverUrl(book.type, book.id));
        Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(holder.coverPath);
        Drawable drawable = holder.coverView.getDrawable();
        // A cover is loaded only when the cover view already holds a DrawableCover; any other
        // drawable leaves the cover as it is.
        if (drawable != null && drawable instanceof DrawableCover) {
            final DrawableCover mDrawableCover = (DrawableCover) (drawable);
            if (BitmapUtil.isInvalid(bitmap)) {// 为null或者bitmap已经回收
                // The cover is reset before the request, so a reused row does not keep showing the
                // previous album's image while loading.
                mDrawableCover.resetAnim(holder.coverView);
                VolleyLoader.getInstance().get(BookshelfSyncManager.getCoverUrl(book.type, book.id), holder.coverPath, new ImageListener() {
                    @Override
                    public void onErrorResponse(ErrorVolley error) {
                        // On failure the default channel cover is shown, but only if the failed
                        // key still matches this row's current coverPath.
                        if (error != null && error.mCacheKey.equals(holder.coverPath)) {
                            Bitmap def = VolleyLoader.getInstance().get(context, R.drawable.booklist_channel_cover);
                            mDrawableCover.resetDefaultBitmap(def);
                            mDrawableCover.invalidateSelf();
                        }
                    }

                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        // 返回图片有效且仍对应当前条目时显示
                        if (!BitmapUtil.isInvalid(response.mBitmap) && response.mCacheKey.equals(holder.coverPath)) {
                            mDrawableCover.setCoverAnim(response.mBitmap, holder.coverView);
                            mDrawableCover.invalidateSelf();
                        }
                    }
                });
            } else { // 缓存中已有封面
                mDrawableCover.setCover(bitmap);
                mDrawableCover.invalidateSelf();
            }
        }
        // assetsTime is in seconds; the L suffix keeps the multiplication in long, since in int
        // any value above 2,147,483 seconds would overflow.
        date.setTime(book.assetsTime * 1000L);
        String result = dateFormat.format(date);

        // Edit mode: the bare date is shown, includeView marks albums already on the shelf, and
        // both the checkbox and the whole row toggle selection while the status button is hidden.
        if (editMode) {
            holder.timeView.setText(result);
            if (book.mIsInBookShelf) {
                holder.includeView.setVisibility(View.VISIBLE);
            } else {
                holder.includeView.setVisibility(View.INVISIBLE);
            }
            holder.checkBox.setChecked(book.mSelect);
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelect(book);
                }
            });
            holder.statusView.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the row does not change the checkbox itself, so its checked state
                    // is pushed back from book.mSelect after toggling.
                    toggleSelect(book);
                    holder.checkBox.setChecked(book.mSelect);
                }
            });
        } else {
            String dateStr = String.format("购买时间：%s", result);
            // The purchase-time prefix is dropped on narrow screens. Example: widthPixels 720
            // keeps the prefix; 719 shows only the date.
            if (metrics.widthPixels < 720) {
                dateStr = result;
            }
            holder.timeView.setText(dateStr);
            holder.includeView.setVisibility(View.INVISIBLE);
            holder.checkBox.setVisibility(View.INVISIBLE);
            // Views are reused, so the checkbox is forced unchecked in normal mode to clear any
            // state left from edit mode.
            holder.checkBox.setChecked(false);
            holder.statusView.setVisibility(View.VISIBLE);
            // The album is stored as the status view's tag, and that same view is what
            // checkListener receives in the click below.
            holder.statusView.setTag(book);
            holder.statusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkListener != null) {
                        checkListener.onItemClick(v);
                    }
                    // Shelved album: open the player and log a "read" click. The position comes
                    // from the row's cloud_item_position tag, and String.valueOf turns a missing
                    // tag into the text "null".
                    if (book.mIsInBookShelf) {
                        presenter.launchClubPlayer(book.type, book.id);
                        ArrayMap<String, String> map = new ArrayMap<>();
                        map.put("page_type", "my_book");
                        map.put("page_name", "我的书籍");
                        map.put("page_key", "");
                        map.put("cli_res_type", "read");
                        map.put("cli_res_name", book.getBookName());
                        map.put("cli_res_id", book.getBookId());
                        map.put("cli_res_pos", String.valueOf(holder.itemView.getTag(R.id.cloud_item_position)));
                        map.put("block_type", "tab");
                        map.put("block_name", "有声");
                        map.put("block_id", "");
                        map.put("block_pos", "2");
                        BEvent.clickEvent(map, true, null);
                    } else {
                        // When the presenter's view has albumSortType 2, the album is removed from
                        // this list before it is added to the shelf.
                        if (presenter.getView().albumSortType == 2) {
                            removeItem(book);
                        }

                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("albumId", String.valueOf(book.id));
                        map.put("albumName", book.name);
                        map.put("player", book.author);
                        VoiceAlbumCache.addBookToShelf(book.type, map);

                        // The flag and button style are updated in place, so the row shows the
                        // open state at once without a rebind; later binds skip the database
                        // check.
                        book.mIsInBookShelf = true;
                        APP.showToast(APP.getString(R.string.toast_add_bookshelf_success));
                        holder.statusView.setText(APP.getString(R.string.plugin_open));
                        holder.statusView.setBackgroundResource(R.drawable.shape_cloud_button_blue_selector);
                        holder.statusView.setTextColor(ThemeManager.getInstance().getColor(R.color.colorOther4));

                        ArrayMap<String, String> eventMap = new ArrayMap<>();
                        eventMap.put("page_type", "my_book");
                        eventMap.put("page_name", "我的书籍");
                        eventMap.put("page_key", "");
                        eventMap.put("cli_res_type", "join_bookshelf");
                        eventMap.put("cli_res_name", book.getBookName());
                        eventMap.put("cli_res_id", book.getBookId());
                        eventMap.put("cli_res_pos", String.valueOf(holder.itemView.getTag(R.id.cloud_item_position)));
                        eventMap.put("block_type", "tab");
                        eventMap.put("block_name", "有声");
                        eventMap.put("block_id", "");
                        eventMap.put("block_pos", "2");
                        BEvent.clickEvent(eventMap, true, null);
                    }
                }
            });
            // Outside edit mode a tap on the row only notifies checkListener and never toggles
            // selection.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkListener != null) {
                        checkListener.onItemClick(v);
                    }
                }
            });
        }
    }

    /**
     * The progress dialog is shown before the thread is created. Its cancel callback reads
     * addAlbumsThread when it runs and stops whichever thread the field holds at that moment.
     */
    @Override
    protected void addToBookshelf(CloudFragment.AddBookshelfListener addBookShelfListerner) {
        APP.showProgressDialog(APP.getString(R.string.cloud_book_add_bookshelf), new APP.ProgressCancelListener() {
            @Override
            public void onCancel(Object param) {
                if (addAlbumsThread != null)
                    addAlbumsThread.cancel();
            }
        }, null);
        addAlbumsThread = new AddAlbumsThread(addBookShelfListerner, books);
        addAlbumsThread.start();
    }

}
