/*
 * Binds the books of one bookshelf folder to recycled BookImageFolderView cells in a grid and
 * keeps their selection state in the BookshelfItemManager singleton, with books keyed by their
 * addTime. getView resets each cell and picks its image status from the current shelf mode. It
 * then adds the book and sets its cover. setChecked and isChecked read and write the manager, and
 * a successful change triggers a redraw and the optional SelectionChangeListener. One position can
 * be hidden through setHiddenPosition. The base class registers the adapter for price-remind
 * updates, so those also refresh the grid.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.concurrent.CopyOnWriteArrayList;


public class FolderBookAdapter extends PriceRemindAdapter2 implements ShelfGrid.ShelfAdapter, ShelfSelectionCallback {

    private CopyOnWriteArrayList<ShelfBook> books;
    private Context context;
    /**
     * The -100 sentinel matches no adapter position, so no cell is hidden until setHiddenPosition
     * is called.
     */
    private int hiddenPosition = -100;
	/**
	 * Used as the previous book id when a recycled cell holds no book, so the id comparison in
	 * getView still has a value to test.
	 */
	private int noPosition = -1;
    public SelectionChangeListener selectionListener;

    public FolderBookAdapter(Context context, CopyOnWriteArrayList<ShelfBook> books) {
        super();
        this.context = context;
        this.books = books;
    }

    public void setSelectionListener(SelectionChangeListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Stores the given list reference as is and redraws, so later changes to that list show up on
     * the next refresh.
     */
    public void setBooks(CopyOnWriteArrayList<ShelfBook> data) {
        books = data;
        notifyDataSetChanged();
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        BookImageFolderView view = null;
        ShelfBook holder = null;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (BookImageFolderView) inflater.inflate(
                    R.layout.bookshelf_grid_folder_item, null);
        } else {
            view = (BookImageFolderView) convertView;
        }
        view.updateCovers();
		// The previous book id has to be read before reset() clears the cell's holders.
		// Interpolated times are then reset only when the recycled cell now shows a different
		// book, so a cell that redraws the same book keeps its running animation.
		int book_id = noPosition;
		if (view.getBookHolder(0) != null)
			book_id = view.getBookHolder(0).bookId;
		view.reset();
		// books.get expects position to be within 0..getCount()-1, which the grid guarantees by
		// asking getCount first.
		holder = books == null ? null : books.get(position);
        if (holder != null) {
            if (holder.bookId != book_id)
                view.resetInterpolatedTimes();
            view.setFolderName(holder.fileSuffix);
			// Selected and Edit statuses apply only in the two edit modes; any other mode shows
			// the plain Normal status.
			if (BookshelfItemManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Edit_Normal ||
					BookshelfItemManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Eidt_Drag) {
				// Selected books are also passed back to the manager through updateBook.
				boolean isSelected = BookshelfItemManager.getInstance().containsBook(holder.addTime);
				if (isSelected) {
					view.setmImageStatus(BookImageView.ImageStatus.Selected);
					BookshelfItemManager.getInstance().updateBook(holder);
				} else {
					view.setmImageStatus(BookImageView.ImageStatus.Edit);
				}
			} else {
				view.setmImageStatus(BookImageView.ImageStatus.Normal);
			}
            BookSHUtil.refreshDownloadState(holder);
            view.addBook(holder);
            String path = PATH.getBookCoverPath(holder.uuid);
            // 防止链接加载类型由于读取本地路径
            if ((holder.bookType == 12) && path.equals(holder.shortName)) {
                // This writes to the shared ShelfBook, so the cleared shortName stays cleared for
                // every later bind of this book.
                holder.shortName = "";
            }
            view.setCover(context, 10, BitmapUtil.getDefaultCover(holder.bookType), holder.shortName, holder.isLocal, false, holder.isPriceRemind, holder.isRemoved);
            Util.setContentDesc(view, "bookself_folder_ebook_cover");
        }
		// Both branches are needed because cells are recycled: without the VISIBLE branch, a cell
		// once used at the hidden position would stay invisible.
		if (position == hiddenPosition) {
			view.setVisibility(View.INVISIBLE);
		} else {
			view.setVisibility(View.VISIBLE);
		}
		if (position == 0
                && Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            view.invalidate();
        }
        return view;
    }

    @Override
    public int getCount() {
        return books == null ? 0 : books.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns true for an empty folder, and false at the first book the manager does not contain.
     * Any exception during the loop, such as the list changing size, also yields false.
     */
    public boolean areAllSelected() {
        try {
            for (int i = 0; i < getCount(); i++) {
                ShelfBook b = books.get(i);
                if (!BookshelfItemManager.getInstance().containsBook(b.addTime)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {

        }
        return false;
    }

    @Override
    public void setHiddenPosition(int hiddenPosition) {
        this.hiddenPosition = hiddenPosition;

    }

    @Override
    public int getHiddenPosition() {
        return hiddenPosition;
    }

    /**
     * A null observer is ignored instead of being passed to the base adapter.
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    /**
     * The selection is stored only in the manager. A redraw and the listener callback happen only
     * when addBook or removeBook reports a change, so re-checking a book without a change fires
     * nothing.
     */
    @Override
    public void setChecked(int position, boolean value) {
        ShelfBook b = books == null ? null : books.get(position);
        LOG.I("AbsViewGridBookShelf","AbsViewGridBookShelf setSelected index:" + position + " selected:" + value + " holder:" + b);
        if (b != null) {
            boolean changed = false;
            if (value) {
                changed = BookshelfItemManager.getInstance().addBook(b);
            } else {
                changed = BookshelfItemManager.getInstance().removeBook(b);
            }
            if (changed) {
                notifyDataSetChanged();
                if (selectionListener != null) {
                    selectionListener.onSelectionChanged(position, value);
                }
            }
        }
    }

    @Override
    public boolean isChecked(int position) {
        ShelfBook b = books == null ? null : books.get(position);
        if (b != null) {
            return BookshelfItemManager.getInstance().containsBook(b.addTime);
        }
        return false;
    }

    /**
     * 是否可选
     */
    @Override
    public boolean isSelectable(int position) {
        return true;
    }

    @Override
    public int getSelectedCount() {
        return getCount();
    }

    /**
     * Package-private callback receiving the position and the new checked value after a selection
     * change.
     */
    interface SelectionChangeListener {
        public void onSelectionChanged(int position, boolean value);
    }
}
