/*
 * Carries out the local file screen's actions: scanning, deleting and importing chosen files,
 * adding letter headers to a name-sorted list, renaming, updating paths, matching against indexed
 * books, opening books and setting the default folder. Long work runs on a new thread per call and
 * reports through callbacks on that thread, so receivers that touch views must post back to the UI
 * thread. Confirmation prompts go through the activity's handler and run the action only on dialog
 * event 11.
 */
package com.torbedor.iReader.local.filelocal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.local.fileindex.FileIndexManager;
import com.torbedor.iReader.local.fileindex.FileRenameDialog;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import app.bookshelf.BookAnalyzer;
import app.bookshelf.ExtensionFileFilter;
import app.bookshelf.FileUtils;
import notebook.NotePageBitmapUtils;

import java.io.File;
import java.util.ArrayList;

public class FileOperationManager {

	/**单例模式*/
	private static FileOperationManager instance = null;
	
	/**
	 * Set true when a delete thread starts. If another thread sets it false, the loop returns at
	 * the next item, and the finally block still reports the items removed so far.
	 */
	public volatile boolean isDeleting = false;
	
	/**
	 * Uses the same cancel scheme as isDeleting and is checked once per item by the import thread.
	 */
	public volatile boolean isImporting = false;
	
	private FileOperationManager(){}
	
	public static FileOperationManager getInstance(){
		if (instance == null) {
			synchronized (FileIndexManager.class) {
				if (instance == null) {
					instance = new FileOperationManager();
				}
			}
		}
		return instance;
	}
	
	/**
	 * 开启搜索文件线程
	 */
	public void searchFiles(String aRootPath, Handler handler, FileSearchTask.FileSearchListener listener, boolean isStartScannotify){
		// onScanStarted runs on the caller's thread before the scan thread starts. Results arrive
		// later through FileSearchTask's listener calls.
		if(listener != null){
			listener.onScanStarted(isStartScannotify);
		}
		String[] ext = ExtensionFileFilter.SUPPORTED_EXTENSIONS;
		Thread t = new Thread(new FileSearchTask(aRootPath, ext, listener));
		t.start();
	}
	
	/**
	 * 开启删除文件（list）线程
	 * @param items 需要删除的文件list
	 * @param callback 接口回调
	 * @param isSingle 是否单选
	 */
	public void deleteFiles(final ArrayList<FileItem> items, final DeleteCallback callback, final boolean isSingle){
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				isDeleting = true;
				if(callback != null){
					callback.onDeleteStart();
				}
				// 删除成功的文件数
				int deleteCount = 0;
				boolean ret = false;
				FileUtils fileUtils = null;
				DBAdapter dbAdapter = null;
				final ArrayList<FileItem> arrayTemp = new ArrayList<FileItem>();
				try {
					fileUtils = new FileUtils();
					dbAdapter = DBAdapter.getInstance();
					// In single mode, every item in the list is deleted whatever its selection,
					// but deleteCount still counts only selected ones; in multi mode, unselected
					// items are skipped. Items with isHWN() true go through NotePageBitmapUtils
					// and count as deleted; other paths use the result of deleteContents.
					for (int i = 0; i < items.size(); i++) {
						if (!isDeleting) {
							return;
						}
						FileItem f = items.get(i);
						if (isSingle) {
							if (f.isHWN()) {
								NotePageBitmapUtils.deleteFiles(f.getFullPath());
								ret = true;
							} else {
								ret = fileUtils.deleteContents(new File(f.getFullPath()));
							}
							if (ret) {
								// The database row is removed only after the file delete succeeds,
								// so a failed delete leaves the book entry in place.
								dbAdapter.deleteBook(f.getFullPath());
								arrayTemp.add(f);
								if (f.mSelected) {
									deleteCount++;
								}
							}
						} else {
							if (f.mSelected) {
								if (f.isHWN()) {
									NotePageBitmapUtils.deleteFiles(f.getFullPath());
									ret = true;
								} else {
									ret = fileUtils.deleteContents(new File(f.getFullPath()));
								}
								if (ret) {
									dbAdapter.deleteBook(f.getFullPath());
									arrayTemp.add(f);
									deleteCount++;
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					if(callback != null){
						callback.onDeleteFinish(arrayTemp, deleteCount);
					}
				}
				
			}
		});
		t.start();
	}
	
	/**
	 * 删除文件时弹出删除提示dialog
	 * @param fileItems 需要删除的文件list
	 * @param callback 接口回调
	 * @param isSingle 是否单选
	 */
	public void confirmDelete(final Activity curActivity, final ArrayList<FileItem> fileItems, final DeleteCallback callback, final boolean isSingle) {
		// A null or empty list shows no dialog, so the callback is never reached.
		if (fileItems == null || fileItems.size() == 0) {
			return;
		}
		String strTitle = APP.getString(R.string.remove_book);
		String strMsg = APP.getString(R.string.file_delete);
		// 设置对话框事件监听
		((ActivityBase) curActivity).setDialogEventListener(new IDefaultFooterListener() {
			@Override
			public void onEvent(int which, Object obj) {
				switch (which) {
				case 1:
					break;
				case 11:
					deleteFiles(fileItems, callback, isSingle);
					break;
				}
			}
		}, null);
		// 设置对话框文字
		String arr[] = { strTitle, strMsg };
		// The activity's handler shows the dialog on message 3100, with the title and text in obj
		// as a two-string array.
		Message msg = ((ActivityBase) curActivity).getHandler().obtainMessage();
		msg.what = 3100;
		msg.obj = arr;
		((ActivityBase) curActivity).getHandler().sendMessage(msg);
	}
	
	/**
	 * 开始导入选中文件
	 * @param isSingle 是否单选
	 */
	public void importFiles(final ArrayList<FileItem> importList, final ImportCallback callback, final boolean isSingle, final boolean isImportDir) {
		// A null or empty list starts no thread and calls no callback.
		if (importList != null && importList.size() > 0) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					isImporting = true;
					if (callback != null) {
						callback.onImportStart();
					}
					int importCount = 0;
					BookAnalyzer localTryStream = null;
					int count = importList.size();
					FileItem fileItem = null; 
					final ArrayList<FileItem> arrayTemp = new ArrayList<FileItem>();
					try {
						localTryStream = new BookAnalyzer();
						for (int i = 0; i < count; i++) {
							if (!isImporting) {
								return;
							}
							fileItem = importList.get(i);
							// Single mode tries every item and passes true to analyBook; multi
							// mode tries only selected items and passes false. Each item that
							// analyBook accepts is unselected, marked imported and added to the
							// list given to onImportFinish.
							if (isSingle) {
								if (localTryStream.analyBook(fileItem, true, isImportDir)) {
									fileItem.mSelected = false;
									fileItem.mImport = true;
									arrayTemp.add(fileItem);
									importCount++;
								}
							} else {
								if (fileItem.mSelected) {
									if(localTryStream.analyBook(fileItem, false, isImportDir))
									{
										fileItem.mSelected = false;
										fileItem.mImport = true;
										arrayTemp.add(fileItem);
										importCount++;
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (callback != null) {
							callback.onImportFinish(arrayTemp, importCount);
						}
					}
				}
			});
			t.start();
		}
	}
	
	
	/**首字母排序时添加标题字母*/
	public ArrayList<FileItem> addSectionTitles(ArrayList<FileItem> items){
		// Returns null for a null or empty list. Otherwise it edits the same list object in place
		// and returns it.
		ArrayList<FileItem> itemList = null;
		if(items != null && items.size() > 0){
			itemList = items;
		}
		else
		{
			return null;
		}
		try {
			FileItem i = null;
			char ch;
			// Each item gets a title: the dir string for directories, otherwise the upper-cased
			// first letter of mPY, with '#' for an empty mPY or a letter outside A to Z. A header
			// row with mUIType 1 is inserted wherever the title changes. The r++ inside add and
			// the loop's r++ together step past the item that was just shifted right. Example: a
			// directory, then bob, ben, 9a becomes header dir, directory, header B, bob, ben,
			// header #, 9a.
			for (int r = 0; r < itemList.size(); r++) {
				i = itemList.get(r);
				if (i.isDirectory()) {
					i.mTitle = APP.getString(R.string.dir);
				} else {
					ch = '#';
					if (!TextUtils.isEmpty(i.mPY)) {
						ch = Character.toUpperCase(i.mPY.charAt(0));
						if (ch < 'A' || ch > 'Z') {
							ch = '#';
						}
					}
					i.mTitle = String.valueOf(ch);
				}
				// The first item always gets a header, and continue skips the comparison because
				// there is no earlier row.
				if (r == 0) {
					FileItem _t = new FileItem();
					_t.mTitle = i.mTitle;
					_t.mUIType = 1;
					itemList.add(r++, _t);
					continue;
				}
				// Because inserted headers are stepped over, the row at r - 1 is always the
				// previous real item.
				FileItem _t = itemList.get(r - 1);
				if (!i.mTitle.equals(_t.mTitle)) {
					_t = new FileItem();
					_t.mTitle = i.mTitle;
					_t.mUIType = 1;
					itemList.add(r++, _t);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return itemList;
	}
	
	/**
	 * 移动文件
	 */
	public void transferFile(final Context ctx, final FileItem fileItem, final FileTransferCallback callback) {
		if (fileItem == null) {
			return;
		}
		final String fileDir = fileItem.getDirName();
		final String fileFullPath = fileItem.getFullPath();
		final String fileShowName = fileItem.getName();

		// Only the rename listener reports back, passing the item and the new name from the dialog
		// to the callback.
		new FileRenameDialog(ctx, fileFullPath, fileDir, fileShowName, new FileRenameDialog.RenameListener() {

			@Override
			public void onRenamed(String newName) {
				// 更新界面
				if (callback != null) {
					callback.onFileTransferred(fileItem, newName);
				}
			}
		});
	}
	
	/**
	 * 更新文件路径
	 */
	public void updateFileItemPath(final String oldPath, final ArrayList<FileItem> fileItems, final String newPath, final FileTransferCallback callback) {
		if (TextUtils.isEmpty(oldPath) || fileItems == null || fileItems.size() == 0) {
			return;
		}
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// Only the first item whose full path equals oldPath is changed and reported, and
				// the callback runs on this worker thread.
				for (FileItem f : fileItems) {
					if (oldPath.equals(f.getFullPath())) {
						f.setFile(new File(newPath), null);
						if (callback != null) {
							callback.onFileTransferred(f, newPath);
						}
						break;
					}
				}
			}
		});
		t.start();
	}
	
	/**
	 * 将文件列表和已经导入数据库的进行比对，找出导入数据库中已经存在的文件
	 * @param filesItems 文件列表
	 * @param fileIndexItems 已经导入数据库的文件列表
	 */
	public void matchIndexedFiles(final ArrayList<FileItem> filesItems, final ArrayList<FileIndexItem> fileIndexItems, final DeleteCallback callback) {
		// If either list is null or empty, the method returns without starting a thread or calling
		// the callback.
		if (filesItems == null || filesItems.size() == 0) {
			return;
		}
		if (fileIndexItems == null || fileIndexItems.size() == 0) {
			return;
		}
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// 选中的文件个数
				int selectedCount = 0;
				final ArrayList<FileItem> arrayTemp = new ArrayList<FileItem>();
				// Label rows and directories are skipped. Each file is compared with every index
				// entry, so the work grows with the product of the two list sizes. The matches and
				// their selected count are reported through onDeleteFinish.
				for (FileItem f : filesItems) {
					if (f.isLabel() || f.isDirectory()) {
						continue;
					}
					for (FileIndexItem i : fileIndexItems) {
						if (i.mFilePath.equals(f.getFullPath())) {
							arrayTemp.add(f);
							if (f.mSelected) {
								selectedCount++;
							}
							break;
						}
					}
				}
				if (callback != null) {
					callback.onDeleteFinish(arrayTemp, selectedCount);
				}
			}
		});
		t.start();
	}
	
	/**
	 * 打开书
	 * @param activity 开书的页面
	 * @param bookType 书籍类型
	 * @param filePathname 书籍路径
	 * @param targetActClazz 跳转目标activity
	 */
	public void openBook(Activity activity, int bookType, String filePathname, Class<? extends Activity> targetActClazz){
		// A file on disk is first offered to the cartoon import, and the call ends if the import
		// accepts it. A missing path is looked up in the database, and a downloaded cartoon opens
		// at the two-part position parsed from mReadPosition. Every other case starts
		// targetActClazz with the path in the FilePath extra.
		if (FILE.isExist(filePathname)) {
			if (CartoonUtil.importZYCartoonFile(filePathname)) { // 导入漫画
				return;
			}
		} else {
			BookItem item = DBAdapter.getInstance().queryBook(filePathname);
			if (CartoonUtil.isBookDownloaded(item)) {
				int pos[] = CartoonUtil.parseOpenPosition(item.mReadPosition);
				CartoonUtil.openCartoonPage(item.mBookID, pos[0], pos[1]);				
				return;
			}
		}
		Intent intent = new Intent(activity, targetActClazz);
		intent.putExtra("FilePath", filePathname);
		activity.startActivity(intent);
		// 设置界面切换动画
		Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.anim_none);
	}
	
	/**
	 * 设置默认导入目录
	 */
	public void setLocalSettingPath(final Activity curActivity, final String filePath) {
		// An empty path shows no dialog. On event 11, the path is saved under the localSettingPath
		// preference key and a toast confirms it.
		if (TextUtils.isEmpty(filePath)) {
			return;
		}
		String strTitle = APP.getString(R.string.setting_common_dir);
		String strMsg = APP.getString(R.string.local_file_dir);
		// 设置对话框事件监听
		((ActivityBase) curActivity).setDialogEventListener(new IDefaultFooterListener() {
			@Override
			public void onEvent(int which, Object obj) {
				switch (which) {
				case 1:
					break;
				case 11:
					SPHelper.getInstance().setString("localSettingPath", filePath);
					APP.showToast(R.string.file_tip_setting_path_ok);
					break;
				}
			}
		}, null);
		// 设置对话框文字
		String arr[] = { strTitle, strMsg };
		Message msg = ((ActivityBase) curActivity).getHandler().obtainMessage();
		msg.what = 3100;
		msg.obj = arr;
		((ActivityBase) curActivity).getHandler().sendMessage(msg);
	}
	
	/**
	 * 开启pdf插件安装dialog
	 */
	public void promptPdfPluginInstall(final Activity curActivity) {
		String message = APP.getString(R.string.tanks_tip_confirm_download_pdf);
		String title = APP.getString(R.string.install_pdf_plugin);
		// Activities that are not ActivityBase get no prompt. Message 3103 carries the title and
		// text in obj and the button label array id in arg1. On event 11, the plugin starts from
		// the app's current activity with the download path for pluginwebdiff_pdf.
		if (curActivity instanceof ActivityBase) {
			// 设置对话框事件监听
			((ActivityBase) curActivity).setDialogEventListener(new IDefaultFooterListener() {
				@Override
				public void onEvent(int which, Object obj) {
					switch (which) {
					case 11:
						String[] param = new String[1];
						param[0] = FileDownloadConfig.getDownloadFullPath("pluginwebdiff_pdf");
						Plugin.startPlugin(APP.getCurrActivity(), param);
						break;
					}
				}
			}, null);

			// 设置对话框文字
			String arr[] = { title, message};
			Message msg = ((ActivityBase) curActivity).getHandler().obtainMessage();
			msg.what = 3103;
			msg.obj = arr;
			msg.arg1 = R.array.alert_btn_d;// 按钮左右显示的文字
			((ActivityBase) curActivity).getHandler().sendMessage(msg);
			
		}
	}
	
	public interface FileTransferCallback{
		public void onFileTransferred(FileItem fileItem, String filNewName);
	}
	
	public interface ImportCallback{
		public void onImportStart();
		public void onImportItem(FileItem item);
		public void onImportFinish(ArrayList<FileItem> importList, int importCount);
	}
	
	/**
	 * Also carries matchIndexedFiles results, where the count is the number of selected matches.
	 */
	public interface DeleteCallback{
		public void onDeleteStart();
		public void onDeleteFinish(ArrayList<FileItem> deleteList, int deleteCount);
	}
}
