/*
 * Sets up a resumable download, through a .tmp file, of a shelf book's bookUrl to the path from
 * its getUuid.
 */
package com.torbedor.iReader.core.download;

import com.torbedor.iReader.bookshelf.item.ShelfBook;

/**
 * 书架上从云端恢复、尚无文件的书：按书的地址下载到它在书架上的路径
 */
public class CloudDownload extends Download {

	public CloudDownload(ShelfBook holder) {
		init(holder.bookUrl, holder.getUuid(), holder.totalSize, true);
	}
}
