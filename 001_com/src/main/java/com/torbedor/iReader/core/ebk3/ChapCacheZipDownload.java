/*
 * Downloads a zip of chapter files and unpacks each entry into the chapter cache path that PATH
 * gives for its book and chapter. Whether the download fails or finishes, the task is removed from
 * ChapZipDownloadManager and the next zip download is started, so the queue moves on either way.
 * On error the restart is posted to the main handler; on finish, unzipping and the restart run on
 * the calling thread.
 */
package com.torbedor.iReader.core.ebk3;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ChapCacheZipDownload extends Download {
	
	@Override
	public void init(String url, String filePathName, int fileSize, boolean isTmpName){
		super.init(url, filePathName, fileSize, isTmpName);
		FILE.delete(filePathName);
	}
	
	@Override
	protected void onError() {
		super.onError();
		ChapZipDownloadManager.getInstance().removeZipTask(mDownloadInfo.filePathName);
		IreaderApplication.getInstance().getHandler().post(new Runnable() {
			
			@Override
			public void run() {
				ChapZipDownloadManager.getInstance().startNextZipDownload();
			}
		});
	}
	
	@Override
	protected void onFinish() {
		super.onFinish();
		unzip(mDownloadInfo.filePathName, PATH.getChapDir());
		ChapZipDownloadManager.getInstance().removeZipTask(mDownloadInfo.filePathName);
		ChapZipDownloadManager.getInstance().startNextZipDownload();
	}
	
	/**
	 * 8 KiB copy buffer, reused for every entry of one unzip call.
	 */
	public static final int BUF_SIZE = 8 * 1024;
	
	/**
	 * Returns true only if no entry failed and at least one entry existed, so an empty zip gives
	 * false.
	 */
	public boolean unzip(String filePathName, String chapDir)
	{
		boolean result = true;
		boolean hasFile = false;
		byte buf[] = new byte[BUF_SIZE];
		ZipInputStream zis = null;
		InputStream is = null;
		try
		{
			File zipFile = new File(filePathName);
			is = new FileInputStream(zipFile);
			zis = new ZipInputStream(is);
			ZipEntry zipEntry = null;
			while ((zipEntry = zis.getNextEntry()) != null)
			{
				String name = zipEntry.getName();
				if (!chapDir.endsWith("/"))
				{
					chapDir += File.separator;
				}
				// Entry names must look like "<bookId>_<n>.cap": "123_25.cap" splits into 123 and
				// "25.cap", giving book 123 and chapter 25, stored after the decrement as chapter
				// 24. A name without "_" or ".cap" throws, and the outer catch makes the result
				// false.
				String[] temp = name.split("_"); //temp[0] --> book_id  temp[1] --> 25.cap
				int bookID = Integer.parseInt(temp[0]);
				int chapID = Integer.parseInt(temp[1].substring(0, temp[1].indexOf(".cap")));
				// shift the entry's chapter number down by one
				chapID --;
				
				String chapPathTmp = PATH.getChapPathName(bookID, chapID);
				
				File file = null;
				try
				{
					file = new File(chapPathTmp);
					if (!zipEntry.isDirectory())
					{
						if (!file.exists())
						{
							File dir = file.getParentFile();
							dir.mkdirs();
							file.createNewFile();
						}
						FileOutputStream fos = new FileOutputStream(file);
						int c = -1;
						// Reads until the end of the current entry only; getNextEntry then moves
						// to the next one.
						while ((c = zis.read(buf, 0, BUF_SIZE)) != -1)
						{
							fos.write(buf, 0, c);
						}
						fos.close();
					}
					else
					{
						boolean mkDirsRet = true;
						if (!file.exists())
						{
							mkDirsRet = file.mkdirs();
						}
						if (!mkDirsRet)
						{
							LOG.E("LOG", "unzipFile mkDirs Fail");
						}
					}
					hasFile = true;
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
					// An I/O failure on one entry deletes that entry's file and stops the loop;
					// files from earlier entries stay.
					if (file != null && file.exists())
					{
						file.delete();
					}
					result = false;
					break;
				}
			}
			zis.close();
			is.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			result = false;
		}
		return result && hasFile;
	}
}
