/*
 * Installs and refreshes per-book in-text recommendation packages and reports each recommendation
 * position to a listener. updateRecommend first clears the package folder when a delete-signal
 * file exists. It then either unpacks a freshly downloaded zip into a version folder or reuses the
 * highest existing version folder, feeds that folder's positions to the listener, and prunes older
 * versions on success. Finally it starts a background download, guarded by the static runningTasks
 * list keyed by book file path. While a key is registered, updateRecommend skips both zip
 * installation and new fetches for that book, and the task callback clears the key when the
 * download finishes or fails.
 */
package book.recommend;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.BookRecommendTask;
import com.torbedor.iReader.online.MagazineRecommendTask;
import com.torbedor.iReader.online.RecommendTask;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.ChapterPageInfo;
import com.torbedor.iReader.threadpool.ThreadPoolHelper;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.ZipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookRecommendManager {
	/**
	 * Book file paths with a fetch in progress; static so every manager instance shares it, and
	 * touched only through the synchronized static helpers below.
	 */
	private static List<String> runningTasks = new ArrayList<String>();
	/**
	 * Shared by both fetch paths; clearing the key on finish or on error is what lets a later
	 * updateRecommend fetch this book again.
	 */
	private RecommendTask.TaskListener taskCallback = new RecommendTask.TaskListener() {
		
		@Override
		public void onFinish(String key) {
			removeTask(key);
		}

		@Override
		public void onError(String key) {
			removeTask(key);
		}
		
	};
	/**
	 * Minimum days between online refreshes of a non-magazine book; 1 unless the constructor reads
	 * a BookRecommendUpdateDelay preference.
	 */
	private int updateDelayDays = 1;
	private RecommendInsertListener listener;
	/**
	 * Marks an unreadable package version or a failed install, and is the version passed to the
	 * fetch tasks when nothing was dispatched.
	 */
	private static final int INVALID_VERSION = -1;
	
	public BookRecommendManager() {
		updateDelayDays = SPHelper.getInstance().getInt("BookRecommendUpdateDelay", updateDelayDays);
	}
	
	public void updateRecommend(BookItem book, ArrayList<String> hotwords, int charCount){
		if(book != null){
			// Taken once up front: while a fetch is registered, the temp zip is left untouched,
			// the installed folder is used instead, and no new fetch starts.
			boolean isOnlineUpdating = isTaskRunning(book.mFile);
			String recomRootPath = PATH.getBookRecomendPath(book.mFile);
			String recomendTmpFile = PATH.getBookRecomendTmpFile(book.mFile);
			String recomendDelFile = PATH.getBookRecomendDelSignalFile(book.mFile);
			if(FILE.isExist(recomendDelFile)){
				FILE.deleteDirectory(new File(recomRootPath));
			}
			// version and recomendPath describe the newest installed folder, used only when no
			// temp zip is installed on this call.
			int version = FILE.getMaxVersion(recomRootPath);
			String recomendPath = FILE.getMaxVersionDir(recomRootPath);
			boolean insertResult = false;
			if(FILE.isExist(recomendTmpFile) && !isOnlineUpdating){
				int tempVersion = readRecommendVersion(recomendTmpFile);
				// A zip without a readable version is not unpacked; insertResult then stays false,
				// so version ends up -1 below.
				if(tempVersion != INVALID_VERSION){
					// Version 5 unpacks into recomRootPath + "5/"; the trailing slash matters
					// because parseRecommendInfo appends each html name directly.
					String tempPath = recomRootPath + tempVersion + "/";
					FILE.createDir(tempPath);
					ZipUtil zip = new ZipUtil();
					zip.unzip(recomendTmpFile, tempPath, true);
					insertResult = dispatchRecommends(tempVersion, tempPath);
					version = tempVersion;
				}
				// Deleted whether or not it was valid, so a bad package is not retried on the next
				// call.
				FILE.delete(recomendTmpFile);
			}else if(!TextUtils.isEmpty(recomendPath)){
				insertResult = dispatchRecommends(version, recomendPath);
			}
			if(!insertResult){
				version = INVALID_VERSION;
			}else{				//更新数据成功，则删除过期文件
				// Folders below the highest version are removed only after a successful dispatch.
				deleteOldVersions(recomRootPath);
			}
			
			if(!isOnlineUpdating){
				// Magazines are fetched on every call; other books only once the update delay has
				// passed.
				if(book.isMagazine()){
					fetchMagazineRecommend(book, recomRootPath, recomendTmpFile, version);					
				}else{
					fetchOnlineRecommend(book, hotwords, charCount, recomRootPath, recomendTmpFile, version);
				}
			}
		}
	}
	
	public void setListener(RecommendInsertListener listener) {
		this.listener = listener;
	}


	public interface RecommendInsertListener{
		public void insertRecommend(String path, int offset, int id);
	}
	
	/**
	 * Empty keys report as running, so a book with an empty path is never installed from a zip nor
	 * fetched.
	 */
	private static synchronized boolean isTaskRunning(String key){
		return TextUtils.isEmpty(key) || runningTasks.contains(key);
	}
	
	/**
	 * A key is added just before a task starts and removed by the callback or when starting the
	 * task throws.
	 */
	private static synchronized void addTask(String key){
		if(!TextUtils.isEmpty(key)){
			runningTasks.add(key);
		}
	}
	
	private static synchronized void removeTask(String key){
		if(!TextUtils.isEmpty(key)){
			runningTasks.remove(key);
		}
	}
	
	/**
	 * Returns false and deletes the folder when it has no info file; otherwise true, even if the
	 * info parses to nothing. Ids are version * 1000 plus a running count over all offsets,
	 * advanced only while a listener is set: version 3 with chapters holding 2 and 1 offsets
	 * yields 3000, 3001 and 3002.
	 */
	private boolean dispatchRecommends(int version, String recomendPath){
		String rmdInfoFile = PATH.getBookRecomendInfoFile(recomendPath);
		if(!FILE.isExist(rmdInfoFile)){
			FILE.deleteDirectory(new File(recomendPath));
			return false;
		}else{
			int id = 0;
			List<ChapterPageInfo> recomends = parseRecommendInfo(recomendPath, rmdInfoFile);
			for(ChapterPageInfo recomend : recomends){
				if(recomend != null){
					for(int offset : recomend.pageOffsets){
						if(listener != null){
							int uniqueId = version * 1000 + id;
							id++;
							listener.insertRecommend(recomend.chapterName, offset, uniqueId);							
						}
					}
				}
			}
			return true;
		}
	}
	
	/**
	 * Any JSON error ends parsing silently and returns the chapters read so far; each chapterName
	 * is rootPath plus the entry's html value.
	 */
	private List<ChapterPageInfo> parseRecommendInfo(String rootPath, String rmdInfoFile){
		List<ChapterPageInfo> recomends = new ArrayList<ChapterPageInfo>();
		String json = Util.readJson(rmdInfoFile);
		try {
			JSONObject obj = new JSONObject(json);
			JSONArray files = obj.getJSONArray("files");
			for(int i = 0; i< files.length(); i++){
				ChapterPageInfo item = new ChapterPageInfo();
				JSONObject file = (JSONObject)files.get(i);
				item.chapterName = rootPath + file.getString("html");
				
				JSONArray posA = file.getJSONArray("position");
				item.pageOffsets = new int[posA.length()];
				for(int j = 0; j < posA.length(); j++){
					item.pageOffsets[j] = posA.getInt(j);
				}
				recomends.add(item);
			}
		} catch (Exception e) {
		}
		
		
		return recomends;
	}
	
	private void fetchOnlineRecommend(final BookItem book, final ArrayList<String> hotwords, final int charCount,
			final String recomerdPath, final String tempRecomendZip, final int ver){
		// Runs on the thread pool so file checks and the network task stay off the caller's
		// thread.
		ThreadPoolHelper.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					String updateMarkFile = PATH.getBookRecomendUpdateFile(recomerdPath);
					long lastTime = FILE.getLastModified(updateMarkFile);
					long currTime = System.currentTimeMillis();
					long deff = currTime - lastTime;
					// The cast comes first so the whole product is computed in long; 25 days gives
					// 2,160,000,000 ms, which would overflow an int.
					long updateDelayMSEL = (long)updateDelayDays * 24 * 3600 * 1000;
					if( deff >= updateDelayMSEL){
						FILE.createDir(recomerdPath);
						// Writing the mark before the task runs restarts the delay even if the
						// download later fails.
						FILE.writeFile(new byte[2], updateMarkFile);
						addTask(book.mFile);
						BookRecommendTask task = new BookRecommendTask(URL.URL_CPS_BOOK_RECOMEND);
						task.setListener(taskCallback);
						task.setChapterCount(charCount);
						task.setFeatures(hotwords);
						task.start(book, tempRecomendZip, ver);
					}
				} catch (Exception e) {
					e.printStackTrace();
					removeTask(book.mFile);
				}
			}
		});
	}
	
	/**
	 * Unlike fetchOnlineRecommend, no delay check: the mark is written and a fetch starts every
	 * time.
	 */
	private void fetchMagazineRecommend(final BookItem book, final String recomerdPath, final String tempRecomendZip, final int ver){
		ThreadPoolHelper.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					String updateMarkFile = PATH.getBookRecomendUpdateFile(recomerdPath);
					FILE.createDir(recomerdPath);
					FILE.writeFile(new byte[2], updateMarkFile);
					addTask(book.mFile);
					MagazineRecommendTask task = new MagazineRecommendTask(URL.URL_MAGAZINE_BOOK_RECOMEND);
					task.setListener(taskCallback);
					task.start(book, tempRecomendZip, ver);
				} catch (Exception e) {
					e.printStackTrace();
					removeTask(book.mFile);
				}
			}
		});
	}
	
	/**
	 * Reads only the info entry inside the zip; a missing file, empty entry, bad JSON or absent
	 * version key all give -1.
	 */
	private int readRecommendVersion(String recPackage){
		int ret = INVALID_VERSION;
		if(FILE.isExist(recPackage)){
			ZipUtil zip = new ZipUtil();
			String json = zip.readEntryAsString(recPackage, PATH.getBookRecomendInfoFileName());
			if(!TextUtils.isEmpty(json)){
				try {
					JSONObject obj = new JSONObject(json);
					ret = obj.getInt("version");
				} catch (Exception e) {
				}
			}
		}
		return ret;
	}
	
	/**
	 * Empty paths and folders that no longer exist are skipped.
	 */
	private void deleteOldVersions(String dir){
		List<String> oldVerFolders = FILE.getVersionDirBelowMax(dir);
		for(String path : oldVerFolders){
			if(!TextUtils.isEmpty(path) && FILE.isDirExist(path)){
				FILE.deleteDirectory(new File(path));
			}
		}
	}
	
}
