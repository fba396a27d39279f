/*
 * Listens for the bookshelf update-cover broadcast and applies the path in its key_cover_path
 * extra in one of two ways, chosen by the bookCover given at construction. With a book key it
 * stores the path as that book's cover in the database; without one it scales the image into the
 * user reader theme background and switches to that theme. After the update, an optional
 * CoverUpdateListener is told the new path.
 */
package com.torbedor.iReader.bookshelf.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.DayTheme;
import com.torbedor.iReader.tools.BitmapUtil;

import java.io.IOException;

public class UpdateCoverReceiver extends BroadcastReceiver {

	/**
	 * Intents must carry this action, or onReceive ignores them.
	 */
	public static final String ACTION_UPDATE_COVER = "action_bookshelf_update_cover";
	private Context context;
	/**
	 * Key passed to DBAdapter.queryBook; null or empty selects the background branch instead.
	 */
	private String bookCover;

	public UpdateCoverReceiver(Context context, String bookCover) {
		this.context = context;
		this.bookCover = bookCover;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || !ACTION_UPDATE_COVER.equals(intent.getAction())) {
			return;
		}
		String coverPath = intent.getStringExtra("key_cover_path");
		// An empty path means no update and no listener call.
		if (TextUtils.isEmpty(coverPath)) {
			return;
		}
		updateCover(coverPath);
		
		// Called after updateCover returns, even when no book matched the key.
		if (coverListener != null) {
			coverListener.onCoverUpdated(coverPath);
		}
	}

	protected void updateCover(final String coverPath) {
		// 图书更换封面
		if (bookCover != null && !bookCover.equals("")) {
			// If no book matches bookCover, queryBook returns null and nothing is changed.
			BookItem mBookItem = DBAdapter.getInstance().queryBook(bookCover);
			if (mBookItem == null) {
				return;
			}
			// An empty coverPath falls back to the default cover path derived from the book file.
			if (coverPath != null && !coverPath.equals("")) {
				mBookItem.mCoverPath = coverPath;
			} else {
				mBookItem.mCoverPath = PATH.getCoverPathName(mBookItem.mFile);
			}
			DBAdapter.getInstance().updateBook(mBookItem);
		} else {
			// 更换阅读背景
			ConfigChanger configChanger = new ConfigChanger();
			if (coverPath != null && !coverPath.equals("")) {
				int nowWidth = PluginRely.getDisplayWidth();
				int nowHeigth = PluginRely.getDisplayHeight();

				String bgPath = PATH.getSkinDir() + "user_Reader_theme_bg";
				String newbgpath = "";
				// An IOException leaves newbgpath empty, so the theme is left unchanged.
				try {
					newbgpath = BitmapUtil.saveScaledBitmap(
							context.getApplicationContext(), coverPath,
							bgPath, nowHeigth, nowWidth);
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (TextUtils.isEmpty(newbgpath) == false) {

					// Recycles any bitmap already cached under the returned path before the theme
					// points at that file.
					Bitmap newBitmap = VolleyLoader.getInstance()
							.getCachedBitmap(newbgpath);
					if (newBitmap != null && !newBitmap.isRecycled()) {
						newBitmap.recycle();
					}

					// The user theme gets the new image path and image mode before themeTo
					// switches to it.
					DayTheme dayTheme = DayTheme.load("theme_user");

					dayTheme.setBgImgPath(newbgpath);
					dayTheme.setUseBgImg(true);

					configChanger.themeTo("theme_user");
				}

			} else {
				// Without a path, the reader background image is cleared.
				configChanger.bgImgTo(null);
			}
		}

	}

	/**
	 * Optional; stays null unless setCoverListener is called, and onReceive checks for null.
	 */
	private CoverUpdateListener coverListener;

	public void setCoverListener(CoverUpdateListener coverListener) {
		this.coverListener = coverListener;
	}
	
	public interface CoverUpdateListener {
		
		void onCoverUpdated(String coverPath);
		
	}

}
