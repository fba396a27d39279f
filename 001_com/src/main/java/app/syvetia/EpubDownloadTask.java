/*
 * Downloads one file of a serialized book through a Download object kept in the
 * SerializedEpubDownloadManager cache, so a task for a path already pending or running attaches to
 * that Download rather than creating a new one. start() adds a listener that removes the task from
 * the manager on finish, cancel and failure, and turns those events into this task's finished or
 * fail notifications. Progress is forwarded to the app as a Message. Depending on whether the
 * manager already tracks the path and how many downloads run, start() starts the download, marks
 * it waiting, or hands it to startTask.
 */
package app.syvetia;

import android.os.Bundle;
import android.os.Message;

import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubDownloadManager;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

public final class EpubDownloadTask extends ReadOrderTask
{
	/** 序列化书籍ID **/
	private int    bookId;

	private Download.DownloadListener downloadListener;

	private Download download;
	private String downloadUrl;
	private String filePathName;
	private String fileType;
	private boolean enableSwitchCdn;

	private SerializedEpubDownloadManager serializedEpubManager;

	/**
	 * Defaults to no CDN switching and a null file type.
	 */
	public EpubDownloadTask(int bookId, String downloadUrl, String filePathName)
	{
		this(bookId, downloadUrl, filePathName, false, null);
	}

	public EpubDownloadTask(int bookId, String downloadUrl, String filePathName, boolean enableSwithCdn, String fileType)
	{
		// Throws RuntimeException for bookId <= 0 or an empty url or path; the book directory and
		// resource directory are created up front.
		if (bookId <= 0 || StringUtil.isEmpty(downloadUrl) || StringUtil.isEmpty(filePathName))
		{
			throw new RuntimeException("bookId or downloadUrl or filePathName can not be null");
		}
		BaseAccountLogin.checkAccountState();
		this.enableSwitchCdn = enableSwithCdn;
		this.fileType = fileType;
		this.bookId = bookId;
		this.downloadUrl = URL.appendURLParam(downloadUrl);
		this.filePathName = filePathName;
		serializedEpubManager = ReadOrderTaskManager.getInstance().getCache();
		//创建书籍目录和资源目录
		FILE.createDir(PATH.getSerializedEpubBookDir(this.bookId));
		FILE.createDir(PATH.getSerializedEpubBookResDir(this.bookId));

	}

	@Override
	protected String getTaskKey()
	{
		return "DownloadTask_" + bookId + "_" + filePathName + "_" + downloadUrl;
	}

	@Override
	protected int getBookId()
	{
		return bookId;
	}

	@Override
	public void start()
	{
		super.start();

		//取消之前的任务
		if (download != null)
		{
			// Cancels the Download from an earlier start() before looking one up again.
			download.cancel();
		}
		//断网状态下，直接回调网络异常
		if (Device.getNetType() == -1)
		{
			fail("HTTP.NET_TYPE_INVALID");
		}
		else
		{
			//获取下载任务
			//第一步先查找等待队列
			download = serializedEpubManager.getPendingTask(filePathName);

			// The lookup order is the pending queue, then the running tasks, then a new Download
			// configured with this task's URL, path, CDN flag and file type.
			if (download == null)
			{
				//去查找运行队列
				download = serializedEpubManager.getTask(filePathName);

				if (download == null)
				{
					download = new Download();
					download.init(downloadUrl, filePathName, 0, true,false);
					download.enableSwitchCdn(enableSwitchCdn);
					download.setFileType(fileType);
				}
			}

			downloadListener = new Download.DownloadListener()
			{
				@Override
				public void onFinish2()
				{
					// Removes the listener from the shared Download so it no longer calls back
					// into this task.
					serializedEpubManager.removeTask(filePathName);
					download.removeDownloadListener(downloadListener);

					notifyTaskFinished();

					LOG.D("SERIALIZEDEPUB", "SerializedEpubDownloadManager onFinish ::" + filePathName);

				}

				@Override
				public void onPause()
				{
					// Fails the task only while the manager still reports the path as downloading
					// and a chapter pack task for this book is registered; otherwise the pause is
					// only logged.
					if (serializedEpubManager.isDownloading(filePathName)&&ReadOrderTaskManager.getInstance().hasTask(SerializedEpubHelper.chapPackTaskKey4(String.valueOf(bookId))))
					{
						fail("DownloadListener.onPause");
					}

					LOG.E("SERIALIZEDEPUB", "SerializedEpubDownloadManager onPause ::" + filePathName);

				}

				@Override
				public void onCancel()
				{
					serializedEpubManager.removeTask(filePathName);
					download.removeDownloadListener(downloadListener);

					fail("DownloadListener.onCancel");

					LOG.E("SERIALIZEDEPUB", "SerializedEpubDownloadManager onCancel ::" + filePathName);

				}

				@Override
				public void onProgress(DOWNLOAD_INFO mDownloadInfo)
				{
					// Forwards the DOWNLOAD_INFO under "downloadInfo" to the app-wide message
					// handler.
					Message msg = new Message();
					msg.what = 121;
					Bundle bundle = new Bundle();
					bundle.putSerializable("downloadInfo", mDownloadInfo);
					msg.setData(bundle);
					APP.sendMessage(msg);

				}

				@Override
				public void onFail(String message)
				{
					serializedEpubManager.removeTask(filePathName);
					download.removeDownloadListener(downloadListener);
					fail("DownloadListener.onError," + message);

					LOG.E("SERIALIZEDEPUB", "SerializedEpubDownloadManager onError ::" + filePathName);
				}
			};
			download.addDownloadListener(downloadListener);
			// For a tracked path, when running count is at or above the maximum (say 3 of 3) and
			// this is not the current download, it is marked waiting; below the maximum it starts.
			// An untracked path goes to startTask.
			if (serializedEpubManager.isDownloading(filePathName))
			{
				if (serializedEpubManager.getRunningCount() >= serializedEpubManager.getMaxRunning())
				{
					if (serializedEpubManager.getCurrentDownload() != download)
					{
						download.waiting();
					}
				}
				else
				{
					download.start();
				}
			}
			else
			{
				//重新构造缓存下载任务
				serializedEpubManager.startTask(filePathName, download);
			}
		}

	}

	@Override
	public void finish()
	{
		super.finish();
		if (download != null)
		{
			download.cancel();
		}
	}

	@Override
	public void pause()
	{
		super.pause();
		if (download != null)
		{
			download.pause();
		}

	}

	@Override
	public void resume()
	{
		super.resume();
		if (download != null)
		{
			// Resume calls reStart on the Download rather than start.
			download.reStart();
		}
	}
}
