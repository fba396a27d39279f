/*
 * Adds each selected album that is not yet on the shelf to the voice shelf, on a background
 * thread, and reports progress through the listener. Status 0 is sent before any work, 1 when a
 * cancel is seen, and 2 after the loop. All shelf writes happen inside one DBAdapter transaction.
 */
package cloud.dalvetec;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.cloud3.vo.Album;
import app.voice.cache.VoiceAlbumCache;

import java.util.HashMap;
import java.util.List;

public class AddAlbumsThread extends Thread {
	private CloudFragment.AddBookshelfListener listener;
	protected List<Album> albums;
	/**
	 * Set by cancel from another thread and checked once per album, so the album being written
	 * finishes before the loop stops.
	 */
	private boolean cancelled = false;

	public AddAlbumsThread(CloudFragment.AddBookshelfListener listener,
			List<Album> albums) {
		this.listener = listener;
		this.albums = albums;
		this.cancelled = false;
	}

	@Override
	public void run() {
		super.run();
		if (listener != null) {
			listener.onStatusChanged(0);
		}
		Album book = null;
		int size = 0;
		try {
			DBAdapter.getInstance().beginTransaction();
			size = albums == null ? 0 : albums.size();
			for (int i = 0; i < size; i++) {
				// Returning here skips setTransactionSuccessful, but the finally block still ends
				// the transaction, and status 2 is never sent.
				if (cancelled) {
					if (listener != null) {
						listener.onStatusChanged(1);
					}
					return;
				}
				book = albums.get(i);
				// Unselected albums and albums already on the shelf are skipped without any
				// callback.
				if (!book.mSelect || book.mIsInBookShelf) {
					continue;
				}
				HashMap<String, String> albumInfo = new HashMap<String, String>();
				albumInfo.put("albumId", String.valueOf(book.id));
				albumInfo.put("albumName", book.name);
				albumInfo.put("player", book.author);
				VoiceAlbumCache.addBookToShelf(book.type, albumInfo);
			}
			DBAdapter.getInstance().setTransactionSuccessful();
		} finally {
			DBAdapter.getInstance().endTransaction();
		}
		if (listener != null) {
			listener.onStatusChanged(2);
		}
	}

	public void cancel() {
		cancelled = true;
	}
}
