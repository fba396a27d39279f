/*
 * Scans one folder on a background thread for files with supported extensions and reports each
 * readable match as it is found. It then sorts the results by the saved sort type, adds letter
 * headers for the name sort, and marks as imported any file whose full path equals a stored book
 * path. Listeners get onFileFound during the scan and a single onScanFinished at the end, both on
 * the scan thread.
 */
package com.torbedor.iReader.local.filelocal;

import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.read.Book.BookItem;

import app.bookshelf.ExtensionFileFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileSearchTask implements Runnable {
	public static final long MIN_SCAN_SIZE = 10 << 10;
	private String rootPath;
	private String[] extensions;
	private FileSearchListener listener;
	/**可导入文件数目*/
	private int importableCount;
	private boolean stopped = false;

	public FileSearchTask(final String path, final String[] ext, final FileSearchListener listener) {
		rootPath = path;
		extensions = ext;
		this.listener = listener;
	}

	@Override
	public void run() {
		if (rootPath.endsWith("/")) {
			rootPath = rootPath.substring(0, rootPath.length() - 1);
		}
		ArrayList<FileItem> list = scanDirectory();
		try {
			// The sort type defaults to 2, the name sort, and the comparator is always reversed.
			// An empty or null list or an unknown type returns early, so the list is reported
			// unsorted and without import marks, though finally still calls onScanFinished.
			int type = SPHelper.getInstance().getInt("fileSortType", 2);
			Comparator<FileItem> comparator = FileComparators.createComparator(type, true);
			if (list == null || list.isEmpty() || comparator == null) {
				return;
			}
			Collections.sort(list, comparator);
			switch (type) {
			case 2:
				FileOperationManager.getInstance().addSectionTitles(list);
				break;
			default:
				break;
			}
			//标记该搜索出来的文件是否已经导入。根据数据库中文件的绝对路径和搜索出来的文件绝对路径来比较
			ArrayList<BookItem> allItems = DBAdapter.getInstance().queryALLBook();
			if(allItems == null || allItems.size() == 0)
			{
				return;
			}
			// Each stored book marks at most the first listed file with the same path, and the
			// loop runs once for every book and file pair.
			for(BookItem book : allItems)
			{
				if(TextUtils.isEmpty(book.mFile))
				{
					continue;
				}
				for(FileItem f : list)
				{
					if(TextUtils.isEmpty(f.getFullPath()))
					{
						continue;
					}
					if(f.getFullPath().equals(book.mFile))
					{
						f.mImport = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(listener != null){
				listener.onScanFinished(list, true);
			}
		}
	}

	private ArrayList<FileItem> scanDirectory() {
		try {
			importableCount = 0;
			File file = new File(rootPath);
			if(file.exists() && file.isDirectory()
					|| !rootPath.equals("/"))
			{
				final ArrayList<FileItem> fileList = new ArrayList<FileItem>(); 
				// listFiles serves only to drive the filter. Each accepted file becomes a FileItem
				// added to fileList, and the array listFiles returns is ignored.
				file.listFiles(new ExtensionFileFilter(extensions, true){
					@Override
					public boolean accept(File dir, String filename) {
						if (stopped) {
							return false;
						}
						boolean ret = super.accept(dir, filename);
						if (ret) {
							if (stopped) {
								return false;
							}else if(!this.file.canRead()){
								return false;
							}else{
								FileItem item = new FileItem(this.file);
								fileList.add(item);
								if(item.canImport())
								{
									importableCount++;
								}
								if(listener != null){
									listener.onFileFound(item, importableCount);
								}
							}
						}
						return ret;
					}
				});
				return fileList;
			}
			return null;
		} catch (java.lang.NullPointerException ex) {
			ex.printStackTrace();
		} catch (java.lang.SecurityException e) {
			e.printStackTrace();
		}
		return null;
	}

	public interface FileSearchListener {

		void onFileFound(FileItem fileItem, int currentCount);

		void onScanStarted(boolean isStartScannotify);

		void onScanFinished(ArrayList<FileItem> fileList, boolean complete);
	}
}
