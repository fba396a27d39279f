/*
 * Process-wide singleton that tracks fee downloads keyed by book file path, along with per-path
 * cartoon fee info and one "current" path that most instance methods act on. startTask registers a
 * FeeDownloader and, except for book types 3 and 7, makes its path current. downloadBook,
 * payWithParams, sendUrl, markPending and the getters then reach that task through getCurrentTask.
 * cancelCurrent, finishCurrent and deleteBookFile end in clearCurrent, which drops the current
 * entries and resets the path and pending flag. An auto-order choice is held in memory until
 * applyAutoOrder writes it to the book list database, and pay values pk/pca are stored once and
 * consumed by buildPayParams.
 */
package com.torbedor.iReader.core.fee;

import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.CartoonFeeInfo;
import com.torbedor.iReader.cartoon.download.CartoonHeadManager;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.core.ebk3.ChapDownloadQueue;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.online.OnlineBookManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.ReadAutoOrderManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeeManager
{
	/**
	 * Created lazily by getInstance; the constructor is private, so every caller shares this one
	 * object and its maps.
	 */
	private static FeeManager instance = null;
	/**
	 * 键：文件路径
	 * 值：下载管理类；
	 */
	private HashMap<String, FeeDownloader> feeTasks;
	private HashMap<String, CartoonFeeInfo> cartoonFees;	/** 漫画计费信息*/
	/**
	 * Key into both maps for the task most methods act on; initMaps sets it to "" to mean no
	 * current task.
	 */
	private String currentFilePath;
	/**
	 * Set by markPending only while a current task exists; cleared by clearCurrent and
	 * resumePending.
	 */
	private boolean pendingFlag;	

	/**
	 * A value of 0 means no auto-order change is waiting; applyAutoOrder and resetAutoOrderId put
	 * it back to 0.
	 */
	private int autoOrderBookId;
	private boolean autoOrderFlag;

	private int pendingCount;

	private boolean needsRefresh;

	/**
	 * One-shot pay values: setPayInfo fills them and every buildPayParams call empties them again.
	 */
	private String payPk;
	private String payPca;

	public static FeeManager getInstance()
	{
		// The outer check skips locking once the instance exists; the inner check stops two
		// threads that both saw null from each building an instance.
		if (instance == null)
		{
			synchronized (FeeManager.class)
			{
				if (instance == null)
				{
					instance = new FeeManager();
				}
			}
		}
		return instance;
	}
	
	private FeeManager()
	{
		initMaps();
	}
	
	/**
	 * 初始化相关字段；
	 */
	public void initMaps()
	{
		// Only missing maps are created, so calling this again keeps existing entries;
		// currentFilePath is reset only when a new task map is made.
		if(cartoonFees == null)
		{
			cartoonFees = new HashMap<String, CartoonFeeInfo>();
		}
		if (feeTasks == null)
		{
			feeTasks = new HashMap<String, FeeDownloader>();
			currentFilePath = "";
		}
	}
	
	/**
	 * 计费信息保存
	 */
	public void putCartoonFee(String key, CartoonFeeInfo value)
	{
		if(cartoonFees == null)
		{
			cartoonFees = new HashMap<String, CartoonFeeInfo>();
		}
		// getCartoonFee looks entries up by currentFilePath, so a value is found only if it was
		// stored under the current file path.
		cartoonFees.put(key, value);
	}
	
	/**
	 * 计费信息获取
	 */
	public CartoonFeeInfo getCartoonFee()
	{
		CartoonFeeInfo info = null;
		if(cartoonFees != null)
		{
			info = cartoonFees.get(currentFilePath);
		}
		return info;
	}
	
	/**
	 * 新建一个task;
	 */
	public void startTask(String feeUrl, String filePathName, int bookType)
	{
		//　初始化；
		FeeDownloader fd = new FeeDownloader();
		// An earlier downloader under the same path is replaced in the map, and this code does not
		// cancel it.
		feeTasks.put(filePathName, fd);
		fd.startDownload(feeUrl, filePathName, bookType);
		
		// 类型3和7不作为当前任务
		if (bookType != 3 &&
				bookType != 7)
		{
			// Tasks of types 3 and 7 still run and stay in the map, but getCurrentTask cannot find
			// them, so they can only be reached by path through removeTask, removeEntry or
			// completeTask.
			this.currentFilePath = filePathName;
		}
	}

	public void downloadBook(int bookID, String filePathName, String downlaodURL)
	{
		// Without a current task this does nothing; payWithParams and sendUrl behave the same way.
		FeeDownloader fd = getCurrentTask();
		if (fd != null)
		{
			fd.setBookInfo(bookID, filePathName, downlaodURL);
		}
	}
	
	public void payWithParams(HashMap<String, Object> params)
	{
		FeeDownloader fd = getCurrentTask();
		if (fd != null)
		{
			fd.putParams(params);
		}
	}

	/**
	 * 从列表中删除任务，取消当前下载
	 */
	public void removeTask(String filePathName)
	{
		// Cancels the downloader and drops both map entries, but clears current state only when
		// the removed path is the current one, so removing another path keeps the current task.
		FeeDownloader fd = feeTasks.get(filePathName);
		if (fd != null)
		{
			fd.cancel();
		}
		feeTasks.remove(filePathName);
		cartoonFees.remove(filePathName);
		
		if (filePathName != null && filePathName.equals(currentFilePath))
		{
			clearCurrent();
		}
	}

	/**
	 * 从队列中移除
	 */
	public void removeEntry(String filePathName)
	{
		// Drops both entries without cancelling and without touching currentFilePath; if the path
		// was current, getCurrentTask afterwards returns null while the path string remains.
		feeTasks.remove(filePathName);
		cartoonFees.remove(filePathName);
	}

	public void completeTask(String filePathName)
	{
		// Does nothing when no task is stored under the path, so a cartoon fee entry for that path
		// stays in that case.
		FeeDownloader fd = feeTasks.get(filePathName);
		if (fd != null)
		{
			fd.completeFee();
			removeEntry(filePathName);
		}
	}

	public FeeDownloader getCurrentTask()
	{
		return feeTasks != null ? feeTasks.get(currentFilePath) : null;
	}

	public String getCurrentFilePath()
	{
		return currentFilePath;
	}

	public int getCurrentStatus()
	{
		FeeDownloader fd = getCurrentTask();
		// Returns 0 when there is no current task.
		return fd != null ? fd.getFeeType() : 0;
	}

	public void sendUrl(final String downloadURL)
	{
		FeeDownloader fd = getCurrentTask();
		if (fd != null)
		{
			fd.setDownloadUrl(downloadURL);
		}
	}
	
	public void cancelCurrent()
	{
		FeeDownloader fd = getCurrentTask();
		if (fd != null)
		{
			fd.cancel();
		}
		clearCurrent();
	}
	
	/**
	 * 取消漫画下载
	 */
	public void cancelCartoonDownload()
	{
		// Skips the call when there is no current path.
		if(currentFilePath != null && currentFilePath.length() > 0)
		{
			CartoonHeadManager.getInstance().removeAndStopTask(currentFilePath);
		}
	}

	public void clearCurrent()
	{
		// The entries must be removed using the old path before it is reset to "", otherwise they
		// would stay in the maps.
		feeTasks.remove(currentFilePath);
		cartoonFees.remove(currentFilePath);
		currentFilePath = "";
		pendingFlag = false;
	}
	
	public void finishCurrent()
	{
		FeeDownloader fd = getCurrentTask();
		if (fd != null)
		{
			// Completes the fee and clears the book id before clearCurrent drops the task; with no
			// current task nothing changes, including pendingFlag.
			fd.completeFee();
			fd.clearBookId();
			clearCurrent();
		}
	}

	/**
	 * 记录暂停标志；
	 */
	public void markPending()
	{
		if(getCurrentTask() != null)
		{
			pendingFlag = true;
		}
	}

	public boolean isPending()
	{
		return pendingFlag;
	}

	public boolean isCurrentPaid()
	{
		FeeDownloader fd = getCurrentTask();
		// Counts as paid when the current task holds a book id; false with no current task.
		return fd != null ? fd.hasBookId() : false;
	}

	public String getCurrentInfo()
	{
		FeeDownloader fd = getCurrentTask();
		return fd != null ? fd.getBookFilePathName() : null;
	}

	public String getCurrentName()
	{
		FeeDownloader fd = getCurrentTask();
		return fd != null ? fd.getBookDownloadUrl() : null;
	}

	public void reportBookOrder()
	{
		// Only chapter-style paths carry a book id, and only ids above 0 are reported.
		if (PATH.isChapPathName(currentFilePath))
		{
			int id = PATH.getBookIDByChapPathName(currentFilePath);
			if (id > 0)
			{
				OnlineBookManager.getInstance().addOrderedBook(id);
			}
		}
	}

	public void resumePending()
	{
		if (pendingFlag)
		{
			// Finishes the current task first and then writes any waiting auto-order setting to
			// the database.
			pendingFlag = false;
			finishCurrent();
			applyAutoOrder();
		}
	}

	public void deleteBookFile()
	{
		//删除计费文件
		if (currentFilePath != null)
		{		
			// 按计费类型删除对应的下载任务
			if(getCurrentStatus() == 1){
				DownloadManager.getInstance().removeTask(currentFilePath);
			}else if (getCurrentStatus() == 6){
				ChapDownloadQueue.getInstance().removeTask(currentFilePath);
			}else
			{
				ChapDownloadManager.getInstance().removeTask(currentFilePath);
			}
			// Runs after the download task is removed, cancelling the fee downloader and clearing
			// current state.
			this.cancelCurrent();
		}
	}
	
	public void applyAutoOrder()
	{
		// 更改当前书的自动支付属性
		if (autoOrderBookId != 0)
		{
			// The id is reset after writing, so a second call does nothing until setAutoOrder runs
			// again.
			FeeManager.updateAutoOrderInDb(autoOrderBookId, autoOrderFlag);
			autoOrderBookId = 0;
		}
	}

	public void setAutoOrder(int bookID, boolean enable)
	{
		// The choice reaches ReadAutoOrderManager at once, while the database write waits for
		// applyAutoOrder.
		this.autoOrderBookId = bookID;
		this.autoOrderFlag = enable;
		
		// 将bookID添加到全局变量中
		ReadAutoOrderManager.getInstance().setAutoOrder(bookID, enable);
	}

	public boolean isAutoOrderEnabled()
	{
		// Both a non-zero book id and an enabled flag are needed.
		return autoOrderBookId != 0 && autoOrderFlag;
	}

	public static void updateAutoOrderInDb(int bookID, boolean enable)
	{
		// Writes only when the stored value differs from the requested one; a book missing from
		// the database is only logged.
		BookItem book = DBAdapter.getInstance().queryBookID(bookID);
		if (book == null)
		{
			LOG.E("ireader2", "updateAutoOrder null");
		} else if (book.mAutoOrder != (enable ? 1 : 0))
		{
			book.mAutoOrder = enable ? 1 : 0;
			DBAdapter.getInstance().updateBook(book);
		}
	}

	public static void resetAutoOrderInDb()
	{
		// Turns auto-order off for every row in booklist.
		String sql = "update booklist set autoorder = 0";
		DBAdapter.getInstance().execSQL(sql);
	}

	public static boolean isAutoOrderBookByType(int type, int bookID)
	{
		// A book missing from the database counts as not auto-ordered.
		BookItem book = DBAdapter.getInstance().queryBookID(type,bookID);
		return book == null ? false : book.mAutoOrder == 1;
	}
	
	public static boolean isAutoOrderBook(int bookID)
	{
		BookItem book = DBAdapter.getInstance().queryBookID(bookID);
		return book == null ? false : book.mAutoOrder == 1;
	}

	public static JSONArray getAutoOrderBooks()
	{
		Cursor c = null;
		JSONArray array = new JSONArray();
		try
		{
			// Rows come most recently read first; any exception ends the loop and returns the
			// entries collected so far, and finally always closes the cursor.
			c = DBAdapter.getInstance().queryBooks(
					"autoorder == 1",
					"readlasttime desc", null);
			while (c.moveToNext())
			{
				int bookId = c.getInt(c.getColumnIndex("bookid"));
				String bookName = c.getString(c
						.getColumnIndex("name"));
				int resourceType = c.getInt(c
						.getColumnIndex("type"));
				
				//为图书名后添加(听书)或(大咖开课)
				if(resourceType == 26 && !StringUtil.isEmpty(bookName)){
					if(!bookName.startsWith("《"))
						bookName="《" + bookName +"》";
					bookName+="  (听书)";
				}else if(resourceType == 27 && !StringUtil.isEmpty(bookName)){
					if(!bookName.startsWith("《"))
						bookName="《" + bookName +"》";
					bookName+="  (大咖开课)";
				}
				
				JSONObject json = new JSONObject();
				json.put("BookId", bookId);
				json.put("BookName", bookName);
				array.put(json);
			}
		} catch (Exception e)
		{
		} finally
		{
			if (c != null)
			{
				c.close();
			}
		}
		return array;
	}

	public static String getAutoOrderBookIds(int pageSize, int page)
	{
		StringBuilder bookIDs = new StringBuilder("");
		Cursor c = DBAdapter.getInstance().queryBooks(
				"autoorder == 1", "readlasttime desc", null);

		int index = 0;
		// Pages are 1-based: with pageSize 10 and page 2, start is 10 and end is 20, so rows 10 to
		// 19 are taken; page 0 or below clamps the start to 0.
		int pageStartIndex = (page-1)*pageSize;
		pageStartIndex = pageStartIndex < 0 ? 0 : pageStartIndex;
		int pageEndIndex = pageStartIndex + pageSize;
		while (c.moveToNext() && index < pageEndIndex)
		{
			if (index >= pageStartIndex) {
				int bookId = c.getInt(c.getColumnIndex("bookid"));

				// The "|" separator goes before every id except the first in the page, giving
				// results such as "12|34".
				if (index > pageStartIndex)
					bookIDs.append("|");

				bookIDs.append("" + bookId);
			}
			index++;
		}
		c.close();
		return bookIDs.toString();
	}

	/**
	 * 设置支付信息(pk、pca);
	 */
	public void setPayInfo(String pk, String pca)
	{
		payPk = pk;
		payPca = pca;
	}
	
	/**
	 * 返回http请求的支付信息；
	 */
	public String buildPayParams()
	{
		StringBuilder sb = new StringBuilder();
		// Builds "&pk=…&pca=…", skipping empty values; for example, pk "a" with an empty pca gives
		// "&pk=a".
		if (!TextUtils.isEmpty(payPk))
		{
			sb.append("&pk=").append(payPk);
		}
		
		if (!TextUtils.isEmpty(payPca))
		{
			sb.append("&pca=").append(payPca);
		}
		
		// 调用一次清空一次
		clearPayInfo();
		
		return sb.toString();
	}
	
	/**
	 * 清空本次支付信息；
	 */
	public void clearPayInfo()
	{
		// TextUtils.isEmpty treats "" as absent, so the next buildPayParams adds neither value.
		payPk = "";
		payPca = "";
	}
	
	public int getAutoOrderId()
	{
		return autoOrderBookId;
	}
	
	public boolean isAutoOrderFlag()
	{
		return autoOrderFlag;
	}
	
	public void resetAutoOrderId()
	{
		// The flag is left as it is, but isAutoOrderEnabled still returns false because the id is
		// 0.
		autoOrderBookId = 0;
	}
}
