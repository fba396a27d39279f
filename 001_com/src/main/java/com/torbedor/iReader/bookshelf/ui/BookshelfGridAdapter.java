/*
 * Renders the main bookshelf grid, reading each position from BookshelfSyncManager and drawing a
 * single book (types 1 and 5) or a folder (type 2) into a BookImageView. Edit and selected states
 * come from BookshelfItemManager, which keeps selected books keyed by addTime. setChecked,
 * isChecked and selectFolderBooks map a position or a folder name to its books, add or remove them
 * in that manager, and call notifyDataSetChanged only when a call reports a change. hiddenPosition
 * is shared with the grid's drag handling, so the cell at that position is drawn invisible. For
 * recycled views, the first book id the view held before is compared with its new content to
 * decide whether the cover animation restarts.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.PageEventReporter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.bookshelf.manager.BookshelfSyncManager;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 书架网格适配器
 */
public class BookshelfGridAdapter extends PriceRemindAdapter2 implements ShelfGrid.FolderSelectListener, ShelfGrid.ShelfAdapter, ShelfSelectionCallback {

    /**
     * 拖动时隐藏的位置
     */
    private int hiddenPosition = -100;
    /**
     * Used to build cells and load covers in getView.
     */
    private Context context;

    private int lastPosition = -1;

    public BookshelfGridAdapter(Context context) {
        this.context = context;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        BookImageView iv1 = null;
        // New cells are built in code with a fixed height of 172 dp and given an id. Only recycled
        // cells call updateCovers.
        if (convertView == null) {
            iv1 = new BookImageView(context);
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Util.dipToPixelRounded(172));
            iv1.setId(R.id.iv_item_view);
            iv1.setLayoutParams(layoutParams);
        } else {
            iv1 = (BookImageView) convertView;
            iv1.updateCovers();
        }
        // A null bean means this position has no shelf data. This happens, for example, at
        // position 0 of an empty shelf, where getCount still returns 1, so the cell is hidden as a
        // placeholder.
        BookshelfSyncManager.ShelfBean shelfBean = BookshelfSyncManager.getInstance().getShelfBean(position);
        LocalBookInfo shelfItem = shelfBean == null ? null : shelfBean.item;

        if (shelfItem == null) {
            //填充空白
            iv1.setVisibility(View.INVISIBLE);
        } else {
            // A recycled cell may have been hidden as a placeholder or a drag target, so it is
            // made visible again before it is filled.
            if (iv1.getVisibility() == View.INVISIBLE) {
                iv1.setVisibility(View.VISIBLE);
            }

            ShelfBook bookholder = null;
            String pageDesc = "";

            // Holds the bookId of the recycled view's first holder, or -1. Both branches read it
            // before reset and compare it later to decide whether the animation restarts.
            int lastId = -1;
            //先重置
            iv1.setFolderBackground(R.drawable.bookshelf__folder_item_view__background);

            switch (shelfItem.bookType) {
                // Type 5 always restarts the animation and falls through to the type 1 code with
                // its own description prefix.
                case 5:
                    pageDesc = "bookshelf_plus_cover";
                    iv1.resetInterpolatedTimes();
                    // 继续按单本书处理
                case 1:
                    // Example: a type 1 book named "A" ends with the description
                    // "bookshelf_ebook_cover/A", and a type 5 book ends with
                    // "bookshelf_plus_cover/A".
                    pageDesc = "".equals(pageDesc) ? "bookshelf_ebook_cover" : pageDesc;
                    // 取值之前，不然为空
                    lastId = iv1.getBookHolder(0) != null ? iv1.getBookHolder(0).bookId : -1;
                    // 重置
                    iv1.reset();
                    iv1.setFolder(false);
                    bookholder = shelfBean.book;
                    if (bookholder != null) {
                        pageDesc += "/" + bookholder.bookName;
                        if (bookholder.bookId != lastId) {
                            // 不是上次的数据时重置动画
                            iv1.resetInterpolatedTimes();
                        }
                        BookSHUtil.refreshDownloadState(bookholder);
                        iv1.addBook(bookholder);
                        // In either edit mode, type 13 books are hidden. Other books show as
                        // Selected when the manager holds their addTime, and updateBook then
                        // refreshes the manager's stored holder with this instance.
                        if (BookshelfItemManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Edit_Normal
                                || BookshelfItemManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Eidt_Drag) {
                            if (bookholder.bookType == 13) {
                                iv1.setVisibility(View.INVISIBLE);
                            } else {
                                boolean needSelectedBook = BookshelfItemManager.getInstance().containsBook(bookholder.addTime);
                                if (needSelectedBook) {
                                    BookshelfItemManager.getInstance().updateBook(bookholder);
                                    iv1.setmImageStatus(BookImageView.ImageStatus.Selected);
                                } else {
                                    iv1.setmImageStatus(BookImageView.ImageStatus.Edit);
                                }
                            }
                        } else {
                            // In normal mode, type 13 books are made visible again, which undoes
                            // the edit-mode hiding on a recycled cell.
                            iv1.setmImageStatus(BookImageView.ImageStatus.Normal);
                            if (bookholder.bookType == 13) {
                                iv1.setVisibility(View.VISIBLE);
                            }
                        }
                        // Unlike the folder branch, this clears only the local path. The holder's
                        // shortName stays unchanged.
                        String defaultCover = PATH.getBookCoverPath(bookholder.uuid);
                        String path = bookholder.shortName;
                        if (bookholder.bookType == 12 && defaultCover.equals(bookholder.shortName)) {
                            path = "";
                        }
                        // Single books draw into cover slot 10, while folders use slots 0 to 3.
                        iv1.setCover(
                                context,
                                10,
                                BitmapUtil.getDefaultCover(bookholder.bookType),
                                path,
                                bookholder.isLocal,
                                false,
                                bookholder.isPriceRemind,
                                bookholder.isRemoved);
                    }
                    break;
                case 2:
                    // A folder's description is only this prefix, with no book name added.
                    pageDesc = "".equals(pageDesc) ? "bookshelf_folder_cover" : pageDesc;
                    //取值之前，不然为空
                    lastId = iv1.getBookHolder(0) != null ? iv1.getBookHolder(0).bookId : -1;
                    //重置
                    iv1.reset();
                    iv1.setFolder(true);
                    iv1.setFolderName(shelfItem.bookName);
                    // Tapping the folder's select-all control calls back into selectFolderBooks
                    // with this folder's name.
                    iv1.setOnFolderSelectAllListener(this);

                    FolderDrawable folderDrawable = new FolderDrawable();
                    folderDrawable.setFolderName(shelfItem.bookName);
                    iv1.setmClassfyNameDrawable(folderDrawable);
                    // Stays true, so the animation restarts, unless one of the first four books
                    // drawn has the id the view showed first before.
                    boolean disNotify = true;
                    int selectedCount = 0;
                    // 编辑模式
                    if (BookshelfItemManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Edit_Normal ||
                            BookshelfItemManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Eidt_Drag) {
                        iv1.setmImageStatus(BookImageView.ImageStatus.Edit);
                    } else {
                        iv1.setmImageStatus(BookImageView.ImageStatus.Normal);
                    }
                    // Every book in the folder is checked for selection, but only the first four
                    // are drawn. Example: six books with two selected draw covers in slots 0 to 3
                    // and report a selected count of 2.
                    CopyOnWriteArrayList<ShelfBook> folderBookHolders = BookshelfSyncManager.getInstance().getFolderBooks(shelfItem.bookName);
                    int folderBookHoldersSize = folderBookHolders == null ? 0 : folderBookHolders.size();
                    for (int count = 0; count < folderBookHoldersSize; count++) {
                        bookholder = folderBookHolders.get(count);
                        if (bookholder != null) {
                            boolean needSelectedBook = BookshelfItemManager.getInstance().containsBook(bookholder.addTime);
                            if (needSelectedBook) {
                                if (bookholder != null) {
                                    BookshelfItemManager.getInstance().updateBook(bookholder);
                                }
                                selectedCount++;
                            }
                        } else {
                            // A null entry still uses up its index, so its cover slot stays empty.
                            continue;
                        }

                        if (count <= 3) {
                            String defaultFolderCover = PATH.getBookCoverPath(bookholder.uuid);
                            // Here the cleared path is written into the holder itself, so the
                            // change persists in the folder list returned by BookshelfSyncManager.
                            if (bookholder.bookType == 12 && defaultFolderCover.equals(bookholder.shortName)) {
                                bookholder.shortName = "";
                            }
                            // 仍包含上次的首本书时不重置动画
                            if (lastId == bookholder.bookId) {
                                disNotify = false;
                            }
                            BookSHUtil.refreshDownloadState(bookholder);
                            iv1.addBook(bookholder);
                            switch (count) {
                                case 0:
                                    iv1.setCover(context, 0, BitmapUtil.getDefaultCover(bookholder.bookType),
                                            bookholder.shortName, bookholder.isLocal, false, bookholder.isPriceRemind, bookholder.isRemoved);
                                    break;
                                case 1:
                                    iv1.setCover(context, 1, BitmapUtil.getDefaultCover(bookholder.bookType),
                                            bookholder.shortName, bookholder.isLocal, false, bookholder.isPriceRemind, bookholder.isRemoved);
                                    break;
                                case 2:
                                    iv1.setCover(context, 2, BitmapUtil.getDefaultCover(bookholder.bookType),
                                            bookholder.shortName, bookholder.isLocal, false, bookholder.isPriceRemind, bookholder.isRemoved);
                                    break;
                                case 3:
                                    iv1.setCover(context, 3, BitmapUtil.getDefaultCover(bookholder.bookType),
                                            bookholder.shortName, bookholder.isLocal, false, bookholder.isPriceRemind, bookholder.isRemoved);
                                    break;

                            }
                        }
                    }
                    if (disNotify) {
                        iv1.resetInterpolatedTimes();
                    }
                    // The folder cell shows how many of its books are currently selected.
                    iv1.setFolderSelectedBookCounts(selectedCount);
                    break;
                default:
                    break;
            }
            // The content description is set even when the type matches no case, and then it is
            // the empty string.
            Util.setContentDesc(iv1, pageDesc);

            // 正常显示
            if (bookholder != null && bookholder.bookType != 13) {
                // 拖动过程中隐藏目标位置
                if (hiddenPosition == position) {
                    iv1.setVisibility(View.INVISIBLE);
                } else {
                    iv1.setVisibility(View.VISIBLE);
                }
            }
            if (position == 0 && Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                iv1.invalidate();
            }

        }
        return iv1;
    }

    @Override
    public int getCount() {
        int count = BookshelfSyncManager.getInstance().getShelfCount();
        // An empty shelf still reports one cell, which getView draws as an invisible placeholder.
        return count == 0 ? 1 : count;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void setHiddenPosition(int position) {
        this.hiddenPosition = position;
    }

    @Override
    public int getHiddenPosition() {
        return hiddenPosition;
    }


    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // A null observer is dropped here instead of being passed to the base class.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    @Override
    public void setChecked(int position, boolean value) {
        // For a folder, every non-null book is added or removed. For a single book, only that
        // holder is. Any single true result from the manager triggers one notifyDataSetChanged at
        // the end.
        BookshelfSyncManager.ShelfBean shelfBean = BookshelfSyncManager.getInstance().getShelfBean(position);

        boolean needNotifyDataSetChanged = false;

        if (shelfBean != null) {
            if (BookshelfSyncManager.isFolderBean(shelfBean)) {
                CopyOnWriteArrayList<ShelfBook> folderBookHolders = BookshelfSyncManager.getInstance().getFolderBooks(shelfBean.item.bookName);
                int folderBookHoldersSize = folderBookHolders == null ? 0 : folderBookHolders.size();
                for (int count = 0; count < folderBookHoldersSize; count++) {
                    ShelfBook bookHolder = folderBookHolders.get(count);
                    if (bookHolder != null) {
                        boolean flag;
                        if (value) {
                            flag = BookshelfItemManager.getInstance().addBook(bookHolder);
                        } else {
                            flag = BookshelfItemManager.getInstance().removeBook(bookHolder);
                        }
                        if (flag) {
                            needNotifyDataSetChanged = true;
                        }
                    }
                }
            } else {
                if (value) {
                    needNotifyDataSetChanged = BookshelfItemManager.getInstance().addBook(shelfBean.book);
                } else {
                    needNotifyDataSetChanged = BookshelfItemManager.getInstance().removeBook(shelfBean.book);
                }
            }
        }

        if (needNotifyDataSetChanged) {
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean isChecked(int position) {
        boolean notifyDataSetChanged = false;
        // A folder counts as checked only when every non-null book's addTime is held by the
        // manager, so a folder with no books returns true. A missing bean returns false.
        BookshelfSyncManager.ShelfBean shelfBean = BookshelfSyncManager.getInstance().getShelfBean(position);

        if (shelfBean != null) {
            if (BookshelfSyncManager.isFolderBean(shelfBean)) {
                CopyOnWriteArrayList<ShelfBook> folderBookHolders = BookshelfSyncManager.getInstance().getFolderBooks(shelfBean.item.bookName);
                int folderBookHoldersSize = folderBookHolders == null ? 0 : folderBookHolders.size();
                for (int count = 0; count < folderBookHoldersSize; count++) {
                    ShelfBook bookHolder = folderBookHolders.get(count);
                    if (bookHolder != null) {
                        boolean flag = BookshelfItemManager.getInstance().containsBook(bookHolder.addTime);
                        if (!flag) {
                            return false;
                        }
                    }
                }
                notifyDataSetChanged = true;
            } else {
                ShelfBook bookHolder = shelfBean.book;
                notifyDataSetChanged = bookHolder != null ? BookshelfItemManager.getInstance().containsBook(bookHolder.addTime) : false;
            }
        }
        return notifyDataSetChanged;
    }

    @Override
    public boolean isSelectable(int position) {
        // Only items of type 1, 3 or 2 can be selected. Blank positions and every other type
        // return false.
        BookshelfSyncManager.ShelfBean shelfBean = BookshelfSyncManager.getInstance().getShelfBean(position);
        LocalBookInfo shelfItem = shelfBean == null ? null : shelfBean.item;
        if (shelfItem != null) {
            return shelfItem.bookType == 1
                    || shelfItem.bookType == 3
                    || shelfItem.bookType == 2;
        } else {
            return false;
        }
    }

    @Override
    public int getSelectedCount() {
        // This returns the cell count from getCount, including the placeholder cell on an empty
        // shelf.
        return getCount();
    }

    @Override
    public void selectFolderBooks(String folderName) {
        // Toggles the whole folder. If any book is unselected, all books are added. Otherwise all
        // are removed. Example: three books with two selected adds all three and reports a
        // "choose_file" event. With all three selected, it removes them and reports nothing.
        if (!TextUtils.isEmpty(folderName)) {
            CopyOnWriteArrayList<ShelfBook> folderBookHolders = BookshelfSyncManager.getInstance().getFolderBooks(folderName);
            int folderBookHoldersSize = folderBookHolders == null ? 0 : folderBookHolders.size();
            boolean flagSelectedFolder = false;
            // The first pass only decides direction and stops at the first book whose addTime the
            // manager does not hold.
            for (int count = 0; count < folderBookHoldersSize; count++) {
                ShelfBook bookHolder = folderBookHolders.get(count);
                if (bookHolder != null) {
                    boolean flag = BookshelfItemManager.getInstance().containsBook(bookHolder.addTime);
                    if (!flag) {
                        flagSelectedFolder = true;
                        break;
                    }
                }
            }
            boolean notifyDataSetChanged = false;
            for (int count = 0; count < folderBookHoldersSize; count++) {
                ShelfBook bookHolder = folderBookHolders.get(count);
                if (bookHolder != null) {
                    boolean flag;
                    if (flagSelectedFolder) {
                        flag = BookshelfItemManager.getInstance().addBook(bookHolder);
                    } else {
                        flag = BookshelfItemManager.getInstance().removeBook(bookHolder);
                    }
                    if (flag) {
                        notifyDataSetChanged = true;
                    }
                }
            }
            // The event is reported, and the grid refreshed, only when the manager reports at
            // least one change.
            if (notifyDataSetChanged) {
                if (flagSelectedFolder) {
                    PageEventReporter.clickBookshelfItem("choose_file", "", "", "", "", "edit");
                }
                notifyDataSetChanged();
            }
        }
    }
}
