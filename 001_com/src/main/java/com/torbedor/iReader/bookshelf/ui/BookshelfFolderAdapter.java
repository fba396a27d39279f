/*
 * Renders a grid of shelf folders, each cell showing a folder name and up to four book covers read
 * from the database. When showShelfFolder is set, position 0 is an extra cell for books with no
 * category, and the other positions shift down by one into the wrapped cursor list. Each getView
 * call opens its own book cursor, reads at most four rows into ShelfBook holders, fills cover
 * slots 0 to 3 and closes the cursor before returning. The selection callbacks report nothing as
 * checked or selectable.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;

public class BookshelfFolderAdapter extends PriceRemindAdapter2 implements ShelfSelectionCallback {

    private Context context;
    /**
     * Folder rows wrapped from the constructor's cursor. It is indexed by adapter position, minus
     * one when the leading extra cell is shown.
     */
    private ShelfCursorList folderBooks;
    /**
     * When true, getCount adds one and position 0 becomes the uncategorised cell.
     */
    private boolean showShelfFolder;

    /**
     * The parent argument is not stored. Only the cursor and the flag shape what the adapter
     * shows.
     */
    public BookshelfFolderAdapter(Context context, ViewGridMoveToFolder parent, Cursor cursor, boolean flag) {
        this.context = context;
        folderBooks = new ShelfCursorList(context, cursor);
        showShelfFolder = flag;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        BookImageFolderView iv1 = null;
        if (convertView == null) {
            iv1 = (BookImageFolderView) ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.bookshelf_grid_folder_item, null);
        } else {
            iv1 = (BookImageFolderView) convertView;
        }
        iv1.updateCovers();

        Cursor cursorBooks = null;

        // The leading cell queries every book without a category instead of reading a folder row.
        if (showShelfFolder && position == 0) {
            cursorBooks = DBAdapter.getInstance().queryAllBookWithoutCategory();
            iv1.setFolderName(APP
                    .getString(R.string.bksh_all_class));

            FolderDrawable folderDrawable = new FolderDrawable();
            folderDrawable.setFolderName(context.getResources().getString(R.string.bookshelf__general__without_category));
            iv1.setmClassfyNameDrawable(folderDrawable);
        } else {
            // Example with the flag set: position 3 maps to folder row 2, because row 0 of the
            // list sits at position 1.
            int index = showShelfFolder ? position - 1 : position;
            LocalBookInfo bookInfo = folderBooks.loadShelfItem(index);

            iv1.setFolderName(bookInfo.bookName);
            // Folder contents are looked up by the folder's name, so the query is keyed on
            // bookName, not on an id.
            cursorBooks = DBAdapter.getInstance()
                    .queryShelfItemBooks(bookInfo.bookName, null, null);

            FolderDrawable folderDrawable = new FolderDrawable();
            folderDrawable.setFolderName(bookInfo.bookName);
            iv1.setmClassfyNameDrawable(folderDrawable);
        }

        iv1.reset();
        iv1.setFolder(true);

        if (cursorBooks != null) {
            // At most four rows are read, one per cover slot. Example: a cursor with two rows
            // fills slots 0 and 1, then takes the else branch twice and posts an invalidate for
            // each empty slot.
            for (int count = 0; count < 4; count++) {
                if (cursorBooks.moveToNext()) {
                    ShelfBook bookholder = DBAdapter.getInstance().creatHolder(
                            cursorBooks);
                    if (bookholder != null) {

                        // For type 5 holders, extra fields come from the catalog row whose id is
                        // the holder's addTime. If the query throws, the holder keeps its current
                        // values, and the finally block still closes the catalog cursor.
                        if (bookholder.bookType == 5) {
                            Cursor csCatalog = null;
                            try {
                                csCatalog = DBAdapter.getInstance().queryCatalogItemById(bookholder.addTime);
                                if (csCatalog.moveToFirst()) {
                                    bookholder.sourceType = csCatalog.getInt(csCatalog
                                            .getColumnIndex("resource_type"));
                                    bookholder.resourceName = csCatalog
                                            .getString(csCatalog
                                                    .getColumnIndex("resource_name"));
                                    bookholder.readerType = csCatalog
                                            .getInt(csCatalog
                                                    .getColumnIndex("resource_id"));
                                    bookholder.fileType = csCatalog
                                            .getInt(csCatalog
                                                    .getColumnIndex("resource_version"));
                                }
                            } catch (Exception e) {

                            } finally {
                                Util.close(csCatalog);
                            }
                        }

                        String defaultFolderCover = PATH.getBookCoverPath(bookholder.uuid);
                        // A type 12 book whose cover path equals the default path for its uuid
                        // gets an empty shortName. setCover then receives an empty path alongside
                        // the default-cover resource for that type.
                        if (bookholder.bookType == 12 && defaultFolderCover.equals(bookholder.shortName)) {
                            bookholder.shortName = "";
                        }

                        // Download state is refreshed before the holder is handed to the view, so
                        // the cell sees current state.
                        BookSHUtil.refreshDownloadState(bookholder);
                        iv1.addBook(bookholder);
                        // The cover slot index is the loop counter, so books fill slots in cursor
                        // order.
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
                } else {
                    iv1.postInvalidate();
                }
            }
        }
        // The cursor opened in either branch is closed here after all four reads, on every path
        // that reaches return.
        if (cursorBooks != null) {
            cursorBooks.close();
        }
        return iv1;
    }

    @Override
    public int getCount() {
        // Example: three folder rows with the flag set gives four cells; without the flag it gives
        // three.
        return showShelfFolder ? (folderBooks.getCount() + 1) : folderBooks.getCount();
    }

    @Override
    public Object getItem(int position) {
        // Cells are built straight from the cursor list by position, so no item object is exposed.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // A null observer is dropped here instead of being passed to the base class.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    @Override
    public void setChecked(int index, boolean value) {
    }

    @Override
    public boolean isChecked(int index) {
        return false;
    }

    @Override
    public boolean isSelectable(int index) {
        return false;
    }

    /**
     * This returns the cell count, not a count of checked items, which stay false here.
     */
    @Override
    public int getSelectedCount() {
        return getCount();
    }
}
