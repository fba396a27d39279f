/*
 * Runs a background thread that drains LogQueue in batches and joins the entries into
 * CRLF-terminated lines. It appends each batch through EncryptOutputStream to a rolling set of
 * integer-named files under PATH.getMonitorLogPath(). openLogStream picks or creates the target
 * file with scanLogFiles and keeps one output stream open across batches. flush lets another
 * thread ask for an immediate drain and wait up to five seconds, with flushRequested, flushPending
 * and lock carrying the handshake between flush, collectLogs and writeBytes.
 */
package monitor;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EncryptOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

/**
 * 监控日志写线程类
 */
public class LogWriterThread extends Thread
{
	private static final int MAX_PENDING_LINES = 10000;
	/**
	 * Largest number of non-empty entries collected into one write.
	 */
	private static final int MAX_BATCH_LINES = 50;	
	/**
	 * openLogStream deletes the oldest file only when there are at least this many and the newest
	 * exceeds MAX_FILE_SIZE, which is in bytes.
	 */
	private static final int MAX_FILE_COUNT = 5;
	private static final int MAX_FILE_SIZE = 200 * 1024;
	private StringBuilder buffer;
	private LogItem currentItem;
	private String currentPath;
	private Object lock;
	private boolean stopped;
	/**
	 * Opened in append mode and reused while the target path stays currentPath.
	 */
	private OutputStream output;
	/**
	 * flush sets this on the caller's thread and collectLogs turns it into flushPending;
	 * writeBytes then clears flushPending and wakes the waiter on lock.
	 */
	private volatile boolean flushRequested;
	private volatile boolean flushPending;

	public LogWriterThread()
	{
		this.buffer = new StringBuilder();
		this.lock = new Object();
		this.setName("Thread_Monitor");
	}
/**
 * 循环取出日志并加密写入日志文件
 */
	@Override
	public void run()
	{
		// Exceptions from encoding, opening or writing are swallowed so the loop keeps running,
		// and that batch is lost.
		while (!stopped)
		{
			String content = collectLogs();
			if (!TextUtils.isEmpty(content))
			{
				try
				{
					byte[] data = content.getBytes(LogUploader.CHARSET);
					OutputStream outputStream = openLogStream();
					// A new EncryptOutputStream wraps the shared buffered stream for each batch.
					EncryptOutputStream encryptStream = new EncryptOutputStream(outputStream);
					writeBytes(encryptStream, data);
				} catch (Exception ignored)
				{
				}
			}
		}
	}

	public void flush()
	{
		flushRequested = true;
		try
		{
			// The contentless item passes through dequeue so that collectLogs rechecks
			// flushRequested, but it adds no text. If the flushed batch has no text, run never
			// calls writeBytes and this wait ends only at the 5000 ms timeout.
			LogQueue.getInstance().enqueue(new LogItem(1, null));
			synchronized (lock)
			{
				lock.wait(5000);
			}
		} catch (Exception e)
		{
		}
	}

	public void onIdle()
	{
		
	}

/**
 * 整合日志
 * 从队列里出队取出日志对象，进行拼装操作，添加到缓存集合里。
 */
	private String collectLogs()
	{
		buffer.delete(0, buffer.length());
		try
		{
			int count = 0;
			while (!stopped && count < MAX_BATCH_LINES)
			{
				currentItem = LogQueue.getInstance().dequeue();
				// Null or empty entries do not count toward MAX_BATCH_LINES.
				if (currentItem != null &&! TextUtils.isEmpty(currentItem.content))
				{
					buffer.append(currentItem.content).append("\r\n");
					count++;
				}
				// On a flush request everything still queued is drained into the same batch and
				// the batch ends early.
				if (flushRequested)
				{
					flushRequested = false;
					flushPending = true;
					LinkedList<LogItem> items = new LinkedList<>();
					LogQueue.getInstance().drainTo(items);
					for (LogItem item : items)
					{
						if (item != null &&! TextUtils.isEmpty(item.content))
						{
							buffer.append(item.content).append("\r\n");
						}
					}
					break;
				}
			}
		} catch (Exception e)
		{
		}
		return buffer.toString();
	}
	
/**
 * 打开当前要写入的日志文件的输出流，失败时返回 null
 */
	// 数据存储条件：数据文件由 文件夹（路径由 PATH.getMonitorLogPath()方法决定）和 文件夹内的 日志文件（日志数量 MAX_FILE_COUNT 个 ，大小限制 MAX_FILE_SIZE）组成 。
	// 取过程：只能由文件名取日志文件，文件名 是 文件夹内的 文件的 最大 int 值。
	
	private OutputStream openLogStream()
	{
		// Paths are built as logPath plus the number, so the monitor log path must end with a
		// separator. Example: five files 3 to 7, with 7 over 200 KB, delete file 3 and start file
		// 8.
		String logPath = PATH.getMonitorLogPath();
		LogFileInfo fileInfo = scanLogFiles(logPath);
		
		int latestSize = (int) FILE.getSize(fileInfo.latestPath);
		boolean maxFileBig = latestSize > MAX_FILE_SIZE;
		boolean maxFileFull = fileInfo.fileCount >= MAX_FILE_COUNT;
		if (maxFileBig && maxFileFull)
		{
			FILE.delete(fileInfo.oldestPath);
		}
		
		boolean maxValid = !TextUtils.isEmpty(fileInfo.latestPath);	// 该文件夹下，存在可用最新日志文件
		// A file of exactly MAX_FILE_SIZE bytes starts a new file but triggers no deletion,
		// because the two checks use > and <.
		boolean maxSmall = latestSize < MAX_FILE_SIZE;
		
		String targetPath;
		
		// 创建文件
		if (!maxValid || !maxSmall)	// 最新的日志文件无效或太大
		{
			targetPath = logPath + (fileInfo.maxVersion + 1);	//创建新文件
		} else
		{
			targetPath = fileInfo.latestPath;
		}
		
		OutputStream stream = null;
		try
		{
			// The file is created first if it is missing; a failed create or open leaves stream
			// null for the caller.
			if (output == null || !targetPath.equals(currentPath))
			{
				File targetFile = new File(targetPath);
				if (!targetFile.exists())
				{
					boolean createResult = targetFile.createNewFile();
					if (!createResult)
					{
						throw new IOException();
					}
				}
				LOG.E("LOG", "LogFile:" + targetPath);
				currentPath = targetPath;
				output = new BufferedOutputStream(new FileOutputStream(targetFile, true));
			}
			stream = output;
		} catch (Exception e)
		{
		}

		return stream;
	}

	/**
	 * 写入数据
	 * @param outputStream 输出流
	 * @param content 写入的内容
	 */
	private void writeBytes(OutputStream outputStream, byte[] content)
	{
		if (outputStream != null && content != null)
		{
			try
			{
				outputStream.write(content);
				outputStream.flush();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// Wakes the thread in flush after the batch has been written and flushed; this also runs
		// when the stream was null.
		if (flushPending)
		{
			flushPending = false;
			synchronized (lock)
			{
				lock.notify();
			}
		}
	}

	/**
	 * 日志扫描：统计日志目录下以数字命名的日志文件，找出最新和最旧的文件
	 * @param logPath 日志路径
	 * @return 日志文件信息
	 */
	private LogFileInfo scanLogFiles(String logPath)
	{
		// Only regular files whose whole name parses as an int are counted; other names fall into
		// the catch and are skipped.
		File logFolder = new File(logPath);

		LogFileInfo fileInfo = new LogFileInfo();
		if (logFolder.exists() && logFolder.isDirectory())
		{
			File[] logFiles = logFolder.listFiles(new FileFilter()
			{
				@Override
				public boolean accept(File pathname)
				{
					return pathname.isFile();
				}
			});
			
			if (logFiles != null)
			{
				String filename;
				int version;
				for (int i = 0; i < logFiles.length; i++)
				{
					try
					{
						filename = logFiles[i].getName();
						version = Integer.parseInt(filename);
						fileInfo.fileCount++;
						if (version > fileInfo.maxVersion)
						{
							fileInfo.maxVersion = version;
							fileInfo.latestPath = logPath + filename;
						}

						if (version < fileInfo.minVersion || fileInfo.minVersion == -1)
						{
							fileInfo.minVersion = version;
							fileInfo.oldestPath = logPath + filename;
						}
					} catch (Exception e)
					{
					}
				}
			}
		}
		return fileInfo;
	}
// 日志文件信息类
	class LogFileInfo
	{
		String latestPath;
		String oldestPath;
		int maxVersion = -1;
		int minVersion = -1;
		int fileCount;
	}
}
