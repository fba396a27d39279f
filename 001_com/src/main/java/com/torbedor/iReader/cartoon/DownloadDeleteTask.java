/*
 * Deletes downloaded chapter files of one cartoon on its own thread, removing each chapter from
 * the head cache and the download-edit list and cancelling it in the download manager. After the
 * loop it saves the head cache once and posts message 202 with the ids it handled; cancel() stops
 * the loop before the next id.
 */
package com.torbedor.iReader.cartoon;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.PaintHeadCache;
import com.torbedor.iReader.cartoon.ui.CartoonEditHelper;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.util.ArrayList;

public class DownloadDeleteTask extends Thread { // 单独开启一条线程删除下载图片
	
	private ArrayList<Integer> itemIds;
	private String cartoonId;
	private boolean cancelled;
	
	public DownloadDeleteTask(String bookId, ArrayList<Integer> itemIds) {
		this.cartoonId = bookId; 
		this.itemIds = itemIds;
		this.cancelled = false;
	}
	public void cancel() {
		cancelled = true;
	}
	@Override
	public void run() {
		// A null id list acts as an empty one: the head cache is still saved and an empty list is
		// posted.
		int deleteCount = itemIds == null ? 0 : itemIds.size();
		ArrayList<Integer> list = new ArrayList<Integer>();
		// Cancellation is checked before each id, so chapters already handled stay deleted and
		// only those ids are included in the posted list.
		for (int i = 0; i < deleteCount && !cancelled; i++) {
			int paintId = itemIds.get(i);
			String itemPath = PATH.getPaintPath(cartoonId, String.valueOf(paintId));
			FILE.deleteFileSafe(new File(itemPath));
			PaintHeadCache.getInstance().removeChapter(cartoonId, paintId);

			CartoonEditHelper.removeEditItem("Cartoon_Download_Edit", Integer.valueOf(paintId));
			CartoonDownloadManager.getInstance().cancelPaint(cartoonId, paintId);

			list.add(paintId);
		}

		PaintHeadCache.getInstance().save(cartoonId);
		APP.sendMessage(202, list);
	}
}
