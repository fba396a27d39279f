/*
 * Inserts a local book record for each selected cloud book not yet on the shelf, on a background
 * thread. It reports status 0 at the start, 1 on cancel and 2 when the loop ends. Unlike the album
 * thread, it opens no transaction around the inserts.
 */
package cloud.dalvetec;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.cloud3.vo.AlreBex;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.List;
import java.util.UUID;

/**
 * @see 单独线程添加书籍到本地
 */
public class AddCloudBooksThread extends Thread {
	private CloudFragment.AddBookshelfListener listener;
	protected List<AlreBex> books;
	private boolean cancelled = false;

	public AddCloudBooksThread(CloudFragment.AddBookshelfListener listener,
			List<AlreBex> books) {
		this.listener = listener;
		this.books = books;
		this.cancelled = false;
	}

	@Override
	public void run() {
		super.run();
		if (listener != null) {
			listener.onStatusChanged(0);
		}
		AlreBex book = null;
		int size = books == null ? 0 : books.size();
		for (int i = 0; i < size; i++) {
			if (cancelled) {
				if (listener != null) {
					listener.onStatusChanged(1);
				}
				return;
			}
			book = books.get(i);
			// Unselected books and books already on the shelf are skipped without any callback.
			if (!book.mSelect || book.mIsInBookShelf) {
				continue;
			}
			BookItem item = new BookItem();
			item.mBookID = book.mBookId;
			item.mName = book.getBookName();
			// 设置系统id
			item.mFile = UUID.randomUUID().toString();
			DBAdapter.getInstance().insertBook(item);
		}
		if (listener != null) {
			listener.onStatusChanged(2);
		}
	}

	public void cancel() {
		cancelled = true;
	}
}
