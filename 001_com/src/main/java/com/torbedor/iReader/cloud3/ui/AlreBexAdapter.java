/*
 * Binds the cloud list's purchased-book rows and drives the actions taken on them. The base
 * adapter inflates or reuses each row and calls bindViewHolder. bindViewHolder checks the shelf
 * database, fills the text and date, and wires edit-mode or normal-mode clicks. It then calls
 * updateStatus for the action button and loads the cover through VolleyLoader. deleteSelected and
 * addToBookshelf each show a cancellable progress dialog and keep their task in a field so that
 * dialog can cancel it. A successful delete comes back through deleteCallback, which removes rows
 * by the comma-separated positions the request was built with.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import cloud.dalvetec.AddCloudBooksThread;
import cloud.dalvetec.BookDeleteTask;
import cloud.dalvetec.AlreBexManager;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.BookshelfSyncManager;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cloud3.vo.AlreBex;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.presenter.CloudPresenter;
import com.torbedor.iReader.ui.view.DrawableCover;

public class AlreBexAdapter extends BaseAlreBexAdapter<AlreBex> {
    /**
     * Kept after deleteSelected starts it so the progress dialog's cancel listener can stop the
     * running request; each new delete replaces it.
     */
    private BookDeleteTask deleteTask;
    /**
     * Held for the same reason as deleteTask: the add-to-shelf dialog's cancel listener reads it
     * when the user cancels.
     */
    private AddCloudBooksThread addShelfTask;

    public AlreBexAdapter(Context ctx) {
        super(ctx);
    }

    /**
     * Linear scan by exact file path that returns the first matching book, or null when nothing
     * matches or the list is empty. The loop resets book to null on each miss so a failed search
     * does not return the last row.
     */
    public AlreBex findByFilePath(String filePath) {
        AlreBex book = null;

        int size = getCount();
        for (int i = 0; i < size; i++) {
            book = getBook(i);
            if (book.getFilePath().equals(filePath)) { // 找到
                break;
            } else {
                book = null;
            }
        }

        return book;
    }

    /**
     * Counts rows whose mIsInBookShelf flag is false, returning 0 when no data was set;
     * bindViewHolder can switch the flag to true, so the count may drop as rows get displayed.
     */
    public int getNotInShelfCount() {
        int count = 0;

        if (books == null) {
            return 0;
        } else {
            int size = books.size();
            for (int i = 0; i < size; i++) {
                AlreBex alreBex = books.get(i);
                if (!alreBex.mIsInBookShelf) {
                    count++;
                }
            }
        }

        return count;
    }

    @Override
    protected void bindViewHolder(BaseAlreBexAdapter<AlreBex>.ViewHolder holder, AlreBex book) {
        // A database hit marks the book as shelved and adopts the database file path only when it
        // contains a dot, so a path without an extension leaves the cloud path in place.
        if (!book.mIsInBookShelf) { // 如果已在书架，就不必再读数据库
            BookItem bookItem = DBAdapter.getInstance().queryBookID(book.mBookId);
            if (bookItem != null) {
                book.mIsInBookShelf = true;
                if (bookItem.mFile != null && bookItem.mFile.contains(".")) {
                    book.setFilePath(bookItem.mFile);
                }
            } else {
                book.mIsInBookShelf = false;
            }
        }

        holder.setAuthor(book.mAuthor, CloudPresenter.keyword);
        holder.setBookName(PATH.getBookNameNoQuotation(book.getBookName()), CloudPresenter.keyword);

        // date and dateFormat are base fields reused for every row, giving the update time as
        // yyyy-MM-dd.
        date.setTime(book.mUpdateTime);
        String result = dateFormat.format(date);

        // In edit mode both the checkbox and the whole row toggle selection through toggleSelect,
        // which keeps the base counters in step; the status button is hidden and includeView marks
        // rows already on the shelf.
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
                    toggleSelect(book);
                    // A row tap changes the flag but not the checkbox, so the checkbox is synced
                    // by hand here; a tap on the checkbox itself already shows the new state.
                    holder.checkBox.setChecked(book.mSelect);
                }
            });
        } else {
            // Normal mode wraps the date in the purchase-time template, but screens narrower than
            // 720 pixels show only the bare formatted date.
            String dateStr = String.format(context.getResources().getString(R.string.cloud_buyBookTime), result);
            if (metrics.widthPixels < 720) {
                dateStr = result;
            }

            holder.timeView.setText(dateStr);
            holder.statusView.setVisibility(View.VISIBLE);

            updateStatus(holder.statusView, book);

            holder.includeView.setVisibility(View.INVISIBLE);
            holder.checkBox.setVisibility(View.INVISIBLE);
            holder.checkBox.setChecked(false);

            // The book is stored as the button's tag because the base itemClickListener reads it
            // back to notify the status listener and re-run updateStatus.
            holder.statusView.setTag(book);
            holder.statusView.setOnClickListener(itemClickListener);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkListener != null) {
                        checkListener.onItemClick(v);
                    }
                }
            });
        }

        // 封面获取
        if (FILE.isExist(book.getFilePath())) {
            // A downloaded file supplies its local cover path; otherwise the cover key comes from
            // BookshelfSyncManager by book id. coverPath doubles as the cache key checked in the
            // callbacks below.
            holder.coverPath = PATH.getBookCoverPath(book.getFilePath());
        } else {
            holder.coverPath = BookshelfSyncManager.getCoverUrl(9, book.mBookId);
        }
        // A valid cached bitmap is drawn at once; otherwise the cover is reset and fetched. Covers
        // are only refreshed when the row's drawable is a DrawableCover, which bindItemView
        // installs on every newly inflated row.
        Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(holder.coverPath);

        Drawable drawable = holder.coverView.getDrawable();
        if (drawable != null && drawable instanceof DrawableCover) {
            DrawableCover mDrawableCover = ((DrawableCover) drawable);
            if (!BitmapUtil.isInvalid(bitmap)) {
                mDrawableCover.setCover(bitmap);
                mDrawableCover.invalidateSelf();
            } else {
                mDrawableCover.resetAnim(holder.coverView);
                String bookId = String.valueOf(book.mBookId);
                if (!StringUtil.isBlank(bookId)) {
                    String url = URL.appendURLParam(URL.URL_COVER_DOWNLOAD + bookId);
                    // The request is keyed by holder.coverPath. Because rows are recycled, the
                    // valid-bitmap and error paths first compare the reply's cache key with the
                    // holder's current coverPath, so a late reply for an earlier book does not
                    // overwrite the current cover.
                    VolleyLoader.getInstance().get(url, holder.coverPath, new ImageListener() {

                        @Override
                        public void onErrorResponse(ErrorVolley error) {
                            if (null != error && error.mCacheKey.equals(holder.coverPath)) {
                                Bitmap def = VolleyLoader.getInstance().get(context, R.drawable.booklist_channel_cover);
                                mDrawableCover.resetDefaultBitmap(def);
                                mDrawableCover.invalidateSelf();
                            }
                        }

                        @Override
                        public void onResponse(ImageContainer response, boolean isImmediate) {
                            if (!BitmapUtil.isInvalid(response.mBitmap) && response.mCacheKey.equals(holder.coverPath)) {
                                mDrawableCover.setCoverAnim(response.mBitmap, holder.coverView);
                                mDrawableCover.invalidateSelf();
                            } else if (BitmapUtil.isInvalid(response.mBitmap)) {
                                Bitmap def = VolleyLoader.getInstance().get(context, R.drawable.booklist_channel_cover);
                                mDrawableCover.setCoverAnim(def, holder.coverView);
                                mDrawableCover.invalidateSelf();
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void updateStatus(TextView tView, AlreBex book) {
        String stauts = null;
        int color = 0;
        int bgRes = 0;

        if (book.mDownStatus == 0) {
            // 手动判断下是否下载完毕
            String filepath = book.getFilePath();
            if (FILE.isExist(filepath)) {
                book.mDownStatus = 4;
            } else {
                DOWNLOAD_INFO info = DownloadManager.getInstance().getDownloadInfo(filepath);
                if (info != null) {
                    book.mDownStatus = info.downloadStatus;
                }
            }
        }

        // Cartoon types ignore download state and only choose between the open label and
        // add-to-shelf.
        if (CartoonUtil.isCartoonType(book.mResType)) {
            if (book.mIsInBookShelf) {
                stauts = APP.getString(R.string.plugin_open);
                color = context.getResources().getColor(R.color.colorOther4);
                bgRes = R.drawable.shape_cloud_button_blue_selector;
            } else {
                stauts = APP.getString(R.string.add_to_bookshelf);
                color = context.getResources().getColor(R.color.color_common_text_accent);
                bgRes = R.drawable.shape_cloud_button_red_selector;
            }
        } else {
            switch (book.mDownStatus) {
                // Statuses 1 and 3 share one label, the accent colour and a transparent background
                // with no button shape.
                case 1:
                case 3:
                    stauts = context.getString(R.string.cloud_down_ing);
                    color = context.getResources().getColor(R.color.color_common_text_accent);
                    bgRes = R.color.transparent;
                    break;
                case 4: // 下载完毕
                    if (book.mIsInBookShelf) {
                        stauts = APP.getString(R.string.plugin_open);
                        color = context.getResources().getColor(R.color.colorOther4);
                        bgRes = R.drawable.shape_cloud_button_blue_selector;
                    } else {
                        stauts = context.getString(R.string.add_to_bookshelf);
                        color = context.getResources().getColor(R.color.color_common_text_accent);
                        bgRes = R.drawable.shape_cloud_button_red_selector;
                    }
                    break;
                // Any other status, including an unresolved 0, shows the download label for
                // shelved books and add-to-shelf otherwise.
                default:
                    if (book.mIsInBookShelf) {
                        stauts = APP.getString(R.string.plugin_down);
                        color = context.getResources().getColor(R.color.colorOther4);
                        bgRes = R.drawable.shape_cloud_button_blue_selector;
                    } else {
                        stauts = context.getString(R.string.add_to_bookshelf);
                        color = context.getResources().getColor(R.color.color_common_text_accent);
                        bgRes = R.drawable.shape_cloud_button_red_selector;
                    }
                    break;
            }
        }
        tView.setBackgroundResource(bgRes);
        tView.setText(stauts);
        tView.setTextColor(color);
    }

    @Override
    protected void deleteSelected() {
        // Net type -1 stops the delete before anything is collected, so the selection stays as it
        // was.
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.tip_net_error);
            return;
        }

        StringBuilder ids = new StringBuilder();
        StringBuilder pos = new StringBuilder();
        boolean isShowToast = false;

        if (books != null && books.size() > 0) {
            int count = books.size();
            for (int i = 0; i < count; i++) {
                AlreBex item = books.get(i);
                // Selected books with a DownloadManager entry or pending chapter-pack tasks are
                // skipped and only cause the tip toast afterwards; the rest add their id and list
                // index.
                if (item.mSelect) {
                    DOWNLOAD_INFO dInfor = DownloadManager.getInstance().getDownloadInfo(item.getFilePath());
                    if (dInfor != null || SerializedEpubHelper.hasChapPackTasks(item.mBookId)) {
                        isShowToast = true;
                        continue;
                    }
                    ids.append(String.valueOf(item.mBookId));
                    ids.append(",");

                    pos.append(String.valueOf(i));
                    pos.append(",");
                }
            }

            // Strips the trailing comma from both lists. Example: selected indices 0, 2 and 5 with
            // ids 11, 13 and 16 give ids "11,13,16" and pos "0,2,5"; pos stays ascending, which
            // removeItemsAt relies on.
            if (ids.length() > 0) {
                ids = ids.deleteCharAt(ids.length() - 1);
                pos = pos.deleteCharAt(pos.length() - 1);
            }
        }

        // Nothing is sent when every selected book was skipped, though the tip toast still shows.
        if (ids.length() > 0) {
            APP.showProgressDialog(APP.getString(R.string.cloud_book_delete), new APP.ProgressCancelListener() {
                @Override
                public void onCancel(Object param) {
                    if (deleteTask != null) {
                        deleteTask.cancel();
                    }
                }
            }, null);

            // Positions travel with the request and return in the callback, so the rows removed
            // are the ones that were sent.
            deleteTask = new BookDeleteTask(ids.toString(), pos.toString());
            deleteTask.delete(deleteCallback);
        }

        if (isShowToast) {
            APP.showToast(R.string.cloud_book_delete_tips);
        }
    }

    @Override
    protected void addToBookshelf(CloudFragment.AddBookshelfListener addBookShelfListerner) {
        APP.showProgressDialog(APP.getString(R.string.cloud_book_add_bookshelf), new APP.ProgressCancelListener() {
            @Override
            public void onCancel(Object param) {
                if (addShelfTask != null) {
                    addShelfTask.cancel();
                }
            }
        }, null);

        addShelfTask = new AddCloudBooksThread(addBookShelfListerner, books);
        addShelfTask.start();
    }

    /**
     * Hides the progress dialog for every status. Status 0 shows the network error toast. Status 5
     * shows success, drops the ids from AlreBexManager and posts removeItemsAt to the
     * application's handler, so the list changes run on that handler's thread. Any other status
     * only closes the dialog.
     */
    private BookDeleteTask.DeleteCallback deleteCallback = new BookDeleteTask.DeleteCallback() {
        @Override
        public void onResult(int status, String bookIds, final String pos) {
            APP.hideProgressDialog();
            switch (status) {
                case 0:
                    APP.showToast(R.string.tip_net_error);
                    break;
                case 5:
                    APP.showToast(R.string.cloud_book_delete_success);
                    AlreBexManager.getInstance().removeBooks(bookIds);
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            removeItemsAt(pos);
                        }
                    });
                    break;
            }
        }
    };
}
